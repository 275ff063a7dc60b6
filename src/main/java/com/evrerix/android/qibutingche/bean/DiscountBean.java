/*
 * Plain holder for one coupon as returned by the server. No setter checks its value, so a status
 * outside the listed range or a statusName that does not match status is stored as given.
 */
package com.evrerix.android.qibutingche.bean;

/**
 * 优惠券
 */
public class DiscountBean extends BaseBean {

	/**
	 * 优惠券id，"0"表示不使用优惠
	 */
	private String discountId;
	/**
	 * 会员id
	 */
	private String memberId;
	/**
	 * 剩余天数
	 */
	private int leftDays;
	/**
	 * 金额
	 */
	private double balance;
	/**
	 * 创建时间
	 */
	private long createTime;
	/**
	 * 使用时间
	 */
	private long usedTime;
	/**
	 * 生效时间
	 */
	private long effectiveTime;
	/**
	 * 过期时间
	 */
	private long expireTime;
	/**
	 * 状态 0 未开始 1 正在使用中 2 已经使用 3 已过期
	 */
	private int status;
	/**
	 * 状态名称
	 */
	private String statusName;

	/**
	 * Compared as text, so "0" must be matched as a string, not as a number.
	 */
	public String getDiscountId() {
		return discountId;
	}

	public void setDiscountId(String discountId) {
		this.discountId = discountId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public int getLeftDays() {
		return leftDays;
	}

	public void setLeftDays(int leftDays) {
		this.leftDays = leftDays;
	}

	/**
	 * The amount is a double, so sums of several coupons can pick up binary rounding.
	 */
	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUsedTime() {
		return usedTime;
	}

	public void setUsedTime(long usedTime) {
		this.usedTime = usedTime;
	}

	public long getEffectiveTime() {
		return effectiveTime;
	}

	public void setEffectiveTime(long effectiveTime) {
		this.effectiveTime = effectiveTime;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	/**
	 * Only the numeric code and statusName are kept, and nothing here keeps the two in step.
	 */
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
}
