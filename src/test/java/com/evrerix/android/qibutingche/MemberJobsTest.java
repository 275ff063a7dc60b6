/*
 * Drives member screens under Robolectric against the in-process stub backend. Each test first
 * sets up server and preference state through HTTP posts and SharedPreferencesUtil, then launches
 * an activity. It acts on that activity through clicks, typed text and simulated activity results,
 * and checks both the screen and what the stub server stored. Waits poll for asynchronous replies
 * rather than sleeping a fixed time. Small local helpers read the latest popup, drain
 * started-for-result intents, build solid-colour bitmaps and render list rows as text.
 */
package com.evrerix.android.qibutingche;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.dialog.ActivityAd;
import com.evrerix.android.qibutingche.dialog.AlertDialogForRepay;
import com.evrerix.android.qibutingche.dialog.AlertDialogForText;
import com.evrerix.android.qibutingche.dialog.FragmentDialogForAD;

import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14, 15, 21-24, 29, 30: profile, avatar, discounts, share, messages, web pages, ads, dialogs. */
public class MemberJobsTest extends AppTest {
	/**
	 * Phone number of the member most tests log in as; the stub server is later queried by this
	 * number for the stored member record and the codes it issued.
	 */
	static final String TEL = "13900000015";



	/**
	 * Looks up a view inside the application's most recently shown popup window, asserting first
	 * that the popup is still showing, so a click on a menu that has already closed fails here
	 * instead of acting on a detached view.
	 */
	private View popup(int id) {
		PopupWindow p = shadowOf(app).getLatestPopupWindow();
		assertTrue(p.isShowing());
		return p.getContentView().findViewById(id);
	}

	/**
	 * Any drawable counts as loaded; used as the poll condition for images that arrive
	 * asynchronously.
	 */
	private static boolean hasImage(ImageView v) {
		return v.getDrawable() != null;
	}

	@Test
	public void job14Profile() throws Exception {
		String memberId = loggedIn(TEL).getString("id");
		// Seeds the server record with a car number and email so the screen has values to show,
		// and mirrors the same values into preferences.
		post("member/update.do", "id=" + memberId + "&carNo=" + enc("京B11111") + "&email=old@example.com&key=" + app.http_key);
		SharedPreferencesUtil.saveString(app, "carNo", "京B11111");
		SharedPreferencesUtil.saveString(app, "email", "old@example.com");
		ActivityPersonInfo a = launch(ActivityPersonInfo.class);
		ImageView avatar = a.findViewById(R.id.img_person);
		// The avatar loads asynchronously, so the screen is only inspected once it has an image.
		waitUntil(() -> hasImage(avatar));
		assertTrue(texts(a).contains("个人信息\n"));
		assertTrue(texts(a), texts(a).contains(TEL + "\n") && texts(a).contains("京B11111") && texts(a).contains("old@example.com"));
		// The form opens read-only; the phone field becomes editable only after choosing edit from
		// the popup menu.
		assertFalse(a.findViewById(R.id.input_phone).isEnabled());

		// While read-only, the 'more' button opens the menu; once in edit mode the same button
		// submits the form, as the following clicks show.
		a.findViewById(R.id.more).performClick();
		popup(R.id.btn_edite).performClick();
		assertTrue(a.findViewById(R.id.input_phone).isEnabled());
		type(a, R.id.input_car_no, "ABC");
		a.findViewById(R.id.more).performClick();
		// The bad plate is reported before the phone is checked, so each rule is tested with the
		// other field valid.
		waitText(a, "请输入正确的车牌");
		type(a, R.id.input_car_no, "京A12345");
		type(a, R.id.input_phone, "1390000"); // not a phone: refused here, not sent
		a.findViewById(R.id.more).performClick();
		waitText(a, "请输入正确的手机号码");

		String newTel = "13900000115";
		type(a, R.id.input_phone, newTel);
		// A changed, well-formed phone number reveals the code row, so the submit below is refused
		// until an SMS code is typed.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_code).getVisibility());
		type(a, R.id.input_car_no, "京A12345");
		type(a, R.id.input_email, "me@example.com");
		a.findViewById(R.id.more).performClick();
		waitText(a, "请输入正确的短信验证码");
		a.findViewById(R.id.btn_get_code).performClick();
		waitText(a, "验证码已下发");
		// Types the code the stub server issued for the new number, after the get-code button
		// asked for it.
		type(a, R.id.input_code, BackendServer.lastCode(newTel));
		a.findViewById(R.id.more).performClick();
		waitText(a, "修改成功");
		// A successful save updates the stored tel and email locally and the car number on the
		// server, and the button text returns to the edit label.
		assertEquals(newTel, SharedPreferencesUtil.getString(app, "tel"));
		assertEquals("me@example.com", SharedPreferencesUtil.getString(app, "email"));
		JSONObject saved = new JSONObject(BackendServer.member(newTel));
		assertEquals("京A12345", saved.getString("carNo"));
		assertEquals("编辑", ((android.widget.TextView) a.findViewById(R.id.more)).getText().toString());

		a.findViewById(R.id.more).performClick();
		// Logging out empties memberId and tel in preferences, starts ActivityStart and finishes
		// this screen.
		popup(R.id.btn_logout).performClick();
		assertEquals("", SharedPreferencesUtil.getString(app, "memberId"));
		assertEquals("", SharedPreferencesUtil.getString(app, "tel"));
		nextStarted(ActivityStart.class);
		assertTrue(a.isFinishing());
	}

	/** The last activity started for a result (the camera stand-in may start twice, see startCapture). */
	private static ShadowActivity.IntentForResult lastForResult(Activity a) {
		// Drains every queued for-result intent and keeps the last, so an earlier duplicate start
		// does not get matched instead.
		ShadowActivity.IntentForResult last = null, next;
		while ((next = shadowOf(a).getNextStartedActivityForResult()) != null) last = next;
		return last;
	}

	/**
	 * A solid-colour ARGB_8888 bitmap, used both as a camera thumbnail and as a crop result.
	 */
	private static Bitmap picture(int w, int h, int color) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return bmp;
	}

	@Test
	public void job15AvatarUpload() throws Exception {
		loggedIn(TEL);
		// MainActivity is set up first so that the side-menu avatar can be checked after the
		// upload; it is torn down at the end of the test.
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityPersonInfo a = launch(ActivityPersonInfo.class);

		// camera, then the crop is given up: nothing is uploaded
		a.findViewById(R.id.img_person).performClick();
		// In the chooser, item 0 is the camera and item 1 is the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = lastForResult(a);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera result carries its bitmap in the "data" extra; the crop request must then
		// point at a non-empty file holding that picture.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", picture(400, 300, Color.GREEN)));
		ShadowActivity.IntentForResult crop = lastForResult(a);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertTrue(new File(crop.intent.getData().getPath()).length() > 0);
		// A cancelled crop must upload nothing, so after a short idle the server icon is still
		// empty.
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
		idle(100);
		assertEquals("", new JSONObject(BackendServer.member(TEL)).getString("icon"));

		// gallery, crop, upload
		a.findViewById(R.id.img_person).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = lastForResult(a);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// The gallery reply is a file URI to a real JPEG, and the crop request must reuse that
		// exact path.
		File picked = new File(app.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			picture(400, 300, Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		crop = lastForResult(a);
		assertEquals(picked.getAbsolutePath(), crop.intent.getData().getPath());
		// A crop result with a bitmap in "data" is what triggers the upload.
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", picture(360, 360, Color.BLUE)));
		waitText(a, "修改成功");
		String icon = new JSONObject(BackendServer.member(TEL)).getString("icon");
		// The stub names uploaded icons with an "icon_" prefix. The same name must reach
		// preferences and the end of the main menu avatar's tag before that image loads.
		assertTrue(icon, icon.startsWith("icon_"));
		assertEquals(icon, SharedPreferencesUtil.getString(app, "icon"));
		ImageView menuAvatar = mainController.get().findViewById(R.id.img_user);
		assertTrue(((String) menuAvatar.getTag()).endsWith("&icon=" + icon));
		waitUntil(() -> hasImage(menuAvatar));
		mainController.pause().stop().destroy();
	}

	/** The rows the list's adapter shows, each as its visible texts. */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		// Builds each row with a null convertView, so every position gets a fresh view from the
		// adapter.
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private JSONObject token() throws Exception {
		// The stub's token reply carries app settings such as share texts, ad data and page URLs,
		// which tests copy into preferences or compare against.
		return new JSONObject(post("misc/token.do", "deviceId=test&app=x&version=1"));
	}

	@Test
	public void job21Discounts() throws Exception {
		String memberId = loggedIn(TEL).getString("id");
		// Suffix appended to every member request below.
		String k = "&key=" + app.http_key + "&memberId=" + memberId;
		String five = new JSONObject(post("memberCoupon/activate.do", "code=QB5YUAN" + k)).getString("id");
		String fifty = new JSONObject(post("memberCoupon/activate.do", "code=BIG50" + k)).getString("id");
		String bookTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 3600000));
		// The 50 yuan coupon is attached to a booking an hour ahead, which makes it show as in use
		// while the 5 yuan one stays unstarted.
		post("memberBook/update.do", "serveId=S02&carNo=" + enc("京A12345") + "&bookTime=" + enc(bookTime)
				+ "&bookPeriod=60&couponId=" + fifty + k);

		ActivityController<ActivityDiscount> c = Robolectric.buildActivity(ActivityDiscount.class).setup();
		ListView list = c.get().findViewById(R.id.list);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		String day = new SimpleDateFormat("MM-dd").format(new Date());
		List<String> rows = rows(list);
		// Row 0 is the unstarted 5.0 coupon with 30 days left, starting today, and it can be given
		// away; the in-use row hides its give button as INVISIBLE, not GONE.
		assertTrue(rows.get(0), rows.get(0).startsWith("5.0元\n还剩30天\n" + day + "至"));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btn_zengs).getVisibility());
		assertTrue(rows.get(1), rows.get(1).startsWith("50.0元\n使用中\n" + day + "至"));
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.btn_zengs).getVisibility());

		// add by code: none, a wrong one, then a good one
		c.get().findViewById(R.id.more).performClick();
		ActivityDiscountAdd add = launch(ActivityDiscountAdd.class, nextStarted(ActivityDiscountAdd.class));
		add.findViewById(R.id.btn_discount_add).performClick();
		waitText(add, "请输入优惠码");
		type(add, R.id.input_discount, "NOSUCH1");
		add.findViewById(R.id.btn_discount_add).performClick();
		waitText(add, "优惠码不存在");
		// Calls the error listener directly with a 400 reply that has an empty body and no
		// headers.
		add.errorListener().onErrorResponse(new VolleyError(new NetworkResponse(400, new byte[0], new HashMap<>(), false)));
		waitText(add, "未知错误"); // an error reply without the Message header
		type(add, R.id.input_discount, "welcome8");
		add.findViewById(R.id.btn_discount_add).performClick();
		waitUntil(add::isFinishing);
		// Pausing and resuming reloads the list; the old rows are dropped at once, before the
		// reply brings three rows.
		c.pause().resume();
		assertEquals(0, list.getCount()); // the list lets the old rows go with its data
		waitUntil(() -> list.getAdapter().getCount() == 3);
		// The coupon added by code appears as the second row with 60 days left.
		assertTrue(rows(list).toString(), rows(list).get(1).startsWith("8.0元\n还剩60天"));

		// give the not-started 5 yuan coupon to a friend
		row(list, 0).findViewById(R.id.btn_zengs).performClick();
		Intent giveIntent = nextStarted(ActivityDiscountGive.class);
		assertEquals(five, giveIntent.getStringExtra("id"));
		String friend = "13900000215";
		// Registers and activates the friend on the server so the give screen has a real
		// recipient.
		post("member/register.do", "tel=" + friend + "&key=" + app.http_key);
		String friendId = new JSONObject(post("member/activate.do", "tel=" + friend + "&code="
				+ BackendServer.lastCode(friend) + "&key=" + app.http_key)).getString("id");
		ActivityDiscountGive give = launch(ActivityDiscountGive.class, giveIntent);
		type(give, R.id.input_phone, "1390000");
		give.findViewById(R.id.btn_discount_give).performClick();
		waitText(give, "请输入正确的手机号码");
		type(give, R.id.input_phone, friend);
		give.findViewById(R.id.btn_discount_give).performClick();
		waitText(give, "赠送成功");
		// Giving moves the coupon itself: the friend now holds exactly that id, and the member
		// keeps the other two of the three.
		JSONArray friends = new JSONArray(BackendServer.coupons(friendId));
		assertEquals(1, friends.length());
		assertEquals(five, friends.getJSONObject(0).getString("id"));
		assertEquals(2, new JSONArray(BackendServer.coupons(memberId)).length());
	}

	@Test
	public void job22Share() throws Exception {
		JSONObject member = loggedIn(TEL);
		JSONObject token = token();
		// The share screen's code, SMS template, download link and amount are copied into
		// preferences before launch.
		SharedPreferencesUtil.saveString(app, "recommendCode", member.getString("recommendCode"));
		SharedPreferencesUtil.saveString(app, "recommendSms", token.getString("recommendSms"));
		SharedPreferencesUtil.saveString(app, "downloadUrl", token.getString("downloadUrl"));
		SharedPreferencesUtil.saveFloat(app, "recommendAmount", (float) token.getDouble("recommendAmount"));
		ActivityShare a = launch(ActivityShare.class);
		String code = member.getString("recommendCode");
		assertTrue(texts(a).contains(code));
		// The amount is stored as a float, so it shows with one decimal, for example 5 as 5.0.
		assertTrue(texts(a).contains("你们都将获得¥5.0元"));

		a.findViewById(R.id.btn_friends).performClick();
		popup(R.id.rl_wx).performClick();
		// With no WeChat package installed, the WeChat option starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		wechat.versionCode = 0x21020001;
		wechat.applicationInfo = new ApplicationInfo();
		wechat.applicationInfo.packageName = wechat.packageName;
		// Installs a bare WeChat package through the shadow package manager. The popup is still
		// showing afterwards, which popup() asserts before each click.
		shadowOf(app.getPackageManager()).installPackage(wechat);
		// Scene 0 is sent for rl_wx and scene 1 for rl_wx_pyq; both carry the download URL and a
		// description with every % placeholder replaced.
		for (int scene = 0; scene < 2; scene++) {
			popup(scene == 0 ? R.id.rl_wx : R.id.rl_wx_pyq).performClick();
			Intent sent = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals("com.tencent.mm", sent.getPackage());
			assertEquals(scene, sent.getIntExtra("scene", -1));
			assertEquals(token.getString("downloadUrl"), sent.getStringExtra("url"));
			String text = sent.getStringExtra("description");
			assertTrue(text, text.contains(code) && text.contains(token.getString("downloadUrl")) && !text.contains("%"));
		}

		popup(R.id.rl_dx).performClick();
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The SMS body is the token template with %downloadUrl% and %recommendCode% substituted,
		// sent to an empty smsto: address.
		assertEquals(token.getString("recommendSms").replace("%downloadUrl%", token.getString("downloadUrl"))
				.replace("%recommendCode%", code), sms.getStringExtra("sms_body"));
	}

	@Test
	public void job23Messages() throws Exception {
		loggedIn(TEL);
		ActivityController<ActivityMsg> c = Robolectric.buildActivity(ActivityMsg.class).setup();
		ListView list = c.get().findViewById(R.id.list);
		// Four messages are expected. Row 0 is the registration notice stamped today and holding
		// the recommend code; row 3 is the welcome notice, whose second line must be an MM-dd
		// HH:mm time.
		waitUntil(() -> list.getAdapter().getCount() == 4);
		List<String> rows = rows(list);
		String now = new SimpleDateFormat("MM-dd").format(new Date());
		assertTrue(rows.get(0), rows.get(0).startsWith("注册成功\n" + now + " "));
		assertTrue(rows.get(0).contains("您的推荐码是"));
		assertTrue(rows.get(3), rows.get(3).startsWith("欢迎使用停车预约\n"));
		assertTrue(rows.get(3).matches("(?s).*\n\\d\\d-\\d\\d \\d\\d:\\d\\d\n.*"));
		c.pause().resume();
		// As in the discount list, resuming drops the old rows before the reload brings four back.
		assertEquals(0, list.getCount()); // the list lets the old rows go with its data
		waitUntil(() -> list.getCount() == 4);

		// none at all (the broadcast ones and this member's are cleared on the server)
		Field store = BackendServer.class.getDeclaredField("STORE");
		store.setAccessible(true);
		Field messages = store.get(null).getClass().getDeclaredField("messages");
		messages.setAccessible(true);
		((Collection<?>) messages.get(store.get(null))).clear();
		ActivityMsg empty = launch(ActivityMsg.class);
		waitText(empty, "没有消息");
		assertEquals(0, ((ListView) empty.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void job24WebPages() throws Exception {
		JSONObject token = token();
		String about = token.getString("aboutUrl");
		// The ad page URL is derived from the about URL by replacing "about" with "ad1".
		String[] urls = { about, about.replace("about", "ad1") };
		Class<?>[] screens = { ActivityAbout.class, ActivityAdInfo.class };
		for (int i = 0; i < 2; i++) {
			Intent intent = new Intent(app, screens[i]).putExtra("title", "页面" + i).putExtra("url", urls[i]);
			// Both screens take a title and url extra and share the webview layout id, so one loop
			// checks both.
			Activity a = (Activity) launch((Class<Activity>) screens[i], intent);
			WebView web = a.findViewById(R.id.webview_adinfo);
			assertEquals("页面" + i, ((android.widget.TextView) a.findViewById(R.id.title)).getText().toString());
			assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
			// A tel: link is consumed by the client (returns true) and starts a dial intent with
			// the same URI.
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:4000000000"));
			Intent dial = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:4000000000", dial.getDataString());
			// Any other link loads in the same webview, with no activity started.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, token.getString("helpUrl"));
			assertEquals(token.getString("helpUrl"), shadowOf(web).getLastLoadedUrl());
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	@Test
	public void job29AdPager() throws Exception {
		JSONObject token = token();
		SharedPreferencesUtil.saveString(app, "adPic", token.getString("adPic"));
		SharedPreferencesUtil.saveString(app, "adUrl", token.getString("adUrl"));
		SharedPreferencesUtil.saveFloat(app, "adWidth", (float) token.getDouble("adWidth"));
		SharedPreferencesUtil.saveFloat(app, "adHeight", (float) token.getDouble("adHeight"));
		ActivityAd a = launch(ActivityAd.class);
		Display d = a.getWindowManager().getDefaultDisplay();
		// The window is sized to 80% of the display width and 60% of its height, truncated by the
		// int cast; for example, a 480 px wide display gives 384.
		assertEquals((int) (d.getWidth() * 0.8f), a.getWindow().getAttributes().width);
		assertEquals((int) (d.getHeight() * 0.6f), a.getWindow().getAttributes().height);
		ViewPager pager = a.findViewById(R.id.pager);
		// Three pages with a visible indicator are expected from the stored adPic setting.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.indicator).getVisibility());
		waitUntil(() -> pager.findViewById(R.id.ad) != null && hasImage(pager.findViewById(R.id.ad)));
		pager.findViewById(R.id.ad).performClick();
		Intent page = nextStarted(ActivityAbout.class);
		// adUrl holds semicolon-separated click URLs; clicking the first page opens the first of
		// them.
		assertEquals(token.getString("adUrl").split(";")[0], page.getStringExtra("url"));
		pager.setCurrentItem(2);
		idle(500);
		assertEquals(2, pager.getCurrentItem());
		// an alert closes a progress dialog that is still showing
		a.showProgressDialog("");
		Dialog progress = ShadowDialog.getLatestDialog();
		a.showAlertDialog("提示", "确定", null, "取消", null);
		a.closeDialog();
		assertFalse(progress.isShowing());
		a.findViewById(R.id.btn_close).performClick();
		assertTrue(a.isFinishing());
		// the last image without a click URL still gets its page
		SharedPreferencesUtil.saveString(app, "adUrl", token.getString("adUrl").replaceAll(";[^;]*$", ";"));
		assertEquals(3, ((ViewPager) launch(ActivityAd.class).findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void job30Dialogs() throws Exception {
		// A plain Activity is enough to host the dialogs under test.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FragmentDialogForAD flipper = FragmentDialogForAD.newInstance();
		flipper.show(host.getFragmentManager(), "ad");
		idle(100);
		ViewFlipper vf = flipper.getDialog().findViewById(R.id.vf);
		assertEquals(2, vf.getChildCount());
		// The flipper holds two image views tagged with their URLs and starts on the second one.
		assertEquals(1, vf.getDisplayedChild());
		assertEquals("http://cdn.sample-host.example/images/road.jpg", vf.getChildAt(0).getTag());
		assertEquals("http://cdn.sample-host.example/images/banner.android.jpg", vf.getChildAt(1).getTag());
		waitUntil(() -> hasImage((ImageView) vf.getChildAt(0)) && hasImage((ImageView) vf.getChildAt(1)));
		// A leftward drag of 160 px switches to child 0, and a later rightward drag of 150 px
		// switches back to child 1.
		vf.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
		vf.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
		vf.dispatchTouchEvent(MotionEvent.obtain(0, 15, MotionEvent.ACTION_MOVE, 140, 100, 0));
		assertEquals(0, vf.getDisplayedChild());
		vf.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 100, 100, 0));
		vf.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 250, 100, 0));
		assertEquals(1, vf.getDisplayedChild());

		// textRepayHint holds '#'-separated parts; the dialog shows a hint line, and the part
		// after the first '#' is the URL opened when that line is clicked.
		SharedPreferencesUtil.saveString(app, "textRepayHint", token().getString("textRepayHint"));
		// Single-element array so the lambda can record which button value its listener received.
		int[] clicked = { 0 };
		AlertDialogForRepay repay = new AlertDialogForRepay.Builder(host).setTitle("提示").setMessage("上次停车费未支付")
				.setPositiveButton("去支付", (dlg, which) -> clicked[0] = which)
				.setNegativeButton("以后再说", (dlg, which) -> dlg.dismiss()).create();
		repay.show();
		String shown = texts(repay.getWindow().getDecorView());
		assertTrue(shown, shown.contains("提示\n上次停车费未支付\n您有停车费尚未支付，请尽快补缴，查看说明"));
		repay.findViewById(R.id.text_decript).performClick();
		Intent hint = nextStarted(ActivityAbout.class);
		assertEquals(token().getString("textRepayHint").split("#")[1], hint.getStringExtra("url"));
		// Clicking btn_cancel invokes the listener given to setPositiveButton with
		// BUTTON_POSITIVE, as recorded in clicked.
		repay.findViewById(R.id.btn_cancel).performClick();
		assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
		repay.findViewById(R.id.btn_confirm).performClick();
		// btn_confirm dismisses the dialog.
		assertFalse(repay.isShowing());
		// A view passed to setContentView must be attached to the dialog's hierarchy by create().
		View extra = new View(host);
		new AlertDialogForText.Builder(host).setContentView(extra).create();
		assertNotNull(extra.getParent());
	}
}
