/*
 * Event carrying a single completion flag that stays false until setLoadComplete(true) is called.
 */
package com.evrerix.android.qibutingche.event;

public class StartImageEvent extends BaseEvent {
    private boolean isLoadComplete = false;

    public boolean isLoadComplete() {
        return isLoadComplete;
    }

    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }
}
