/*
 * Adapts Volley's response and error callbacks to the two-method OnApiResult listener; subclasses
 * must supply onResponse.
 */
package com.fw.luvline.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class HttpResponseHandlerAbstract {

    public interface ApiErrorCode {
        int NetworkError = 1010;
    }


    public interface ApiErrorMsg {
        String NetworkError = "NetworkError";
    }


    public interface OnApiResult<T> {
        void onSuccess(T result);
        void onFail(int errorCode, String errorMsg);
    }

    private static abstract class BaseHttpResponseHandler<T> implements Response.ErrorListener, Response.Listener<T> {

    }

    public static abstract class HttpResponseHandler<T> extends BaseHttpResponseHandler<T>{
        protected  OnApiResult<T> mOnApiResult;

        /**
         * The parameter is a raw OnApiResult, so a listener of any type argument is accepted
         * without a compile-time check against T.
         */
        public HttpResponseHandler(OnApiResult listener){
            this.mOnApiResult = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Every Volley error, whatever its cause, reaches the listener as code 1010 with
            // message NetworkError. With a null listener the error is only printed.
            error.printStackTrace();

            if(null != mOnApiResult) {
                mOnApiResult.onFail(ApiErrorCode.NetworkError, ApiErrorMsg.NetworkError);
            }
        }
    }
}
