/*
 * Holds one payment account as returned by the server and can travel between screens as a
 * Parcelable. writeToParcel and CREATOR handle the same ten fields in the same order: the six
 * strings, then the two long times, then the int status, then statusName. Any field added or moved
 * has to change in both places at the same position, or every later field is read from the wrong
 * slot.
 */
package com.evrerix.android.qibutingche.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 支付账户
 */
public class AccountBean extends BaseBean implements Parcelable {

	/**
	 * 账户id
	 */
	private String id;
	/**
	 * 会员id
	 */
	private String memberId;
	/**
	 * 账户类型 alipay, unionpay, unionauthpay, weixin
	 */
	private String type;
	/**
	 * 账号
	 */
	private String account;
	/**
	 * 预留手机号
	 */
	private String tel;
	/**
	 * token
	 */
	private String token;
	/**
	 * 创建时间
	 */
	private long createTime;
	/**
	 * 更新时间
	 */
	private long updateTime;
	/**
	 * 状态
	 */
	private int status;
	/**
	 * 状态名称
	 */
	private String statusName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// The write order here is the read order in createFromParcel, so keep both lists in step.
		p.writeString(id);
		p.writeString(memberId);
		p.writeString(type);
		p.writeString(account);
		p.writeString(tel);
		p.writeString(token);
		// The two times are written as longs and must be read with readLong, or the stream goes
		// out of step.
		p.writeLong(createTime);
		p.writeLong(updateTime);
		p.writeInt(status);
		p.writeString(statusName);
	}

	/**
	 * Rebuilds the bean through the no-argument constructor and fills its private fields directly,
	 * without the setters.
	 */
	public static final Parcelable.Creator<AccountBean> CREATOR = new Parcelable.Creator<AccountBean>() {
		@Override
		public AccountBean createFromParcel(Parcel s) {
			AccountBean mAccountBean = new AccountBean();
			mAccountBean.id = s.readString();
			mAccountBean.memberId = s.readString();
			mAccountBean.type = s.readString();
			mAccountBean.account = s.readString();
			mAccountBean.tel = s.readString();
			mAccountBean.token = s.readString();
			mAccountBean.createTime = s.readLong();
			mAccountBean.updateTime = s.readLong();
			// status is the only int, read between updateTime and statusName exactly as it was
			// written.
			mAccountBean.status = s.readInt();
			mAccountBean.statusName = s.readString();
			return mAccountBean;
		}

		@Override
		public AccountBean[] newArray(int size) {
			// Only allocates the array; its elements stay null.
			return new AccountBean[size];
		}
	};
}
