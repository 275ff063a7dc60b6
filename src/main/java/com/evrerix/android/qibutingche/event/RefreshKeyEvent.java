/*
 * Event with no data of its own; only its class distinguishes it from other BaseEvent types.
 */
package com.evrerix.android.qibutingche.event;

public class RefreshKeyEvent extends BaseEvent {
	
	
	public RefreshKeyEvent() {
	}
}
