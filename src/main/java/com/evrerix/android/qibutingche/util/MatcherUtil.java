/*
 * Checks whole input strings against fixed regular expressions for a phone number, a plate and an
 * e-mail address.
 */
package com.evrerix.android.qibutingche.util;

import java.util.regex.Pattern;

/**
 * 输入格式校验
 */
public class MatcherUtil {

	/**
	 * 大陆手机号：1 开头的 11 位数字
	 */
	public static boolean isPhone(String phone) {
		return Pattern.matches("^1[3-9]\\d{9}$", phone);
	}

	/**
	 * 大陆车牌：省份简称 + 字母 + 5 位字母或数字，例：京A12345
	 */
	public static boolean isCarNo(String carNo) {
		return Pattern.matches("^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Z][A-Z0-9]{5}$", carNo);
	}

	public static boolean isEmail(String email) {
		return Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}
}
