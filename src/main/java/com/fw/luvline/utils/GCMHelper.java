/*
 * Registers the device for push messages through GCM or the XG push service, posts the token to
 * the server's registerDevice API, and caches it in AppConfig with the app versionCode and an
 * expiry one week ahead. registerGCM reads any cached id and runs GcmRegisterTask to fetch a new
 * id off the main thread; only if that succeeds does registerDeviceToServer post it, and the
 * caller's OnCallBack gets the result. getRegistrationId treats a cached id as missing when the
 * versionCode has changed or its expiry has passed. Unregistration posts the stored id to
 * unregisterDevice.
 */
package com.fw.luvline.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMHelper {

	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * 1000 * 3600 * 24 * 7 = 604800000 ms, one week; the product fits in int before it is widened
	 * to long.
	 */
	private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Made in the constructor; GcmRegisterTask fetches it again if it is null.
	 */
	private GoogleCloudMessaging gcm;
	/**
	 * Set by registerGCM, overwritten by GcmRegisterTask in the background, then read on the main
	 * thread by registerDeviceToServer once the task has finished.
	 */
	private String mGcmRegId;
	private Context mContext;

	public interface OnCallBack {
		/**
		 * On success obj is the token; on failure it is "NETWORK_ERROR" or null, depending on
		 * which path failed.
		 */
		public void onResult(boolean isSuccess, Object obj);
	}

	public GCMHelper(Context ctx) {
		mContext = ctx;
		gcm = GoogleCloudMessaging.getInstance(ctx);
	}

	public void registerGCM(OnCallBack mOnCallBack) {
		mGcmRegId = getRegistrationId();
		new GcmRegisterTask(mOnCallBack).execute();
	}
	/**
	 * Sends the stored id even if it was stored under another app version or has expired;
	 * sends "" only when no id is stored.
	 */
	public void unregisterGCM(OnCallBack mOnCallBack) {
		String storedId = AppConfig.getGcmId();
		unregisterDeviceToServer(storedId == null ? "" : storedId, mOnCallBack);
	}

	/**
	 * Stores the id, the current versionCode and an expiry of now plus one week, for example T ms
	 * gives T + 604800000, which getRegistrationId later checks.
	 */
	private void setRegistrationId(String regId) {
		final int appVersion = getAppVersion(mContext);
		
		final long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
	
		AppConfig.setGcmId(regId);
		AppConfig.setGcmVersion(appVersion);
		AppConfig.setGcmExpirationtime(expirationTime);
	}

	/**
	 * Returns "" rather than null when no id is cached, so callers can test the length.
	 */
	public String getRegistrationId() {
		String registrationId = AppConfig.getGcmId();
		if (registrationId == null || registrationId.length() == 0) {
			AppLog.e("gcm Registration not found.");
			return "";
		}

		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		final int registeredVersion = AppConfig.getGcmVersion();
		final int currentVersion = getAppVersion(mContext);
		// Either a versionCode change or a passed expiry makes the cached id count as absent even
		// though it stays in AppConfig.
		if (registeredVersion != currentVersion || isRegistrationExpired()) {
			AppLog.e("gcm App version changed or registration expired.");
			return "";
		}

		return registrationId;
	}
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private boolean isRegistrationExpired() {
		final long expirationTime = AppConfig.getGcmExpirationtime();
		// Strictly greater, so at the exact expiry instant the id still counts as valid.
		return System.currentTimeMillis() > expirationTime;
	}
	
	/**
	 * Static and does not touch instance fields; XG calls back asynchronously, and a failure there
	 * reports "NETWORK_ERROR" without contacting the server.
	 */
	public static void registerXgDeviceToServer(final Activity act, final OnCallBack mOnCallBack) {
		AppLog.e("registerDeviceToServer");
		XGPushManager.registerPush(act, new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
		        _registerXgDeviceToServer(act, (String)data, mOnCallBack);
				
			}
			@Override
			public void onFail(Object data, int errCode, String msg) {
		        mOnCallBack.onResult(false, "NETWORK_ERROR");
			}
		});
	}
	

	private static void _registerXgDeviceToServer(final Activity act, final String token, final OnCallBack mOnCallBack) {
		final BaseApi.Api api = FWApi.Apis.registerDevice;
		// Adds six values in a fixed order; the "android_xg" tag here separates this path from the
		// GCM path, which sends "android".
		final BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		paramValuesBuilder
		.add(AppConfig.getAccessToken())
		.add(token)
		.add(android.os.Build.BRAND)
		.add("" + android.os.Build.VERSION.SDK_INT)
		.add("android_xg")
		.add(android.os.Build.MODEL);
		AppLog.e("url : "+api.getApiUrlWithoutAppendCurrentTimeMillis());
		FWApi.get().postJsonObjectRequest(api, paramValuesBuilder.create(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					AppLog.d(response.toString());
					if (FWApi.isSuccess(response.getString("status"))) {
						AppLog.e("## registerDeviceToServer Success getRegistrationId() : "+token);
						
						// Writes the same three AppConfig values as setRegistrationId, inline
						// because this static method cannot call that instance method.
						final int appVersion = getAppVersion(act);
						final long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
					
						AppConfig.setGcmId(token);
						AppConfig.setGcmVersion(appVersion);
						AppConfig.setGcmExpirationtime(expirationTime);
						
						mOnCallBack.onResult(true, token);
					} else {
						AppLog.e("## registerDeviceToServer ng dok lol");
						mOnCallBack.onResult(false, null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mOnCallBack.onResult(false, "NETWORK_ERROR");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.e("Network Error");
				mOnCallBack.onResult(false, "NETWORK_ERROR");
			}
		});
	}
	
	
	/**
	 * Posts mGcmRegId; on success it caches the id again, which restarts the one-week expiry. A
	 * "status" that is not a success passes null, while a JSON error or network error passes
	 * "NETWORK_ERROR".
	 */
	private void registerDeviceToServer(final OnCallBack mOnCallBack) {
		AppLog.e("registerDeviceToServer");

		final BaseApi.Api api = FWApi.Apis.registerDevice;
		final BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		paramValuesBuilder
				.add(AppConfig.getAccessToken())
				.add(mGcmRegId)
				.add(android.os.Build.BRAND)
				.add("" + android.os.Build.VERSION.SDK_INT)
				.add("android")
				.add(android.os.Build.MODEL);
		
		AppLog.e("url : "+api.getApiUrlWithoutAppendCurrentTimeMillis());
		FWApi.get().postJsonObjectRequest(api, paramValuesBuilder.create(), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							AppLog.d(response.toString());
							if (FWApi.isSuccess(response.getString("status"))) {
								AppLog.e("## registerDeviceToServer Success:"+mGcmRegId);
								setRegistrationId(mGcmRegId);
								AppLog.e("getRegistrationId():"+getRegistrationId());
								// Reads back the id just stored; since the versionCode matches and
								// the expiry was just reset, this returns mGcmRegId.
								mOnCallBack.onResult(true, getRegistrationId());
							} else {
								AppLog.e("## registerDeviceToServer ng dok lol");
								mOnCallBack.onResult(false, null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mOnCallBack.onResult(false, "NETWORK_ERROR");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.e("Network Error");
						mOnCallBack.onResult(false, "NETWORK_ERROR");
					}
				});
	}

	/**
	 * Static, so it can be called without a GCMHelper; it sends only the id and the brand, and
	 * every outcome passes null as the callback object.
	 */
	public static void unregisterDeviceToServer(String uuid, final OnCallBack mOnCallBack) {
		AppLog.e("unregisterDeviceToServer : "+uuid);

		final BaseApi.Api api = FWApi.Apis.unregisterDevice;
		final BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		paramValuesBuilder
				.add(uuid)
				.add(android.os.Build.BRAND);

		// Logs the URL with the query built without the time-millis suffix.
		AppLog.e("url : "+api.getApiUrlWithoutAppendCurrentTimeMillis()+paramValuesBuilder.createParamStringWithoutTimeMillis(api));
		FWApi.get().postJsonObjectRequest(api, paramValuesBuilder.create(), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (FWApi.isSuccess(response.getString("status"))) {
								AppLog.e("## unregisterDeviceToServer Success");
								mOnCallBack.onResult(true, null);
							} else {
								AppLog.e("## unregisterDeviceToServer ng dok lol");
								mOnCallBack.onResult(false, null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mOnCallBack.onResult(false, null);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.e("Network Error");
						mOnCallBack.onResult(false, null);
					}
				});
	}
	
	public static boolean checkPlayServices(Activity act) {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
	    // A recoverable error and an unsupported device both return false; the two cases only
	    // differ in the log line.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
	        	AppLog.i("No Google Play");
	        else 
	        	AppLog.i("This device is not supported.");
	       
	        return false;
	    }
	    return true;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in AppConfig,
	 * then registers the device with the server.
	 */
	private class GcmRegisterTask extends AsyncTask<Void, Void, Void> {
		private OnCallBack mOnCallBack;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask orders these, so the flag
		 * set in the background is visible on the main thread.
		 */
		private boolean mRegisterFailed;

		public GcmRegisterTask(OnCallBack _OnCallBack)
		{
			mOnCallBack = _OnCallBack;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(mContext);
				}
				
				// On IOException, mGcmRegId keeps the value cached by registerGCM, possibly "",
				// and onPostExecute reports a failure without posting it to the server.
				mGcmRegId = gcm.register(GCM_SENDER_ID);
				
				// Caches the new id before the server confirms it; registerDeviceToServer stores
				// it again once the server accepts it.
				setRegistrationId(mGcmRegId);
				AppLog.e("gcm register");
			} catch (IOException ex) {
				ex.printStackTrace();
				AppLog.e("GcmRegisterTask IOException");
				mRegisterFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);	
			// After an IOException the server is never called, so the callback gets
			// "NETWORK_ERROR" at once.
			if (mRegisterFailed) {
				mOnCallBack.onResult(false, "NETWORK_ERROR");
				return;
			}
			// Runs on the main thread; the server post itself finishes later through the Volley
			// listeners.
			registerDeviceToServer(mOnCallBack);
		}
	}
}
