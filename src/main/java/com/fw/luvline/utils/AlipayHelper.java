/*
 * Wraps the server calls around an Alipay payment. buy() asks the server to create an order and
 * invoice, verify() asks it to confirm a trade by its out trade number, and startAlipayWebView()
 * opens the payment page. Each call builds a GET URL from an FWApi entry, the stored access token
 * and its own arguments. It then queues a Volley StringRequest through FWApi and reports on the
 * given callback, either with the JSON payload parsed into an AlipayObject or with an error
 * message.
 */
package com.fw.luvline.utils;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fw.luvline.activity.AlipayActivity;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayHelper {

	public interface AlipayCallback<T> {
		public void onSuccess(T o);

		public void onFail(String msg);
	}

	/**
	 * Gson fills this from the response's payload object by matching JSON keys to these field
	 * names, so a key missing from the payload leaves its field null.
	 */
	static public class AlipayObject {
		public String alipay_url;
		public String return_url;
		public String out_trade_no;
		public String amount;
		public String trade_status;
		public String trade_no;
		public String subject;
	}

	static public void buy(final String amount, String sub,
			final AlipayCallback<AlipayObject> cb) {
		// Values are added in the order token, subject, amount. Both the URL and the parameter
		// string use the WithoutTimeMillis variants, while verify builds its parameters with
		// createParamString.
		String url = FWApi.Apis.create_and_invoice.getApiUrlWithoutAppendCurrentTimeMillis()
				+ new BaseApi.ParamValuesBuilder(
						FWApi.Apis.create_and_invoice.getParamCount())
						.add(AppConfig.getAccessToken()).add(sub).add(amount)
						.createParamStringWithoutTimeMillis(FWApi.Apis.create_and_invoice);

		AppLog.e(FWApi.Apis.create_and_invoice.getApiUrlWithoutAppendCurrentTimeMillis() + "");

		StringRequest request = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						AppLog.e("response : " + response);
						try {
							// strip a UTF-8 byte order mark read as Latin-1
							JSONObject json = new JSONObject(response.replace(
									"\u00ef\u00bb\u00bf", ""));

							// Any status other than success, compared case-insensitively, goes to
							// onFail with the server's msg text. A missing status, msg or payload
							// key throws JSONException, which is only printed, and then neither
							// onSuccess nor onFail runs.
							if (json.getString("status").equalsIgnoreCase(
									"success")) {
								Gson gson = new Gson();
								AlipayObject o = gson.fromJson(json
										.getJSONObject("payload").toString(),
										AlipayObject.class);
								cb.onSuccess(o);
							} else {
								cb.onFail(json.getString("msg"));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.e(error.getMessage());
						// Errors that Volley reports, such as network or HTTP failures, reach
						// onFail with the error's localized message.
						cb.onFail(error.getLocalizedMessage());
					}
				});

		FWApi.get().runRequest(request);
	}

	static public void verify(String out_trade_number,
			final AlipayCallback<AlipayObject> cb) {
		// Parameters are added in the order token, then out trade number. The response is handled
		// the same way as in buy().
		String url = FWApi.Apis.verifyPayment.getApiUrlWithoutAppendCurrentTimeMillis()
				+ new BaseApi.ParamValuesBuilder(
						FWApi.Apis.verifyPayment.getParamCount())
						.add(AppConfig.getAccessToken())
						.add(out_trade_number).
						createParamString(FWApi.Apis.verifyPayment);

		AppLog.e(FWApi.Apis.verifyPayment.getApiUrlWithoutAppendCurrentTimeMillis() + "");

		StringRequest request = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						AppLog.e("response : " + response);
						try {
							// strip a UTF-8 byte order mark read as Latin-1
							JSONObject json = new JSONObject(response.replace(
									"\u00ef\u00bb\u00bf", ""));

							if (json.getString("status").equalsIgnoreCase(
									"success")) {
								Gson gson = new Gson();
								AlipayObject o = gson.fromJson(json
										.getJSONObject("payload").toString(),
										AlipayObject.class);
								cb.onSuccess(o);
							} else {
								cb.onFail(json.getString("msg"));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.e(error.getMessage());
						cb.onFail(error.getLocalizedMessage());
					}
				});

		FWApi.get().runRequest(request);
	}

	/**
	 * Passes its arguments unchanged to AlipayActivity.startWebViewActivity, including the request
	 * code.
	 */
	public static void startAlipayWebView(Activity mmActivity,
			String outTradeNumber, String url, String returnurl, int code) {
		AlipayActivity.startWebViewActivity(mmActivity, outTradeNumber, url, returnurl,
				code);
	}

}
