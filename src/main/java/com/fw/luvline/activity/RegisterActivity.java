/*
 * Runs the sign-up screen. It takes the name, email, password, repeated password and gender
 * choices from the form, or gets a Facebook or Weibo token through their SDKs, and posts them to
 * the matching register API through FWApi. Every server answer, from a register call or a login
 * call, goes to onSignUp. On success onSignUp stores the access and refresh tokens, registers the
 * device for push and returns to the splash activity. When the server answers USER_EXIST, it falls
 * back to a Facebook or Weibo login if it still holds a valid token.
 */
package com.fw.luvline.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.ui.StateImageButton;
import com.fw.luvline.utils.AccessTokenKeeper;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.GCMHelper;
import com.fw.luvline.utils.MixPanelHelper;
import com.fw.luvline.utils.ViewPressEffectHelper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for SignUp
 *
 */
public class RegisterActivity extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * i am
     */
    private interface eGender {
        /**
         * Gender codes sent to the server as decimal strings; M and F match the 1 and 2 used for
         * the Weibo gender and in the target-gender code built in signup.
         */
        int M = 1, F = 2;
    }

    /**
     * Bound in setup and read by signup at submit time, so setup must run before any click reaches
     * onClick.
     */
    private EditText mName, mEmail, mPwd, mRPwd;

    // i am
    private ImageButton mSelfM, mSelfF;
    /**
     * Holds -1 until a self-gender button is clicked, and signup refuses to submit while it is -1;
     * toggleSelfGender only ever sets eGender.M or eGender.F.
     */
    private int mSelfGender = -1; // i am male or female

    // i want
    private StateImageButton mTargetM, mTargetF;

    /**
     * Created in setup. It starts Weibo authorization and also receives the SSO result forwarded
     * from onActivityResult.
     */
    private SsoHandler mSsoHandler; // Weibo SSO Handler
    private AuthInfo mWeiboAuth; // Weibo Auth Info

    /**
     * Set when Weibo authorization completes and read later by signUpByWeibo, loginByWeibo and the
     * USER_EXIST fallback in onSignUp, so it outlives the request that set it.
     */
    private Oauth2AccessToken mWeiboAccessToken; // Weibo access token
    private UsersAPI mWeiboUserApi; // Weibo user api

    /**
     * Stays null when Play Services are missing at initView; onSignUp checks Play Services again
     * before using it.
     */
    private GCMHelper mGCMHelper;

    @Override
    public int getContentView() {
        return R.layout.activity_signup;
    }

    @Override
    public boolean withMemberDetail() {
        return false;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Records the page view, creates the GCM helper only when Play Services are present, and
        // only then wires the views.
        MixPanelHelper.get().page("REGISTRATION");
        if (GCMHelper.checkPlayServices(this)) mGCMHelper = new GCMHelper(this);
        setup();
    }

    @Override
    public void init() {
        updateActionBarTitle(getString(R.string.app_name), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports start and stop to the XG push manager, paired with the call in onPause.
        XGPushManager.onActivityStarted(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        XGPushManager.onActivityStoped(this);
    }


    /**
     * Looks up every view and sets the none and pressed images on the two target-gender
     * StateImageButtons. It makes this activity the click listener that onClick dispatches by id,
     * and builds the Weibo auth objects.
     */
    private void setup() {
        mName = (EditText) findViewById(R.id.signup_name);
        mEmail = (EditText) findViewById(R.id.signup_email);
        mPwd = (EditText) findViewById(R.id.signup_pwd);
        mRPwd = (EditText) findViewById(R.id.signup_rpwd);

        mSelfF = (ImageButton) findViewById(R.id.signup_selffemale);
        mSelfM = (ImageButton) findViewById(R.id.signup_selfmale);

        mTargetM = (StateImageButton) findViewById(R.id.signup_target_male);
        mTargetM.setNoneImage(R.drawable.btn_male);
        mTargetM.setPressedImage(R.drawable.btn_male_selected2);

        mTargetF = (StateImageButton) findViewById(R.id.signup_target_female);
        mTargetF.setNoneImage(R.drawable.btn_female);
        mTargetF.setPressedImage(R.drawable.btn_female_selected2);

        mSelfF.setOnClickListener(this);
        mSelfM.setOnClickListener(this);
        mTargetM.setOnClickListener(this);
        mTargetF.setOnClickListener(this);

        Button mSignup = (Button) findViewById(R.id.signup_confirm);
        ViewPressEffectHelper.attach(mSignup);
        mSignup.setOnClickListener(this);

        ImageView mFacebookSignUp = (ImageView) findViewById(R.id.signup_facebook);
        mFacebookSignUp.setOnClickListener(this);
        // mQQSignUp holds the view with id login_weibo; onClick keys on that same id to start
        // Weibo authorization.
        ImageView mQQSignUp = (ImageView) findViewById(R.id.login_weibo);
        mQQSignUp.setOnClickListener(this);
        ViewPressEffectHelper.attach(mFacebookSignUp);

        // The Weibo app key comes from AppConfig, the redirect URL from resources, and the scope
        // string "all" is passed as is.
        mWeiboAuth = new AuthInfo(this, AppConfig.getWeiboAppKey(getActivity()), getString(R.string.weibo_app_url),
                "all");
        mSsoHandler = new SsoHandler(this, mWeiboAuth);
    }

    /**
     * Checks the form in a fixed order and shows only the first failing check, so an empty name
     * hides a bad email. The password must have at least six characters, so "12345" fails and
     * "123456" passes, and the repeated password must equal it exactly.
     */
    private void signup() {
        if (TextUtils.isEmpty(mName.getText().toString())) {
            showErrorDialog(getString(R.string.error_empty));
        } else if (TextUtils.isEmpty(mEmail.getText().toString())) {
            showErrorDialog(getString(R.string.error_empty));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
            showErrorDialog(getString(R.string.error_email_wrong));
        } else if (TextUtils.isEmpty(mPwd.getText().toString())) {
            showErrorDialog(getString(R.string.error_empty));
        } else if (mPwd.getText().toString().length() < 6) {
            showErrorDialog(getString(R.string.error_pwd_at_least_six));
        } else if (!mPwd.getText().toString().equals(mRPwd.getText().toString())) {
            showErrorDialog(getString(R.string.error_pwd_repwd_not_same));
        } else if (mSelfGender == -1) {
            showErrorDialog(getString(R.string.error_gender_self));
        } else {
            // Encodes the two toggles: neither gives "0", female only "2", male only "1", both
            // "3". With both on, the value passes through "2" and then "1" before the last line
            // sets "3", so that line must stay last.
            String mTargetGender = "0";
            if (mTargetF.getStatus()) mTargetGender = "2";
            if (mTargetM.getStatus()) mTargetGender = "1";
            if (mTargetM.getStatus() && mTargetF.getStatus()) mTargetGender = "3";

            // The builder is sized from api.getParamCount() and filled by position: name, email,
            // password, repeated password, self gender, target gender.
            final BaseApi.Api api = FWApi.Apis.register;
            BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
            mBuilder.add(mName.getText().toString()).add(mEmail.getText().toString()).add(mPwd.getText().toString())
                    .add(mRPwd.getText().toString()).add(Integer.toString(mSelfGender)).add(mTargetGender);
            // The loading dialog shown here is hidden in both the success listener and the error
            // listener.
            showLoadingDialog(true);
            FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    showLoadingDialog(false);
                    // Both a success and a server-side refusal arrive here as JSON; onSignUp tells
                    // them apart by the status field.
                    onSignUp(response);
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showLoadingDialog(false);
                    AppLog.e("Network Error");
                    showNetworkError();
                }
            });
        }
    }

    /**
     * Registers with only the Facebook token. The token is saved to AppConfig as soon as the
     * server answers, before onSignUp looks at the status.
     */
    private void signUpByFacebook(final String token) {
        final BaseApi.Api api = FWApi.Apis.facebookregister;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(token);
        showLoadingDialog(true);
        FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                showLoadingDialog(false);
                AppConfig.setFBAccessToken(token);
                onSignUp(response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error message
                showLoadingDialog(false);
                AppLog.e("Network Error");
                showNetworkError();
            }
        });
    }

    /**
     * Registers with Weibo profile data gathered in requestWeiboInformation. The parameters go in
     * this order: token, name, numeric gender, user id, profile image URL.
     */
    private void signUpByWeibo(final String token, String name, String gender, final String userID, String profilePic) {
        showLoadingDialog(true);
        BaseApi.Api api = FWApi.Apis.weiboregister;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(token);
        mBuilder.add(name);
        int mUserGender;
        // "m" in any case maps to 1; every other value, such as "f", maps to 2.
        if (gender.equalsIgnoreCase("m")) {
            mUserGender = 1;
        } else {
            mUserGender = 2;
        }
        mBuilder.add(Integer.toString(mUserGender));
        mBuilder.add(userID);
        mBuilder.add(profilePic);
        showLoadingDialog(true);
        FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                showLoadingDialog(false);
                // Persists the Weibo token field rather than the token parameter; both come from
                // the same authorization in requestWeiboInformation.
                AccessTokenKeeper.writeAccessToken(getActivity(), mWeiboAccessToken);
                onSignUp(response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error message
                showLoadingDialog(false);
                AppLog.e("Network Error");
                showNetworkError();
            }
        });
    }

    /**
     * Stores the choice and swaps both images so that exactly one self-gender button looks
     * selected; any value other than eGender.F is drawn as male.
     */
    private void toggleSelfGender(int gender) {
        mSelfGender = gender;
        if (gender == eGender.F) {
            mSelfF.setImageResource(R.drawable.btn_female_selected2);
            mSelfM.setImageResource(R.drawable.btn_male);
        } else {
            mSelfF.setImageResource(R.drawable.btn_female);
            mSelfM.setImageResource(R.drawable.btn_male_selected2);
        }
    }

    private void requestFacebookInformation() {
        showLoadingDialog(true);
        // The callback is registered before logInWithReadPermissions so that it receives the
        // result. On success it hands the token to signUpByFacebook, which hides the loading
        // dialog when the server answers.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                signUpByFacebook(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                // Cancel and error only hide the dialog; no server request is made.
                showLoadingDialog(false);
            }

            @Override
            public void onError(FacebookException e) {
                showLoadingDialog(false);
                AppLog.e("session state :" + e.getMessage());
            }
        });

        LoginManager.getInstance().logInWithReadPermissions(this, AppConfig.sFacebookPermissionList);
    }

    /**
     * Chains three asynchronous steps: Weibo SSO authorization, then a user lookup by the returned
     * uid, then signUpByWeibo with the profile fields. Each failure branch below hides the loading
     * dialog and shows the network error.
     */
    private void requestWeiboInformation() {
        showLoadingDialog(true);
        mSsoHandler.authorize(new WeiboAuthListener() {

            @Override
            public void onWeiboException(WeiboException e) {
                showLoadingDialog(false);
                AppLog.e("Network Error");
                showNetworkError();
            }

            @Override
            public void onComplete(Bundle bundle) {
                // Parses the token into the field, where the later registration, login and
                // token-saving steps read it.
                mWeiboAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
                if (mWeiboAccessToken.isSessionValid()) {

                    mWeiboUserApi = new UsersAPI(getActivity(), AppConfig.getWeiboAppKey(getActivity()),
                            mWeiboAccessToken);
                    // The uid arrives as a string and is parsed to a long for the lookup; the
                    // answer comes back as raw JSON text.
                    mWeiboUserApi.show(Long.parseLong(mWeiboAccessToken.getUid()), new RequestListener() {

                        @Override
                        public void onWeiboException(WeiboException e) {
                            showLoadingDialog(false);
                            e.printStackTrace();
                            AppLog.e("Network Error");
                            showNetworkError();
                        }

                        @Override
                        public void onComplete(String response) {
                            try {
                                JSONObject mWeiboUserObject = new JSONObject(response);
                                // Reads screen_name, gender, id and profile_image_url; a missing
                                // key throws JSONException, which the catch below handles.
                                signUpByWeibo(mWeiboAccessToken.getToken(), mWeiboUserObject.getString("screen_name"),
                                        mWeiboUserObject.getString("gender"),
                                        Long.toString(mWeiboUserObject.getLong("id")),
                                        mWeiboUserObject.getString("profile_image_url"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Runs only when parsing failed; signUpByWeibo hides the dialog itself.
                                showLoadingDialog(false);
                                showNetworkError();
                            }
                        }
                    });

                } else {
                    showLoadingDialog(false);
                    AppLog.e("Network Error");
                    showNetworkError();
                }

            }

            @Override
            public void onCancel() {
                // A cancelled authorization is reported the same way as a failure.
                showLoadingDialog(false);
                AppLog.e("Network Error");
                showNetworkError();
            }
        });
    }

    /**
     * Called from onSignUp when registration reports an existing user and a valid Facebook token
     * is present. Its answer goes back through onSignUp, so a successful login stores tokens the
     * same way a registration does.
     */
    private void loginByFacebook(String facebookToken) {
        AppLog.d("loginByFacebook");

        final BaseApi.Api api = FWApi.Apis.facebookLogin;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(facebookToken);

        showLoadingDialog(true);
        FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showLoadingDialog(false);
                onSignUp(response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error message
                showLoadingDialog(false);
                AppLog.e("Network Error");
                showNetworkError();
            }
        });
    }

    /**
     * Shared handler for register and login answers. On a success status it stores the access
     * token, the refresh token and the current time. It then registers the device for push, with
     * GCM when Play Services are present and with XG otherwise. Both callbacks go to the splash
     * activity whatever isSuccess is.
     */
    private void onSignUp(JSONObject response) {
        try {
            if (FWApi.isSuccess(response.getString("status"))) {
                AppConfig.setAccessToken(response.getString("token"));

                // set refresh token for requesting new token if AccessToken is
                // expired.
                AppConfig.setRefreshToken(response.getString("refresh_token"));
                // Recorded in epoch milliseconds at the moment the new token is stored.
                AppConfig.setLastAccessTokenTime(System.currentTimeMillis());

                if (GCMHelper.checkPlayServices(this)) {
                    mGCMHelper.registerGCM(new GCMHelper.OnCallBack() {

                        @Override
                        public void onResult(boolean isSuccess, final Object obj) {
                            backToSplashActivity();
                        }
                    });
                } else {
                    GCMHelper.registerXgDeviceToServer(this, new GCMHelper.OnCallBack() {
                        @Override
                        public void onResult(final boolean isSuccess, final Object obj) {
                            backToSplashActivity();
                        }
                    });
                }

            } else {
                String error_msg = response.getString("msg");
                AppLog.e(error_msg);

                // Tries an unexpired Facebook token first, then a valid Weibo session, and shows
                // the email-exists error only when neither exists. This is how a social sign-up
                // for an existing account turns into a login. Messages other than USER_EXIST and
                // PASSWORD_NOT_EQ are only logged above.
                if (error_msg.equalsIgnoreCase("USER_EXIST")) {

                    if (AccessToken.getCurrentAccessToken() != null
                            && !AccessToken.getCurrentAccessToken().isExpired()) {
                        loginByFacebook(AccessToken.getCurrentAccessToken().getToken());
                    } else if (mWeiboAccessToken != null && mWeiboAccessToken.isSessionValid()) {
                        loginByWeibo(mWeiboAccessToken.getToken(), mWeiboAccessToken.getUid());
                    } else {
                        showErrorDialog(getString(R.string.error_email_exist));
                    }

                } else if (error_msg.equalsIgnoreCase("PASSWORD_NOT_EQ")) {
                    showErrorDialog(getString(R.string.error_content_wrong));
                }
            }
        } catch (JSONException e) {
            // A missing status, token, refresh_token or msg key throws here and is shown as a
            // network error.
            e.printStackTrace();
            showNetworkError();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards activity results to the Weibo SSO handler, which passes them to the listener
        // set in requestWeiboInformation; mSsoHandler is null only before setup has run.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by id for the views that setup registered. Self-gender picks exactly one
        // value, while the two target-gender buttons toggle on their own and are combined in
        // signup.
        switch (v.getId()) {
        /* self gender */
        case R.id.signup_selfmale:
            toggleSelfGender(eGender.M);
            break;
        case R.id.signup_selffemale:
            toggleSelfGender(eGender.F);
            break;

        /* target gender */
        case R.id.signup_target_male:
            mTargetM.toggle();
            break;
        case R.id.signup_target_female:
            mTargetF.toggle();
            break;
        case R.id.signup_facebook:
            requestFacebookInformation();
            break;
        case R.id.login_weibo:
            requestWeiboInformation();
            break;
        /* sign up */
        case R.id.signup_confirm:
            signup();
            break;
        default:
            break;
        }
    }

    /**
     * Logs in with a Weibo token and user id, reached from the USER_EXIST fallback. On an answer
     * it saves the Weibo token and reuses onSignUp.
     */
    private void loginByWeibo(String weiboToken, String weiboId) {
        AppLog.d("loginByWeibo");

        final BaseApi.Api api = FWApi.Apis.weiboLogin;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(weiboToken);
        mBuilder.add(weiboId);

        showLoadingDialog(true);
        FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                showLoadingDialog(false);
                AccessTokenKeeper.writeAccessToken(getActivity(), mWeiboAccessToken);
                onSignUp(response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error message
                showLoadingDialog(false);
                AppLog.e("Network Error");
                showNetworkError();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button acts as back; other items go to the superclass, and its result is
        // returned.
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void finish() {
        // Applies the exit animation on each call to finish, including the one made through the up
        // button.
        super.finish();
        overridePendingTransition(R.anim.stack_pop, R.anim.slide_out);
    }
}
