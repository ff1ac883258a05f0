/*
 * Robolectric tests for the event list, detail, free-attend and paid-attend screens against the
 * shared server. join, event, joined and nick work on the server directly. detail and attend open
 * screens and wait until the data is bound. row finds list rows by their visible text. The tests
 * rely on events e1, e2 and e3 and their fixed texts and prices being present on the server.
 */
package com.daldarix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daldarix.R;
import com.daldarix.WtbTestBase;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.activity.AcitivityWebDetailActivity;
import com.daldarix.ui.activity.ActivityAttendActivity;
import com.daldarix.ui.activity.ActivityDetailsActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pingplusplus.android.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventTest extends WtbTestBase {

	/** 活动列表：标题、简介、人数、最多六个头像；下拉取下一页，不重复 */
	@Test
	public void listShowsEventsWithSixHeadsAndPullLoadsNextPage() {
		// Seven extra participants give e1 more than six, so the cap of six head icons can be
		// observed.
		for (int i = 0; i < 7; i++) {
			join(register(newEmail(), "123456"), "e1", "hi");
		}
		login();
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.rb_maintab_activity).performClick();
		// The tab's list may appear only after the click is processed, so the test waits for it to
		// exist.
		waitFor(() -> main.findViewById(R.id.activity_ptr_list) != null);
		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.activity_ptr_list);
		ListView lv = ptr.getRefreshableView();
		// row checks only rows currently attached, so this waits until the server data is bound
		// and visible.
		waitFor(() -> row(lv, "周末西湖徒步") != null);
		View row = row(lv, "周末西湖徒步");
		assertEquals("沿西湖一圈慢走聊天，认识新朋友，免费参加", text(row, R.id.item_activitylist_content));
		// The expected number comes from the server, so it holds however many users earlier tests
		// added.
		assertEquals("已有" + event("e1").get("current_number").getAsInt() + "人参加",
				text(row, R.id.item_activitylist_tv_peoplecount));
		assertEquals(6, ((LinearLayout) row.findViewById(R.id.item_activitylist_ll_head)).getChildCount());
		// The count before the pull. Equal counts afterwards show the next page added no repeated
		// rows.
		int count = lv.getAdapter().getCount();

		// 手指下拉再松开
		long t = SystemClock.uptimeMillis();
		// Down at y = 10, moves to 100, 110 and 600, then up at 600, all at x = 100 with the same
		// timestamp. The long drag past the threshold starts a refresh when released.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 100 },
				{ MotionEvent.ACTION_MOVE, 110 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } }) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
		assertTrue(ptr.isRefreshing());
		waitFor(() -> !ptr.isRefreshing());
		assertEquals(count, lv.getAdapter().getCount());
	}

	/** 详情：时间、简介、人数、价格、地点、参加者（头像经 /profile/mget）；"详细"打开链接；无 aid 报错返回 */
	@Test
	public void detailShowsEventParticipantsAndOpensLink() {
		UserLoginInfo u = login();
		// The nanoTime suffix keeps the nickname and picture id unique, so lookups match only this
		// run's user.
		String nick = nick(u), picid = "head" + System.nanoTime();
		JsonObject pic = new JsonObject();
		pic.addProperty("picid", picid);
		call("/profile/update", u, pic);
		JsonArray parts = join(u, "e1", "一起走走").getAsJsonObject("data").getAsJsonArray("participants");
		// The last participant's postime is taken as this user's just-made join.
		int postime = parts.get(parts.size() - 1).getAsJsonObject().get("postime").getAsInt();

		// 详情在 resume 一秒之后才到
		ActivityDetailsActivity detail;
		// The SERVER lock is held while the activity starts and the looper advances one second.
		synchronized (SERVER) {
			detail = start(ActivityDetailsActivity.class, new Intent().putExtra("aid", "e1"));
			idleFor(1000);
		}
		View v = detail.getWindow().getDecorView();
		// A non-empty price is the signal that the event details have been bound.
		waitFor(() -> text(v, R.id.activity_price_tv).length() > 0);
		// Unix-second times are formatted with the same patterns the screen is expected to show.
		assertEquals(date(1798768800, "yyyy年MM月dd日HH:mm") + " ~ " + date(1798783200, "yyyy年MM月dd日HH:mm"),
				text(v, R.id.activity_time_tv));
		assertEquals("沿西湖一圈慢走聊天，认识新朋友，免费参加", text(v, R.id.activity_name_tv));
		assertEquals("不限", text(v, R.id.activity_person_num_tv));
		assertEquals("0.0元", text(v, R.id.activity_price_tv));
		assertEquals("杭州西湖断桥", text(v, R.id.activity_address_tv));
		// The participant row is found by this run's unique nickname.
		View row = row((ListView) detail.findViewById(R.id.activity_item_listview), nick);
		assertEquals("一起走走", text(row, R.id.felling_tv));
		assertEquals(date(postime, "dd/MM HH:mm"), text(row, R.id.time_tv));

		// Checks the image URI queued for the row's avatar, showing that the picture id set
		// through /profile/update reached the list.
		waitFor(() -> {
			String uri = ImageLoader.getInstance().getLoadingUriForView(
					(ImageView) row((ListView) detail.findViewById(R.id.activity_item_listview), nick).findViewById(R.id.user_icon));
			return uri != null && uri.contains(picid);
		});

		detail.findViewById(R.id.activity_details_tv).performClick();
		Intent web = shadowOf(detail).getNextStartedActivity();
		assertEquals(AcitivityWebDetailActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://events.example/e1", web.getStringExtra("link"));
		// 返回和立即参加按钮上有字；"返回"关闭详情
		assertTrue(texts(v).contains("返回 | ") && texts(v).contains("立即参加 | "));
		detail.findViewById(R.id.back_iv).performClick();
		assertTrue(detail.isFinishing());

		// Reset so waitToast matches only the toast from the activity started without an aid.
		ShadowToast.reset();
		Activity bad = start(ActivityDetailsActivity.class, new Intent());
		assertEquals("数据错误", waitToast());
		assertTrue(bad.isFinishing());
	}

	/** 免费活动：简介必填；报名后打开详细页，详情里有自己；满员时显示后台的提示 */
	@Test
	public void freeAttendNeedsIntroJoinsAndFullEventShowsMessage() {
		UserLoginInfo u = login();
		String nick = nick(u);
		ActivityAttendActivity attend = attend("e1");
		// The title's function button submits; with an empty intro it must show a toast and not
		// join.
		attend.findViewById(R.id.title_tv_function).performClick();
		assertEquals("简单介绍不能为空", waitToast());
		assertFalse(joined("e1", u));

		((EditText) attend.findViewById(R.id.introduce_content)).setText("喜欢徒步");
		attend.findViewById(R.id.title_tv_function).performClick();
		waitFor(attend::isFinishing);
		// After a successful join, the screen finishes and starts the web detail page with the
		// event link.
		Intent web = shadowOf(attend).getNextStartedActivity();
		assertEquals(AcitivityWebDetailActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://events.example/e1", web.getStringExtra("link"));
		// The detail screen is reopened to confirm the user's own intro appears among the
		// participants.
		View row = row((ListView) detail("e1").findViewById(R.id.activity_item_listview), nick);
		assertEquals("喜欢徒步", text(row, R.id.felling_tv));

		// e3 只收一人：先确保有人报名，再用新用户报名
		join(register(newEmail(), "123456"), "e3", "先到");
		login();
		attend = attend("e3");
		((EditText) attend.findViewById(R.id.introduce_content)).setText("想喝咖啡");
		ShadowToast.reset();
		attend.findViewById(R.id.title_tv_function).performClick();
		assertEquals("活动人数已满", waitToast());
		// On a full event the screen stays open.
		assertFalse(attend.isFinishing());
	}

	/** 付费活动：经 /item/charge/alloc 取 charge 调起支付；未支付不报名，支付成功才报名 */
	@Test
	public void paidAttendJoinsOnlyAfterPaymentSucceeds() {
		UserLoginInfo u = login();
		ActivityAttendActivity attend = attend("e2");
		((EditText) attend.findViewById(R.id.introduce_content)).setText("爱吃西餐");
		attend.findViewById(R.id.title_tv_function).performClick();
		ShadowActivity shadow = shadowOf(attend);
		// A one-element array lets the lambda pass the intent out.
		Intent[] started = new Intent[1];
		// getNextStartedActivityForResult consumes entries, so any start-for-result without
		// request code 1 is skipped until the payment launch appears.
		waitFor(() -> {
			ShadowActivity.IntentForResult r = shadow.getNextStartedActivityForResult();
			started[0] = r == null ? null : r.intent;
			return r != null && r.requestCode == 1;
		});
		Intent pay = started[0];
		// The intent resolves to an entry whose target activity is PaymentActivity.
		assertEquals(PaymentActivity.class.getName(), attend.getPackageManager().resolveActivity(pay, 0).activityInfo.targetActivity);
		// The charge JSON sits in the intent extra; its order_no is then used to look up the
		// server-side order.
		JsonObject charge = JsonParser.parseString(pay.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE")).getAsJsonObject();
		assertEquals(19900, charge.get("amount").getAsInt());
		JsonObject order = call("/item/order/get", u, orderid(charge)).getAsJsonObject("data").getAsJsonObject("order");
		assertEquals("e2", order.get("itemid").getAsString());

		// 替身总是回答未支付
		Activity payment = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
		shadow.receiveResult(pay, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		idleFor(500);
		assertFalse(attend.isFinishing());
		assertFalse(joined("e2", u));

		// A simulated success result; only now should the join happen, followed by finishing and
		// opening the event link.
		shadow.receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		waitFor(attend::isFinishing);
		assertTrue(joined("e2", u));
		assertEquals("http://events.example/e2", shadow.getNextStartedActivity().getStringExtra("link"));
	}

	private JsonObject join(UserLoginInfo u, String eid, String msg) {
		JsonObject body = new JsonObject();
		body.addProperty("eventid", eid);
		body.addProperty("message", msg);
		return call("/event/join", u, body);
	}

	private JsonObject event(String eid) {
		JsonObject body = new JsonObject();
		body.addProperty("eventid", eid);
		// Each lookup registers a fresh user for the session, so reading an event never depends on
		// the user under test.
		return call("/event/get", register(newEmail(), "123456"), body).getAsJsonObject("data");
	}

	private boolean joined(String eid, UserLoginInfo u) {
		// Matches the user id as a quoted JSON string anywhere in the serialized participants
		// array.
		return event(eid).getAsJsonArray("participants").toString().contains("\"" + u.userid + "\"");
	}

	private JsonObject orderid(JsonObject charge) {
		JsonObject body = new JsonObject();
		// The charge's order_no is sent as orderid.
		body.add("orderid", charge.get("order_no"));
		return body;
	}

	/** 给用户起个唯一的昵称 */
	private String nick(UserLoginInfo u) {
		String nick = "昵称" + System.nanoTime();
		JsonObject body = new JsonObject();
		body.addProperty("nickname", nick);
		call("/profile/update", u, body);
		return nick;
	}

	private ActivityDetailsActivity detail(String aid) {
		ActivityDetailsActivity detail = start(ActivityDetailsActivity.class, new Intent().putExtra("aid", aid));
		waitFor(() -> text(detail.getWindow().getDecorView(), R.id.activity_price_tv).length() > 0);
		return detail;
	}

	/** 从详情点"立即参加"进入参加活动界面 */
	private ActivityAttendActivity attend(String aid) {
		ActivityDetailsActivity detail = detail(aid);
		detail.findViewById(R.id.attend_now_img).performClick();
		// next consumes the intent started by the tap and opens the attend screen from it.
		return (ActivityAttendActivity) next(detail);
	}

	/** 列表里含某段文字的一行（没有时为 null） */
	private static View row(ListView lv, String txt) {
		// Only attached child views are searched, so rows scrolled off screen are not found.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (texts(lv.getChildAt(i)).contains(txt)) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	private static String date(int seconds, String pattern) {
		// Multiplying by 1000L widens to long first; for example, 2,000,000,000 seconds times 1000
		// would overflow an int.
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000L));
	}
}
