/*
 * Marker event with no data; subscribers react to its type alone.
 */
package com.evrerix.android.qibutingche.event;

public class GuideBtnEvent extends BaseEvent {
}
