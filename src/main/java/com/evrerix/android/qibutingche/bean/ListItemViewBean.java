/*
 * Plain holder for one row of a detail list: a title and the value shown beside it.
 */
package com.evrerix.android.qibutingche.bean;

/**
 * 详情列表的一行：标题和值
 */
public class ListItemViewBean extends BaseBean {

	/**
	 * 标题
	 */
	private String title;
	/**
	 * 值
	 */
	private String value;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
