/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (Play
 * services not served here): the result codes of a services check. The app reads SUCCESS only.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
