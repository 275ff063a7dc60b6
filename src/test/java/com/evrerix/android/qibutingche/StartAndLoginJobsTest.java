/*
 * Drives the start and login screens under Robolectric against BackendServer. It covers the splash
 * with its saved config and 3 s wait, the first-run guide, the upgrade dialog and download
 * service, the left menu, SMS login, the push-token report and registration. Each activity built
 * by start is recorded in started, and destroyActivities tears them all down after every test. A
 * test that tears them down midway also clears the list. Time is moved on with idle and waitUntil,
 * and started intents are read back with nextStarted. job03 changes the server's versions and puts
 * them back in finally.
 */
package com.evrerix.android.qibutingche;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerix.android.qibutingche.event.GetuiEvent;
import com.evrerix.android.qibutingche.service.ApkDownLoadService;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;
import com.igexin.sdk.PushManager;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3 and 9-12: splash, guide, upgrade, left menu, SMS login, push token, register. */
public class StartAndLoginJobsTest extends AppTest {
	/**
	 * Holds the controllers built by start, in build order; destroyActivities walks this list.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	@After
	public void destroyActivities() {
		for (ActivityController<?> c : started) {
			try {
				// An activity the test already finished or destroyed can throw here; the exception
				// is swallowed so the remaining controllers are still torn down.
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already gone
			}
		}
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible, so its
		// views exist and take clicks.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c.get();
	}

	private <T extends Activity> T start(Class<T> type) {
		// With no intent given, the activity gets an explicit intent aimed at its own class.
		return start(type, new Intent(app, type));
	}

	private String pref(String key) {
		return SharedPreferencesUtil.getString(app, key);
	}

	/** Launches the splash and waits until the start image has loaded through the image cache. */
	private ActivityStart splash() throws Exception {
		ActivityStart start = start(ActivityStart.class);
		ImageView image = start.findViewById(R.id.image_start);
		// The image counts as loaded once it has a drawable; its tag must be the startPic URL
		// saved in preferences.
		waitUntil(() -> image.getDrawable() != null);
		assertEquals(pref("startPic"), image.getTag());
		return start;
	}

	private static TextView button(Dialog dialog, int id) {
		// Dialog buttons are looked up in the dialog window's decor view, not in an activity.
		return dialog.getWindow().getDecorView().findViewById(id);
	}

	@Test
	public void job01SplashAndConfig() throws Exception {
		JSONObject member = loggedIn("13800138001");
		// Marking the first run as done makes the splash go to MainActivity instead of the guide.
		SharedPreferencesUtil.saveBooleanForAPP(app, "isFristOpen", false);
		// The old key is kept so the test can see that the splash fetched a new one.
		String oldKey = app.http_key;
		ActivityStart start = splash();
		// 3 s after the image: MainActivity (no upgrade, not the first run)
		idle(2900);
		// At 2900 ms nothing has started yet, and 200 ms later MainActivity has, so the wait is
		// close to 3 s.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		idle(200);
		nextStarted(MainActivity.class);
		assertTrue(start.isFinishing());
		// config saved, the keys other screens read included; the member refreshed by member/find.do
		waitUntil(() -> pref("recommendCode").equals(member.getString("recommendCode")));
		assertFalse(pref("key").equals(oldKey));
		// The new key is both saved and copied into app.http_key, where requests read it.
		assertEquals(pref("key"), app.http_key);
		assertEquals("116.397,39.908", pref("defaultCoordinate"));
		assertEquals(16, SharedPreferencesUtil.getInt(app, "defaultZoom"));
		assertEquals(7, SharedPreferencesUtil.getInt(app, "bookDayLimit"));
		assertTrue(pref("aboutUrl").endsWith("/page/about.html"));
		assertTrue(pref("recommendSms").contains("%recommendCode%"));
		// textAlipayAgreement has two parts split by #, and adPic has three entries split by ;.
		assertEquals(2, pref("textAlipayAgreement").split("#").length);
		assertEquals(3, pref("adPic").split(";").length);
		assertEquals(0.8f, SharedPreferencesUtil.getFloat(app, "adWidth"), 1e-6);
		assertEquals(5f, SharedPreferencesUtil.getFloat(app, "recommendAmount"), 1e-6);
		assertEquals(member.getString("id"), pref("memberId"));

		// Back on the splash, in the 3 s after the image, closes the app for good
		destroyActivities(); // the finished splash is gone
		// The torn-down controllers are dropped so the @After method does not walk them again.
		started.clear();
		ActivityStart again = splash();
		// Back is sent straight to onKeyDown while the splash is still in its wait.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
		destroyActivities();
		idle(3100);
		// Even after waiting past 3 s, nothing starts, so Back cancels the pending move to
		// MainActivity and does not just finish the screen.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void job02FirstRunGuide() throws Exception {
		// isFristOpen is left unset, so this is a first run.
		ActivityStart start = splash();
		idle(3100);
		assertEquals(View.VISIBLE, start.findViewById(R.id.rl_guide).getVisibility());
		assertEquals(View.GONE, start.findViewById(R.id.ll_start).getVisibility());
		// The flag is cleared as soon as the guide shows.
		assertFalse(SharedPreferencesUtil.getBooleanForAPP(app, "isFristOpen"));
		ViewPager pager = start.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertTrue(start.findViewById(R.id.indicator) instanceof CirclePageIndicator);
		for (int page = 0; page < 4; page++) {
			pager.setCurrentItem(page, false);
			idle(100);
			// The fragments are found by the tag pattern android:switcher:<pager id>:<position>
			// that FragmentPagerAdapter gives its pages.
			Fragment shown = start.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
			assertNotNull(shown.getView().findViewById(R.id.iv_guide).getBackground());
			// Only the fourth page shows the enter button; on the others it is INVISIBLE, so it
			// keeps its space in the layout.
			assertEquals(page == 3 ? View.VISIBLE : View.INVISIBLE, shown.getView().findViewById(R.id.btn_enter).getVisibility());
		}
		Fragment last = start.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
		View enter = last.getView().findViewById(R.id.btn_enter);
		assertEquals(View.VISIBLE, enter.getVisibility());
		enter.performClick();
		idle(100);
		nextStarted(MainActivity.class);
		assertTrue(start.isFinishing());
	}

	@Test
	public void job03AppUpgrade() throws Exception {
		SharedPreferencesUtil.saveBooleanForAPP(app, "isFristOpen", false);
		// Server version 2 is above the value 1 restored in finally, so an upgrade is offered.
		BackendServer.setServerVersion(2);
		try {
			ActivityStart start = splash();
			idle(3100);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertTrue(texts(dialog.getWindow().getDecorView()).contains("版本升级："));
			assertEquals("取消", button(dialog, R.id.btn_cancel).getText().toString());
			button(dialog, R.id.btn_confirm).performClick();
			Intent service = shadowOf(app).getNextStartedService();
			// Confirming starts the download service by its action, passes the saved apkUrl as
			// url, and opens a progress dialog.
			assertEquals("com.evrerix.android.qibutingche.service.ApkDownLoadService", service.getAction());
			assertEquals(pref("apkUrl"), service.getStringExtra("url"));
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(texts(progress.getWindow().getDecorView()).contains("正在下载更新文件"));

			// the service downloads apkUrl, shows the progress, then hands the file to the installer
			ServiceController<ApkDownLoadService> sc = Robolectric.buildService(ApkDownLoadService.class, service);
			// The service is run by hand with the intent the dialog sent, using flags 0 and start
			// id 1.
			sc.create().startCommand(0, 1);
			Intent[] next = new Intent[1];
			// A one-element array lets the lambda hand back the intent it found, since a lambda
			// can only read effectively final locals.
			waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
			Intent install = next[0];
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			idle(100);
			// After the install intent, the progress dialog reads 100.
			assertTrue(texts(progress.getWindow().getDecorView()).contains("100"));

			// a download that fails reports -2: the progress closes and the upgrade is offered again
			sc.destroy();
			Robolectric.buildService(ApkDownLoadService.class, new Intent(service).putExtra("url",
					API + "static/missing")).create().startCommand(0, 2);
			waitUntil(() -> !progress.isShowing());
			// A failed download starts no installer.
			assertEquals(null, shadowOf(app).getNextStartedActivity());
			Dialog again = ShadowDialog.getLatestDialog();
			assertTrue(again.isShowing() && texts(again.getWindow().getDecorView()).contains("版本升级："));
			button(again, R.id.btn_cancel).performClick();
			// With the first run already done, cancelling the offer goes on to MainActivity.
			nextStarted(MainActivity.class);

			// forced: below validVersion the second button exits
			BackendServer.setServerVersion(3);
			// Version 3 is offered while validVersion is 2, which makes the upgrade forced.
			BackendServer.setValidVersion(2);
			ActivityStart forced = splash();
			idle(3100);
			Dialog must = ShadowDialog.getLatestDialog();
			assertEquals("退出应用", button(must, R.id.btn_cancel).getText().toString());
			button(must, R.id.btn_cancel).performClick();
			assertTrue(forced.isFinishing());
			// The first splash was already finishing after it went on to MainActivity.
			assertTrue(start.isFinishing());
		} finally {
			// The versions are reset even on failure, so later tests see a server with no upgrade.
			BackendServer.setServerVersion(1);
			BackendServer.setValidVersion(1);
		}
	}

	/** Draws the window while the looper runs, so the drawer settles. */
	private void settle(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Forty passes of measure, layout and draw at 480x800, each followed by 20 ms of looper
		// time (800 ms in all), give the drawer animation frames and time to finish.
		for (int i = 0; i < 40; i++) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
			decor.draw(new Canvas(bitmap));
			idle(20);
		}
	}

	private Intent clickMenu(MainActivity main, int position, Class<?> expected) throws Exception {
		ListView list = main.findViewById(R.id.list_left_menu);
		// performItemClick needs a row view, so one is built from the adapter for that position,
		// and the position also serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return nextStarted(expected);
	}

	/** What the replacement keeps from misc/deviceToken.do (deviceTokens, deviceMembers). */
	private static Object deviceStore(String map, String deviceId) throws Exception {
		// Reads BackendServer's private static STORE by reflection and then the named map inside
		// it, keyed by device id.
		Field f = BackendServer.class.getDeclaredField("STORE");
		f.setAccessible(true);
		Object store = f.get(null);
		Field m = store.getClass().getDeclaredField(map);
		m.setAccessible(true);
		// The map is read while holding the store's own lock, because the app's requests may
		// update it from another thread.
		synchronized (store) {
			return ((Map<?, ?>) m.get(store)).get(deviceId);
		}
	}

	@Test
	public void job09LeftMenu() throws Exception {
		JSONObject member = loggedIn("13800138009");
		// No splash runs in this test, so the about URL is fetched from misc/token.do and saved
		// here by hand.
		String aboutUrl = new JSONObject(post("misc/token.do", "deviceId=t&app=t&version=1")).getString("aboutUrl");
		SharedPreferencesUtil.saveString(app, "aboutUrl", aboutUrl);
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.btn_left_menu).performClick();
		settle(main);
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.ll_leftmenu)));
		assertEquals("13800138009", ((TextView) main.findViewById(R.id.text_login)).getText().toString());
		ImageView avatar = main.findViewById(R.id.img_user);
		// The avatar URL carries the current key and the member id.
		assertTrue(avatar.getTag().toString().contains("getIcon.do?key=" + app.http_key + "&id=" + member.getString("id")));
		waitUntil(() -> avatar.getDrawable() != null);
		String menu = texts(main.findViewById(R.id.list_left_menu));
		// The menu must list orders, account, discounts, share, messages and about, in that order.
		for (String item : new String[] {"订单", "账户", "优惠", "分享", "消息", "关于"}) {
			assertTrue(menu, menu.contains(item));
		}
		// Menu positions 0 to 4 open these pages in order; position 5 is About.
		Class<?>[] pages = {ActivityOrderList.class, ActivityAccount.class, ActivityDiscount.class,
				ActivityShare.class, ActivityMsg.class};
		for (int i = 0; i < pages.length; i++) {
			clickMenu(main, i, pages[i]);
		}
		Intent about = clickMenu(main, 5, ActivityAbout.class);
		// About receives the saved URL and its title as extras.
		assertEquals(aboutUrl, about.getStringExtra("url"));
		assertEquals("关于", about.getStringExtra("title"));
		settle(main);
		// After an item is chosen the drawer is closed.
		assertFalse(drawer.isDrawerOpen(main.findViewById(R.id.ll_leftmenu)));

		// logged out: "登录", and the member's items lead to login first
		SharedPreferencesUtil.saveString(app, "memberId", "");
		MainActivity guest = start(MainActivity.class);
		assertEquals("登录", ((TextView) guest.findViewById(R.id.text_login)).getText().toString());
		clickMenu(guest, 0, ActivityLogin.class);
		clickMenu(guest, 4, ActivityLogin.class);
		// Orders and messages send a guest to login first, but About opens directly.
		clickMenu(guest, 5, ActivityAbout.class);
	}

	@Test
	public void job10SmsLogin() throws Exception {
		withKey();
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.text_login).performClick();
		ActivityLogin login = start(ActivityLogin.class, nextStarted(ActivityLogin.class));
		EditText phone = login.findViewById(R.id.input_phone);
		EditText code = login.findViewById(R.id.input_code);
		TextView getCode = login.findViewById(R.id.btn_get_code);
		// Ten digits are refused on the screen, before any code is asked for.
		phone.setText("1380013801");
		getCode.performClick();
		assertTrue(texts(login).contains("请填写正确的手机号码"));

		// Spaces around an otherwise valid number are accepted.
		phone.setText(" 13800138010 ");
		getCode.performClick();
		// While the button counts down it reads 重新发送( and stays disabled.
		waitUntil(() -> getCode.getText().toString().startsWith("重新发送("));
		assertFalse(getCode.isEnabled());
		assertTrue(texts(login).contains("验证码已下发，请注意查收"));
		String sent = BackendServer.lastCode("13800138010");
		assertEquals(4, sent.length());
		// After 60 s the button is enabled again with its first label.
		idle(60000);
		assertTrue(getCode.isEnabled());
		assertEquals("获取验证码", getCode.getText().toString());

		// Picks a code sure to differ from the one sent: 4321 if the server issued 1234, otherwise
		// 1234.
		code.setText(sent.equals("1234") ? "4321" : "1234");
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> texts(login).contains("验证码错误"));
		// A wrong code logs no one in.
		assertEquals("", pref("memberId"));

		code.setText(sent);
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> pref("memberId").length() > 0);
		JSONObject member = new JSONObject(BackendServer.member("13800138010"));
		assertEquals(member.getString("id"), pref("memberId"));
		assertEquals("13800138010", pref("tel"));
		assertEquals(member.getString("recommendCode"), pref("recommendCode"));
		nextStarted(MainActivity.class);
		// A sticky GetuiEvent is left for the next MainActivity to pick up.
		assertNotNull(EventBus.getDefault().getStickyEvent(GetuiEvent.class));
		assertTrue(login.isFinishing());
	}

	@Test
	public void job11PushToken() throws Exception {
		SharedPreferencesUtil.saveBooleanForAPP(app, "isFristOpen", false);
		splash();
		// The splash has had the push SDK save a client id, which it copies into getuiToken.
		String clientId = app.getSharedPreferences("push_stand_in", 0).getString("clientid", null);
		assertNotNull(clientId);
		assertEquals(clientId, pref("getuiToken"));
		idle(3100);
		MainActivity main = start(MainActivity.class, nextStarted(MainActivity.class));
		String deviceId = app.getDeviceId_2();
		// Before any login, the server holds an empty token for this device.
		assertEquals("", deviceStore("deviceTokens", deviceId));

		// after login from the menu, MainActivity sends the saved token with the member
		post("member/register.do", "tel=13800138011&key=" + app.http_key);
		main.findViewById(R.id.text_login).performClick();
		ActivityLogin login = start(ActivityLogin.class, nextStarted(ActivityLogin.class));
		((EditText) login.findViewById(R.id.input_phone)).setText("13800138011");
		((EditText) login.findViewById(R.id.input_code)).setText(BackendServer.lastCode("13800138011"));
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> clientId.equals(deviceStore("deviceTokens", deviceId)));
		// The server stores the member id against the device as a Long.
		assertEquals(Long.valueOf(pref("memberId")), deviceStore("deviceMembers", deviceId));
	}

	@Test
	public void job12Register() throws Exception {
		withKey();
		post("member/register.do", "tel=13900139000&key=" + app.http_key);
		// A second member is registered and activated so its recommend code can be entered on the
		// form.
		JSONObject friend = new JSONObject(post("member/activate.do", "tel=13900139000&code="
				+ BackendServer.lastCode("13900139000") + "&key=" + app.http_key));
		// Initializing push saves a token in getuiToken before the register screen opens.
		PushManager.getInstance().initialize(app);
		idle(100);
		String token = pref("getuiToken");
		assertTrue(token.length() > 0);

		ActivityRegister register = start(ActivityRegister.class);
		((EditText) register.findViewById(R.id.input_phone)).setText("13800138012");
		EditText plate = register.findViewById(R.id.input_car_no);
		// A plate with no letter after the province is refused, and no code is issued for that
		// phone.
		plate.setText("京12345");
		TextView getCode = register.findViewById(R.id.btn_get_code);
		getCode.performClick();
		assertTrue(texts(register).contains("请填写正确的车牌号码"));
		assertEquals(null, BackendServer.lastCode("13800138012"));

		plate.setText("京A12345");
		((EditText) register.findViewById(R.id.input_recommend_code)).setText(friend.getString("recommendCode"));
		getCode.performClick();
		waitUntil(() -> getCode.getText().toString().startsWith("重新发送("));
		((EditText) register.findViewById(R.id.input_code)).setText(BackendServer.lastCode("13800138012"));
		register.findViewById(R.id.btn_register).performClick();
		waitUntil(() -> pref("memberId").length() > 0);
		nextStarted(ActivityAccountAddForRegister.class); // Robolectric hands the latest first
		Intent toMain = nextStarted(MainActivity.class);
		assertTrue(register.isFinishing());
		JSONObject member = new JSONObject(BackendServer.member("13800138012"));
		assertEquals("京A12345", member.getString("carNo"));
		assertEquals("京A12345", pref("carNo"));
		// The recommend code links the new member to the friend as recommender.
		assertEquals(friend.getString("id"), member.getString("recommenderId"));

		// the MainActivity it opens gets the sticky GetuiEvent and sends the push token
		start(MainActivity.class, toMain);
		String deviceId = app.getDeviceId_2();
		waitUntil(() -> token.equals(deviceStore("deviceTokens", deviceId)));
		assertEquals(Long.valueOf(member.getString("id")), deviceStore("deviceMembers", deviceId));
	}
}
