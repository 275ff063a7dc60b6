// Stand-in for the push service SDK (not served by any registry): gives this device a client id
// and delivers it to the app's push receiver by broadcast.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static final String PREFS = "push_stand_in";
    private static final String KEY_CLIENT_ID = "clientid";
    private static PushManager instance;

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Creates the client id on the first call (kept in this stand-in's own preferences, so it is
     * the same across starts) and broadcasts it with action com.igexin.sdk.action.CLIENT_ID and
     * extra "clientid" to the app's own package.
     */
    public void initialize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_CLIENT_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, id).commit();
        }
        context.sendBroadcast(new Intent("com.igexin.sdk.action.CLIENT_ID")
                .setPackage(context.getPackageName()).putExtra("clientid", id));
    }
}
