/*
 * Plain holder for one advert: the image to show and the address opened when it is clicked.
 */
package com.evrerix.android.qibutingche.bean;

/**
 * 广告
 */
public class AdBean extends BaseBean {

	/**
	 * 广告图片地址
	 */
	private String img;
	/**
	 * 广告点击地址
	 */
	private String clickUrl;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}
}
