/*
 * Account-level requests built on BaseController. getSetting goes through wsGet and the shared
 * ApiCallBack status handling. checkLogin and getBasicInfo send their own GET requests carrying
 * the access token and interpret the reply themselves. getBasicInfo also refreshes the signed-in
 * member's cached details in AppConfig.
 */
package com.fw.luvline.datamanager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.Listener.onApiResult;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.api.HttpResponseHandlerAbstract;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.model.MemberDetail;
import com.fw.luvline.utils.AppConfig;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonController extends BaseController {

	/**
	 * getBasicInfo is the caller here: it passes null on success and the VolleyError on a network
	 * failure.
	 */
	public interface OnApiListener {
		public void onSuccess(Object object);

		public void onFail(Object object);
	}

	/**
	 * No parameters are appended, not even the access token. l is reached through
	 * LuvLineHttpResponseHandler, so onSuccess gets the full JSON and a failure status gives
	 * onFail(1, msg).
	 */
	public static void getSetting(HttpResponseHandlerAbstract.OnApiResult<JSONObject> l) {
		wsGet(FWApi.Apis.getSetting.getApiUrlWithoutAppendCurrentTimeMillis(), new ApiCallBack(l));
	}

	/**
	 * A network error or a reply lacking "msg" or "status" reports false with "NETWORK_ERROR", and
	 * a server failure reports false with the server's msg.
	 */
	public static void checkLogin(final onApiResult l) {

		final BaseApi.Api api = FWApi.Apis.checkLogin;
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		mBuilder.add(AppConfig.getAccessToken());
		StringBuilder mStringBuilder = new StringBuilder();
		mStringBuilder.append(api.getApiUrlWithoutAppendCurrentTimeMillis()).append(mBuilder.createParamStringWithoutTimeMillis(api));
		FWApi.get().getJsonObjectRequest(mStringBuilder.toString(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Because msg is read before status, a reply without msg ends in the
					// NETWORK_ERROR branch even when its status is a success.
					String msg = response.getString("msg");
					if (FWApi.isSuccess(response.getString("status"))) {
						l.onResult(true, response.getString("msg"));
					} else {
						l.onResult(false, response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					l.onResult(false, "NETWORK_ERROR");
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				l.onResult(false, "NETWORK_ERROR");
			}
		});

	}

	/**
	 * On success the parsed detail is stored in AppConfig.sSelfMemberDetail, and its point and
	 * member_id are copied into AppConfig. A failure status gives no callback; a network error calls onFail.
	 */
	public static void getBasicInfo(final OnApiListener l) {
		AppLog.e("## MyActivity updatePersonalInfo");
		final BaseApi.Api api = FWApi.Apis.getBasicInfo;

		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());

		mBuilder.add(AppConfig.getAccessToken());

		String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
		FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {

					if (FWApi.isSuccess(response.getString("status"))) {

						// A missing "detail" throws a JSONException that is only printed, so no
						// callback fires. point and member_id are taken from the object just
						// parsed, so the three AppConfig values stay in step.
						AppConfig.sSelfMemberDetail = new Gson().fromJson(response.getJSONObject("detail").toString(), MemberDetail.class);
						AppConfig.setCurrentPoint(AppConfig.sSelfMemberDetail.point);
						AppConfig.setMyMemberId(AppConfig.sSelfMemberDetail.member_id);

						// l may be null; the AppConfig update then is the call's only effect.
						if (l != null) {
							l.onSuccess(null);
						}
					} else {
						AppLog.e(response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},

		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (l != null) {
					l.onFail(error);
				}
			}
		});
	}
}
