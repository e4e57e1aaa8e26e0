/*
 * Wraps member-account endpoints as static helpers, each of which builds a value list headed by
 * the stored access token and hands it to the shared API client. The link and existence-check
 * calls post their values and pass the raw JSON or the Volley error straight to a CallBack.
 * getMemberDetail issues a GET instead and hands a successful reply's person object to the
 * inherited parser as a PersonModel. Each method returns the Volley request it created, so callers
 * can keep a reference to it.
 */
package com.fw.luvline.datamanager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.model.PersonModel;
import com.fw.luvline.utils.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberController extends BaseController {
    public interface ApiCallBack {
        void onSuccess(JSONObject response);

        void onFail(VolleyError error);
    }

    /**
     * Receives the unparsed server reply on success, or the Volley error when the request fails; a
     * reply with a failure status still arrives through onSuccess.
     */
    public interface CallBack {
        void onSuccess(JSONObject response);

        void onFail(VolleyError error);
    }

    /**
     * Posts the access token, the Weibo token and the user id in that order; cb is called without
     * a null check, so it must be non-null.
     */
    public static Request linkWeiboWithWBToken(final String userId, final String userToken, final CallBack cb) {
        BaseApi.Api api = FWApi.Apis.LINK_WEIBO;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        mBuilder.add(userToken);
        mBuilder.add(userId);
        Request<?> request = FWApi.get().postJsonObjectRequest(api, mBuilder.create(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        cb.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cb.onFail(error);
                    }
                });
        return request;
    }

    /**
     * Follows the same pattern as the Weibo link, with only the access token and the Facebook
     * token as values.
     */
    public static Request linkFacebook(final String fbToken, final CallBack cb) {
        BaseApi.Api api = FWApi.Apis.LINK_FB;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        mBuilder.add(fbToken);
        return FWApi.get().postJsonObjectRequest(api, mBuilder.create(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        cb.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cb.onFail(error);
                    }
                });
    }

    /**
     * Sends ids and type exactly as given, with no splitting or checking here; the caller reads
     * the answer from the raw JSON.
     */
    public static Request checkUserExist(String ids, String type, final CallBack cb) {
        BaseApi.Api api = FWApi.Apis.CHECK_EXIST;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        mBuilder.add(ids);
        mBuilder.add(type);
        return FWApi.get().postJsonObjectRequest(api, mBuilder.create(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        cb.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cb.onFail(error);
                    }
                });
    }

    public static Request getMemberDetail(String id, final ParserCallback<PersonModel> cb) {
        BaseApi.Api api = FWApi.Apis.getDetail;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken()).add(id);
        // The URL is assembled here from the base address and the parameter string, rather than
        // passed to the client as values, because this call uses GET.
        String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
        AppLog.e("url : " + url);
        return FWApi.get().getJsonObjectRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (FWApi.isSuccess(response.getString("status"))) {
                                // Only the nested person object is handed to the parser, so a
                                // success reply without it throws JSONException and ends up in the
                                // catch below.
                                doParse(PersonModel.class, response.getJSONObject("person").toString(), cb);
                            } else {
                                AppLog.e(response.getString("msg"));
                                // A failure status reports the server's msg text to the callback
                                // instead of a Volley error.
                                cb.onFail(response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed or incomplete JSON is reported as a VolleyError that
                            // carries no details.
                            cb.onFail(new VolleyError());
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cb.onFail(error);
                    }
                });
    }

}
