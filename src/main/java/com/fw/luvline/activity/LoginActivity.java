/*
 * Signs the user in with email and password, a Facebook token or a Weibo token. Each route posts
 * to its own server API and passes the JSON reply to onLogin. On success onLogin stores the access
 * token, refresh token and login time, then registers the device for push, through GCM when Play
 * Services is present and through XG otherwise. Both push callbacks return to the splash screen. A
 * loading dialog is shown before each request and hidden in every response, error or cancel
 * callback. The Weibo single-sign-on result comes back through onActivityResult, which must hand
 * it to the SsoHandler.
 */
package com.fw.luvline.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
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
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActionBarActivity implements
		View.OnClickListener {

	private EditText mLoginEmail, mLoginPwd;
	private SsoHandler mSsoHandler;

	private AuthInfo mWeiboAuth;
	/**
	 * Set when Weibo authorization completes and read again by the loginByWeibo success listener,
	 * which saves it only after the server accepts the token.
	 */
	private Oauth2AccessToken mWeiboAccessToken;

	/**
	 * Stays null unless Play Services was available when initView ran, and onLogin checks for that
	 * null before registering with GCM.
	 */
	private GCMHelper mGCMHelper;

	@Override
	public int getContentView() {
		return R.layout.activity_login;
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		MixPanelHelper.get().page("LOGIN");

		if (GCMHelper.checkPlayServices(this)) {
			mGCMHelper = new GCMHelper(this);
		}

		setup();
	}

	@Override
	public boolean withMemberDetail() {
		return false;
	}

	@Override
	public void init() {

	}

	private void setup() {

		updateActionBarTitle(getString(R.string.app_name), null);

		mLoginEmail = (EditText) findViewById(R.id.login_email);
		mLoginPwd = (EditText) findViewById(R.id.login_pwd);
		ImageView mBtnFacebookLogin = (ImageView) findViewById(R.id.login_facebook);
		ImageView mWeiBoLogin = (ImageView) findViewById(R.id.login_weibo);
		Button mBtnLogin = (Button) findViewById(R.id.login_confirm);

		findViewById(R.id.login_forgetpassword).setOnClickListener(this);

		ViewPressEffectHelper.attach(mBtnLogin);
		ViewPressEffectHelper.attach(mBtnFacebookLogin);
		ViewPressEffectHelper.attach(mWeiBoLogin);

		findViewById(R.id.login_forgetpassword).setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);
		mBtnFacebookLogin.setOnClickListener(this);
		mWeiBoLogin.setOnClickListener(this);

		mWeiboAuth = new AuthInfo(this, AppConfig.getWeiboAppKey(getActivity()),
				getString(R.string.weibo_app_url), "all");

		// Used by requestWeiboInformation to start authorization and by onActivityResult to
		// deliver its result.
		mSsoHandler = new SsoHandler(this, mWeiboAuth);

	}

	@Override
	protected void onResume() {
		super.onResume();

		/*************************************** 信鸽推送 ************************************/
		XGPushManager.onActivityStarted(this);
		/*************************************** 信鸽推送 ************************************/
	}

	@Override
	protected void onPause() {
		super.onPause();

		/*************************************** 信鸽推送 ************************************/
		XGPushManager.onActivityStoped(this);
		/*************************************** 信鸽推送 ************************************/
	}

	private void login() {
		// An empty email and an empty password show the same message, and no request is sent.
		if (TextUtils.isEmpty(mLoginEmail.getText().toString())) {
			showErrorDialog(getString(R.string.error_empty));
		} else if (TextUtils.isEmpty(mLoginPwd.getText().toString())) {
			showErrorDialog(getString(R.string.error_empty));
		} else {
			final BaseApi.Api api = FWApi.Apis.login;
			// The value builder is sized from the API's parameter count, and the email and
			// password are added in that order.
			BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(
					api.getParamCount());
			mBuilder.add(mLoginEmail.getText().toString());
			mBuilder.add(mLoginPwd.getText().toString());

			showLoadingDialog(true);
			FWApi.get().postJsonObjectRequest(api, mBuilder.create(),
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(final JSONObject response) {
							showLoadingDialog(false);
							onLogin(response);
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

	private void loginByFacebook(final String facebookToken) {

		final BaseApi.Api api = FWApi.Apis.facebookLogin;
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		mBuilder.add(facebookToken);

		showLoadingDialog(true);
		FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(final JSONObject response) {
						showLoadingDialog(false);
						// The Facebook token is saved only once the server has answered, before
						// the reply is checked.
						AppConfig.setFBAccessToken(facebookToken);
						onLogin(response);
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

	private void requestFacebookInformation() {

		// The dialog stays up through the Facebook login flow. On success it is shown again by
		// loginByFacebook and hidden when the server answers. Cancel and error hide it here.
		showLoadingDialog(true);

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				loginByFacebook(loginResult.getAccessToken().getToken());
			}

			@Override
			public void onCancel() {
				showLoadingDialog(false);
			}

			@Override
			public void onError(FacebookException error) {
				showLoadingDialog(false);
				AppLog.e("session state :" + error.getMessage());
			}
		});

		// Starts the Facebook login with the configured read permissions. Its result reaches the
		// callback registered above.
		LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, AppConfig.sFacebookPermissionList);

	}

	private void requestWeiboInformation() {

		showLoadingDialog(true);

		// Authorization may open another app, and its result only arrives once onActivityResult
		// forwards it to mSsoHandler.authorizeCallBack.
		mSsoHandler.authorize(new WeiboAuthListener() {

			@Override
			public void onWeiboException(WeiboException e) {

				showLoadingDialog(false);
				AppLog.e("Network Error");
				showErrorDialog(e.getMessage());
				e.printStackTrace();
			}

			@Override
			public void onComplete(Bundle bundle) {

				mWeiboAccessToken = Oauth2AccessToken.parseAccessToken(bundle);

				// An invalid parsed session is reported as a network error and sends no server
				// request.
				if (mWeiboAccessToken.isSessionValid()) {
					loginByWeibo(mWeiboAccessToken.getToken(), mWeiboAccessToken.getUid());
				} else {
					showLoadingDialog(false);
					AppLog.e("Network Error");
					showNetworkError();
				}

			}

			@Override
			public void onCancel() {
				// A cancelled Weibo authorization is reported to the user the same way as a
				// network failure.
				showLoadingDialog(false);
				AppLog.e("Network Error");
				showNetworkError();
			}
		});

	}


	private void loginByWeibo(final String weiboToken, String weiboId) {
		final BaseApi.Api api = FWApi.Apis.weiboLogin;
		// Token then Weibo user id, in the order the builder receives them.
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		mBuilder.add(weiboToken);
		mBuilder.add(weiboId);

		showLoadingDialog(true);

		FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(final JSONObject response) {
						showLoadingDialog(false);
						AccessTokenKeeper.writeAccessToken(getActivity(), mWeiboAccessToken);
						onLogin(response);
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



	private void onLogin(final JSONObject response) {

		try {

			// Every login route ends here. Only a success status stores the tokens and the time,
			// which is taken from System.currentTimeMillis().
			if (FWApi.isSuccess(response.getString("status"))) {
				AppConfig.setAccessToken(response.getString("token"));
				AppConfig.setRefreshToken(response.getString("refresh_token"));
				AppConfig.setLastAccessTokenTime(System.currentTimeMillis());

				// mGCMHelper exists only if this same check also passed in initView. Without it
				// neither push route runs, so the screen stays on login.
				if (GCMHelper.checkPlayServices(this)) {

					if (mGCMHelper != null) {
						mGCMHelper.registerGCM(new GCMHelper.OnCallBack() {

							@Override
							public void onResult(boolean isSuccess, Object obj) {
							// The result is ignored: success or failure, the user is sent back to
							// the splash screen.
							AppLog.e("GCM Reg jor");
							backToSplashActivity();
							}
						});
					}

				} else {
					GCMHelper.registerXgDeviceToServer(this, new GCMHelper.OnCallBack() {
						@Override
						public void onResult(boolean isSuccess, Object obj) {
							AppLog.e("XgDeviceToServer Reg jor");
							backToSplashActivity();
						}
					});
				}

			} else {
				// Any failure message, including a password mismatch, leads to the same
				// wrong-content dialog after it is logged.
				AppLog.e(response.getString("msg"));
				if (response.getString("msg").equalsIgnoreCase("PASSWORD_NOT_EQ")) {

				}
				showErrorDialog(getString(R.string.error_content_wrong));
			}

		} catch (JSONException e) {
			// A missing status, token or msg key ends here, with the loading dialog already closed,
			// and shows the network error.
			e.printStackTrace();
			showNetworkError();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SSO 授权回调
		if (mSsoHandler != null) {
			// Needed for Weibo single sign-on: without this forwarding the listener passed to
			// authorize never receives its result.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.login_confirm:
				login();
				break;
			case R.id.login_facebook:
				requestFacebookInformation();
				break;
			case R.id.login_weibo:
				requestWeiboInformation();
				break;
			case R.id.login_forgetpassword:
				// The only click that leaves this screen without a server call.
				startNewActivity(new Intent(this, ForgetPasswordActivity.class));
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mResult = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				mResult = super.onOptionsItemSelected(item);
				break;
		}
		return mResult;
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so every way of closing this screen uses the same exit
		// animation.
		overridePendingTransition(R.anim.stack_pop, R.anim.slide_out);
	}

}
