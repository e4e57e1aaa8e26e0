/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.WeiboShareSDK (SDK not served here).
 * The share API it makes plays the Weibo client: it is always "installed", records each shared
 * message in the log (tag WeiboStub) as posted by the stand-in account, and answers ERR_OK the
 * way the client does, with an intent that handleWeiboResponse reads, delivered on the main
 * thread to the sending activity when that activity is an IWeiboHandler.Response.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.WeiboStubAccount;

public class WeiboShareSDK {

    private static final String TAG = "WeiboStub";

    private static final String EXTRA_ERR_CODE = "com.sina.weibo.sdk.stub.ERR_CODE";
    private static final String EXTRA_ERR_MSG = "com.sina.weibo.sdk.stub.ERR_MSG";
    private static final String EXTRA_TRANSACTION = "com.sina.weibo.sdk.stub.TRANSACTION";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey, boolean isDownloadWeibo) {
        return new ShareAPI(appKey);
    }

    private static class ShareAPI implements IWeiboShareAPI {

        private final String mAppKey;
        private boolean mRegistered = false;
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        ShareAPI(String appKey) {
            mAppKey = appKey;
        }

        @Override
        public boolean registerApp() {
            mRegistered = true;
            return true;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            return true;
        }

        @Override
        public boolean sendRequest(final Activity activity, SendMessageToWeiboRequest request) {
            final Intent answer = new Intent();
            answer.putExtra(EXTRA_TRANSACTION, request.transaction);
            if (!mRegistered) {
                answer.putExtra(EXTRA_ERR_CODE, BaseResponse.ERR_FAIL);
                answer.putExtra(EXTRA_ERR_MSG, "app " + mAppKey + " is not registered");
            } else {
                Log.i(TAG, "posted by uid " + WeiboStubAccount.getUid() + " (transaction " + request.transaction
                        + "): " + request.message.mediaObject.text);
                answer.putExtra(EXTRA_ERR_CODE, BaseResponse.ERR_OK);
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity instanceof IWeiboHandler.Response) {
                        handleWeiboResponse(answer, (IWeiboHandler.Response) activity);
                    } else {
                        Log.d(TAG, "share answer dropped: " + activity + " handles no Weibo response");
                    }
                }
            });
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResponse.ERR_FAIL);
            response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
            response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResponse(response);
            return true;
        }
    }
}
