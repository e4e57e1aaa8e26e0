package com.fw.luvline.commonUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * Connectivity checks without a Context argument. init must run first (FWApp.onCreate).
 */
public class NetworkHelper {

    public static final String STATUS_WIFI = "wifi";
    public static final String STATUS_MOBILE = "mobile";
    public static final String STATUS_NONE = "none";

    private static Context sContext;

    private NetworkHelper() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True when there is an active network that is connected.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * "wifi" on Wi-Fi, "mobile" on a mobile network, "none" when not connected. Any other
     * connected network type (ethernet, bluetooth) reports its type name in lower case.
     */
    public static String getConnectivityStatusStringSimple() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return STATUS_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return STATUS_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return STATUS_MOBILE;
            default:
                return info.getTypeName().toLowerCase(Locale.US);
        }
    }
}
