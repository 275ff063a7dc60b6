/*
 * Reads and writes key-value pairs in two private preference files. Member data goes to FILE_NAME,
 * which clean wipes; app flags go to FILE_NAME_APP, which survives it. Every write uses commit, so
 * the value is on disk when the call returns, and each read supplies a default for an absent key.
 */
package com.evrerix.android.qibutingche.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储工具。会员信息和服务器配置存在 FILE_NAME 中，退出登录时 clean 清空；
 * 应用自身的标志（如是否第一次打开）存在 FILE_NAME_APP 中，不随退出登录清除。
 */
public class SharedPreferencesUtil {

	private static final String FILE_NAME = "qibutingche";
	private static final String FILE_NAME_APP = "qibutingche_app";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void saveString(Context context, String key, String value) {
		// The key lands in FILE_NAME, so a later clean removes it.
		getSp(context).edit().putString(key, value).commit();
	}

	/**
	 * 没有保存过时返回 ""
	 */
	public static String getString(Context context, String key) {
		return getSp(context).getString(key, "");
	}

	public static void saveInt(Context context, String key, int value) {
		getSp(context).edit().putInt(key, value).commit();
	}

	public static int getInt(Context context, String key) {
		// An absent key reads as 0, so a stored 0 and no value look the same to callers.
		return getSp(context).getInt(key, 0);
	}

	public static void saveLong(Context context, String key, long value) {
		getSp(context).edit().putLong(key, value).commit();
	}

	public static void saveFloat(Context context, String key, float value) {
		getSp(context).edit().putFloat(key, value).commit();
	}

	public static float getFloat(Context context, String key) {
		// As with getInt, a missing key and a stored 0f cannot be told apart.
		return getSp(context).getFloat(key, 0f);
	}

	/**
	 * 应用标志，没有保存过时为 true（第一次打开显示引导页）
	 */
	public static boolean getBooleanForAPP(Context context, String key) {
		return context.getSharedPreferences(FILE_NAME_APP, Context.MODE_PRIVATE).getBoolean(key, true);
	}

	public static void saveBooleanForAPP(Context context, String key, boolean value) {
		context.getSharedPreferences(FILE_NAME_APP, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	/**
	 * 清除会员数据（退出登录）
	 */
	public static void clean(Context context) {
		// Only FILE_NAME is cleared; flags such as the first-start flag in FILE_NAME_APP stay, so
		// logging out does not bring the guide back.
		getSp(context).edit().clear().commit();
	}
}
