/*
 * Converts between epoch milliseconds, Date and text in fixed patterns, and measures spans in
 * calendar days or in days, hours and minutes. Each call builds its own SimpleDateFormat in the
 * default time zone and locale, so no formatter is shared between calls or threads.
 */
package com.evrerix.android.qibutingche.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间格式化工具
 */
public class TimeUtils {

	/**
	 * 按 pattern 解析文字，解析失败返回 null
	 */
	public static Date stringToDate(String text, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		Date date = null;
		try {
			// parse reads from the start of text and may leave trailing characters unused; on
			// ParseException date stays null, which callers must check.
			date = sdf.parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * 例：2015-06-08 14:30
	 */
	public static String time(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/**
	 * 例：06-08
	 */
	public static String timeForDateAndMonth(long time) {
		return new SimpleDateFormat("MM-dd").format(new Date(time));
	}

	/**
	 * 例：06-08 14:30
	 */
	public static String timeForDateAndMonthAndHoursAndSecond(long time) {
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date(time));
	}

	/**
	 * 例：14:30
	 */
	public static String timeForHourAndMinute(long time) {
		return new SimpleDateFormat("HH:mm").format(new Date(time));
	}

	/**
	 * 两个日期相差的天数（按日历日计算，second 比 first 晚时为正）
	 */
	public static int daysOfTwo(Date first, Date second) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(first);
		// Truncating both dates to midnight counts calendar days, so 23:00 and 01:00 on the next
		// day give 1 though only two hours apart.
		c1.set(Calendar.HOUR_OF_DAY, 0);
		c1.set(Calendar.MINUTE, 0);
		c1.set(Calendar.SECOND, 0);
		c1.set(Calendar.MILLISECOND, 0);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(second);
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);
		// 四舍五入，避开夏令时差的一小时
		return (int) Math.round((c2.getTimeInMillis() - c1.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
	}

	/**
	 * 两个时间之间的时长，例：1天2小时5分钟、2小时5分钟、5分钟
	 */
	public static String countTimeBeteenTwoDay(long start, long end) {
		// Integer division drops partial minutes, so 90 seconds count as 1; an end before start
		// gives negative parts and falls through to the minutes-only branch.
		long minutes = (end - start) / (60 * 1000);
		long day = minutes / (24 * 60);
		// Example: 1565 minutes gives day 1, hour 125/60 = 2 and minute 1565 % 60 = 5, returned as
		// 1天2小时5分钟.
		long hour = (minutes % (24 * 60)) / 60;
		long minute = minutes % 60;
		if (day > 0) {
			return day + "天" + hour + "小时" + minute + "分钟";
		} else if (hour > 0) {
			// With no whole day the day part is left out, so 125 minutes gives 2小时5分钟; with a day
			// present, zero hours still show, as 1天0小时5分钟.
			return hour + "小时" + minute + "分钟";
		}
		return minute + "分钟";
	}
}
