/*
 * Plain holder for one parking booking as returned by the server, covering booking, entry, exit
 * and payment. Several fields come in pairs: status with statusName, payMethod with payMethodName,
 * payStatus with payStatusName, and amount with payAmount. No setter here links or checks a pair,
 * so each half must be set on its own and may disagree. couponId and payId are plain strings that
 * point to a coupon and an account held elsewhere.
 */
package com.evrerix.android.qibutingche.bean;

/**
 * 预约订单
 */
public class OrderBean extends BaseBean {

	/**
	 * 订单号（预约号）
	 */
	private String id;
	/**
	 * 停车场名称
	 */
	private String parkingName;
	/**
	 * 会员id
	 */
	private String memberId;
	/**
	 * 车牌号
	 */
	private String carNo;
	/**
	 * serveId
	 */
	private String serveId;
	/**
	 * 停车费用
	 */
	private double amount;
	/**
	 * 实付金额
	 */
	private double payAmount;
	/**
	 * 创建时间
	 */
	private long createTime;
	/**
	 * 预约时间
	 */
	private long bookTime;
	/**
	 * 更新时间（取消时间）
	 */
	private long updatetime;
	/**
	 * 预约停车时长（分钟）
	 */
	private int bookPeriod;
	/**
	 * 入场时间
	 */
	private long enterTime;
	/**
	 * 出场时间
	 */
	private long exitTime;
	/**
	 * 交易号
	 */
	private String transactionId;
	/**
	 * 状态 0预约成功 1预约失败 2预约取消 3已入场 4已出场 5完成
	 */
	private int status;
	/**
	 * 状态名称
	 */
	private String statusName;
	/**
	 * 支付账户id
	 */
	private String payId;
	/**
	 * 优惠券id
	 */
	private String couponId;
	/**
	 * 优惠说明
	 */
	private String couponText;
	/**
	 * 支付方式
	 */
	private int payMethod;
	/**
	 * 支付方式名称
	 */
	private String payMethodName;
	/**
	 * 支付状态
	 */
	private int payStatus;
	/**
	 * 支付状态名称
	 */
	private String payStatusName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParkingName() {
		return parkingName;
	}

	public void setParkingName(String parkingName) {
		this.parkingName = parkingName;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getCarNo() {
		return carNo;
	}

	public void setCarNo(String carNo) {
		this.carNo = carNo;
	}

	public String getServeId() {
		return serveId;
	}

	public void setServeId(String serveId) {
		this.serveId = serveId;
	}

	/**
	 * amount and payAmount are kept apart, and nothing here derives one from the other, for
	 * example by taking a coupon off.
	 */
	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getPayAmount() {
		return payAmount;
	}

	public void setPayAmount(double payAmount) {
		this.payAmount = payAmount;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/**
	 * bookTime and bookPeriod are stored apart, and no end time is computed here.
	 */
	public long getBookTime() {
		return bookTime;
	}

	public void setBookTime(long bookTime) {
		this.bookTime = bookTime;
	}

	/**
	 * Accessor names keep the lower-case t of the field updatetime.
	 */
	public long getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(long updatetime) {
		this.updatetime = updatetime;
	}

	public int getBookPeriod() {
		return bookPeriod;
	}

	public void setBookPeriod(int bookPeriod) {
		this.bookPeriod = bookPeriod;
	}

	/**
	 * enterTime and exitTime are not checked against each other, so exit may be stored before
	 * entry.
	 */
	public long getEnterTime() {
		return enterTime;
	}

	public void setEnterTime(long enterTime) {
		this.enterTime = enterTime;
	}

	public long getExitTime() {
		return exitTime;
	}

	public void setExitTime(long exitTime) {
		this.exitTime = exitTime;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * Any int is accepted, even outside the range listed on the field.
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

	public String getPayId() {
		return payId;
	}

	public void setPayId(String payId) {
		this.payId = payId;
	}

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public String getCouponText() {
		return couponText;
	}

	public void setCouponText(String couponText) {
		this.couponText = couponText;
	}

	/**
	 * Only the code and its display name are kept, and no table of payment methods is held here.
	 */
	public int getPayMethod() {
		return payMethod;
	}

	public void setPayMethod(int payMethod) {
		this.payMethod = payMethod;
	}

	public String getPayMethodName() {
		return payMethodName;
	}

	public void setPayMethodName(String payMethodName) {
		this.payMethodName = payMethodName;
	}

	/**
	 * Payment status is tracked apart from the booking status, so a finished booking can still
	 * carry any pay status.
	 */
	public int getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}

	public String getPayStatusName() {
		return payStatusName;
	}

	public void setPayStatusName(String payStatusName) {
		this.payStatusName = payStatusName;
	}
}
