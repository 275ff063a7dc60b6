// Stand-in for the WeChat app's SDK (not served by any registry): answers from the installed WeChat
// package and hands requests to it by an explicit intent.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class WXAPIFactory {

    /** WeChat's package. */
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context);
    }

    private static class WXApi implements IWXAPI {

        private final Context context;

        WXApi(Context context) {
            this.context = context;
        }

        /** Nothing to register with: true when WeChat is installed. */
        @Override
        public boolean registerApp(String appId) {
            return wechat() != null;
        }

        /** The installed package's versionCode stands for its API level. */
        @Override
        public int getWXAppSupportAPI() {
            PackageInfo info = wechat();
            return info == null ? 0 : info.versionCode;
        }

        /**
         * Sends Intent.ACTION_SEND (text/plain) to the WeChat package with the extras "title",
         * "description", "url" and "scene".
         */
        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            if (wechat() == null || req == null || req.message == null) {
                return false;
            }
            WXMediaMessage message = req.message;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(WECHAT_PACKAGE);
            intent.setType("text/plain");
            intent.putExtra("title", message.title);
            intent.putExtra("description", message.description);
            intent.putExtra("url",
                    message.mediaObject == null ? null : message.mediaObject.webpageUrl);
            intent.putExtra("scene", req.scene);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                return true;
            } catch (RuntimeException e) {
                Log.w("WXAPI", "WeChat did not take the request: " + e);
                return false;
            }
        }

        private PackageInfo wechat() {
            try {
                return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }
}
