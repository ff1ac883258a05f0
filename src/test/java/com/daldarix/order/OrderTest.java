/*
 * Tests the gift purchase flow. It covers the gift shop, its detail page and the order submit
 * screen, then payment through Ping++, whose PaymentActivity is built and its result handed back.
 * It also covers choosing an address, the order list with paging, and order detail with repay and
 * confirm receipt. Helpers set backend state through call: buyer gives the logged-in user 300 tbb
 * and saves that locally, target registers a recipient with a profile address, alloc creates
 * orders without the UI, and lastOrder waits for an expected order count. SERVER.setOrderStatus
 * moves orders to the statuses the screens display.
 */
package com.daldarix.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.daldarix.R;
import com.daldarix.WtbTestBase;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.bean.result.GiftMoodItem;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.msg.order.GiftChooesActivity;
import com.daldarix.ui.msg.order.OrderDetailActivity;
import com.daldarix.ui.msg.order.OrderListActivity;
import com.daldarix.ui.msg.order.OrderSubmitActivity;
import com.daldarix.ui.profile.AddressActivity;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pingplusplus.android.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends WtbTestBase {

	/**
	 * Joins the text of each id with single spaces, in argument order; no ids gives "". Each id
	 * must be a TextView, or the cast throws.
	 */
	private static String text(Activity a, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(sb.length() > 0 ? " " : "").append(((TextView) a.findViewById(id)).getText());
		}
		return sb.toString();
	}

	/** 有 300 坦白币的买家 */
	private UserLoginInfo buyer() {
		UserLoginInfo me = login();
		call("/profile/update", me, json("tbb", "300"));
		// Copies the balance into the locally saved login info, so screens that read it see 300
		// without logging in again.
		me.tbb = 300; // 登录回答带回
		app().saveUserLoginInfo(me);
		return me;
	}

	/** 资料里有收货地址的收礼人 */
	private UserLoginInfo target() {
		UserLoginInfo to = register(newEmail(), "123456");
		call("/profile/update", to, json("nickname", "小红", "province_now", "2", "city_now", "4", "district_now", "8",
				"address", "科技园1号", "telephone", "13812345678"));
		return to;
	}

	private OrderSubmitActivity submit(UserLoginInfo me, UserLoginInfo to) {
		// Uses the first item of /item/list as the gift. At ￥99 for one, it is the base of the
		// price checks in the submit test.
		GiftMoodItem gift = gson.fromJson(call("/item/list", me, json()).getAsJsonObject("data")
				.getAsJsonArray("items").get(0), GiftMoodItem.class);
		return start(OrderSubmitActivity.class, new Intent().putExtra("gift", gift).putExtra("gifttargetuid", to.userid));
	}

	private JsonObject lastOrder(UserLoginInfo me, int count) {
		// Order creation is asynchronous, so this polls until the backend lists count orders. The
		// caller then gets element 0, which the tests treat as the newest.
		waitFor(() -> call("/item/order/list", me, json()).getAsJsonObject("data").get("count").getAsInt() == count);
		return call("/item/order/list", me, json()).getAsJsonObject("data").getAsJsonArray("orders").get(0).getAsJsonObject();
	}

	/** from 启动了 Ping++ 支付，替身回答未支付 */
	private Intent payFails(Activity from, String orderid) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent pay = shadowOf(from).getNextStartedActivity();
		// The intent targets the app's WXPayEntryActivity, which the package manager resolves to
		// Ping++'s PaymentActivity through targetActivity.
		assertEquals(app().getPackageName() + ".wxapi.WXPayEntryActivity", pay.getComponent().getClassName());
		assertEquals(PaymentActivity.class.getName(), app().getPackageManager().resolveActivity(pay, 0).activityInfo.targetActivity);
		String charge = pay.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE");
		// The charge extra is JSON whose order_no must equal the order being paid.
		assertEquals(orderid, gson.fromJson(charge, JsonObject.class).get("order_no").getAsString());
		Activity pa = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
		// Feeds PaymentActivity's result back to from as an activity result; the toast checked
		// next comes from handling that result.
		shadowOf(from).receiveResult(pay, shadowOf(pa).getResultCode(), shadowOf(pa).getResultIntent());
		assertEquals("支付服务不可用（替身）", ShadowToast.getTextOfLatestToast());
		return pay;
	}

	/** 从列表头（尾）拉动并松开 */
	private static void pull(PullToRefreshListView ptr, boolean fromHeader) {
		ListView l = ptr.getRefreshableView();
		// For a footer pull, selecting the second-to-last position leaves the list at its end, so
		// the gesture pulls up the footer.
		l.setSelection(fromHeader ? 0 : l.getCount() - 2);
		idleFor(100);
		// Sends 22 events: DOWN at y=200, 20 MOVEs, and UP at i=21. y moves 30 px per step,
		// downward for a header pull and upward for a footer pull, ending 630 px from the start.
		for (int i = 0; i <= 21; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 21 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			ptr.dispatchTouchEvent(MotionEvent.obtain(0, i, action, 10, 200 + (fromHeader ? 30 : -30) * i, 0));
		}
		// Fails at once if the gesture started no refresh, then waits for the load to finish.
		assertTrue("没有拉动", ptr.isRefreshing());
		waitFor(() -> !ptr.isRefreshing());
	}

	/** 礼物商城（由聊天页打开，见 ChatTest）-> 详情 -> 购买 */
	@Test
	public void giftShopDetailAndBuy() {
		login();
		Activity shop = start(GiftChooesActivity.class, new Intent().putExtra("gifttargetuid", "u1"));
		ListView lv = ((PullToRefreshListView) shop.findViewById(R.id.gift_lv)).getRefreshableView();
		waitFor(() -> lv.getAdapter().getCount() == 5); // 含加载头尾
		assertEquals("玫瑰花束 | ￥99 | 全国包邮（港澳台除外） | 已有36人购买 | ", texts(lv.getChildAt(1)));

		// Position 1 is the first gift, because position 0 is the loading header.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Activity detail = next(shop);
		assertEquals("玫瑰花束 ￥99 全国包邮（港澳台除外） 已有36人购买",
				text(detail, R.id.good_name_tv, R.id.good_price_tv, R.id.good_delivery_tv, R.id.good_buynum_tv));
		detail.findViewById(R.id.good_buy_tv).performClick();
		Intent buy = shadowOf(detail).getNextStartedActivity();
		assertEquals(OrderSubmitActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("u1 g1", buy.getStringExtra("gifttargetuid") + " "
				+ ((GiftMoodItem) buy.getSerializableExtra("gift")).itemid);
	}

	/** 提交订单并支付 */
	@Test
	public void submitOrderCreatesChargeAndPays() {
		UserLoginInfo me = buyer();
		OrderSubmitActivity a = submit(me, target());
		// Waits until the screen has fetched the buyer's balance before reading the other fields.
		waitFor(() -> text(a, R.id.can_use_tbb_tv).equals("可用坦白币：300"));
		// The phone shows its first 2 and last 4 digits (13812345678 -> 13*****5678), the address
		// is partly masked, and the amount to pay for one gift is 99.
		assertEquals("小红 13*****5678 广东********技园1号 99", text(a, R.id.name_tv, R.id.tel_tv, R.id.address_tv, R.id.pay_tv));
		// Minus at quantity 1 stays at 1, the lower bound.
		a.findViewById(R.id.good_sv_numminus).performClick();
		assertEquals("1", text(a, R.id.good_num_et));
		a.findViewById(R.id.good_sv_plus).performClick();
		// Plus gives 2, and 2 × 99 = 198.0.
		assertEquals("2 198.0", text(a, R.id.good_num_et, R.id.pay_tv));
		// 500 is more than the 300 balance, so the field is clamped to 300. At 100 tbb to 1 yuan,
		// 198 - 3 = 195.0.
		type(a, R.id.tbb_pay_et, "500");
		assertEquals("300 195.0 + 300坦白币", text(a, R.id.tbb_pay_et, R.id.pay_tv));
		type(a, R.id.tips_et, "生日快乐");

		a.findViewById(R.id.submit_tv).performClick();
		JsonObject order = lastOrder(me, 1);
		// The backend order records quantity 2, tbb_used 300, amount 195 and the note.
		assertEquals("2 300 195 生日快乐", order.get("num") + " " + order.get("tbb_used") + " " + order.get("amount")
				+ " " + order.get("message").getAsString());
		Intent pay = payFails(a, order.get("orderid").getAsString());
		// After the failed payment the order keeps status 1, and the submit button stays visible
		// for another try.
		assertEquals(1, lastOrder(me, 1).get("status").getAsInt());
		assertEquals(View.VISIBLE, a.findViewById(R.id.submit_tv).getVisibility());

		// A success result from the payment screen hides the submit button.
		shadowOf(a).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.submit_tv).getVisibility());

		// 没带礼物打开：提示并关闭
		ShadowToast.reset();
		// Opened without a gift extra, the screen toasts and finishes at once.
		assertTrue(start(OrderSubmitActivity.class, new Intent()).isFinishing());
		assertEquals("数据异常", ShadowToast.getTextOfLatestToast());
	}

	/** 没有地址时不下单；从地址页选地址后下单 */
	@Test
	public void noAddressToastsThenChosenAddressIsOrdered() {
		UserLoginInfo me = buyer();
		// This recipient has no address in their profile.
		OrderSubmitActivity a = submit(me, register(newEmail(), "123456"));
		waitFor(() -> text(a, R.id.can_use_tbb_tv).length() > 0);
		a.findViewById(R.id.submit_tv).performClick();
		assertEquals("请填写收货人地址或者提醒TA填写", ShadowToast.getTextOfLatestToast());
		// Gives any stray request time to land; the backend must still have no orders and nothing
		// may have started.
		idleFor(500);
		assertEquals(0, call("/item/order/list", me, json()).getAsJsonObject("data").get("count").getAsInt());
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		a.findViewById(R.id.submitorder_ll_address).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		// Starts the address screen with the recorded intent so its result can be passed back
		// against that same intent.
		Activity addr = start(AddressActivity.class, pick);
		type(addr, R.id.addr_et_reciver, "张三");
		type(addr, R.id.addr_et_reciverphone, "13900001111");
		type(addr, R.id.addr_et_addr, "文三路1号");
		addr.findViewById(R.id.addr_tv_city).performClick();
		// The region dialog's root view: child 0 holds the province, city and district lists, and
		// child 1 is the confirm control.
		ViewGroup region = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		int[] picks = { 2, 0, 0 }; // 浙江省 杭州市 西湖区
		for (int i = 0; i < 3; i++) {
			((ListView) ((ViewGroup) region.getChildAt(0)).getChildAt(i)).performItemClick(null, picks[i], picks[i]);
		}
		region.getChildAt(1).performClick();
		// The title's function button saves the address and sets the result that is passed back
		// next.
		addr.findViewById(R.id.title_tv_function).performClick();
		shadowOf(a).receiveResult(pick, shadowOf(addr).getResultCode(), shadowOf(addr).getResultIntent());
		String receiver = "张三 13900001111 浙江省杭州市西湖区文三路1号";
		assertEquals(receiver, text(a, R.id.name_tv, R.id.tel_tv, R.id.address_tv));

		a.findViewById(R.id.submit_tv).performClick();
		JsonObject order = lastOrder(me, 1);
		// The order carries the chosen receiver, not the recipient's empty profile address.
		assertEquals(receiver, order.get("realname").getAsString() + " " + order.get("telephone").getAsString()
				+ " " + order.get("address").getAsString());
	}

	/** 在后台下单（2 件，100 坦白币），name 为空时不带收货人 */
	private String alloc(UserLoginInfo me, UserLoginInfo to, String itemid, String name) {
		// When name is null, telephone and address are passed as null too, so the order has no
		// receiver of its own.
		JsonObject o = json("itemid", itemid, "targetid", to.userid, "num", "2", "tbbused", "100", "message", "生日快乐",
				"realname", name, "telephone", name == null ? null : "13900001111", "address", name == null ? null : "文三路1号");
		return call("/item/charge/alloc", me, o).getAsJsonObject("data").getAsJsonObject("charge").get("order_no").getAsString();
	}

	/** 我 -> 我的订单：空提示、各行、翻页 */
	@Test
	public void orderListShowsOrdersAndPages() {
		UserLoginInfo me = login();
		Activity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.rb_maintab_mine).performClick();
		idleFor(100);
		main.findViewById(R.id.title_tv_order).performClick();
		Activity empty = next(main);
		waitFor(() -> empty.findViewById(R.id.orderlist_tv_empty).getVisibility() == View.VISIBLE);

		UserLoginInfo to = target();
		// 11 g1 orders plus 1 g3 order make 12. The first page shows 10 of them plus the loading
		// header and footer, 12 adapter rows. A footer pull loads the other 2 (14), and a header
		// pull resets to the first page (12).
		for (int i = 0; i < 11; i++) {
			alloc(me, to, "g1", null);
		}
		// The g3 order is the newest and gets status 4, so it appears in row 1 as received.
		SERVER.setOrderStatus(alloc(me, to, "g3", null), 4);
		PullToRefreshListView ptr = (PullToRefreshListView) start(OrderListActivity.class, new Intent()).findViewById(R.id.orderlist_ptr);
		ListView lv = ptr.getRefreshableView();
		waitFor(() -> lv.getAdapter().getCount() == 12);
		assertEquals("毛绒小熊 | ￥255 | 已收货 | ", texts(lv.getChildAt(1)));
		// 2 × 99 = 198, minus 1 for the 100 tbb used, gives ￥197; a new order shows as unpaid.
		assertEquals("玫瑰花束 | ￥197 | 未支付 | ", texts(lv.getChildAt(2)));
		pull(ptr, false);
		assertEquals(14, lv.getAdapter().getCount());
		pull(ptr, true);
		assertEquals(12, lv.getAdapter().getCount());
	}

	/** 订单详情、重新支付、确认收货 */
	@Test
	public void orderDetailRechargesAndConfirmsReceipt() {
		UserLoginInfo me = buyer();
		UserLoginInfo to = target();
		String orderid = alloc(me, to, "g2", "张三");
		alloc(me, to, "g2", null);
		Activity list = start(OrderListActivity.class, new Intent());
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.orderlist_ptr)).getRefreshableView();
		// 2 orders plus the loading header and footer make 4.
		waitFor(() -> lv.getAdapter().getCount() == 4);
		// Position 1 is the newest order, made without a receiver, so the detail falls back to the
		// recipient's profile name, phone and address.
		lv.performItemClick(null, 1, 1); // 最新的：没有收货人
		Activity d = next(list);
		waitFor(() -> text(d, R.id.name_tv).length() > 0);
		assertEquals("小红 13812345678 科技园1号", text(d, R.id.name_tv, R.id.tel_tv, R.id.address_tv));

		Activity a = start(OrderDetailActivity.class, new Intent().putExtra("orderid", orderid));
		waitFor(() -> text(a, R.id.order_id_tv).equals(orderid) && text(a, R.id.can_use_tbb_tv).length() > 0);
		// Price 58 × 2 = 116, minus 1 for the 100 tbb used, gives 115. The buyer's balance still
		// reads 300 because alloc takes none from it.
		assertEquals("未支付 张三 13900001111 文三路1号 巧克力礼盒 价格：￥58 数量:2 100 可用坦白币：300 生日快乐 115",
				text(a, R.id.order_statu_tv, R.id.name_tv, R.id.tel_tv, R.id.address_tv, R.id.orderdetail_tv_name,
						R.id.orderdetail_tv_price, R.id.orderdetail_tv_num, R.id.tbb_pay_tv, R.id.can_use_tbb_tv, R.id.tips_tv, R.id.pay_tv));
		a.findViewById(R.id.orderdetail_tv_recharge).performClick();
		payFails(a, orderid);

		SERVER.setOrderStatus(orderid, 3); // 商家发货
		Activity sent = start(OrderDetailActivity.class, new Intent().putExtra("orderid", orderid));
		waitFor(() -> text(sent, R.id.order_statu_tv).equals("已发货"));
		sent.findViewById(R.id.orderdetail_tv_recive).performClick();
		AlertDialog yesNo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定收货吗？", shadowOf(yesNo).getMessage().toString());
		// Confirming must move the order to status 4, shown on screen and stored on the backend.
		yesNo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(sent, R.id.order_statu_tv).equals("已收货"));
		assertEquals(4, call("/item/order/get", me, json("orderid", orderid)).getAsJsonObject("data")
				.getAsJsonObject("order").get("status").getAsInt());
	}
}
