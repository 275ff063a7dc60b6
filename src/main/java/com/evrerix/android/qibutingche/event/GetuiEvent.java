package com.evrerix.android.qibutingche.event;

/**
 * 个推 clientid。id 未设置时为 ""，收到后由 MainActivity 上传（为空时改用保存的 getuiToken）。
 */
public class GetuiEvent extends BaseEvent {

	private String id = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
