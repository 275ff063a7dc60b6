/*
 * Checks the rules behind booking and payment against BackendServer: the appointment screen's
 * opening-hours, past-time, day-limit and duration checks, the payable amount the order screen
 * derives for each coupon, and how the payment screen's button, card row and pay panel follow the
 * order's state. A refusal shows as on-screen text with no code sent to the phone, and an
 * acceptance as a code reaching BackendServer. pick writes the time field directly instead of
 * using the picker. assertState opens a fresh payment screen for each server state.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrerix.android.qibutingche.bean.MarkerBean;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules under jobs 25-28: booking time window and day limit, payable amount, payment states. */
public class BookingRulesTest extends AppTest {
	/**
	 * A phone number of its own, kept apart from the phone in the other tests.
	 */
	static final String TEL = "13800138114";

	@Test
	public void bookingTimeWindowAndDayLimit() throws Exception {
		withKey();
		SharedPreferencesUtil.saveInt(app, "bookDayLimit", 7);
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		ActivityAppointment day = booking("1001", "S01"); // 07:00-23:00
		type(day, R.id.input_car_no, "京A12345");
		type(day, R.id.input_phone, TEL);
		// 06:30 falls before opening and 23:30 after closing.
		assertRefused(day, tomorrow, 6, 30, "本停车场可预约时间为07:00~23:00");
		assertRefused(day, tomorrow, 23, 30, "本停车场可预约时间为07:00~23:00");
		assertRefused(day, LocalDate.now().minusDays(1), 12, 0, "预约时间不能早于当前时间");
		// Eight days ahead is one day past the 7-day limit saved above.
		assertRefused(day, LocalDate.now().plusDays(8), 12, 0, "预订天数不能超过7天");
		type(day, R.id.input_parking_time, "25");
		assertRefused(day, tomorrow, 12, 0, "停车时长不能超过24小时");
		type(day, R.id.input_parking_time, "2");
		assertAccepted(day, LocalDate.now().plusDays(7), 12, 0, TEL); // the last day allowed

		// Each accepted case uses a new phone, because assertAccepted waits for lastCode(tel), and
		// a phone that already has a code would pass at once.
		ActivityAppointment night = booking("1007", "S07"); // 20:00-08:00, over midnight
		type(night, R.id.input_car_no, "京A12345");
		type(night, R.id.input_phone, "13800138115");
		assertRefused(night, tomorrow, 12, 0, "本停车场可预约时间为20:00~08:00");
		assertAccepted(night, tomorrow, 22, 0, "13800138115");
		// Inside the night window, 22:00 and 07:00 are both accepted, while noon is refused.
		assertAccepted(night, tomorrow, 7, 0, "13800138116");

		String memberId = loggedIn(TEL).getString("id");
		// A logged-in member has no code step, so the limit is checked when 预约 is pressed.
		ActivityAppointment member = booking("1001", "S01"); // logged in: 预约 checks the limit too
		type(member, R.id.input_car_no, "京A12345");
		pick(member, LocalDate.now().plusDays(8), 12, 0);
		member.findViewById(R.id.btn_appintment).performClick();
		assertTrue(texts(member).contains("预订天数不能超过7天"));
		// the order itself is refused past the limit too (the server's 450 text on the order screen)
		post("memberPay/bind.do", "memberId=" + memberId + "&type=unionauthpay&account=6222020200112233445&key="
				+ app.http_key);
		// The order screen, given a time eight days ahead, sends the order anyway; the server
		// refuses it with the same limit text and stores nothing.
		ActivityCreatOrder order = Robolectric.buildActivity(ActivityCreatOrder.class, orderIntent("16",
				LocalDate.now().plusDays(8) + " 12:00")).setup().get();
		// Confirming waits until the bound card is listed as the pay account.
		waitUntil(() -> ((Spinner) order.findViewById(R.id.spinner_pay_account)).getCount() == 1);
		idle(100);
		order.findViewById(R.id.btn_confirmation).performClick();
		waitUntil(() -> texts(order).contains("预订天数不能超过7天"));
		assertEquals("[]", BackendServer.orders(memberId));
	}

	@Test
	public void payableAmountWithCoupon() throws Exception {
		String memberId = loggedIn(TEL).getString("id");
		post("memberPay/bind.do", "memberId=" + memberId + "&type=unionauthpay&account=6222020200112233445&key="
				+ app.http_key);
		for (String code : new String[] { "QB5YUAN", "BIG50" })
			post("memberCoupon/activate.do", "code=" + code + "&memberId=" + memberId + "&key=" + app.http_key);
		ActivityCreatOrder a = Robolectric.buildActivity(ActivityCreatOrder.class,
				orderIntent("16", LocalDate.now().plusDays(1) + " 10:30")).setup().get();
		Spinner coupons = a.findViewById(R.id.spinner_discount);
		// Three rows: the two coupons and "不使用优惠", in an order the test does not assume.
		waitUntil(() -> coupons.getCount() == 3);
		idle(100);
		String[] expected = new String[3];
		for (int i = 0; i < 3; i++) {
			String row = texts(coupons.getAdapter().getView(i, null, coupons));
			// The expected amount is worked out from each row's text: 16 − 5 gives 11.0, 16 − 50
			// gives 0.0 rather than a negative amount, and no coupon keeps "16".
			expected[i] = row.contains("50.0元") ? "0.0" : row.contains("5.0元") ? "11.0" : "16";
		}
		// Counting down from 2 makes every step a real change of selection, and it ends on row 0.
		for (int i = 2; i >= 0; i--) {
			coupons.setSelection(i);
			idle(100);
			assertEquals(expected[i], ((TextView) a.findViewById(R.id.text_actual_pay)).getText().toString());
		}
		a.findViewById(R.id.btn_confirmation).performClick(); // the 50 coupon: nothing left to pay
		waitUntil(a::isFinishing);
		JSONObject order = new JSONArray(BackendServer.orders(memberId)).getJSONObject(0);
		// The stored payAmount matches the 0.0 shown on the screen.
		assertEquals(0.0, order.getDouble("payAmount"), 0.001);
	}

	@Test
	public void orderPaymentStates() throws Exception {
		String memberId = loggedIn(TEL).getString("id");
		String payId = new JSONObject(post("memberPay/bind.do", "memberId=" + memberId
				+ "&type=unionauthpay&account=6222020200112233445&tel=" + TEL + "&key=" + app.http_key)).getString("id");
		String id = new JSONObject(post("memberBook/update.do", "memberId=" + memberId + "&serveId=S01&carNo="
				+ enc("京A12345") + "&bookTime=" + enc(LocalDate.now().plusDays(1) + " 10:30")
				+ "&bookPeriod=120&payId=" + payId + "&key=" + app.http_key)).getString("id");
		// Booked but not entered: the only action is cancelling, and the card row is disabled.
		assertState(id, "取消订单", false);
		BackendServer.gateEnter(id);
		ActivityOrderInfoForPayUnionauthpay a = assertState(id, "准备付费", false);
		assertEquals("点击准备付费后可查看", ((TextView) a.findViewById(R.id.text_amount)).getHint().toString());
		// payNotify sends a code, which turns the button into "确认提交" and shows the pay panel.
		post("memberBook/payNotify.do", "id=" + id + "&tel=" + TEL + "&key=" + app.http_key);
		a = assertState(id, "确认提交", false);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_pay).getVisibility());
		BackendServer.gateExit(id);
		// After exiting unpaid the card row becomes enabled, so the card can still be changed.
		a = assertState(id, "确认提交", true);
		assertEquals("待支付", ((TextView) a.findViewById(R.id.text_pay_method)).getText().toString());
		// A second payNotify gives a fresh code for pay to spend.
		post("memberBook/payNotify.do", "id=" + id + "&tel=" + TEL + "&key=" + app.http_key);
		post("memberBook/pay.do", "id=" + id + "&code=" + BackendServer.lastCode(TEL) + "&key=" + app.http_key);
		a = assertState(id, "提交", false); // done (5): nothing left to do
		assertEquals("完成", ((TextView) a.findViewById(R.id.text_status)).getText().toString());
		assertEquals("已支付", ((TextView) a.findViewById(R.id.text_pay_method)).getText().toString());
		// exited and paid but not yet done (4): the pay panel stays hidden
		a.responseListenerOrderInfo().onResponse(new JSONObject(BackendServer.order(id)).put("status", 4).toString());
		// Status 4 reads "支付成功" on the button.
		assertEquals("支付成功", ((TextView) a.findViewById(R.id.btn_commit)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.ll_pay).getVisibility());
	}

	// ------------------------------------------------------------------ helpers

	private ActivityOrderInfoForPayUnionauthpay assertState(String id, String button, boolean cardEnabled)
			throws Exception {
		ActivityOrderInfoForPayUnionauthpay a = Robolectric.buildActivity(ActivityOrderInfoForPayUnionauthpay.class,
				new Intent(app, ActivityOrderInfoForPayUnionauthpay.class).putExtra("orderId", id)).setup().get();
		TextView status = a.findViewById(R.id.text_status);
		// The status text is filled only once the reply has arrived; after that, the progress
		// dialog must also be gone.
		waitUntil(() -> status.getText().length() > 0);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(button, ((TextView) a.findViewById(R.id.btn_commit)).getText().toString());
		assertEquals(cardEnabled, a.findViewById(R.id.ll_card).isEnabled());
		return a;
	}

	private Intent orderIntent(String price, String bookTime) {
		// Like the job-test intent, but with bookTime chosen by the caller, for example a date
		// past the limit.
		return new Intent(app, ActivityCreatOrder.class).putExtra("price", price).putExtra("bookPeriod", 120)
				.putExtra("serveId", "S01").putExtra("carNo", "京A12345").putExtra("bookTime", bookTime);
	}

	private ActivityAppointment booking(String id, String serveId) throws Exception {
		MarkerBean m = new MarkerBean();
		m.setId(id);
		m.setServeId(serveId);
		ActivityAppointment a = launch(ActivityAppointment.class,
				new Intent(app, ActivityAppointment.class).putExtra("markerBean", m));
		// Waits for the lot's opening-hours load, which the time checks depend on.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	/** Picks the time, presses "获取验证码" and expects the refusal (no code is sent). */
	private void assertRefused(ActivityAppointment a, LocalDate date, int hour, int minute, String message)
			throws Exception {
		pick(a, date, hour, minute);
		a.findViewById(R.id.btn_get_code).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(date + " " + hour + ":" + minute + "\n" + texts(a), texts(a).contains(message));
		// No code reached BackendServer for the phone in the field.
		assertEquals(null, BackendServer.lastCode(((TextView) a.findViewById(R.id.input_phone)).getText().toString()));
	}

	private void assertAccepted(ActivityAppointment a, LocalDate date, int hour, int minute, String tel)
			throws Exception {
		pick(a, date, hour, minute);
		// Each accepted case types its own phone before pressing get-code.
		type(a, R.id.input_phone, tel);
		a.findViewById(R.id.btn_get_code).performClick();
		waitUntil(() -> BackendServer.lastCode(tel) != null);
	}

	/** Writes the time as the screen's date-time picker writes it (job 25 runs the picker itself). */
	private void pick(ActivityAppointment a, LocalDate date, int hour, int minute) throws Exception {
		((TextView) a.findViewById(R.id.input_appintment_time)).setText(String.format("%s %02d:%02d", date, hour, minute));
		// Setting the text can start a request, so the helper idles and then waits for any
		// progress dialog to close.
		idle(100);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

}
