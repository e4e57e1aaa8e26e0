/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (Play
 * services not served here). The stand-in services are always present, so the check answers
 * ConnectionResult.SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Any code other than SUCCESS means the services are missing or out of date, which the user
     * can fix by installing or updating them.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }
}
