package com.daldarix.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.daldarix.R;
import com.daldarix.WtbTestBase;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.bean.http.LocationInfoParams;
import com.daldarix.bean.result.FrankMoodItem;
import com.daldarix.bean.result.FrankMoodNearMe;
import com.daldarix.enable.loc.UploadLocService;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.nearby.PublishActivity;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.UrlsUtil;
import com.daldarix.widget.dialog.GenerDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

/**
 * Nearby feed, filters, publishing, "my moods", and location upload against the backend.
 */
public class NearbyTest extends WtbTestBase {
	/** 本测试独有的远处地点 **/
	private final double mLat = -40 - Math.random() * 20, mLng = -170 + Math.random() * 40;
	private MainActivity mMain;

	/** 服务器上在 (mLat + dLat, mLng) 的新用户 */
	private UserLoginInfo user(String nick, int gender, double dLat) {
		UserLoginInfo u = register(newEmail(), "123456");
		// The assignments inside the arguments keep the local object in step with the server
		// profile.
		call("/profile/update", u, json("nickname", u.nickname = nick, "gender", u.gender = gender));
		call("/people/geo/set", u, json("lat", mLat + dLat, "lng", mLng));
		return u;
	}

	private void post(UserLoginInfo u, String content) {
		call("/feeling/post", u, json("content", content, "picid", "p"));
	}

	private JsonArray moods(UserLoginInfo u) {
		return call("/feeling/fetch", u, json("userid", u.userid)).getAsJsonObject("data").getAsJsonArray("feelings");
	}

	/** 以 me 登录、身在 mLat/mLng 打开主界面 */
	private AbsListView open(UserLoginInfo me) {
		// Saves the login and location directly, skipping the login screen and location lookup.
		app().saveUserLoginInfo(me);
		app().setLocationInfo(new LocationInfoParams(me.sessionid, mLat, mLng));
		mMain = start(MainActivity.class, null);
		AbsListView lv = list(R.id.nearby_xlv_frank);
		waitFor(() -> adapter(lv).getCount() > 0);
		return lv;
	}

	private AbsListView list(int id) {
		return (AbsListView) ((PullToRefreshBase<?>) mMain.findViewById(id)).getRefreshableView();
	}

	private static ListAdapter adapter(AbsListView v) {
		ListAdapter a = v.getAdapter();
		// Pull-to-refresh lists wrap the adapter with headers, so this unwraps it to index data
		// rows.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static FrankMoodNearMe item(AbsListView v, int i) {
		return (FrankMoodNearMe) adapter(v).getItem(i);
	}

	private static View row(AbsListView v, int i) {
		// A null convertView builds a fresh row, independent of what is on screen.
		return adapter(v).getView(i, null, v);
	}

	/** 像头部下拉(或尾部上拉)松手那样刷新 */
	private void pull(int id, boolean fromEnd) throws Exception {
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) mMain.findViewById(id);
		// Triggers the refresh listener directly instead of a touch gesture. setRefreshing(false)
		// shows the refreshing state without calling it, and the wait then ends when the app
		// completes the refresh.
		Field f = PullToRefreshBase.class.getDeclaredField(fromEnd ? "mOnRefreshListener2" : "mOnRefreshListener");
		f.setAccessible(true);
		ptr.setRefreshing(false);
		if (fromEnd) {
			((PullToRefreshBase.OnRefreshListener2) f.get(ptr)).onPullUpToRefresh(ptr);
		} else {
			((PullToRefreshBase.OnRefreshListener) f.get(ptr)).onRefresh(ptr);
		}
		waitFor(() -> !ptr.isRefreshing());
	}

	/** 相机交回照片，拍照界面再交回 from；返回接着打开的界面 */
	private static Activity takePhoto(Activity from) {
		// Two hops: the photo screen starts the camera, and its result goes back to the screen
		// that asked.
		var take = shadowOf(from).getNextStartedActivityForResult();
		Activity tp = start(take.intent.getComponent().getClassName(), take.intent);
		Intent camera = shadowOf(tp).getNextStartedActivityForResult().intent;
		shadowOf(tp).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo()));
		shadowOf(from).receiveResult(take.intent, shadowOf(tp).getResultCode(), shadowOf(tp).getResultIntent());
		return next(from);
	}

	private static Bitmap photo() {
		// 8x6; the width 8 is what later checks look for.
		return Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void feedListsNearestFirstAndPullsReloadOrAddPages() throws Exception {
		UserLoginInfo near = user("近的人", 1, 0.001);
		post(user("远的人", 2, 0.1), "远");
		for (int i = 0; i < 20; i++) {
			post(near, "近" + i);
		}
		AbsListView lv = open(user("看的人", 1, 0));
		// 21 moods exist, and the first page holds 20.
		assertEquals(20, adapter(lv).getCount());
		// The nearest user's newest mood comes first; 0.001 degrees shows as 111m.
		assertTrue(texts(row(lv, 0)).startsWith("近的人 | ♂ | 111m | 近19"));

		// 下拉：从第 0 页重新载入
		post(user("身边的人", 2, 0), "身边");
		pull(R.id.nearby_xlv_frank, false);
		assertEquals(20, adapter(lv).getCount());
		// Reload starts from page 0, so the new closest mood leads and the count stays 20.
		assertEquals("身边", item(lv, 0).feeling.content);

		// 切到宫格，上拉载入下一页
		mMain.findViewById(R.id.mode_cb).performClick();
		assertEquals(View.GONE, mMain.findViewById(R.id.nearby_xlv_frank).getVisibility());
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.nearby_gridView_frank).getVisibility());
		AbsListView gv = list(R.id.nearby_gridView_frank);
		waitFor(() -> true);
		assertEquals(View.VISIBLE, gv.getVisibility());
		assertTrue(texts(gv.getChildAt(0)).startsWith("身边的人"));
		pull(R.id.nearby_gridView_frank, true);
		// The next page adds the two remaining moods; the far one is last at index 21.
		assertTrue(texts(row(gv, 21)).startsWith("远的人 | 11.1km"));
	}

	@Test
	public void filterPopupReloadsByGenderOrFollows() throws Exception {
		UserLoginInfo girl = user("女生", 2, 0.002), me = user("我", 1, 0);
		post(user("男生", 1, 0.001), "男");
		post(girl, "女");
		call("/people/follow", me, json("userid", girl.userid));
		AbsListView lv = open(me);
		assertEquals("男", item(lv, 0).feeling.content);

		int[] choices = { R.id.only_girl, R.id.only_boy, R.id.my_attention };
		String[] titles = { "只看女生", "只看男生", "我的关注" };
		for (int c = 0; c < 3; c++) {
			TextView title = (TextView) mMain.findViewById(R.id.title_tv_name);
			title.performClick();
			shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(choices[c]).performClick();
			waitFor(() -> adapter(lv).getCount() > 0);
			assertEquals(titles[c], title.getText().toString());
			for (int i = 0; i < adapter(lv).getCount(); i++) {
				// "Only boys" expects gender 1. The follows list also expects 2 because only the
				// girl is followed.
				assertEquals(c == 1 ? 1 : 2, item(lv, i).gender);
			}
			assertEquals(c == 1 ? "男" : "女", item(lv, 0).feeling.content);
		}
		assertEquals(1, adapter(lv).getCount());

		// 取消关注后下拉"我的关注"：没有心情，列表跟着清空
		call("/people/unfollow", me, json("userid", girl.userid));
		pull(R.id.nearby_xlv_frank, false);
		assertEquals(0, adapter(lv).getCount());
		// The list widget's count, headers included, matches the emptied data.
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
	}

	@Test
	public void genderPromptOnlyWithoutGenderAndSavesChoice() {
		UserLoginInfo me = login();
		post(me, "x");
		open(user("有性别", 2, 0));
		// A user with a gender gets no prompt.
		assertFalse(ShadowDialog.getLatestDialog() instanceof GenerDialog);

		open(me);
		GenerDialog dialog = (GenerDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's buttons sit in the first child of its content; index 1 is female, saved as
		// 2.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(1).performClick(); // 女
		waitFor(() -> !dialog.isShowing());
		assertEquals(2, app().getUserLoginInfo().gender);
		assertEquals(2, call("/profile/get", me, json("userid", me.userid)).getAsJsonObject("data").get("gender").getAsInt());
	}

	@Test
	public void tapsOpenDetailHerProfileOrOwnTab() {
		UserLoginInfo her = user("她", 2, 0.001), me = user("我", 1, 0);
		post(her, "她");
		post(me, "我");
		AbsListView lv = open(me);

		// 点头像：别人 -> TA的资料，自己 -> 我的页
		row(lv, 1).findViewById(R.id.item_frankmood_user_icon_iv).performClick();
		Intent he = shadowOf(mMain).getNextStartedActivity();
		assertTrue(he.getComponent().getClassName().endsWith("HeHerDetailActivity"));
		assertEquals(her.userid, he.getStringExtra("userid"));
		row(lv, 0).findViewById(R.id.item_frankmood_user_icon_iv).performClick();
		// Tab 3 is the "mine" tab.
		assertEquals(3, ((TabHost) mMain.findViewById(android.R.id.tabhost)).getCurrentTab());

		// 没有昵称：点心情去我的页，不进详情
		UserLoginInfo noname = login();
		// Position 1 is the first data row after the header.
		open(noname).performItemClick(null, 1, 0);
		assertEquals(3, ((TabHost) mMain.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertNull(nextName(mMain));
	}

	@Test
	public void publishFromFeedUploadsPhotoAndPostsMood() throws Exception {
		UserLoginInfo me = user("发布者", 1, 0);
		post(me, "x");
		open(me);
		mMain.findViewById(R.id.title_tv_function).performClick();
		Activity pub = takePhoto(mMain);
		((EditText) pub.findViewById(R.id.publish_content)).setText("今天很开心");
		pub.findViewById(R.id.title_tv_function).performClick();
		waitFor(pub::isFinishing);

		// 服务器上的新心情，picid 是上传的照片
		JsonObject mood = moods(me).get(0).getAsJsonObject();
		assertEquals("今天很开心", mood.get("content").getAsString());
		String picid = mood.get("picid").getAsString();
		// A decoded width of 8 proves the uploaded picture is the taken photo.
		assertEquals(8, BitmapFactory.decodeStream(new URL(UrlsUtil.getPicHttpPath(picid)).openStream()).getWidth());

		// 附近和我的心情里都有它
		AbsListView lv = open(me);
		assertEquals(picid, item(lv, 0).feeling.picid);

		// 点它进详情：文字、照片、评论
		lv.performItemClick(null, 1, 0);
		Activity detail = next(mMain);
		ImageView photo = (ImageView) detail.findViewById(R.id.nearbydetail_iv_photo);
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		assertEquals("今天很开心", ((TextView) detail.findViewById(R.id.nearbydetail_tv_content)).getText().toString());
		assertEquals("暂无评论 | ", texts(detail.findViewById(R.id.nearbydetail_ll_comments)));
		assertEquals(picid, ((FrankMoodItem) myMoods().getItem(0)).picid);
	}

	@Test
	public void publishNeedsPhotoAndText() {
		UserLoginInfo me = login();
		start(PublishActivity.class, new Intent()).findViewById(R.id.title_tv_function).performClick();
		assertEquals("照片为空，请重新选择。", waitToast());

		ShadowToast.reset();
		start(PublishActivity.class, new Intent().putExtra("photo", photo())).findViewById(R.id.title_tv_function).performClick();
		assertEquals("心情内容不能为空", waitToast());
		// Content is checked before any upload, so no progress dialog appears.
		assertNull(ShadowDialog.getLatestDialog()); // 没有上传照片，也没有留下等待框
		assertEquals(0, moods(me).size());
	}

	/** 我的页：先看资料子页，再到心情子页 */
	private ListAdapter myMoods() {
		mMain.setTab(MainActivity.INDEX_MINE);
		for (int tab : new int[] { R.id.profile_rb_info, R.id.profile_rb_moodlist }) {
			// Runs pending main-looper work so each sub-tab click lands after the previous switch.
			idleFor(0);
			mMain.findViewById(tab).performClick();
		}
		idleFor(0);
		ListAdapter a = adapter(list(R.id.nearby_xlv_frank));
		waitFor(() -> a.getCount() > 0);
		return a;
	}

	@Test
	public void myMoodsListDeleteAndPublishFromEmpty() {
		UserLoginInfo me = user("我", 1, 0);
		post(me, "旧");
		open(me);
		post(me, "新");
		ListAdapter list = myMoods();
		assertEquals("新", ((FrankMoodItem) list.getItem(0)).content);
		assertEquals(2, list.getCount());

		// 删除：确认后服务器删掉，列表刷新；删完显示空提示
		TextView empty = (TextView) mMain.findViewById(R.id.nearby_tv_empty);
		for (int left = 1; left >= 0; left--) {
			list.getView(0, null, null).findViewById(R.id.item_frankmood_comment_ll).performClick();
			// -1 is the positive button of the confirm dialog.
			ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
			int n = left;
			waitFor(() -> list.getCount() == n && (n > 0 || empty.getVisibility() == View.VISIBLE));
			assertEquals(n, moods(me).size());
		}
		assertEquals("快来发条状态，让更多的人关注到你吧。", empty.getText().toString());

		// 点空提示：拍照后去发布
		empty.performClick();
		Activity pub = takePhoto(mMain);
		assertTrue(pub instanceof PublishActivity && pub.getIntent().hasExtra("photo"));
	}

	/** 翻了两页后删一条：重载时列表先清空，再上拉不跳过心情 */
	@Test
	public void myMoodsDeleteAfterPagingSkipsNothing() throws Exception {
		UserLoginInfo me = user("我", 1, 0);
		post(me, "x");
		open(me);
		for (int i = 0; i < 24; i++) {
			post(me, "m" + i);
		}
		ListAdapter list = myMoods();
		// Forces the pull-from-end mode so the refresh below is treated as loading the next page.
		Field mode = PullToRefreshBase.class.getDeclaredField("mCurrentMode");
		mode.setAccessible(true);
		mode.set(mMain.findViewById(R.id.nearby_xlv_frank), PullToRefreshBase.Mode.PULL_FROM_END);
		pull(R.id.nearby_xlv_frank, false);
		assertEquals(20, list.getCount());

		// Holding this lock keeps the backend from answering, so the delete is in flight while the
		// list still holds two pages.
		synchronized (SERVER) { // 删除的请求先等着, 回答到了也先不处理
			list.getView(0, null, null).findViewById(R.id.item_frankmood_comment_ll).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
			waitFor(() -> true);
		}
		// Polls until m23, the newest mood, is gone from the server, so the delete has been
		// applied.
		while (moods(me).get(0).getAsJsonObject().get("content").getAsString().equals("m23")) {
			Thread.sleep(10);
		}
		AbsListView lv = list(R.id.nearby_xlv_frank);
		synchronized (SERVER) { // 重载的请求等着
			// The reload must empty the list before the new first page arrives, with the widget
			// count in step.
			waitFor(() -> list.getCount() == 0);
			assertEquals(lv.getAdapter().getCount(), lv.getCount());
		}
		waitFor(() -> list.getCount() == 20);
		pull(R.id.nearby_xlv_frank, false);
		// 25 moods minus the deleted one is 24; the next page must fill in without skipping any.
		assertEquals(24, list.getCount());
	}

	/** 首次登录还没有定位，主界面不到一秒就没了：延后的第一次刷新不退出登录 */
	@Test
	public void delayedFirstRefreshAfterMainGoneKeepsLogin() throws Exception {
		Activity login = loginOnScreen(newEmail(), "123456", true);
		assertNull(app().getLocationInfo());
		// The main screen is destroyed before its delayed first refresh, which runs 1 s after
		// opening.
		Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().pause().stop().destroy();
		idleFor(1000);
		// 换下请求线程池，等旧池里的请求都回来，再等解析回答的线程
		AsyncHttpClient client = HttpRequestClient.getAsyncHttpClient();
		ExecutorService pool = client.getThreadPool();
		// New requests go to a fresh pool, so the old pool can drain; it gets 10 s to finish.
		client.setThreadPool(Executors.newCachedThreadPool());
		pool.shutdown();
		assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
		// Threads that appear after this snapshot parse responses; each is joined for up to 10 s.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		waitFor(() -> true);
		for (Thread parser : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(parser)) {
				parser.join(10000);
			}
		}
		waitFor(() -> true);
		UserLoginInfo me = app().getUserLoginInfo();
		assertNotNull(me);

		// 再打开主界面：一秒后照常刷新
		post(me, "还在");
		mMain = start(MainActivity.class, null);
		// The first refresh fires 1 s after the screen opens.
		idleFor(1000);
		waitFor(() -> adapter(list(R.id.nearby_xlv_frank)).getCount() > 0);
	}

	@Test
	public void welcomeUploadsDeviceOrDefaultLocationOnlyWhenLoggedIn() {
		// 首次打开未登录：不记也不发
		welcome();
		assertNull(app().getLocationInfo());

		// 设备有 GPS 定位，在登录页注册后，5 分钟一次的定位把它记下并发给服务器
		Location gps = new Location("gps");
		gps.setLatitude(31.5);
		gps.setLongitude(121.25);
		LocationManager lm = app().getSystemService(LocationManager.class);
		shadowOf(lm).setLastKnownLocation("gps", gps);
		loginOnScreen(newEmail(), "123456", true);
		UserLoginInfo me = app().getUserLoginInfo();
		assertNull(app().getLocationInfo());
		// 300000 ms is 5 minutes, when the first periodic location upload runs.
		idleFor(300000);
		assertEquals("31.5 121.25", app().getLocationInfo().toString());
		// The server stores the point as [lng,lat].
		waitFor(() -> geo(me).equals("[121.25,31.5]"));

		// 没有定位用默认坐标
		shadowOf(lm).setLastKnownLocation("gps", null);
		welcome();
		assertEquals("30.20024 120.226501", app().getLocationInfo().toString());
		waitFor(() -> geo(me).equals("[120.226501,30.20024]"));
	}

	/** 运行欢迎页启动的定位上传服务 */
	private void welcome() {
		launch();
		Intent service = shadowOf(app()).getNextStartedService();
		// startCommand flags 0 and startId 1, as the service's first start.
		Robolectric.buildService(UploadLocService.class, service).create().startCommand(0, 1);
	}

	/** 服务器上 me 的位置：新心情的 [lng,lat] */
	private String geo(UserLoginInfo me) {
		// Posting a mood records the current position, which is read back from the newest mood.
		post(me, "x");
		return moods(me).get(0).getAsJsonObject().get("loc").toString();
	}
}
