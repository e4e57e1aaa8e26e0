/*
 * Lets the signed-in member edit their profile: username, email, password, and their own and
 * target gender. onActivityCreated first decides whether the account still lacks an email, then
 * setup binds the views and updateInfo fills them from AppConfig.sSelfMemberDetail. Taps reach
 * onClick, which either flips the gender buttons or runs update. update validates the form,
 * derives the target code and calls submitToServer, after a confirm dialog when the email is being
 * set for the first time. A successful save reloads the member detail through
 * CommonController.getBasicInfo and refills the form, and server error codes are mapped to
 * localized messages.
 */
package com.fw.luvline.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.StringUtils;
import com.fw.luvline.datamanager.CommonController;
import com.fw.luvline.ui.StateImageButton;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.fw.luvline.utils.MixPanelHelper;
import com.fw.luvline.utils.ViewPressEffectHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSetting extends BaseFragment implements View.OnClickListener {
    private EditText mName;
    private EditText mPwd;
    private EditText mEmail;
    private EditText mNewPwd;
    private EditText mConfirmPwd;
    private ImageButton mSelfF;
    private ImageButton mSelfM;
    private StateImageButton mTargetM;
    private StateImageButton mTargetF;
    private Button mSubmitButton;
    private TextView mTandC;

    /**
     * Own gender as sent to the server: -1 until a self gender button is clicked, then eGender.M
     * (1) or eGender.F (2).
     */
    private int mSelfGender = -1;
    /**
     * Target code built in update and read by submitToServer: "1" for male only, "2" for female
     * only, "3" for both.
     */
    private String mTargetGender = "0";
    
    /**
     * True while the stored member detail has no email. It switches update to the email-setting
     * checks, keeps the email field editable, adds a confirm dialog, and is sent to the server as
     * the "1"/"0" flag.
     */
    private boolean isFirstEmail = false;

    private interface eGender {
        int M = 1;
        int F = 2;
        int BOTH = 3;
    }

    public static FragmentSetting newInstance() {
        FragmentSetting fragment = new FragmentSetting();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MixPanelHelper.get().homepage("SETTING");
        // Computed before setup, because updateInfo reads it to lock or unlock the email field.
        if(StringUtils.isNullOrEmpty(AppConfig.sSelfMemberDetail.email)) {
            isFirstEmail = true;
        } else {
            isFirstEmail = false;
        }
        AppLog.d("isFirstEmail : " + isFirstEmail);
        setup();
    }

    @Override
    public void onResume() {
        super.onResume();
        
    }

    private void setup() {
        // getView() returns the layout inflated in onCreateView, which has already run by the time
        // onActivityCreated calls setup.
        mName = (EditText) getView().findViewById(R.id.signup_name);

        mPwd = (EditText) getView().findViewById(R.id.signup_pwd);
        mEmail = (EditText) getView().findViewById(R.id.signup_email);
        // mPwd is bound again here, so from now on it reads the old-password field, while mNewPwd
        // reads signup_pwd.
        mPwd = (EditText) getView().findViewById(R.id.signup_oldpwd);
        mNewPwd = (EditText) getView().findViewById(R.id.signup_pwd);
        mConfirmPwd = (EditText) getView().findViewById(R.id.signup_rpwd);
        mSelfF = (ImageButton) getView().findViewById(R.id.signup_selffemale);
        mSelfM = (ImageButton) getView().findViewById(R.id.signup_selfmale);
        mTargetM = (StateImageButton) getView().findViewById(R.id.signup_target_male);
        mTargetM.setNoneImage(R.drawable.btn_male);
        mTargetM.setPressedImage(R.drawable.btn_male_selected2);
        mTargetF = (StateImageButton) getView().findViewById(R.id.signup_target_female);
        mTargetF.setNoneImage(R.drawable.btn_female);
        mTargetF.setPressedImage(R.drawable.btn_female_selected2);
        // Listeners are set before updateInfo runs, because its performClick calls reach onClick
        // only once these are registered.
        mSelfF.setOnClickListener(this);
        mSelfM.setOnClickListener(this);
        mTargetM.setOnClickListener(this);
        mTargetF.setOnClickListener(this);

        mSubmitButton = (Button) getView().findViewById(R.id.setting_confirm);
        mSubmitButton.setOnClickListener(this);
        ViewPressEffectHelper.attach(mSubmitButton);
        
        mTandC = (TextView) getView().findViewById(R.id.setting_tandc);
        // The terms link is hidden on this screen and gets no listener here.
        mTandC.setVisibility(View.GONE);
        updateInfo();
    }

    /**
     * Copies the stored member detail into the form. performClick runs through onClick, so the
     * self gender buttons change state exactly as a tap would. gender and target must be non-null,
     * or equalsIgnoreCase is called on null.
     */
    private void updateInfo() {
        AppLog.d("Update Info");
        mName.setText(AppConfig.sSelfMemberDetail.username);
        mEmail.setText(AppConfig.sSelfMemberDetail.email);
        if(isFirstEmail == false) {
            mEmail.setEnabled(false);
            // A stored email is shown read-only and greyed; it can be entered only while the
            // account has none.
            mEmail.setTextColor(getResources().getColor(R.color.gray));
        } else {
            mEmail.setEnabled(true);
        }
        if (AppConfig.sSelfMemberDetail.gender.equalsIgnoreCase("1")) {
            mSelfM.performClick();
        } else {
            mSelfF.performClick();
        }

        AppLog.d("Update Info : AppConfig.sSelfMemberDetail.target "+AppConfig.sSelfMemberDetail.target);
        // "3" sets both target buttons. Any value other than "1" or "3" falls through to female.
        // The states are set, not toggled, as the form is filled again after each save.
        String target = AppConfig.sSelfMemberDetail.target;
        mTargetM.setState(target.equalsIgnoreCase("1") || target.equalsIgnoreCase("3"));
        mTargetF.setState(!target.equalsIgnoreCase("1"));
    }
    
   public boolean isValidEmailAddress(String email) {
       String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
       java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
       java.util.regex.Matcher m = p.matcher(email);
       return m.matches();
   }

    /**
     * Validates in a fixed order and stops at the first failure, showing one error dialog. The
     * name check guards everything else, the email and password checks depend on isFirstEmail, and
     * the gender checks come last. Only then is the request sent, either directly or after a
     * confirm dialog.
     */
    private void update() {
        if (TextUtils.isEmpty(mName.getText().toString())) {
            showErrorDialog(getString(R.string.error_empty));
        } else {
            // Setting the first email also requires a new password: the email must be present and
            // well formed, and both password fields must be filled, at least 6 characters long and
            // equal.
            if(isFirstEmail) {
                if(StringUtils.isNullOrEmpty(mEmail.getText().toString())) {
                    showErrorDialog(getString(R.string.error_plz_type_email));
                    return;
                }
                if(isValidEmailAddress(mEmail.getText().toString()) == false ) {
                    showErrorDialog(getString(R.string.error_email_wrong));
                    return;
                }
                if (TextUtils.isEmpty(mConfirmPwd.getText().toString())) {
                    showErrorDialog(getString(R.string.error_empty));
                    return;
                }
                if (TextUtils.isEmpty(mNewPwd.getText().toString())) {
                    showErrorDialog(getString(R.string.error_empty));
                    return;
                }
                if(mNewPwd.getText().toString().length() < 6) {
                    showErrorDialog(getString(R.string.error_pwd_at_least_six));
                    return;
                }
                if (mConfirmPwd.getText().toString().equals(mNewPwd.getText().toString()) == false) {
                    showErrorDialog(getString(R.string.error_pwd_repwd_not_same));
                    return;
                }
            } else {
                // With an email already stored, the password checks run only when the old-password
                // field has text, so leaving it empty updates the rest without a password change.
                if (TextUtils.isEmpty(mPwd.getText().toString()) == false) {
                    if(StringUtils.isNullOrEmpty(mEmail.getText().toString())) {
                        showErrorDialog(getString(R.string.error_empty));
                        return;
                    }
                    if (TextUtils.isEmpty(mConfirmPwd.getText().toString())) {
                        showErrorDialog(getString(R.string.error_empty));
                        return;
                    }
                    if (TextUtils.isEmpty(mNewPwd.getText().toString())) {
                        showErrorDialog(getString(R.string.error_empty));
                        return;
                    }
                    if(mNewPwd.getText().toString().length() < 6) {
                        showErrorDialog(getString(R.string.error_pwd_at_least_six));
                        return;
                    }
                    if (mConfirmPwd.getText().toString().equals(mNewPwd.getText().toString()) == false) {
                        showErrorDialog(getString(R.string.error_pwd_repwd_not_same));
                        return;
                    }
                }
            }
            // Gender checks run after the password checks, so a password error is shown first.
            if (mSelfGender == -1) {
                showErrorDialog(getString(R.string.error_gender_self));
            } else if (mTargetM.getStatus() == false && mTargetF.getStatus() == false) {
                showErrorDialog(getString(R.string.error_gender_target));
            } else {
                // Later checks overwrite earlier ones. Female only gives "2" and male only gives
                // "1"; with both selected the value goes "2", then "1", then "3". At least one
                // button is selected by this point, as checked above.
                if (mTargetF.getStatus()) // FEMALE
                {
                    mTargetGender = "2";
                }
                if (mTargetM.getStatus()) // Male
                {
                    mTargetGender = "1";
                }

                if (mTargetM.getStatus() && mTargetF.getStatus()) // Both
                {
                    mTargetGender = "3";
                }
                // The email field locks once an email is saved, so the user confirms first.
                // submitToServer runs only from the positive button; the negative listener does
                // nothing, leaving the form as it is.
                if(isFirstEmail) {
                    LuvlineDialogHelper.dialogMsg(getActivity(), getString(R.string.first_email_msg), true, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitToServer();
                        }
                    }, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    submitToServer();
                }
            }
        }
    }

    /**
     * Sends the profile update. Values are added by position into a builder sized by
     * api.getParamCount(), so their order is the parameter order: token, first-email flag, name,
     * email, old, new and confirmed password, self gender and target code.
     */
    private void submitToServer() {
        final BaseApi.Api api = FWApi.Apis.updateProfile;
        BaseApi.ParamValuesBuilder builder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        builder.add(AppConfig.getAccessToken())
                .add( (isFirstEmail) ? "1" : "0" )
                .add(mName.getText().toString())
                .add(mEmail.getText().toString())
                   .add(mPwd.getText().toString())
                .add(mNewPwd.getText().toString())
                .add(mConfirmPwd.getText().toString())
                .add("" + mSelfGender)
                .add("" + mTargetGender);

        FWApi.get().postJsonObjectRequest(api, builder.create(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A JSONException from a missing status or msg is only printed, and the user
                    // sees no dialog.
                    if (FWApi.isSuccess(response.getString("status"))) {
                        // Reloads the member detail before refilling the form, so updateInfo shows
                        // what the server now holds.
                        CommonController.getBasicInfo(new CommonController.OnApiListener() {
                            @Override
                            public void onSuccess(Object obj) {
                                // Recomputed from the refreshed detail: once an email is stored
                                // this turns false, and updateInfo greys out the email field.
                                if(StringUtils.isNullOrEmpty(AppConfig.sSelfMemberDetail.email)) {
                                    isFirstEmail = true;
                                } else {
                                    isFirstEmail = false;
                                }
                                updateInfo();
                                showMsgDialog(getString(R.string.msg_title), getString(R.string.setting_edit_success ));
                            }
                            
                            @Override
                            public void onFail(Object obj) {
                                // The save itself succeeded and only the reload failed; the
                                // failure is logged and no message is shown.
                                AppLog.e("# Update BasicInfo Error");
                            }
                        });
                    } else {
                        String error = response.getString("msg");
                        AppLog.e(error);
                        // Fallback text shown for any msg code not matched below.
                        String errorMsg = "Error";

                        if (error.equalsIgnoreCase("EMAIL_EXIST")) {
                            errorMsg = getString(R.string.error_email_exist);
                        } else if (error.equalsIgnoreCase("USER_NOT_EXIST")) {
                            errorMsg = getString(R.string.error_user_not_exist);
                        } else if (error.equalsIgnoreCase("EMPTY_USERNAME")) {
                            errorMsg = getString(R.string.error_plz_type_username);
                        } else if (error.equalsIgnoreCase("EMPTY_GENDER")) {
                            errorMsg = getString(R.string.error_gender_self);
                        } else if (error.equalsIgnoreCase("EMPTY_TARGET")) {
                            errorMsg = getString(R.string.error_gender_target);
                        } else if (error.equalsIgnoreCase("EMPTY_PASSWORD")) {
                            errorMsg = getString(R.string.error_plz_type_new_pw);
                        } else if (error.equalsIgnoreCase("PASSWORD_LENGTH")) {
                            errorMsg = getString(R.string.error_pwd_at_least_six);
                        } else if (error.equalsIgnoreCase("EMPTY_CONFIRM_PASSWORD")) {
                            errorMsg = getString(R.string.setting_new_password_repeat);
                        } else if (error.equalsIgnoreCase("PASSWORD_NOT_MATCH")) {
                            errorMsg = getString(R.string.error_pwd_repwd_not_same);
                        } else if (error.equalsIgnoreCase("WRONG_PASSWORD")) {
                            errorMsg = getString(R.string.error_invalid_password);
                        }
                        showErrorDialog(errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.e("Network Error");
                showNetworkError();
            }
        });
    }

    /**
     * Stores the choice and shows it: eGender.F highlights the female button, and any other value
     * highlights male. It runs from onClick, including the performClick calls in updateInfo.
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

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored. The target buttons toggle independently, so both can be
        // selected, which update sends as "3".
        switch (v.getId()) {
            case R.id.signup_selfmale: {
                toggleSelfGender(eGender.M);
            }
            break;
            case R.id.signup_selffemale: {
                toggleSelfGender(eGender.F);
            }
            break;
            case R.id.signup_target_male: {
                mTargetM.toggle();
            }
            break;
            case R.id.signup_target_female: {
                mTargetF.toggle();
            }
            break;
            case R.id.setting_confirm: {
                update();
            }
            break;
        }


    }
}
