/*
 * Reports how long a load took to a logging API, but only while the static isLogSpeed switch is
 * on; otherwise logSpeed sends nothing and returns null. When a request is sent, its values begin
 * with the signed-in member id if one is known, then the device brand, the platform, the SDK
 * level, the connection type, the tag and the duration.
 */
package com.fw.luvline.datamanager;

import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.NetworkHelper;
import com.fw.luvline.utils.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class LogController {
    /**
     * Gate for every speed report: while it is false, logSpeed builds no request and returns null.
     */
    private static boolean isLogSpeed = false;

    public interface LOG_TAG_TYPE_NAME {
        public String IMAGE_LOAD_ALBUM = "IMAGE_LOAD_ALBUM";
        public String IMAGE_LOAD_CHATROOM_F = "IMAGE_LOAD_CHATROOM_F";
        public String IMAGE_LOAD_CHATROOM_S = "IMAGE_LOAD_CHATROOM_S";
        public String IMAGE_UPLOAD_ALBUM = "IMAGE_UPLOAD_ALBUM";
        public String IMAGE_UPLOAD_CHATROOM = "IMAGE_UPLOAD_CHATROOM";
        public String PARTY_DETAIL_LOAD = "PARTY_DETAIL_LOAD";
        public String PERSON_DETAIL_LOAD = "PERSON_DETAIL_LOAD";
    }

    /**
     * 統計loading的速度
     *
     * @param TAG 請使用LOG_TAG_TYPE_NAME裡面的類型
     * @param MS  多久loading完成
     */
    public static Request<?> logSpeed(String TAG, long MS) {
        Request<?> request = null;
        if (isLogSpeed) {
            BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder();
            final BaseApi.Api api;
            // A non-empty member id selects the endpoint that takes the id as its first value;
            // without one, the other endpoint is used and the value list starts with the brand.
            if (AppConfig.sSelfMemberDetail != null && AppConfig.sSelfMemberDetail.member_id != null && !TextUtils.isEmpty(AppConfig.sSelfMemberDetail.member_id)) {
                api = FWApi.Apis.logSpeed;
                mBuilder.add(AppConfig.sSelfMemberDetail.member_id);
            } else {
                api = FWApi.Apis.logSpeedWithoutMemberId;
            }
            // Values are added in sequence with no names, so this order is part of the request
            // format; the SDK level and the duration go out as decimal strings, e.g. 1530 ms
            // becomes "1530".
            mBuilder.add(Build.BRAND)
                    .add("android")
                    .add(Build.VERSION.SDK_INT + "")
                    .add(NetworkHelper.getConnectivityStatusStringSimple())
                    .add(TAG)
                    .add(Long.toString(MS));
            request = FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A reply whose status is not success is only logged and the caller is
                        // never told; transport errors are ignored entirely by the empty listener
                        // below.
                        if (!FWApi.isSuccess(response.getString("status"))) {
                            AppLog.e(response.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }
        return request;
    }
}
