/*
 * Marker event that adds nothing to BaseEvent; only its class distinguishes it.
 */
package com.evrerix.android.qibutingche.event;

public class DateSetChangeEvent extends BaseEvent {

	
	
}
