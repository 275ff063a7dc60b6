/*
 * Formats a double with grouping and exactly two decimals, e.g. 1234.5 becomes "1,234.50".
 */
package com.evrerix.android.qibutingche.util;

import java.text.DecimalFormat;

public class DoubleUtil {
	
	private static DecimalFormat mDecimalFormat=new DecimalFormat("###,##0.00");
	
	public static String changeToNumberFormat(double value){
		String string=null;
		try {
			string=mDecimalFormat.format(value);
		} catch (Exception e) {
			// Fallback is Java's plain double text, such as "1234.5", with no grouping.
			string=""+value;
		}
		return string;
	}
	

}
