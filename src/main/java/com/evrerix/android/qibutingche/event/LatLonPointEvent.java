/*
 * Event that carries an AMap LatLonPoint and an address string through plain accessors; both
 * fields start null until set.
 */
package com.evrerix.android.qibutingche.event;

import com.amap.api.services.core.LatLonPoint;

public class LatLonPointEvent extends BaseEvent {

	
	LatLonPoint mLatLonPoint;
	String address;

	public LatLonPoint getmLatLonPoint() {
		return mLatLonPoint;
	}
	public void setmLatLonPoint(LatLonPoint mLatLonPoint) {
		this.mLatLonPoint = mLatLonPoint;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	
	
	
	
}
