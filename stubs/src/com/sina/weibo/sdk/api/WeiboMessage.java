/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.WeiboMessage (SDK not served here): the
 * content of a share request. The app shares text only.
 */
package com.sina.weibo.sdk.api;

public class WeiboMessage {

    public TextObject mediaObject;
}
