/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.exception.WeiboException (SDK not served here):
 * the error a Weibo call reports through its listener.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
