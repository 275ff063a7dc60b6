package com.evrerix.android.qibutingche.http;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * 把 Volley 的错误转成可读的提示文字
 */
public class VolleyErrorHelper {

	/**
	 * Maps a Volley error to a user-facing message by its class. The order matters: in Volley,
	 * NoConnectionError is a subclass of NetworkError, so it must be tested first to get its own
	 * text. Anything that matches none of the branches, including a non-Volley object or null,
	 * gets the unknown-error text.
	 */
	public static String getMessage(Object error, Context context) {
		if (error instanceof TimeoutError) {
			return "网络请求超时，请稍后再试！";
		} else if (error instanceof NoConnectionError) {
			return "网络连接失败，请检查您的网络！";
		} else if (error instanceof AuthFailureError) {
			return "身份验证失败！";
		} else if (error instanceof ServerError) {
			VolleyError volleyError = (VolleyError) error;
			// With an HTTP response the status code is shown, for example "服务器错误（500）".
			if (volleyError.networkResponse != null) {
				return "服务器错误（" + volleyError.networkResponse.statusCode + "）";
			}
			return "服务器错误！";
		} else if (error instanceof NetworkError) {
			return "网络异常，请稍后再试！";
		} else if (error instanceof ParseError) {
			return "数据解析错误！";
		}
		return "未知错误";
	}
}
