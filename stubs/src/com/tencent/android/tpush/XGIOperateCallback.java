/*
 * Stand-in for Tencent XG push's com.tencent.android.tpush.XGIOperateCallback (XG SDK not served
 * here): the outcome of a push operation. For registerPush, data on success is the device token
 * (a String).
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {

    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
