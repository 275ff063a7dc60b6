/*
 * Holds the single Volley request queue behind static methods. init must run before the first
 * addRequest, or the queue is still null and adding throws.
 */
package com.evrerix.android.qibutingche.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Volley 请求队列，MyApplication 启动时 init
 */
public class RequestManager {
	private static RequestQueue mRequestQueue;

	private RequestManager() {
	}

	public static void init(Context context) {
		// Calling init again replaces the queue, and requests already in the old queue stay there.
		mRequestQueue = Volley.newRequestQueue(context);
	}

	/**
	 * 加入请求队列，tag 可用于取消同一标签的请求
	 */
	public static void addRequest(Request<?> request, Object tag) {
		// A null tag leaves the request untagged, so it cannot be cancelled by tag.
		if (tag != null) {
			request.setTag(tag);
		}
		mRequestQueue.add(request);
	}
}
