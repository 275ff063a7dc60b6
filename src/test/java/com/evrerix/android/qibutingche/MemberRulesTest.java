/*
 * Checks the member-profile rules. It covers the phone, plate and email patterns of MatcherUtil,
 * and how ActivityPersonInfo shows and hides its code row and saves edits to BackendServer. It
 * also covers the strings TimeUtils makes for list rows. The profile test runs its screen steps in
 * order on one activity, and each step builds on the field values and server state the one before
 * left behind. The time test sets the default zone to Asia/Shanghai and restores the previous zone
 * in finally.
 */
package com.evrerix.android.qibutingche;

import android.view.View;
import android.widget.EditText;

import com.evrerix.android.qibutingche.util.MatcherUtil;
import com.evrerix.android.qibutingche.util.TimeUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules under jobs 14, 21 and 23: the profile's edit checks and the times the rows show. */
public class MemberRulesTest extends AppTest {

	@Test
	public void profileEditChecks() throws Exception {
		// Accepted numbers are eleven digits starting with 1 and then 3, 5 or 9.
		for (String ok : new String[] { "13912345678", "19900000000", "15000000001" })
			assertTrue(ok, MatcherUtil.isPhone(ok));
		// Rejected: a second digit of 2, ten digits, twelve digits, a letter in the last place,
		// and the empty string.
		for (String bad : new String[] { "12912345678", "1391234567", "139123456789", "1391234567a", "" })
			assertFalse(bad, MatcherUtil.isPhone(bad));
		// The accepted plates have a province character and an uppercase letter, followed by five
		// digits or uppercase letters.
		for (String ok : new String[] { "京A12345", "粤B1C2D3", "川Z0000A" })
			assertTrue(ok, MatcherUtil.isCarNo(ok));
		// Rejected: a lowercase letter, a four-character tail, a six-character tail, no province
		// character, and an extra character in front.
		for (String bad : new String[] { "京a12345", "京A1234", "A12345", "京A123456", "X京A1234" })
			assertFalse(bad, MatcherUtil.isCarNo(bad));
		assertTrue(MatcherUtil.isEmail("a.b+c@example.com.cn"));
		// Rejected: a domain with no dot, no @, a space in the local part, and a doubled @.
		for (String bad : new String[] { "a@b", "ab.com", "a b@c.com", "a@@b.com" })
			assertFalse(bad, MatcherUtil.isEmail(bad));

		String tel = "13900000315";
		loggedIn(tel);
		ActivityPersonInfo a = launch(ActivityPersonInfo.class);
		View codeRow = a.findViewById(R.id.ll_code);
		EditText phone = a.findViewById(R.id.input_phone);
		phone.setText("13900000316"); // not editing yet: no code row
		assertEquals(View.GONE, codeRow.getVisibility());
		// Edit mode is entered through the popup that the more button opens; before its btn_edite
		// item is clicked, typing does not show the code row.
		a.findViewById(R.id.more).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_edite).performClick();
		phone.setText("13900000317");
		assertEquals(View.VISIBLE, codeRow.getVisibility());
		// Going back to the member's saved number hides the row, so a code is asked for only when
		// the number changes.
		phone.setText(tel);
		assertEquals(View.GONE, codeRow.getVisibility());
		phone.setText("12345678901"); // 11 characters, not a phone: the row shows, asking hides it
		assertEquals(View.VISIBLE, codeRow.getVisibility());
		a.findViewById(R.id.btn_get_code).performClick();
		assertEquals(View.GONE, codeRow.getVisibility());
		// The click only hid the row, and the server holds no code for the malformed number.
		assertNull(BackendServer.lastCode("12345678901"));

		// a new number with a wrong code: the server refuses, nothing changes
		phone.setText("13900000318");
		((EditText) a.findViewById(R.id.input_car_no)).setText("沪C54321");
		a.findViewById(R.id.btn_get_code).performClick();
		waitUntil(() -> texts(a).contains("验证码已下发"));
		// Picks a code sure to differ from the one sent: 1111 if the server issued 0000, otherwise
		// 0000.
		String wrong = BackendServer.lastCode("13900000318").equals("0000") ? "1111" : "0000";
		((EditText) a.findViewById(R.id.input_code)).setText(wrong);
		// In edit mode the more button submits the form.
		a.findViewById(R.id.more).performClick();
		waitUntil(() -> texts(a).contains("验证码错误"));
		// The refused submit leaves the member's tel on the server unchanged.
		assertEquals(tel, new JSONObject(BackendServer.member(tel)).getString("tel"));

		// the saved number needs no code; a bad email is refused, an empty one is fine
		phone.setText(tel);
		((EditText) a.findViewById(R.id.input_email)).setText("me@home");
		a.findViewById(R.id.more).performClick();
		waitUntil(() -> texts(a).contains("请输入正确的邮箱"));
		((EditText) a.findViewById(R.id.input_email)).setText("");
		a.findViewById(R.id.more).performClick();
		waitUntil(() -> texts(a).contains("修改成功"));
		// The plate typed before the refused submit is still in its field, so this later
		// successful submit is what saves it.
		assertEquals("沪C54321", new JSONObject(BackendServer.member(tel)).getString("carNo"));
	}

	@Test
	public void rowTimeFormats() {
		TimeZone saved = TimeZone.getDefault();
		// The expected strings are Shanghai wall-clock times, so the default zone that TimeUtils
		// formats in must match the zone at() builds with.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			long afternoon = at(2015, 6, 8, 14, 30);
			assertEquals("2015-06-08 14:30", TimeUtils.time(afternoon));
			assertEquals("06-08", TimeUtils.timeForDateAndMonth(afternoon));
			assertEquals("06-08 14:30", TimeUtils.timeForDateAndMonthAndHoursAndSecond(afternoon));
			long morning = at(2016, 1, 5, 9, 5);
			assertEquals("2016-01-05 09:05", TimeUtils.time(morning));
			assertEquals("01-05", TimeUtils.timeForDateAndMonth(morning));
			assertEquals("01-05 09:05", TimeUtils.timeForDateAndMonthAndHoursAndSecond(morning));
			long lastMinute = at(2015, 12, 31, 23, 59);
			assertEquals("2015-12-31 23:59", TimeUtils.time(lastMinute));
			assertEquals("12-31 23:59", TimeUtils.timeForDateAndMonthAndHoursAndSecond(lastMinute));
			// One minute later rolls over to the next year: 23:59 on 31 December plus 60000 ms
			// gives 01-01 00:00.
			assertEquals("01-01 00:00", TimeUtils.timeForDateAndMonthAndHoursAndSecond(lastMinute + 60000));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	/**
	 * Gives the epoch milliseconds of a Shanghai wall-clock minute; for example, at(2015, 6, 8,
	 * 14, 30) formats back as 2015-06-08 14:30.
	 */
	private static long at(int y, int mo, int d, int h, int mi) {
		return LocalDateTime.of(y, mo, d, h, mi).atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
	}
}
