/*
 * Checks a 15- or 18-digit ID number in stages: length, digits, birth date, and for 18 digits the
 * check character. It returns an empty string when valid, or the first failing reason.
 */
package com.evrerix.android.qibutingche.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 身份证号码校验（GB 11643）
 */
public class CheckIdCard {

	/**
	 * 前 17 位的加权因子
	 */
	private static final int[] WEIGHT = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	/**
	 * 加权和模 11 对应的校验码
	 */
	private static final String[] CHECK_CODE = { "1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2" };

	/**
	 * 校验身份证号码，有效时返回 ""，否则返回原因
	 */
	public static String IDCardValidate(String IDStr) throws ParseException {
		// 号码长度应为15位或18位
		if (IDStr.length() != 15 && IDStr.length() != 18) {
			return "身份证号码长度应该为15位或18位";
		}
		// 15位全为数字，18位除最后一位外都为数字
		String Ai;
		if (IDStr.length() == 18) {
			Ai = IDStr.substring(0, 17);
		} else {
			// A 15-digit number is widened to 17 digits by adding the century "19" after the
			// 6-digit area code, so both forms share the same offsets below.
			Ai = IDStr.substring(0, 6) + "19" + IDStr.substring(6, 15);
		}
		if (!Ai.matches("\\d+")) {
			return "身份证15位号码都应为数字；18位号码除最后一位外，都应为数字";
		}
		// 出生日期
		String strYear = Ai.substring(6, 10);
		// Birth date sits at offsets 6–13 of the widened string: year 6–9, month 10–11, day 12–13.
		String strMonth = Ai.substring(10, 12);
		String strDay = Ai.substring(12, 14);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing rejects dates such as 1990-02-30 instead of rolling them over.
		sdf.setLenient(false);
		Date birthday;
		try {
			birthday = sdf.parse(strYear + "-" + strMonth + "-" + strDay);
		} catch (ParseException e) {
			return "身份证生日无效";
		}
		Calendar now = Calendar.getInstance();
		// Rejects birth years more than 150 years back and any date after now.
		if (now.get(Calendar.YEAR) - Integer.parseInt(strYear) > 150 || birthday.after(now.getTime())) {
			return "身份证生日不在有效范围";
		}
		// 18位号码的校验码
		if (IDStr.length() == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				// Each of the first 17 digits is multiplied by the weight at the same position and
				// added up.
				sum += Integer.parseInt(String.valueOf(Ai.charAt(i))) * WEIGHT[i];
			}
			// The remainder 0–10 picks the expected last character, and the compare ignores case
			// so "x" matches "X".
			String code = CHECK_CODE[sum % 11];
			if (!code.equalsIgnoreCase(IDStr.substring(17))) {
				return "身份证无效，不是合法的身份证号码";
			}
		}
		return "";
	}
}
