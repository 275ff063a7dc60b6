// Stand-in for the WeChat app's SDK (not served by any registry): the calls ActivityShare makes.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** The installed WeChat's API level; 0 when it is not installed. */
    int getWXAppSupportAPI();

    /** Hands the request to WeChat; false when it is not installed or did not take it. */
    boolean sendReq(SendMessageToWX.Req req);
}
