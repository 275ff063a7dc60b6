// Stand-in for the WeChat app's SDK (not served by any registry): the send request and its scenes.
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req {

        /** A chat with one friend. */
        public static final int WXSceneSession = 0;
        /** The friends' timeline. */
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
