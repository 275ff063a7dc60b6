/*
 * Runs the booking and order screens against BackendServer: the appointment form, order creation
 * with coupon and pay account, the current and history order lists with order details, the
 * union-pay payment screen, and the booking-success screen. Each test first sets up server state
 * through post calls to the endpoints the app itself calls and through BackendServer gate calls.
 * It then launches a screen, waits for the screen's replies, and checks both the views and the
 * order as BackendServer holds it. The helpers book orders for tomorrow, build the intents the
 * previous screen would send, and set times through the screen's own date-time dialog.
 */
package com.evrerix.android.qibutingche;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evrerix.android.qibutingche.bean.MarkerBean;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;
import com.evrerix.android.qibutingche.util.TimeUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 25 booking, 26 create order, 27 orders, 28 order payment, 31 booking success. */
public class BookingJobsTest extends AppTest {
	/**
	 * The login phone, and also the phone bindCard gives each card, so BackendServer.lastCode(TEL)
	 * reads every code these tests cause to be sent.
	 */
	static final String TEL = "13800138014";

	@Test
	public void job25Booking() throws Exception {
		withKey();
		SharedPreferencesUtil.saveInt(app, "bookDayLimit", 7); // as the splash screen keeps it
		// The intent carries a MarkerBean holding only lot id 1001 and serve id S01; S01 is what
		// reaches the create-order intent as serveId.
		ActivityAppointment a = launch(ActivityAppointment.class, bookingIntent("1001", "S01"));
		waitIdle();
		// Pressed before any plate is typed, get-code stops at the plate message and sends no
		// code.
		click(a, R.id.btn_get_code); // no plate yet
		assertTrue(texts(a).contains("请填写正确的车牌号码"));
		type(a, R.id.input_car_no, "京A12345");
		type(a, R.id.input_phone, TEL);
		pickTime(a, LocalDate.now().plusDays(1), 10, 30);
		// LocalDate prints as yyyy-MM-dd, so the expected field text is tomorrow's date, a space
		// and 10:30.
		String day = LocalDate.now().plusDays(1) + " 10:30";
		assertEquals(day, ((TextView) a.findViewById(R.id.input_appintment_time)).getText().toString());
		// Picking a time can start a request behind a progress dialog, so the test waits for it
		// before pressing get-code.
		waitIdle();
		click(a, R.id.btn_get_code);
		// The code reaches BackendServer asynchronously, so the test polls until one exists for
		// TEL rather than reading it at once.
		waitUntil(() -> BackendServer.lastCode(TEL) != null);
		waitIdle();
		type(a, R.id.input_code, BackendServer.lastCode(TEL));
		type(a, R.id.input_parking_time, "."); // only a point: refused as a wrong duration
		click(a, R.id.btn_appintment);
		assertTrue(texts(a).contains("预约时间或者停车时长有误，请重新输入"));
		// A duration of 2 hours reaches the next screen as bookPeriod 120, that is 2 × 60 minutes;
		// the price comes from the screen.
		type(a, R.id.input_parking_time, "2");
		click(a, R.id.btn_appintment);
		Intent next = nextStarted(ActivityCreatOrder.class);
		assertEquals("16", next.getStringExtra("price"));
		assertEquals(120, next.getIntExtra("bookPeriod", 0));
		assertEquals(day, next.getStringExtra("bookTime"));
		assertEquals("S01", next.getStringExtra("serveId"));
		assertEquals("京A12345", next.getStringExtra("carNo"));
		// Booking with a code leaves the member's id from BackendServer and the typed plate stored
		// in preferences.
		assertEquals(new JSONObject(BackendServer.member(TEL)).getString("id"), SharedPreferencesUtil.getString(app, "memberId"));
		assertEquals("京A12345", SharedPreferencesUtil.getString(app, "carNo"));

		// a slot with no places left: 预约 stops at the message
		String other = loggedIn("13900139025").getString("id");
		// A second member fills the S08 slot, so the first user finds no places left at 10:30
		// tomorrow.
		String card = bindCard(other, "6222020200112233445");
		for (int i = 0; i < 2; i++) // 王府井 (S08) has 2 places
			book(other, card, "S08", "10:30");
		ActivityAppointment full = launch(ActivityAppointment.class, bookingIntent("1008", "S08"));
		waitIdle();
		type(full, R.id.input_car_no, "京A12345");
		pickTime(full, LocalDate.now().plusDays(1), 10, 30);
		waitIdle();
		click(full, R.id.btn_appintment);
		assertTrue(texts(full).contains("该时间段已无可预约车位，请重新选择预约时间"));
		// The wait gives a late activity start time to happen before the check that none took
		// place.
		idle(500);
		assertNull(shadowOf(app).getNextStartedActivity());

		// opening hours not loaded (the query failed): picking a time asks again
		ActivityAppointment unknown = launch(ActivityAppointment.class, bookingIntent("1099", "S99"));
		// Serve id S99 has no opening hours on BackendServer, so the hours query fails here.
		waitIdle();
		pickTime(unknown, LocalDate.now().plusDays(1), 10, 30);
		waitIdle();
		// Even without hours, the picked time still lands in the time field.
		assertTrue(texts(unknown).contains(day));
	}

	@Test
	public void job26CreateOrder() throws Exception {
		String memberId = loggedIn(TEL).getString("id");
		String payId = bindCard(memberId, "6222020200112233445");
		// Activating QB5YUAN gives the member the coupon that the spinner later lists as 5.0元.
		post("memberCoupon/activate.do", "code=QB5YUAN&memberId=" + memberId + "&key=" + app.http_key);
		ActivityCreatOrder a = launch(ActivityCreatOrder.class, orderIntent("16"));
		Spinner coupons = a.findViewById(R.id.spinner_discount);
		Spinner accounts = a.findViewById(R.id.spinner_pay_account);
		// Two coupon rows mean the coupon plus the "不使用优惠" row; the pay-account spinner must also
		// have drawn its selection.
		waitUntil(() -> coupons.getCount() == 2 && accounts.getSelectedView() != null);
		idle(100);
		assertTrue(texts(coupons.getAdapter().getView(0, null, coupons)).contains("5.0元"));
		assertTrue(texts(coupons.getAdapter().getView(1, null, coupons)).contains("不使用优惠"));
		assertTrue(texts(accounts.getSelectedView()).contains("6222 **** **** 3445"));
		assertEquals("11.0", text(a, R.id.text_actual_pay));
		coupons.setSelection(1);
		idle(100);
		assertEquals("16", text(a, R.id.text_actual_pay));
		coupons.setSelection(0);
		idle(100);
		click(a, R.id.btn_confirmation);
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // covers the button until the reply
		Intent next = nextStarted(AppointmentSuccessActivity.class);
		// The success screen's qrcode extra is the order id, so it looks the stored order up.
		JSONObject order = new JSONObject(BackendServer.order(next.getStringExtra("qrcode")));
		assertEquals(payId, order.getString("payId"));
		assertEquals(11.0, order.getDouble("payAmount"), 0.001);
		// The server keeps bookTime in milliseconds; TimeUtils.time formats it back to the
		// picker's yyyy-MM-dd HH:mm form.
		assertEquals(LocalDate.now().plusDays(1) + " 10:30", TimeUtils.time(order.getLong("bookTime")));
		assertTrue(a.isFinishing());

		// This member has bound no card, so opening the order screen goes straight to adding one.
		loggedIn("13900139014"); // no account: the add screen opens
		launch(ActivityCreatOrder.class, orderIntent("16"));
		nextStarted(ActivityAccountAdd.class);
	}

	@Test
	public void job27Orders() throws Exception {
		String memberId = loggedIn(TEL).getString("id");
		String payId = bindCard(memberId, "6222020200112233445");
		// Three orders for tomorrow: one left booked, one that enters the gate, and one cancelled
		// at once.
		String booked = book(memberId, payId, "10:30");
		String parked = book(memberId, payId, "12:00");
		BackendServer.gateEnter(parked);
		String cancelled = book(memberId, payId, "14:00");
		post("memberBook/cancel.do", "id=" + cancelled + "&key=" + app.http_key);

		ActivityController<ActivityOrderList> listScreen = Robolectric.buildActivity(ActivityOrderList.class).setup();
		ActivityOrderList list = listScreen.get();
		ListView rows = list.findViewById(R.id.list);
		// Only the booked and entered orders are current; the cancelled one belongs in the history
		// list.
		waitUntil(() -> rows.getAdapter().getCount() == 2);
		String current = texts(rows.getAdapter().getView(0, null, rows)) + texts(rows.getAdapter().getView(1, null, rows));
		assertTrue(current, current.contains("预约号:" + booked) && current.contains("订单状态:预约成功"));
		assertTrue(current, current.contains("预约号:" + parked) && current.contains("订单状态:已入场"));
		assertNotNull(((ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.img_qrcode)).getDrawable());
		click(list, R.id.more);
		nextStarted(ActivityOrderListHistory.class);
		ActivityOrderListHistory history = launch(ActivityOrderListHistory.class);
		ListView old = history.findViewById(R.id.list);
		waitUntil(() -> old.getAdapter().getCount() == 1);
		assertTrue(texts(old.getAdapter().getView(0, null, old)).contains("预约取消"));

		// Because rows come newest first, row 1 is the 10:30 order, which was created first. The
		// payment and exit that follow finish the entered order before the details screen is
		// opened.
		rows.getAdapter().getView(1, null, rows).performClick(); // rows come newest first
		// payNotify sends a code to TEL, and pay then spends that code on the entered order.
		post("memberBook/payNotify.do", "id=" + parked + "&tel=" + TEL + "&key=" + app.http_key);
		post("memberBook/pay.do", "id=" + parked + "&code=" + BackendServer.lastCode(TEL) + "&key=" + app.http_key);
		BackendServer.gateExit(parked); // done: the booked order is the only current one
		Intent details = nextStarted(ActivityOrderInfo.class);
		assertEquals(booked, details.getStringExtra("orderId"));
		ActivityOrderInfo info = launch(ActivityOrderInfo.class, details);
		waitUntil(() -> text(info, R.id.text_status).length() > 0);
		assertTrue(texts(info).contains("东华门地下停车场"));
		// bookPeriod 120 is shown as minutes.
		assertEquals("120分钟", text(info, R.id.text_parking_time));
		// Cancelling asks through a dialog, and only its confirm button sends the cancel.
		click(info, R.id.btn_order_cance);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_confirm).performClick();
		waitUntil(() -> text(info, R.id.text_status).equals("预约取消"));
		// substring(5) drops the year and its dash, so the screen shows MM-dd followed by the
		// time.
		assertEquals(LocalDate.now().plusDays(1).toString().substring(5) + " 10:30", text(info, R.id.text_appintment_time));
		// After the cancel, the server holds status 2 for this order.
		assertEquals(2, new JSONObject(BackendServer.order(booked)).getInt("status"));
		// The order never entered, so both the entry time and the exit time stay empty.
		assertEquals("", text(info, R.id.text_enter_time) + text(info, R.id.text_exit_time));
		// Pausing and resuming the list makes it load again; the one order was cancelled and the
		// other finished, so it comes back empty.
		listScreen.pause().resume(); // Back to the list: no current order left
		waitUntil(() -> rows.getAdapter().getCount() == 0);

		// Reusing the details intent with an id BackendServer does not know makes the load fail
		// with the server's text.
		ActivityOrderInfo none = launch(ActivityOrderInfo.class, details.putExtra("orderId", "100999"));
		waitText(none, "对象不存在"); // the load failed: cancel does nothing
		click(none, R.id.btn_order_cance);
	}

	@Test
	public void job28OrderPayment() throws Exception {
		String memberId = loggedIn(TEL).getString("id");
		String payId = bindCard(memberId, "6222020200112233445");
		String parked = book(memberId, payId, "10:30");
		BackendServer.gateEnter(parked);
		ActivityOrderInfoForPayUnionauthpay a = payScreen(parked);
		// After the gate entry the order waits for payment; the button reads "准备付费" and no amount
		// exists yet.
		waitUntil(() -> text(a, R.id.btn_commit).equals("准备付费"));
		assertEquals("金额未生成", text(a, R.id.text_pay_method));
		click(a, R.id.btn_commit); // prepare: a 6-digit code goes to the card's phone
		waitUntil(() -> text(a, R.id.btn_commit).equals("确认提交"));
		assertEquals("待验证", text(a, R.id.text_pay_method));
		assertEquals(6, BackendServer.lastCode(TEL).length());
		// Five digits are refused on the screen itself.
		type(a, R.id.input_code, "12345");
		click(a, R.id.btn_commit);
		assertTrue(texts(a).contains("请输入正确的短信验证码"));
		// Six digits pass the screen's check but not the server's, which replies "验证码错误".
		type(a, R.id.input_code, "000000");
		click(a, R.id.btn_commit);
		waitUntil(() -> texts(a).contains("验证码错误"));
		type(a, R.id.input_code, BackendServer.lastCode(TEL));
		click(a, R.id.btn_commit);
		waitUntil(() -> text(a, R.id.btn_commit).equals("已付款"));
		assertTrue(texts(a).contains("您已支付成功，请凭二维码出场"));
		// The server records payStatus 1 for the paid order.
		assertEquals(1, new JSONObject(BackendServer.order(parked)).getInt("payStatus"));
		click(a, R.id.more);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("预约号:" + parked));
		// Exiting after payment finishes the order, and gateExit replies with status 5.
		assertEquals(5, new JSONObject(BackendServer.gateExit(parked)).getInt("status"));

		String other = bindCard(memberId, "6217000011112222");
		String left = book(memberId, payId, "12:00");
		BackendServer.gateEnter(left);
		BackendServer.gateExit(left); // left without paying: payment waits, the card may change
		ActivityOrderInfoForPayUnionauthpay b = payScreen(left);
		// The card row becomes enabled for an order that exited unpaid.
		waitUntil(() -> text(b, R.id.text_card).equals("6222 **** **** 3445") && b.findViewById(R.id.ll_card).isEnabled());
		click(b, R.id.ll_card);
		ListView cards = b.findViewById(R.id.listview_account);
		// Position 1 is the second bound card, so the order's payId moves to other.
		cards.performItemClick(null, 1, 1);
		waitUntil(() -> new JSONObject(BackendServer.order(left)).getString("payId").equals(other));
		// The mask keeps the first four and last four digits: 6217000011112222 shows as 6217 ****
		// **** 2222.
		assertEquals("6217 **** **** 2222", text(b, R.id.text_card));

		String booked = book(memberId, payId, "14:00");
		ActivityOrderInfoForPayUnionauthpay c = payScreen(booked);
		// An order that never entered offers only cancelling, and the cancel goes through the same
		// confirm dialog.
		waitUntil(() -> text(c, R.id.btn_commit).equals("取消订单"));
		click(c, R.id.btn_commit);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitUntil(() -> text(c, R.id.btn_commit).equals("已取消"));
		assertEquals(2, new JSONObject(BackendServer.order(booked)).getInt("status"));

		ActivityOrderInfoForPayUnionauthpay none = payScreen("100999");
		// With no order loaded, the QR dialog from "more" still shows the requested id.
		waitText(none, "对象不存在"); // the load failed: commit does nothing, the QR code still shows
		click(none, R.id.btn_commit);
		click(none, R.id.more);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("预约号:100999"));
	}

	@Test
	public void job31BookingSuccess() throws Exception {
		AppointmentSuccessActivity a = launch(AppointmentSuccessActivity.class,
				new Intent(app, AppointmentSuccessActivity.class).putExtra("qrcode", "42"));
		assertTrue(texts(a).contains("42"));
		assertNotNull(((ImageView) a.findViewById(R.id.iv_qrcode)).getDrawable());
		click(a, R.id.btn_navigation);
		// With no map app installed, navigation only shows a toast.
		assertEquals("请先安装高德地图", ShadowToast.getTextOfLatestToast());
	}

	// ------------------------------------------------------------------ helpers

	private String bindCard(String memberId, String number) throws Exception {
		// The card is bound with TEL as its phone; the returned id serves as payId for orders.
		return new JSONObject(post("memberPay/bind.do", "memberId=" + memberId + "&type=unionauthpay&account=" + number
				+ "&tel=" + TEL + "&key=" + app.http_key)).getString("id");
	}

	/** An order made as the create-order screen makes it, tomorrow at the given time. */
	private String book(String memberId, String payId, String time) throws Exception {
		// This overload books at serve id S01.
		return book(memberId, payId, "S01", time);
	}

	private String book(String memberId, String payId, String serveId, String time) throws Exception {
		// Sends the same fields the create-order screen sends: plate 京A12345, tomorrow at time,
		// 120 minutes and the pay id. The plate and the time go through enc before joining the
		// form body.
		return new JSONObject(post("memberBook/update.do", "memberId=" + memberId + "&serveId=" + serveId + "&carNo=" + enc("京A12345")
				+ "&bookTime=" + enc(LocalDate.now().plusDays(1) + " " + time) + "&bookPeriod=120&payId=" + payId
				+ "&key=" + app.http_key)).getString("id");
	}

	/**
	 * Controller of the current payment screen, kept so that payScreen can take it down before
	 * opening the next one.
	 */
	private ActivityController<ActivityOrderInfoForPayUnionauthpay> paying;

	/** The payment screen for the order; the one before is closed (it listens on the EventBus). */
	private ActivityOrderInfoForPayUnionauthpay payScreen(String orderId) {
		// Runs the old screen down through destroy, so only one payment screen is alive when the
		// next one starts.
		if (paying != null) paying.pause().stop().destroy();
		paying = Robolectric.buildActivity(ActivityOrderInfoForPayUnionauthpay.class,
				new Intent(app, ActivityOrderInfoForPayUnionauthpay.class).putExtra("orderId", orderId)).setup();
		return paying.get();
	}

	private Intent orderIntent(String price) {
		// These extras match what job25 saw the appointment screen send for a 2-hour booking
		// tomorrow at 10:30.
		return new Intent(app, ActivityCreatOrder.class).putExtra("price", price).putExtra("bookPeriod", 120)
				.putExtra("bookTime", LocalDate.now().plusDays(1) + " 10:30").putExtra("serveId", "S01")
				.putExtra("carNo", "京A12345");
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private Intent bookingIntent(String id, String serveId) {
		MarkerBean m = new MarkerBean();
		m.setId(id);
		m.setServeId(serveId);
		// The MarkerBean carries only the lot id and serve id; the screen loads the rest itself.
		return new Intent(app, ActivityAppointment.class).putExtra("markerBean", m);
	}

	/** Waits until the screen's progress dialog is gone (the reply has landed). */
	private void waitIdle() throws Exception {
		// The null check covers a screen that has never shown a dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}



	/** Sets the date-time picker the screen opens and presses its "设置" button. */
	private void pickTime(android.app.Activity a, LocalDate date, int hour, int minute) {
		click(a, R.id.btn_select_time);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		View root = d.getWindow().getDecorView();
		DatePicker dp = find(root, DatePicker.class);
		TimePicker tp = find(root, TimePicker.class);
		// DatePicker months are 0-based, so March, month value 3, is set as 2.
		dp.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		tp.setHour(hour);
		tp.setMinute(minute);
		// Pressing the positive button writes the chosen date and time into the screen's field.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}
}
