/*
 * Caches the views of one list row so that convert code can fill them by id without repeated
 * findViewById calls. The holder is stored as the row view's tag, which is how get recovers it for
 * a recycled row. Each setter looks the view up through the cache and returns the holder, so calls
 * can be chained.
 */
package com.evrerix.android.qibutingche.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 通用 ViewHolder，缓存一行里按 id 找到的控件
 */
public class ViewHolder {
	private final SparseArray<View> mViews;
	/**
	 * The inflated row view, created once per holder and returned to the adapter.
	 */
	private View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		this.mViews = new SparseArray<View>();
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The tag links the row to its holder, and get depends on this when the row is recycled.
		mConvertView.setTag(this);
	}

	/**
	 * convertView 为空时新建，否则取出复用的 ViewHolder
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// Assumes every convertView was built by this class; any other tag fails the cast.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	/**
	 * 按 id 取控件，找过的缓存起来
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		// A missing id is also stored as null, so it is looked up again on the next call.
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		// The cast is unchecked, so asking for the wrong view type fails at the caller with
		// ClassCastException.
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	public ViewHolder setTextColor(int viewId, ColorStateList color) {
		TextView view = getView(viewId);
		view.setTextColor(color);
		return this;
	}

	public ViewHolder setImageResource(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		view.setImageResource(drawableId);
		return this;
	}

	/**
	 * 把图片设为 TextView 的背景，drawableId 为 0 时清除背景
	 */
	public ViewHolder setImageResourceTextView(int viewId, int drawableId) {
		TextView view = getView(viewId);
		view.setBackgroundResource(drawableId);
		return this;
	}

	/**
	 * @param visibility View.VISIBLE、View.INVISIBLE 或 View.GONE
	 */
	public ViewHolder setVisble(int viewId, int visibility) {
		getView(viewId).setVisibility(visibility);
		return this;
	}

	public ViewHolder setOnclick(int viewId, View.OnClickListener listener) {
		getView(viewId).setOnClickListener(listener);
		return this;
	}

	/**
	 * 整行的点击事件
	 */
	public ViewHolder setOnclick(View.OnClickListener listener) {
		mConvertView.setOnClickListener(listener);
		return this;
	}
}
