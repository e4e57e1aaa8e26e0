/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.net.RequestListener (SDK not served here): the
 * answer of an open-API call, the response body as JSON text or an error. The stand-in calls it
 * on the main thread.
 */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {

    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
