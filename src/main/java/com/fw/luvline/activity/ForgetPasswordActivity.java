package com.fw.luvline.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.utils.MixPanelHelper;

import org.json.JSONObject;

/**
 * This class lets the user enter his mail address and send a forget password request
 */
public class ForgetPasswordActivity extends BaseActionBarActivity {

    /** The user email edittext */
    private EditText mForgetPasswordEmail;
    /** The confirm Password Button */
    private Button mConfirmPwd;

    @Override
    public boolean withMemberDetail() {
        // This screen declares that it does not use member detail.
        return false;
    }

    @Override
    public int getContentView() {
        return R.layout.activity_forgetpassword;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // setup the layout
        mForgetPasswordEmail = (EditText) findViewById(R.id.resetpwd_email);
        mConfirmPwd = (Button) findViewById(R.id.resetpwd_confirm);

    }

    @Override
    public void init() {
        // set the confirm button click listener
        mConfirmPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndSubmit();
            }
        });

        // set the title
        updateActionBarTitle(getString(R.string.app_name), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page view is recorded under "FORGET_PWD" after the base onCreate has run.
        MixPanelHelper.get().page("FORGET_PWD");
    }

    /**
     * Check user input and submit the reset Password Request.
     * first judge whether the email is empty and whether the input email is valid
     * if not, show error Dialog
     * else send the forget password request to the server
     */
    private void checkAndSubmit() {
        final String email = mForgetPasswordEmail.getText().toString();
        // Blank input shows error_empty and sends no request.
        if (email != null && !TextUtils.isEmpty(email)) {
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showErrorDialog(getString(R.string.error_email_wrong));
            } else {
                BaseApi.Api api = FWApi.Apis.forgetPassword;
                BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
                mBuilder.add(email);
                // show loading dialog
                showLoadingDialog(true);
                FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Any JSON response is treated as success here: the toast is shown and the
                        // screen closes.
                        showLoadingDialog(false);
                        Toast.makeText(ForgetPasswordActivity.this, R.string.forget_password_success, Toast.LENGTH_SHORT)
                                .show();
                        onBackPressed();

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
        } else {
            showErrorDialog(getString(R.string.error_empty));
        }

    }

    /** Listen the ActionBar Items click event */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // stopCurrentActivity runs after the base back handling; the home button also goes through
        // this path.
        stopCurrentActivity();
    }

}
