package com.fw.luvline.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION. On each broadcast it looks at the
 * active network and calls isConnected with its type (ConnectivityManager.TYPE_*) or
 * isDisConnected when there is none.
 */
public abstract class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            isConnected(info.getType());
        } else {
            isDisConnected();
        }
    }

    protected abstract void isConnected(int networkType);

    protected abstract void isDisConnected();
}
