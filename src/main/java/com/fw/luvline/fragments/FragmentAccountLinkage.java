/*
 * Provides two switches that link or unlink the member's Facebook and Weibo accounts. Turning a
 * switch on runs that provider's login, sends the resulting token to the server through
 * MemberController, and keeps the token locally only when the server reports success. Any failure
 * turns the switch back off. Turning a switch off drops the stored token, unless the member has no
 * email and the other switch is also off; in that case a dialog asks them to keep one account and
 * the switch is turned back on. Every programmatic setChecked call re-enters the same listener, so
 * each branch first checks the stored token to tell such echoes apart from real user changes.
 */
package com.fw.luvline.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fw.luvline.R;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.StringUtils;
import com.fw.luvline.datamanager.MemberController;
import com.fw.luvline.utils.AccessTokenKeeper;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAccountLinkage extends BaseFragment {
    private Switch mFacebookSwitch;
    private Switch mWeiboiSwitch;

    // Facebook
    private CallbackManager callbackManager;

    // Weibo
    private AuthInfo mWeiboAuth;
    private SsoHandler mSsoHandler;
    private Oauth2AccessToken mWeiboAccessToken;

    /**
     * True when the member has no email on file. In that case, at least one social account must
     * stay linked.
     */
    private boolean isFirstEmail;

    public static FragmentAccountLinkage newInstance() {
        FragmentAccountLinkage fragment = new FragmentAccountLinkage();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_linkage, container, false);
        view.setBackgroundColor(getResources().getColor(R.color.l_gray));

        mFacebookSwitch = (Switch) view.findViewById(R.id.switch_fb);
        mWeiboiSwitch = (Switch) view.findViewById(R.id.switch_weibo);

        return view;
    }

    private void loginFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(this, AppConfig.sFacebookPermissionList);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created before any login starts. Facebook's login result reaches this fragment's
        // onActivityResult, which forwards it to this manager, which in turn calls the callback
        // registered in the switch listener.
        callbackManager = CallbackManager.Factory.create();

        if (!StringUtils.isNullOrEmpty(AppConfig.sSelfMemberDetail.email)) {
            isFirstEmail = false;
        } else {
            isFirstEmail = true;
        }
        AppLog.d("isFirstEmail : " + isFirstEmail);

        // Weibo
        mWeiboAuth = new AuthInfo(getActivity(), AppConfig.getWeiboAppKey(getActivity()), getString(R.string.weibo_app_url), "all");
        mSsoHandler = new SsoHandler(getActivity(), mWeiboAuth);

        // Both switches are checked from stored tokens before their listeners are attached, so
        // this initial state does not start a login or an unlink.
        mWeiboAccessToken = AccessTokenKeeper.readAccessToken(getActivity());
        if (mWeiboAccessToken != null && mWeiboAccessToken.isSessionValid()) {
            mWeiboiSwitch.setChecked(true);
        }
        if (!StringUtils.isNullOrEmpty(AppConfig.getFBAccessToken())) {
            mFacebookSwitch.setChecked(true);
        }

        mFacebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Already linked: the switch was only put back on after a refused unlink.
                    if (!StringUtils.isNullOrEmpty(AppConfig.getFBAccessToken())) {
                        return;
                    }

                    // A callback is registered each time the switch is turned on, just before
                    // loginFacebook() starts the login that will report to it.
                    LoginManager.getInstance().registerCallback(callbackManager,
                            new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(final LoginResult loginResult) {

                                    MemberController.linkFacebook(loginResult.getAccessToken().getToken(),
                                            new MemberController.CallBack() {

                                                @Override
                                                public void onSuccess(final JSONObject response) {
                                                    try {
                                                        // The token is stored only after the server accepts
                                                        // the link. From then on, a non-empty stored token
                                                        // is what marks Facebook as linked in both switch
                                                        // branches.
                                                        if (FWApi.isSuccess(response.getString("status"))) {
                                                            // OK
                                                            AppConfig.setFBAccessToken(loginResult.getAccessToken().getToken());
                                                        } else {
                                                            String error = response.getString("msg");

                                                            // Both server codes show the same email-exists
                                                            // message. Any other failure message shows no dialog
                                                            // but still undoes the link.
                                                            if (error.equalsIgnoreCase("MORE_ONE_ACCOUNT")) {
                                                                LuvlineDialogHelper.dialogMsg(getActivity(), R.string.error_email_exist);
                                                            } else if (error.equalsIgnoreCase("ACCOUNT_USED")) {
                                                                LuvlineDialogHelper.dialogMsg(getActivity(), R.string.error_email_exist);
                                                            }

                                                            // Clearing the token before unchecking the switch
                                                            // makes the re-entered listener hit its "nothing is
                                                            // linked" check and return, without running the
                                                            // unlink logic.
                                                            AppConfig.setFBAccessToken(null);
                                                            mFacebookSwitch.setChecked(false);

                                                            callFacebookLogout(getActivity());
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }

                                                @Override
                                                public void onFail(VolleyError error) {
                                                    // The token was never stored on this path, so
                                                    // unchecking the switch here also re-enters the
                                                    // listener and returns early.
                                                    showNetworkError();
                                                    mFacebookSwitch.setChecked(false);
                                                }
                                            });
                                }

                                @Override
                                public void onCancel() {
                                    mFacebookSwitch.setChecked(false);
                                }

                                @Override
                                public void onError(FacebookException exception) {
                                    mFacebookSwitch.setChecked(false);
                                }
                            });

                    loginFacebook();
                } else {
                    // Nothing is linked yet, so there is nothing to unlink.
                    if (StringUtils.isNullOrEmpty(AppConfig.getFBAccessToken())) {
                        return;
                    }
                    // Refuses to unlink the last account of a member without an email. Re-checking
                    // the switch re-enters the listener, which finds the token still stored and
                    // returns.
                    if (isFirstEmail && !mWeiboiSwitch.isChecked()) {
                        LuvlineDialogHelper.dialogMsg(true, getActivity(), getString(R.string.ACCOUNT_LINKAGE), getString(R.string.KEEP_ONE_ACC));
                        mFacebookSwitch.setChecked(true);
                    } else {
                        // Removes the stored token first, so that the switch's state and the
                        // stored token agree before logging out of Facebook.
                        AppConfig.setFBAccessToken(null);
                        callFacebookLogout(getActivity());
                    }
                }
            }
        });

        mWeiboiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Each time the switch is turned on, a new Weibo authorisation starts; no
                    // stored token is checked first.
                    requestWeiboInformation();
                } else {
                    // Nothing is stored yet, so there is nothing to unlink.
                    Oauth2AccessToken storedToken = AccessTokenKeeper.readAccessToken(getActivity());
                    if (storedToken == null || !storedToken.isSessionValid()) {
                        return;
                    }
                    // Mirrors the Facebook rule: a member without an email must keep at least one
                    // account switched on.
                    if (isFirstEmail && !mFacebookSwitch.isChecked()) {
                        LuvlineDialogHelper.dialogMsg(true, getActivity(), getString(R.string.ACCOUNT_LINKAGE), getString(R.string.KEEP_ONE_ACC));
                        mWeiboiSwitch.setChecked(true);
                    } else {
                        // Only the locally stored Weibo token is cleared here; no server call is
                        // made in this branch.
                        if (mWeiboAccessToken != null) {
                            AccessTokenKeeper.clear(getActivity());
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs Weibo single sign-on, parses the returned bundle into a token and, when that token is
     * valid, asks the server to link the Weibo uid and token. Every failure path shows an error
     * and unchecks the switch.
     */
    private void requestWeiboInformation() {
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle bundle) {
                // The field is replaced by the new token even before the server answers; it is
                // persisted only on success.
                mWeiboAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
                if (mWeiboAccessToken.isSessionValid()) {
                    MemberController.linkWeiboWithWBToken(mWeiboAccessToken.getUid(), mWeiboAccessToken.getToken(),
                            new MemberController.CallBack() {

                                @Override
                                public void onSuccess(final JSONObject response) {
                                    try {
                                        // Writing the token makes later reads in the unlink branch
                                        // treat Weibo as linked.
                                        if (FWApi.isSuccess(response.getString("status"))) {
                                            // OK
                                            AccessTokenKeeper.writeAccessToken(getActivity(), mWeiboAccessToken);
                                        } else {
                                            String error = response.getString("msg");

                                            if (error.equalsIgnoreCase("MORE_ONE_ACCOUNT")) {
                                                LuvlineDialogHelper.dialogMsg(getActivity(), R.string.error_email_exist);
                                            } else if (error.equalsIgnoreCase("ACCOUNT_USED")) {
                                                LuvlineDialogHelper.dialogMsg(getActivity(), R.string.error_email_exist);
                                            }

                                            // Clearing before unchecking the switch makes the
                                            // re-entered unlink branch find no valid stored token
                                            // and return early.
                                            AccessTokenKeeper.clear(getActivity());
                                            mWeiboiSwitch.setChecked(false);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onFail(VolleyError error) {
                                    showNetworkError();
                                    mWeiboiSwitch.setChecked(false);
                                }
                            });

                } else {
                    AppLog.e("Network Error");
                    showNetworkError();
                    mWeiboiSwitch.setChecked(false);
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                AppLog.e("Network Error");
                showNetworkError();
                e.printStackTrace();
                mWeiboiSwitch.setChecked(false);
            }

            @Override
            public void onCancel() {
                // A user cancelling the authorisation gets the same network-error message and
                // unchecked switch as a failed one.
                AppLog.e("Network Error");
                showNetworkError();
                mWeiboiSwitch.setChecked(false);
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Required for the Facebook login to complete. Without this forward, the callback
        // registered in the switch listener never runs and the switch stays on.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
