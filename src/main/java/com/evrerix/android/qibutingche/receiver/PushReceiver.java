/*
 * Broadcast handler that takes a push client id from the intent, stores it under "getuiToken" and
 * posts it in a GetuiEvent so subscribers can act on it.
 */
package com.evrerix.android.qibutingche.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrerix.android.qibutingche.event.GetuiEvent;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import de.greenrobot.event.EventBus;

/**
 * 接收推送的clientid，保存为getuiToken并通知主界面上传
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String clientid = intent.getStringExtra("clientid");
		// Broadcasts without a clientid extra are ignored, so nothing is stored or posted.
		if (clientid == null)
			return;
		// 保存推送Id
		SharedPreferencesUtil.saveString(context, "getuiToken", clientid);
		// The event is posted after the value has been saved, so a subscriber can read either.
		GetuiEvent ge = new GetuiEvent();
		ge.setId(clientid);
		EventBus.getDefault().post(ge);
	}
}
