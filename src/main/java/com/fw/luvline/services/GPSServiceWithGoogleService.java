/*
 * Tracks the device location while the app is in the foreground and posts it to the server's
 * location update API, together with a reverse-geocoded city name and the locale's country code. A
 * start request registers a connectivity receiver and calls getLocation. getLocation uploads the
 * last known network and GPS fixes, subscribes to updates from each enabled provider and schedules
 * a repeat through a Handler one minute later. The isGPSServiceRunning flag is shared by the start
 * path, the repeating runnable and the receiver. Losing connectivity clears the flag and cancels
 * the pending repeat, and onDestroy removes location updates, handler callbacks and the receiver.
 */
package com.fw.luvline.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.FWApp;
import com.fw.luvline.Receiver.NetworkStateReceiver;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.StringUtils;
import com.fw.luvline.utils.AppConfig;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class GPSServiceWithGoogleService extends Service implements LocationListener {

    /**
     * Provider update limits: GPS reports at most every 5 minutes and only after 500 m of
     * movement, while the network provider reports every 30 seconds with no distance limit.
     */
    private static final int GPS_TIME_INTERVAL = 1000 * 60 * 5; // 5 min
    private static final int GPS_DISTANCE = 500; // 500 meters
    private static final int NETWORK_TIME_INTERVAL = 1000 * 30;
    private static final int NETWORK_DISTANCE = 0;

    /**
     * Delay between the repeated getLocation passes driven by mObtainLocationRunnable.
     */
    private static final int HANDLER_DELAY = 60 * 1000;
    private final double FIXED_DIFF = 0.05;
    private LocationManager mLocationManager;
    private Location bestLocation = null;

    private Location mCurrentLoc;
    /**
     * Coordinates of the last uploaded or accepted fix, which onLocationChanged compares against;
     * both start at 0.0.
     */
    private double mLastLat;
    private double mLastLong;
    private String country_code;

    private boolean isGPSServiceRunning = false;

    private Handler mHandler = new Handler();

    private GPSNetworkStateReceiver mGPSNetworkStateReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }

        AppLog.e("22.2963081,114.1752389 ->" + getCityName(22.2963081, 114.1752389));

        // The country code comes from the configured locale, not from the location fix, and is
        // replaced with an empty string when isNullOrEmpty reports it missing.
        country_code = getResources().getConfiguration().locale.getCountry();

        if (StringUtils.isNullOrEmpty(country_code)) {
            country_code = "";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);


        // Polling starts only when the app is in the foreground and is not already running, so
        // repeated start requests do not restart the cycle. START_STICKY asks the system to
        // recreate the service if it is killed.
        if ((FWApp.isAppInForeground()) && !isGPSServiceRunning) {
            if (!isGPSServiceRunning) {
                isGPSServiceRunning = true;
            }
            startNetworkStateReceiver();
            getLocation();

        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        isGPSServiceRunning = false;
        // Unregisters this listener from both providers and drops any pending repeat, so no
        // callback reaches the destroyed service.
        mLocationManager.removeUpdates(this);
        mHandler.removeCallbacks(mObtainLocationRunnable);
        mHandler.removeCallbacksAndMessages(null);
        stopNetworkStateReceiver();
        super.onDestroy();
    }

    /**
     * Records the fix as the new reference point before geocoding, so later onLocationChanged
     * calls measure movement from it. A null fix, for example when a provider has no last known
     * location, is only logged.
     */
    private void upload(Location mCurrentLoc) {
        if (mCurrentLoc != null) {
            mLastLat = mCurrentLoc.getLatitude();
            mLastLong = mCurrentLoc.getLongitude();

            String cityName = getCityName(mLastLat, mLastLong);

            updateToServer(mCurrentLoc.getLatitude(), mCurrentLoc.getLongitude(), cityName);
        } else {
            log("mCurrentLoc null");
        }
    }

    /**
     * Reverse-geocodes a single address in English, preferring its locality and falling back to
     * the country name. Returns an empty string when there is no result or the lookup throws
     * IOException. Geocoder.getFromLocation is synchronous, so the call blocks the calling thread.
     */
    private String getCityName(double _lat, double _long) {
        String cityName = "";
        Geocoder gcd = new Geocoder(getBaseContext(), Locale.ENGLISH);
        List<Address> addresses = null;
        try {
            addresses = gcd.getFromLocation(_lat, _long, 1);
            if (addresses != null && addresses.size() > 0) {
                AppLog.d("addresses size " + addresses.size() + " , " + addresses.get(0).toString());
                cityName = addresses.get(0).getLocality();
                if (StringUtils.isNullOrEmpty(cityName)) {
                    cityName = addresses.get(0).getCountryName();
                }
            } else {
                AppLog.d("no city");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cityName;
    }

    private void getLocation() {
        // Removing the listener first keeps each pass from stacking duplicate update registrations
        // on the same providers.
        mLocationManager.removeUpdates(this);
        try {
            boolean isCanGetGPSLocation = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isCanGetNetworkLocation = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // try to get last known network and gps locations
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                log("It is Network PRovider");
                mCurrentLoc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                upload(mCurrentLoc);

            }

            if (isCanGetGPSLocation) {
                log("It is GPS PRovider");
                mCurrentLoc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                upload(mCurrentLoc);
            }

            if (isCanGetGPSLocation || isCanGetNetworkLocation) {

                // request GPS/network update
                if (isCanGetGPSLocation) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            GPS_TIME_INTERVAL, GPS_DISTANCE, this);
                }

                if (isCanGetNetworkLocation) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            NETWORK_TIME_INTERVAL, NETWORK_DISTANCE, this);
                }
            } else {
                // With neither provider enabled the service stops and returns before refresh, so
                // no repeat is scheduled.
                stopSelf();
                return;
            }
        } catch (Exception ex) {
            // Any exception from the provider calls is printed, and execution still reaches
            // refresh, so the next pass is scheduled.
            ex.printStackTrace();
        }

        refresh();
    }

    private void refresh() {
        // get location from either network provider or gps provider
        mHandler.removeCallbacks(mObtainLocationRunnable);
        // Removing the runnable before posting keeps at most one pending, so each call pushes the
        // next pass a full minute out.
        mHandler.postDelayed(mObtainLocationRunnable, HANDLER_DELAY);
    }

    /**
     * Every minute it reruns getLocation while the flag is set. When the flag is clear it only
     * reschedules itself, so the one-minute check continues until its callbacks are removed.
     */
    private Runnable mObtainLocationRunnable = new Runnable() {
        @Override
        public void run() {
            if (isGPSServiceRunning) {
                getLocation();
            } else {
                refresh();
            }
        }
    };

    /**
     * Sends only while the app is in the foreground. Parameters are added in the order access
     * token, latitude, longitude, country code, city name. Both response callbacks are empty, so
     * the result is not acted on.
     */
    private void updateToServer(double lat, double lnt, final String cityname) {
        if (FWApp.isAppInForeground()) {
            BaseApi.Api api = FWApi.Apis.updateLocation;

            BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
            paramValuesBuilder.add(AppConfig.getAccessToken())
                    .add(Double.toString(lat))
                    .add(Double.toString(lnt))
                    .add(country_code)
                    .add(cityname);
            AppLog.e("GPSSErvice : updateToServer " + country_code + " , " + cityname);
            FWApi.get().postJsonObjectRequest(api, paramValuesBuilder.create(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        log("onLocationChanged ");

        String msg = Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude());
        // Example: with the last point at 22.30, 114.17, a fix at 22.33, 114.20 differs by 0.03 in
        // each direction and is dropped, while a fix at 22.36, 114.17 differs by 0.06 in latitude
        // and is uploaded.
        if (Math.abs(location.getLatitude() - mLastLat) < 0.05 && Math.abs(location.getLongitude() - mLastLong) < 0.05) {
            // moved less than 0.05 degrees in both directions: ignore
        } else {
            mLastLat = location.getLatitude();
            mLastLong = location.getLongitude();
            upload(location);
            log(msg);
            // An accepted fix restarts the one-minute timer, which delays the next polling pass.
            refresh();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        log("onProviderEnabled :" + provider + " ," + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        log("onProviderEnabled :" + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        log("onProviderDisabled " + provider);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reacts to connectivity broadcasts while registered, sharing the running flag and the handler
     * with the outer service.
     */
    private class GPSNetworkStateReceiver extends NetworkStateReceiver {

        /**
         * Called when network connectivity becomes available.
         *
         * @param networkType the type of the connected network
         */
        @Override
        protected void isConnected(int networkType) {

            AppLog.e("## Network Type : " + networkType);
            // Reconnecting schedules the runnable again but does not set the flag, so passes only
            // reschedule themselves until a new start request sets it.
            if (!isGPSServiceRunning) {
                refresh();
            }
        }

        /**
         * Called when network connectivity is lost; stops the location polling.
         */
        @Override
        protected void isDisConnected() {
            AppLog.e("## Network Type isDisConnected");
            isGPSServiceRunning = false;
            mHandler.removeCallbacks(mObtainLocationRunnable);
        }
    }

    private void startNetworkStateReceiver() {
        AppLog.e("## startNetworkStateReceiver  ");
        // The field check stops a second call from registering another receiver.
        if (mGPSNetworkStateReceiver != null) {
            return;
        }
        IntentFilter networkIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mGPSNetworkStateReceiver = new GPSNetworkStateReceiver();
        registerReceiver(mGPSNetworkStateReceiver, networkIntentFilter);
    }

    private void stopNetworkStateReceiver() {
        AppLog.e("## stopNetworkStateReceiver  ");
        // If the receiver was never registered, the field is null and unregisterReceiver throws.
        // The exception is printed and the field is left unchanged.
        try {
            unregisterReceiver(mGPSNetworkStateReceiver);
            mGPSNetworkStateReceiver = null;
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void log(String message) {
        AppLog.e("## : " + message);
    }
}
