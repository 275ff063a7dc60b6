/*
 * Checks three rules directly: CheckIdCard's message for each kind of bad number, the order in
 * which the card form reports its first failing field, and the order SortAccountByType gives the
 * account types. Only the form test opens a screen; it logs a member in first and at the end
 * checks that the server holds no account for that member.
 */
package com.evrerix.android.qibutingche;

import android.widget.CheckBox;
import android.widget.EditText;

import com.evrerix.android.qibutingche.bean.AccountBean;
import com.evrerix.android.qibutingche.util.CheckIdCard;
import com.evrerix.android.qibutingche.util.SortAccountByType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules behind the account jobs: the ID-card check, the card form's check order and the order by type. */
public class AccountRulesTest extends AppTest {

	@Test
	public void idCardValidate() throws Exception {
		// Each call returns the message of the first rule that fails, or an empty string when the
		// number passes.
		String length = "身份证号码长度应该为15位或18位", digits = "身份证15位号码都应为数字；18位号码除最后一位外，都应为数字",
				date = "身份证生日无效", range = "身份证生日不在有效范围", check = "身份证无效，不是合法的身份证号码";
		// length
		assertEquals(length, CheckIdCard.IDCardValidate(""));
		// 16 and 19 characters both fail, since only 15 or 18 pass.
		assertEquals(length, CheckIdCard.IDCardValidate("1101051949123100"));
		assertEquals(length, CheckIdCard.IDCardValidate("11010519491231002X1"));
		// digits: all 15, the first 17 of 18
		assertEquals(digits, CheckIdCard.IDCardValidate("11010549123100X"));
		assertEquals(digits, CheckIdCard.IDCardValidate("1101051949123100XX"));
		// birth date: real day, not in the future, not over 150 years ago
		assertEquals(date, CheckIdCard.IDCardValidate("110105194913310021"));
		assertEquals(date, CheckIdCard.IDCardValidate("110105199902291235"));
		assertEquals("", CheckIdCard.IDCardValidate("110105200002291235"));
		// A birth year of 2990 lies in the future and 1800 lies too far back, so both get the
		// range message.
		assertEquals(range, CheckIdCard.IDCardValidate("110105299001011230"));
		assertEquals(range, CheckIdCard.IDCardValidate("110105180001011232"));
		// check digit (X either case); 15 digits carry none
		assertEquals("", CheckIdCard.IDCardValidate("11010519491231002X"));
		assertEquals("", CheckIdCard.IDCardValidate("11010519491231002x"));
		assertEquals("", CheckIdCard.IDCardValidate("440304198808083516"));
		assertEquals(check, CheckIdCard.IDCardValidate("440304198808083517"));
		assertEquals(check, CheckIdCard.IDCardValidate("110105194912310021"));
		assertEquals("", CheckIdCard.IDCardValidate("110105491231002"));
		// The 15-digit form carries no check digit, so a real date passes and month 13 still fails
		// on the date.
		assertEquals(date, CheckIdCard.IDCardValidate("110105491331002"));
	}

	@Test
	public void addCardFormCheckOrder() throws Exception {
		String memberId = loggedIn("13900000113").getString("id");
		ActivityAccountAdd a = launch(ActivityAccountAdd.class);
		// Each step fills one more field and submits, so the expected messages fix the check
		// order: name, ID, card, phone, code, then protocol.
		String[][] steps = { // field filled before the tap (0: none), text, message expected
				{ "0", "", "请输入您的真实姓名" },
				{ "" + R.id.input_name, "张三", "身份证号码长度应该为15位或18位" },
				{ "" + R.id.input_sfz, "110105194912310021", "身份证无效，不是合法的身份证号码" },
				{ "" + R.id.input_sfz, "11010519491231002X", "请输入正确的银行卡号码" },
				{ "" + R.id.input_card, "6225880112345678", "请输入正确的手机号码" },
				{ "" + R.id.input_phone, "1390000011", "请输入正确的手机号码" },
				{ "" + R.id.input_phone, "13900000113", "请输入正确的短信验证码" },
				{ "" + R.id.input_code, "123", "请输入正确的短信验证码" },
				{ "" + R.id.input_code, "1234", "请确认并勾选支付协议" },
				// a new phone number clears the code entered for the old one
				{ "" + R.id.input_phone, "13900000114", "请输入正确的短信验证码" } };
		for (String[] step : steps) {
			int id = Integer.parseInt(step[0]);
			// An id of 0 means no field is filled, so the first tap sees an empty form.
			if (id != 0) ((EditText) a.findViewById(id)).setText(step[1]);
			a.findViewById(R.id.btn_submit).performClick();
			String shown = texts(a);
			assertTrue(step[2] + " in " + shown, shown.contains(step[2]));
		}
		((EditText) a.findViewById(R.id.input_code)).setText("1234");
		((CheckBox) a.findViewById(R.id.checkbox_protocol)).setChecked(true);
		a.findViewById(R.id.btn_submit).performClick();
		// Every local check passes now, but no code was requested for the new phone, so the reply
		// is 请先获取验证码.
		waitUntil(() -> texts(a).contains("请先获取验证码"));
		// Spaces are removed so that the comparison holds however the server spaces its JSON.
		assertEquals("[]", BackendServer.accounts(memberId).replace(" ", ""));
	}

	@Test
	public void sortAccountByType() {
		List<AccountBean> list = new ArrayList<>();
		// The input order differs from the expected one, so the sort must move items.
		for (String type : "alipay unionpay weixin unionauthpay".split(" ")) {
			AccountBean a = new AccountBean();
			a.setType(type);
			list.add(a);
		}
		Collections.sort(list, new SortAccountByType());
		List<String> types = new ArrayList<>();
		for (AccountBean a : list) types.add(a.getType());
		assertEquals("[unionpay, unionauthpay, alipay, weixin]", types.toString());
		// Two accounts of the same type compare as 0.
		assertEquals(0, new SortAccountByType().compare(list.get(0), list.get(0)));
	}
}
