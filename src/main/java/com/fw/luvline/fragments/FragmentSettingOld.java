/*
 * A profile settings screen built on BaseHomeActivityFragment that edits username, password, and
 * own and target gender, but never sends the email. onActivityCreated shows a loading dialog and
 * sets the action bar title. setup then binds the views, wires the terms list and fills the form
 * through updateInfo before hiding the dialog. update validates the form and posts the request
 * itself; on success it shows a message and calls the parent's onRefresh.
 */
package com.fw.luvline.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.WebViewActivity;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.ui.StateImageButton;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.fw.luvline.utils.MixPanelHelper;
import com.fw.luvline.utils.ViewPressEffectHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSettingOld extends BaseHomeActivityFragment implements View.OnClickListener {
    private EditText mName;
    private EditText mPwd;
    private EditText mEmail;
    private Button mSubmitButton;
    private ImageButton mSelfF;
    private ImageButton mSelfM;
    private TextView mTandC;
    private StateImageButton mTargetM;
    private StateImageButton mTargetF;
    private EditText mNewPwd;
    private EditText mConfirmPwd;

    /**
     * -1 until a self gender button is clicked, then eGender.M (1) or eGender.F (2).
     */
    private int mSelfGender = -1;

    private interface eGender {
        int M = 1;
        int F = 2;
        int BOTH = 3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MixPanelHelper.get().homepage("SETTING");
        // The loading dialog stays up until setup has filled the form.
        showLoadingDialog(true);
        // The title is entry 8 of nav_drawer_items; onResume sets it again, so it comes back each
        // time the fragment resumes.
        updateActionBarWithPoint(getResources().getStringArray(R.array.nav_drawer_items)[8]);

        setup();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBarWithPoint(getResources().getStringArray(R.array.nav_drawer_items)[8]);

    }

    private void setup() {
        mName = (EditText) getView().findViewById(R.id.signup_name);

        mPwd = (EditText) getView().findViewById(R.id.signup_pwd);
        mEmail = (EditText) getView().findViewById(R.id.signup_email);
        // mPwd is bound again here and reads the old-password field, while mNewPwd reads
        // signup_pwd.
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
        mSelfF.setOnClickListener(this);
        mSelfM.setOnClickListener(this);
        mTargetM.setOnClickListener(this);
        mTargetF.setOnClickListener(this);

        mSubmitButton = (Button) getView().findViewById(R.id.setting_confirm);
        mSubmitButton.setOnClickListener(this);
        ViewPressEffectHelper.attach(mSubmitButton);

        mTandC = (TextView) getView().findViewById(R.id.setting_tandc);
        // Opens a single-choice list from menu_tandc_list. Positions 0, 1 and 2 open a web view
        // with the license, privacy and libraries pages, and any other position does nothing.
        mTandC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuvlineDialogHelper.singleChoiceAlert(getActivity(), null, null, getResources().getStringArray(R.array.menu_tandc_list), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            WebViewActivity.startWebViewActivity(getActivity(), R.string.license);
                        } else if (position == 1) {
                            WebViewActivity.startWebViewActivity(getActivity(), R.string.privacy_and_condition);
                        } else if (position == 2) {
                            WebViewActivity.startWebViewActivity(getActivity(), R.string.library_used);
                        }
                    }
                }, true);
            }
        });

        getParent().updateActionBarTitle();

        updateInfo();
        showLoadingDialog(false);
    }

    /**
     * Fills the form from AppConfig.sSelfMemberDetail. gender and target are read with
     * equalsIgnoreCase, so both must be non-null. The buttons are driven by performClick through
     * onClick, which needs the listeners set earlier in setup. Target buttons are toggled rather
     * than set, so the result depends on their state at this point; the method runs once, from
     * setup.
     */
    private void updateInfo() {
        mName.setText(AppConfig.sSelfMemberDetail.username);
        mEmail.setText(AppConfig.sSelfMemberDetail.email);
        if (AppConfig.sSelfMemberDetail.gender.equalsIgnoreCase("1")) {
            mSelfM.performClick();
        } else {
            mSelfF.performClick();
        }

        // "3" clicks both target buttons, "1" clicks male, and any other value clicks female.
        if (AppConfig.sSelfMemberDetail.target.equalsIgnoreCase("3")) {
            mTargetF.performClick();
            mTargetM.performClick();
        } else {
            if (AppConfig.sSelfMemberDetail.target.equalsIgnoreCase("1")) {
                mTargetM.performClick();
            } else {
                mTargetF.performClick();
            }
        }
    }

    /**
     * Validates in order and stops at the first failure with one error dialog. It checks the name
     * first, then the password fields only when an old password is typed: both must be filled, the
     * new one at least 6 characters long, and the two equal. Self and target gender come last. If
     * all pass, it builds the target code and posts the update.
     */
    private void update() {
        if (TextUtils.isEmpty(mName.getText().toString())) {
            showErrorDialog(getString(R.string.error_empty));
        } else {
            if (TextUtils.isEmpty(mPwd.getText().toString()) == false) {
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
            if (mSelfGender == -1) {
                showErrorDialog(getString(R.string.error_gender_self));
            } else if (mTargetM.getStatus() == false && mTargetF.getStatus() == false) {
                showErrorDialog(getString(R.string.error_gender_target));
            } else {
                // Later checks overwrite earlier ones: female only gives "2", male only gives "1",
                // and both goes "2", then "1", then "3".
                String mTargetGender = "0";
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

                final BaseApi.Api api = FWApi.Apis.updateProfile;
                BaseApi.ParamValuesBuilder builder = new BaseApi.ParamValuesBuilder(api.getParamCount());
                // Values are added by position into a builder sized by api.getParamCount(): token,
                // name, old, new and confirmed password, self gender and target code. No email or
                // first-email flag is sent.
                builder.add(AppConfig.getAccessToken())
                        .add(mName.getText().toString())
                           .add(mPwd.getText().toString())
                        .add(mNewPwd.getText().toString())
                        .add(mConfirmPwd.getText().toString())
                        .add("" + mSelfGender)
                        .add("" + mTargetGender);

                FWApi.get().postJsonObjectRequest(api, builder.create(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (FWApi.isSuccess(response.getString("status"))) {

                                showMsgDialog(getString(R.string.msg_title), getString(R.string.setting_edit_success ));
                                getParent().onRefresh();
                            } else {
                                // On failure the server msg is only logged, and the user sees no
                                // dialog.
                                AppLog.e(response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            // A missing status or msg field ends here with only a printed stack
                            // trace.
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
        }
    }

    /**
     * Stores the choice and shows it: eGender.F highlights the female button, and any other value
     * highlights male.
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
        // on, which update sends as "3".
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
