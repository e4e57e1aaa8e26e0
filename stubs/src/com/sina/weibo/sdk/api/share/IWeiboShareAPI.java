/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.IWeiboShareAPI (SDK not served here):
 * sharing to Weibo. Made by WeiboShareSDK.createWeiboAPI.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {

    /**
     * Registers the app key with the Weibo client; a request sent before fails.
     */
    boolean registerApp();

    boolean isWeiboAppInstalled();

    /**
     * Posts the request's message. The answer comes later on the main thread, through
     * handleWeiboResponse, to the activity when it is an IWeiboHandler.Response.
     */
    boolean sendRequest(Activity activity, SendMessageToWeiboRequest request);

    /**
     * Reads a share answer from the intent and hands it to the handler. False when the intent
     * carries no answer.
     */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
