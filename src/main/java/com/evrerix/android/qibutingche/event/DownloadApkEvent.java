/*
 * Event carrying the apk download progress as a single int.
 */
package com.evrerix.android.qibutingche.event;

/**
 * 安装包下载进度
 */
public class DownloadApkEvent extends BaseEvent {

	/**
	 * 下载进度 0~100；-1 取消，-2 失败
	 */
	private int percent;

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}
}
