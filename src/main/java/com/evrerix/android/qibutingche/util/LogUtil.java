package com.evrerix.android.qibutingche.util;

import android.util.Log;

/**
 * 打印工具
 */

public class LogUtil {
	/**
	 * Always logs at error level under the fixed "evrerix" tag, whatever the message's real
	 * severity.
	 */
	public static void Log(String message){
		Log.e("evrerix", message);
	}
}
