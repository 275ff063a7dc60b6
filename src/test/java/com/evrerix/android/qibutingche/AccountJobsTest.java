/*
 * Drives the account screens against the backend replacement. Each test logs a member in through
 * loggedIn, opens screens with launch, types and clicks, then checks the shown texts, the next
 * started activity and the accounts the server holds. config copies hint texts from the token
 * reply into preferences before screens that read them are opened, and bindCard binds a card
 * straight through the server. Added collects the app's account-added events for the test that
 * registers it.
 */
package com.evrerix.android.qibutingche;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.evrerix.android.qibutingche.bean.AccountBean;
import com.evrerix.android.qibutingche.event.AccountAddSuccessEvent;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13, 16-20: the member's payment accounts. */
public class AccountJobsTest extends AppTest {
	/**
	 * ID_CARD is the 18-character number that AccountRulesTest shows passing the ID-card check;
	 * CARD appears on screen masked as 6225 **** **** 5678.
	 */
	static final String TEL = "13900000013";
	static final String CARD = "6225880112345678";
	static final String ID_CARD = "11010519491231002X";

	/** Subscriber for the app's AccountAddSuccessEvent. */
	public static class Added {
		/**
		 * Events are kept in delivery order, so a test can count them and read each one's type and
		 * id.
		 */
		final List<AccountAddSuccessEvent> events = new ArrayList<>();

		/**
		 * This EventBus finds handlers by the method name onEvent, so renaming it stops delivery.
		 */
		public void onEvent(AccountAddSuccessEvent e) {
			events.add(e);
		}
	}

	/** The token reply's hint texts, saved as ActivityStart saves them. */
	private void config() throws Exception {
		// Only these seven hint keys are copied; getString throws if the reply lacks one, so a
		// changed reply fails here rather than on a screen.
		JSONObject token = new JSONObject(post("misc/token.do", "deviceId=test&app=x&version=1"));
		for (String k : new String[] { "textUnionpayHint", "textUnionAuthPayHint", "textAlipayHint", "textWeixinHint",
				"textAlipayBank", "textAlipayAgreement", "bindHint" })
			SharedPreferencesUtil.saveString(app, k, token.getString(k));
	}

	private String bindCard(String memberId, String card) throws Exception {
		// bindNotify.do comes first so that lastCode(TEL) in the bind request reads the code
		// issued for this binding.
		post("memberPay/bindNotify.do", "tel=" + TEL + "&id=" + memberId + "&key=" + app.http_key);
		// The name is URL-encoded because the form body is sent as UTF-8; type=unionpay makes this
		// a card account, which job16 tells apart by its icon.
		return post("memberPay/bind.do", "name=" + enc("张三") + "&identity=" + ID_CARD + "&tel=" + TEL + "&account=" + card
				+ "&type=unionpay&memberId=" + memberId + "&code=" + BackendServer.lastCode(TEL) + "&key=" + app.http_key);
	}




	@Test
	public void job13AccountAfterRegister() throws Exception {
		String memberId = loggedIn(TEL).getString("id");
		// Hint texts are saved before the screen is created so it can read them.
		config();
		ActivityAccountAddForRegister a = launch(ActivityAccountAddForRegister.class);
		// Choosing the card type shows the card field; the phone field is already filled from the
		// saved tel.
		click(a, R.id.ll_account_xyk);
		idle(100);
		assertTrue(a.findViewById(R.id.input_card).isShown());
		assertEquals(TEL, ((EditText) a.findViewById(R.id.input_phone)).getText().toString());
		type(a, R.id.input_name, "张三");
		type(a, R.id.input_sfz, ID_CARD);
		click(a, R.id.btn_submit);
		// With the card field empty, submit stops at the card check.
		assertTrue(texts(a).contains("请填写正确的银行卡号！"));
		click(a, R.id.btn_get_code);
		waitText(a, "验证码已下发");
		// The code is read only after the screen's own request, so it is the one the server just
		// issued for TEL.
		type(a, R.id.input_code, BackendServer.lastCode(TEL));
		type(a, R.id.input_card, CARD);
		click(a, R.id.btn_submit);
		// A successful bind starts the success screen and finishes this one, and the server then
		// holds one unionpay account.
		nextStarted(ActivityRegisterSuccess.class);
		assertTrue(a.isFinishing());
		JSONObject account = new JSONArray(BackendServer.accounts(memberId)).getJSONObject(0);
		assertEquals("unionpay", account.getString("type"));

		// Three screens opened in a row stand for a back stack; going back to main finishes the
		// success screen and ActivityAccount but leaves MainActivity running.
		MainActivity main = launch(MainActivity.class);
		ActivityAccount left = launch(ActivityAccount.class);
		ActivityRegisterSuccess done = launch(ActivityRegisterSuccess.class);
		click(done, R.id.btn_back_to_main);
		assertTrue(done.isFinishing() && left.isFinishing());
		assertFalse(main.isFinishing());

		ActivityAccountAddForRegister skip = launch(ActivityAccountAddForRegister.class);
		assertTrue(texts(skip).contains("跳过"));
		// The R.id.more view carries the 跳过 text, and tapping it only finishes the screen.
		click(skip, R.id.more);
		assertTrue(skip.isFinishing());
	}

	@Test
	public void job16Accounts() throws Exception {
		String memberId = loggedIn(TEL).getString("id");
		ActivityAccount empty = launch(ActivityAccount.class);
		// With no accounts, the list shows the empty layout, whose button opens
		// ActivityAccountAdd.
		waitText(empty, "马上绑定！");
		click(empty, com.quadaren.emptylayout.R.id.buttonEmpty);
		nextStarted(ActivityAccountAdd.class);

		bindCard(memberId, CARD);
		// A second account of type unionauthpay, bound without a code, gives two rows of different
		// types.
		post("memberPay/bind.do", "account=6212260200012345&type=unionauthpay&memberId=" + memberId + "&key=" + app.http_key);
		ActivityAccount a = launch(ActivityAccount.class);
		ListView list = a.findViewById(R.id.list);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// populateItems lays out the rows so that getChildAt and texts can see them.
		shadowOf(list).populateItems();
		assertTrue(texts(list), texts(list).contains("6225 **** **** 5678"));
		assertTrue(texts(list), texts(list).contains("6212 **** **** 2345"));
		// Row order is not assumed, so each row is classed by its text; only the card row has a
		// type icon background.
		for (int i = 0; i < 2; i++) {
			View row = list.getChildAt(i);
			boolean card = texts(row).contains("6225");
			assertEquals(card, row.findViewById(R.id.pay_account_type).getBackground() != null);
		}
		int cardRow = texts(list.getChildAt(0)).contains("6225") ? 0 : 1; // reused for the other account: no icon
		// The card row is handed back as convertView for the other account, so the adapter must
		// clear the icon on reuse as well as set it.
		View reused = list.getAdapter().getView(1 - cardRow, list.getChildAt(cardRow), list);
		assertNull(reused.findViewById(R.id.pay_account_type).getBackground());
		assertTrue(a.findViewById(R.id.btn_add_account).isShown());

		// Tapping a row stores the account count, 2 here, and passes the row's AccountBean in the
		// intent.
		shadowOf(list).performItemClick(0);
		Intent details = nextStarted(ActivityAccountInfo.class);
		assertEquals(2, SharedPreferencesUtil.getInt(app, "accountCount"));
		ActivityAccountInfo info = launch(ActivityAccountInfo.class, details);
		String shown = texts(info);
		assertTrue(shown, shown.contains(TEL) && shown.contains(((AccountBean) details.getParcelableExtra("AccountBean")).getAccount()));
		// Submitting on the info screen sets the server's first account to status 1 and finishes
		// the screen.
		click(info, R.id.btn_submit);
		waitUntil(info::isFinishing);
		assertEquals(1, new JSONArray(BackendServer.accounts(memberId)).getJSONObject(0).getInt("status"));

		// The controller is kept so that this list can later be paused and resumed.
		ActivityController<ActivityAccount> c = Robolectric.buildActivity(ActivityAccount.class,
				new Intent(app, ActivityAccount.class)).setup();
		ListView rows = c.get().findViewById(R.id.list);
		// Only one row remains although the server still lists two accounts, so the status-1
		// account is left off the list.
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		shadowOf(rows).performItemClick(0);
		ActivityAccountInfo last = launch(ActivityAccountInfo.class, nextStarted(ActivityAccountInfo.class));
		assertTrue(texts(last).contains("6212 **** **** 2345"));
		// With a single account left, the submit button is INVISIBLE and cannot be tapped.
		assertEquals(View.INVISIBLE, last.findViewById(R.id.btn_submit).getVisibility());
		// the last account goes elsewhere: back on the list, the server's empty array empties it
		post("memberPay/unbind.do", "id=" + new JSONArray(BackendServer.accounts(memberId)).getJSONObject(1).getString("id")
				+ "&key=" + app.http_key);
		// The list reloads on pause and resume; without them the old row would stay.
		c.pause().resume();
		waitText(c.get(), "马上绑定！");
		// A count of 0 checks the adapter itself, not just the empty layout's text.
		assertEquals(0, rows.getAdapter().getCount());
	}

	@Test
	public void job17AddCardAccount() throws Exception {
		String memberId = loggedIn(TEL).getString("id");
		Added added = new Added();
		// Added is registered before the screen opens and removed in finally, so a failed
		// assertion does not leave it subscribed.
		EventBus.getDefault().register(added);
		try {
			ActivityAccountAdd a = launch(ActivityAccountAdd.class);
			type(a, R.id.input_name, "张三");
			type(a, R.id.input_sfz, ID_CARD);
			type(a, R.id.input_card, CARD);
			type(a, R.id.input_phone, TEL);
			click(a, R.id.btn_get_code);
			waitText(a, "验证码已下发");
			type(a, R.id.input_code, BackendServer.lastCode(TEL));
			click(a, R.id.btn_submit);
			// Every field is valid, but the unticked protocol box still blocks the submit.
			assertTrue(texts(a).contains("请确认并勾选支付协议"));
			((CheckBox) a.findViewById(R.id.checkbox_protocol)).setChecked(true);
			click(a, R.id.btn_submit);
			waitUntil(a::isFinishing);
			// Exactly one event arrives by the time the screen finishes, with type unionpay and
			// the id the server gave the new account.
			assertEquals(1, added.events.size());
			assertEquals("unionpay", added.events.get(0).getType());
			JSONObject account = new JSONArray(BackendServer.accounts(memberId)).getJSONObject(0);
			assertEquals(account.getString("id"), added.events.get(0).getId());
		} finally {
			EventBus.getDefault().unregister(added);
		}
	}

	@Test
	public void job18AccountTypeSelect() throws Exception {
		String memberId = loggedIn(TEL).getString("id");
		config();
		ActivityAccountTypeSelect a = launch(ActivityAccountTypeSelect.class);
		// The screen shows a progress dialog while it loads; once it closes, the descriptions are
		// in place.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		String shown = texts(a);
		assertTrue(shown, shown.contains("支持大部分银行的信用卡") && shown.contains("支付宝免密支付，离场自动扣款"));
		// text_pay_wechat_descript is not enabled, so that type cannot be picked.
		assertFalse(a.findViewById(R.id.text_pay_wechat_descript).isEnabled());
		click(a, R.id.text_pay_yl_descript);
		// The description opens ActivityAbout on a page URL ending in /page/unionauthpay.html.
		assertTrue(nextStarted(ActivityAbout.class).getStringExtra("url").endsWith("/page/unionauthpay.html"));
		click(a, R.id.ll_account_alipay);
		// Without the package installed, choosing alipay shows a dialog instead of starting a
		// screen.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("还未安装支付宝"));

		PackageInfo alipay = new PackageInfo();
		alipay.packageName = "com.eg.android.AlipayGphone";
		// Installing a package under that name is enough for the check; the select screen then
		// starts ActivityAccountAddForAlipay and finishes itself.
		shadowOf(app.getPackageManager()).installPackage(alipay);
		click(a, R.id.ll_account_alipay);
		nextStarted(ActivityAccountAddForAlipay.class);
		assertTrue(a.isFinishing());

		// Fresh screens are needed for the other two types because the first one has finished.
		ActivityAccountTypeSelect yl = launch(ActivityAccountTypeSelect.class);
		click(yl, R.id.ll_account_yl);
		nextStarted(ActivityAccountAddForUnionPay.class);
		ActivityAccountTypeSelect xyk = launch(ActivityAccountTypeSelect.class);
		click(xyk, R.id.ll_account_xyk);
		nextStarted(ActivityAccountAdd.class);

		// An alipay account is bound directly on the server, so the next screen finds one already
		// bound.
		String url = post("memberPay/bindUrl.do", "type=alipay&memberId=" + memberId + "&key=" + app.http_key);
		BackendServer.confirmAlipayBind(url);
		ActivityAccountTypeSelect bound = launch(ActivityAccountTypeSelect.class);
		// The dialog is held before waiting, since getLatestDialog may return a later dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
		click(bound, R.id.ll_account_alipay);
		// With one account already bound, choosing alipay again shows a dialog and the screen
		// stays open.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("已经绑定了至少一个支付宝账号"));
		assertFalse(bound.isFinishing());
	}

	@Test
	public void job19UnionPayAdd() throws Exception {
		String memberId = loggedIn(TEL).getString("id");
		ActivityAccountAddForUnionPay a = launch(ActivityAccountAddForUnionPay.class);
		click(a, R.id.btn_submit);
		// An empty card number is rejected on submit.
		assertTrue(texts(a).contains("请填写正确的银行卡号！"));
		type(a, R.id.input_card, CARD);
		click(a, R.id.btn_submit);
		// This form needs only the card: the bind succeeds and the success text shows while the
		// screen finishes.
		waitUntil(a::isFinishing);
		assertTrue(texts(a).contains("绑定成功"));
		JSONObject account = new JSONArray(BackendServer.accounts(memberId)).getJSONObject(0);
		assertEquals("unionauthpay", account.getString("type"));
		// The server stores the number already masked as first four, stars, last four.
		assertEquals("6225 **** **** 5678", account.getString("account"));
	}

	@Test
	public void job20AlipayAdd() throws Exception {
		String memberId = loggedIn(TEL).getString("id");
		config();
		// A controller is built so that newIntent can deliver the callback URI to this same
		// activity later.
		ActivityController<ActivityAccountAddForAlipay> c = Robolectric.buildActivity(ActivityAccountAddForAlipay.class,
				new Intent(app, ActivityAccountAddForAlipay.class)).setup();
		ActivityAccountAddForAlipay a = c.get();
		assertTrue(texts(a).contains("《支付宝免密支付协议》"));
		click(a, R.id.btn_submit);
		assertTrue(texts(a).contains("请先勾选支付协议"));
		((CheckBox) a.findViewById(R.id.checkbox_protocol)).setChecked(true);
		click(a, R.id.btn_submit);
		// The web view exists only after a ticked submit.
		waitUntil(() -> a.findViewById(R.id.webview_adinfo) != null);
		WebView web = a.findViewById(R.id.webview_adinfo);
		String url = shadowOf(web).getLastLoadedUrl();
		// The loaded page carries a token, and confirmAlipayBind uses it to create the account on
		// the server.
		assertTrue(url, url.contains("/page/alipay-bind.html?token="));

		JSONObject account = new JSONObject(BackendServer.confirmAlipayBind(url));
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qibutingche://bind/success?id=" + account.getString("id")
				+ "&type=alipay")));
		assertTrue(texts(a).contains("支付宝账号绑定成功！"));
		assertFalse(a.isFinishing());
		// The success text shows at once, but the screen finishes only after a delay within 1 s of
		// looper time.
		idle(1000);
		assertTrue(a.isFinishing());
		assertEquals("alipay", new JSONArray(BackendServer.accounts(memberId)).getJSONObject(0).getString("type"));

		// hint texts saved empty or without their link part
		SharedPreferencesUtil.saveString(app, "textAlipayBank", "");
		SharedPreferencesUtil.saveString(app, "textAlipayAgreement", "《支付宝免密支付协议》");
		ActivityAccountAddForAlipay plain = launch(ActivityAccountAddForAlipay.class);
		assertTrue(texts(plain).contains("《支付宝免密支付协议》"));
		// An agreement text with no link part is shown but not enabled, and an empty bank text
		// hides text_bank_support.
		assertFalse(plain.findViewById(R.id.text_protocol).isEnabled());
		assertFalse(plain.findViewById(R.id.text_bank_support).isShown());
	}
}
