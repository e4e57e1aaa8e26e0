/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.BaseResponse (SDK not served here):
 * the answer to a share request. errCode is ERR_OK, ERR_CANCEL or ERR_FAIL; errMsg explains a
 * failure.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

    public static final int ERR_OK = 0;
    public static final int ERR_CANCEL = 1;
    public static final int ERR_FAIL = 2;

    public int errCode;
    public String errMsg;
    public String transaction;
}
