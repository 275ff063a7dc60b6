/*
 * Empty common supertype for the app's event-bus message classes.
 */
package com.evrerix.android.qibutingche.event;

public class BaseEvent {

}
