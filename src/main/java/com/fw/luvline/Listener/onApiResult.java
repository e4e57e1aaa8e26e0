package com.fw.luvline.Listener;

/**
 * Generic outcome of a call: whether it succeeded, plus whatever the call hands back (a server
 * message, an error name such as "NETWORK_ERROR", or null).
 */
public interface onApiResult {
    void onResult(boolean isSuccess, Object result);
}
