/*
 * Plain holder for one message: id, title, content, creation time and a status code.
 */
package com.evrerix.android.qibutingche.bean;

/**
 * 消息
 */
public class MsgBean extends BaseBean {

	/**
	 * 消息id
	 */
	private int id;
	/**
	 * 标题
	 */
	private String title;
	/**
	 * 内容
	 */
	private String content;
	/**
	 * 创建时间
	 */
	private long creatTime;
	/**
	 * 状态
	 */
	private int status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Accessor names follow the field spelling creatTime, and that name is kept here.
	 */
	public long getCreatTime() {
		return creatTime;
	}

	public void setCreatTime(long creatTime) {
		this.creatTime = creatTime;
	}

	/**
	 * No meaning is given to the status values here, and any int is stored.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
