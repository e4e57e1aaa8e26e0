/*
 * Wraps the shared FWApi request helper so that subclasses can send POST and GET requests. The
 * Volley success and error callbacks of those requests are forwarded unchanged to an
 * HttpResponseHandler. LuvLineHttpResponseHandler turns a JSON reply into an OnApiResult outcome
 * by checking its "status" field, and ApiCallBackHandler and ApiCallBack are thin subclasses that
 * callers hand in. Separately, doParse runs Gson deserialisation on an AsyncTask background thread
 * and delivers either the typed result or a ParseError to a ParserCallback on the main thread.
 */
package com.fw.luvline.datamanager;

import android.os.AsyncTask;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.api.HttpResponseHandlerAbstract;
import com.fw.luvline.commonUtils.AppLog;
import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseController {

	private static final boolean showUrl = true;

	/**
	 * Both wsPost and wsGet call this once per request, before the request is handed to FWApi.
	 */
	private static void logUrl(String url) {
		AppLog.e(url);
	}

	/**
	 * Logs only the bare endpoint, then hands param to postJsonObjectRequest unchanged. No status
	 * checking happens here; judging the reply is left entirely to handler.
	 */
	protected static void wsPost(BaseApi.Api api, String[] param,
			final HttpResponseHandlerAbstract.HttpResponseHandler handler) {
		logUrl(api.getApiUrlWithoutAppendCurrentTimeMillis());
		FWApi.get().postJsonObjectRequest(api, param,

		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handler.onResponse(response);
			}
		},

		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.onErrorResponse(error);
			}
		});
	}

	/**
	 * mRequestUrl must already carry its query string. It is logged in full and passed unchanged
	 * to getJsonObjectRequest.
	 */
	protected static void wsGet(String mRequestUrl, final HttpResponseHandlerAbstract.HttpResponseHandler handler) {
		logUrl(mRequestUrl);
		FWApi.get().getJsonObjectRequest(mRequestUrl, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handler.onResponse(response);
			}
		},

		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.onErrorResponse(error);
			}
		});
	}

	/**
	 * Both callbacks are empty defaults, so a caller overrides only the outcome it needs.
	 */
	public static class BaseApiResult<T> implements HttpResponseHandlerAbstract.OnApiResult<T> {
		@Override
		public void onSuccess(T object) {
		}

		@Override
		public void onFail(int errorCode, String errorMsg) {
		}
	}

	public static class JApiResult extends BaseApiResult<JSONObject> {
	}

	/**
	 * The listener is kept by the superclass as mOnApiResult. Only onResponse is overridden here,
	 * so network errors follow the superclass's onErrorResponse.
	 */
	public static class LuvLineHttpResponseHandler extends HttpResponseHandlerAbstract.HttpResponseHandler<JSONObject> {
		public LuvLineHttpResponseHandler(HttpResponseHandlerAbstract.OnApiResult l) {
			super(l);
		}

		/**
		 * Success depends only on the "status" field. Any other status sends the server's "msg" to
		 * onFail with code 1. If "status" or "msg" is missing, the JSONException is printed
		 * and its message goes to onFail with code 1.
		 */
		@Override
		public void onResponse(JSONObject response) {
			String msg = null;
			try {
				if (FWApi.isSuccess(response.getString("status"))) {
					mOnApiResult.onSuccess(response);
				} else {
					msg = response.getString("msg");
					mOnApiResult.onFail(1, msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mOnApiResult.onFail(1, e.getMessage());
			}
		}
	}

	/**
	 * Concrete handler that CommonController.getSetting passes to wsGet. It adds nothing to
	 * ApiCallBackHandler.
	 */
	public static class ApiCallBack extends ApiCallBackHandler {

		public ApiCallBack(HttpResponseHandlerAbstract.OnApiResult<JSONObject> l) {
			super(l);
		}
	}

	/**
	 * Both overrides only delegate, so the behaviour is that of LuvLineHttpResponseHandler.
	 * Subclasses can still hook either path.
	 */
	public static abstract class ApiCallBackHandler extends LuvLineHttpResponseHandler {

		public ApiCallBackHandler(HttpResponseHandlerAbstract.OnApiResult<JSONObject> l) {
			super(l);
		}

		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			super.onErrorResponse(error);
		}
	}

	/**
	 * Returns at once: the parse runs later on the AsyncTask background thread, and cb is called
	 * on the main thread. clazz is a Type rather than a Class, so a generic type such as one from
	 * a Gson TypeToken can be parsed.
	 */
	protected static <T> void doParse(Type clazz, String data, ParserCallback<T> cb) {
		new ParserManager<T>(clazz, data, cb).execute();
	}

	public interface ParserCallback<T> {
		public void onSuccess(T t);

		public void onFail(VolleyError error);

		public void onFail(String errorMsg);
	}

	/**
	 * Each instance holds its own input and callback and, as with any AsyncTask, can be executed
	 * only once.
	 */
	private static class ParserManager<T> extends AsyncTask<Void, Void, T> {

		private Type mmClazz;
		private String mmData;
		private ParserCallback<T> mmCallback;
		/**
		 * Written by parse on the background thread and read in onPostExecute. AsyncTask makes
		 * that write visible to the later read.
		 */
		private VolleyError mmError;

		public ParserManager(Type clazz, String data, ParserCallback<T> cb) {
			mmClazz = clazz;
			mmData = data;
			mmCallback = cb;

		}

		/**
		 * Any Gson exception is recorded here and the result is null.
		 */
		private T parse(String data) {
			T result = null;
			try {
				// A new Gson is made per parse. fromJson returns null without throwing for null,
				// empty or "null" input; then both t and mmError are null, so onPostExecute calls
				// no callback.
				result = new Gson().fromJson(data, mmClazz);
			} catch (Exception e) {
				e.printStackTrace();
				mmError = new ParseError(e);
			}

			return result;
		}

		@Override
		protected T doInBackground(Void... params) {
			return parse(mmData);
		}

		@Override
		protected void onPostExecute(T t) {
			AppLog.i("onPostExecute");
			// Only a non-null result from a task that was not cancelled reaches onSuccess. A parse
			// failure reaches onFail(VolleyError); a cancellation calls neither onFail overload.
			if (mmCallback != null && !isCancelled() && t != null) {
				AppLog.i("onPostExecute:onSuccess(T)");
				mmCallback.onSuccess(t);
			} else if (mmCallback != null && !isCancelled() && mmError != null) {
				mmCallback.onFail(mmError);
			}
		}

	}
}
