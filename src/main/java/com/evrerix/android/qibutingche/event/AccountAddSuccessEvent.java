/*
 * Event sent when an account has been bound, carrying the new account's id, number and type. All
 * three stay null unless set.
 */
package com.evrerix.android.qibutingche.event;

/**
 * 账户绑定成功后发出，带上新账户的 id、账号和类型。返回键发出的事件不设字段，id 为 null。
 */
public class AccountAddSuccessEvent extends BaseEvent {

	private String id;
	private String account;
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
