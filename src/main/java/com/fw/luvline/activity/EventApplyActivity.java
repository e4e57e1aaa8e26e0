package com.fw.luvline.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.fw.luvline.utils.ViewPressEffectHelper;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joining one event: the member gives name, phone, email and how many places (1 up to
 * EXTRA_MAX_QUANTITY_BOUGHT), and the application is posted to event/apply. For an event with a fee
 * paid by PayPal, the application's payment_id is then paid through PayPal and the confirmation is
 * posted to event/payment. RESULT_OK goes back to the event page only when the member has joined
 * (and, for a PayPal event, the server has accepted the payment).
 */
public class EventApplyActivity extends BaseActionBarActivity implements View.OnClickListener {

    public static final String EXTRA_EVENTID = "EXTRA_EVENTID";
    public static final String EXTRA_EVENTNAME = "EXTRA_EVENTNAME";
    public static final String EXTRA_AMOUNT = "EXTRA_AMOUNT";
    public static final String EXTRA_PAYMENT_METHOD = "EXTRA_PAYMENT_METHOD";
    public static final String EXTRA_MAX_QUANTITY_BOUGHT = "EXTRA_MAX_QUANTITY_BOUGHT";

    private final int FIXED_PAYPAL_RESULT_CODE = 10314;
    /**
     * Same currency as the point packages in FragmentBoughtPoint.
     */
    private final String FIXED_PAYPAL_CURRENCY = "HKD";

    private String mEventId;
    private String mEventName;
    /**
     * Fee for one place.
     */
    private double mAmount;
    private String mPaymentMethod;
    private int mMaxQuantity;
    private int mQuantity = 1;
    /**
     * Set once the server has taken the application of a PayPal event. From then on the form is
     * locked and the confirm button only (re)starts the payment of this application.
     */
    private String mPaymentId;
    private boolean isPayPalServiceStarted = false;

    private EditText mName;
    private EditText mPhone;
    private EditText mEmail;
    private TextView mQuantityTxt;
    private TextView mTotalTxt;
    private Button mBtnMinus;
    private Button mBtnPlus;
    private Button mBtnConfirm;

    @Override
    public int getContentView() {
        return R.layout.activity_event_apply;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // init() still runs after this finish, so it checks mEventId first.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        mEventId = getIntent().getExtras().getString(EXTRA_EVENTID);
        mEventName = getIntent().getExtras().getString(EXTRA_EVENTNAME);
        mAmount = getIntent().getExtras().getDouble(EXTRA_AMOUNT, 0);
        mPaymentMethod = getIntent().getExtras().getString(EXTRA_PAYMENT_METHOD);
        mMaxQuantity = getIntent().getExtras().getInt(EXTRA_MAX_QUANTITY_BOUGHT, 1);

        if (isPayPalPayment()) {
            // PaymentActivity needs the PayPal service running with the app's configuration; it is
            // stopped in onDestroy.
            Intent intent = new Intent(this, PayPalService.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppConfig.getPaypalConfig());
            startService(intent);
            isPayPalServiceStarted = true;
        }

        mName = (EditText) findViewById(R.id.event_apply_name);
        mPhone = (EditText) findViewById(R.id.event_apply_phone);
        mEmail = (EditText) findViewById(R.id.event_apply_email);
        mQuantityTxt = (TextView) findViewById(R.id.event_apply_quantity);
        mTotalTxt = (TextView) findViewById(R.id.event_apply_total);
        mBtnMinus = (Button) findViewById(R.id.event_apply_minus);
        mBtnPlus = (Button) findViewById(R.id.event_apply_plus);
        mBtnConfirm = (Button) findViewById(R.id.event_apply_confirm);

        mBtnMinus.setOnClickListener(this);
        mBtnPlus.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        ViewPressEffectHelper.attach(mBtnConfirm);

        // The member's own name and email are filled in; both can be changed for this event.
        mName.setText(AppConfig.sSelfMemberDetail.username);
        mEmail.setText(AppConfig.sSelfMemberDetail.email);
    }

    @Override
    public void init() {
        if (mEventId == null) {
            return;
        }
        updateActionBarTitle(mEventName, null);
        ((TextView) findViewById(R.id.event_apply_event_name)).setText(mEventName);
        ((TextView) findViewById(R.id.event_apply_fee)).setText(getFeeText(mAmount));
        updateQuantity();
    }

    /**
     * Only a fee together with the PayPal method is paid in the app. A free event, or one whose
     * method is AppConfig.PAYMENT_METHOD.NONE, is joined by the application alone.
     */
    private boolean isPayPalPayment() {
        return mAmount > 0 && AppConfig.PAYMENT_METHOD.PAYPAL.equalsIgnoreCase(mPaymentMethod);
    }

    private String getFeeText(double amount) {
        if (amount <= 0) {
            return getString(R.string.event_apply_free);
        }
        return FIXED_PAYPAL_CURRENCY + " " + String.format(Locale.US, "%.2f", amount);
    }

    private double getTotal() {
        return mAmount * mQuantity;
    }

    private void updateQuantity() {
        mQuantityTxt.setText(String.valueOf(mQuantity));
        mTotalTxt.setText(String.format(getString(R.string.event_apply_total), getFeeText(getTotal())));
        mBtnMinus.setEnabled(mPaymentId == null && mQuantity > 1);
        mBtnPlus.setEnabled(mPaymentId == null && mQuantity < mMaxQuantity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.event_apply_minus:
                if (mQuantity > 1) {
                    mQuantity--;
                    updateQuantity();
                }
                break;
            case R.id.event_apply_plus:
                if (mQuantity < mMaxQuantity) {
                    mQuantity++;
                    updateQuantity();
                }
                break;
            case R.id.event_apply_confirm:
                if (mPaymentId != null) {
                    // Applied already, but the payment was not completed.
                    startPayPalPayment();
                } else {
                    apply();
                }
                break;
        }
    }

    /**
     * Checks run in order, and the first failure shows one dialog and stops.
     */
    private void apply() {
        String name = mName.getText().toString().trim();
        String phone = mPhone.getText().toString().trim();
        String email = mEmail.getText().toString().trim();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(email)) {
            showErrorDialog(getString(R.string.error_empty));
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showErrorDialog(getString(R.string.error_email_wrong));
            return;
        }
        closeKeyoboard(mName);
        showLoadingDialog(true);

        BaseApi.Api api = FWApi.Apis.eventApply;
        // Values are positional: access_token, event_id, name, phone, email, qty.
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken())
                .add(mEventId)
                .add(name)
                .add(phone)
                .add(email)
                .add(String.valueOf(mQuantity));

        FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showLoadingDialog(false);
                try {
                    if (FWApi.isSuccess(response.getString("status"))) {
                        if (isPayPalPayment()) {
                            // The server keeps the application unpaid under this id until
                            // event/payment confirms it.
                            mPaymentId = response.getString("payment_id");
                            lockForm();
                            startPayPalPayment();
                        } else {
                            onJoined();
                        }
                    } else {
                        String errorMsg = response.getString("msg");
                        AppLog.e(errorMsg);
                        if (errorMsg.equalsIgnoreCase("FULL")) {
                            showErrorDialog(getString(R.string.party_full));
                        } else if (errorMsg.equalsIgnoreCase("END")) {
                            showErrorDialog(getString(R.string.party_expired));
                        } else {
                            showErrorDialog(getString(R.string.event_apply_fail));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.e("Network Error");
                showLoadingDialog(false);
                showNetworkError();
            }
        });
    }

    /**
     * The application is tied to the entered details and quantity, so they can no longer change.
     */
    private void lockForm() {
        mName.setEnabled(false);
        mPhone.setEnabled(false);
        mEmail.setEnabled(false);
        updateQuantity();
    }

    private void startPayPalPayment() {
        // The total is rounded to cents so BigDecimal gets a plain amount, e.g. 2 x 99.5 gives
        // "199.00".
        PayPalPayment payment = new PayPalPayment(new BigDecimal(String.format(Locale.US, "%.2f", getTotal())),
                FIXED_PAYPAL_CURRENCY, mEventName, PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppConfig.getPaypalConfig());
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        startActivityForResult(intent, FIXED_PAYPAL_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FIXED_PAYPAL_RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    uploadPayment(confirm.getProofOfPayment().getPaymentId(), confirm.toJSONObject().toString());
                }
            } else if (resultCode == RESULT_CANCELED) {
                showMsgDialog(getString(R.string.msg_title), getString(R.string.event_apply_payment_cancel));
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                AppLog.e("An invalid Payment or PayPalConfiguration was submitted.");
                showErrorDialog(getString(R.string.event_apply_payment_fail));
            }
        }
    }

    /**
     * ref is PayPal's payment id and raw the whole confirmation; the server checks them before it
     * marks the application paid.
     */
    private void uploadPayment(String ref, String raw) {
        showLoadingDialog(true);
        BaseApi.Api api = FWApi.Apis.eventPayment;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken())
                .add(mPaymentId)
                .add(ref)
                .add(raw);

        FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showLoadingDialog(false);
                try {
                    if (FWApi.isSuccess(response.getString("status"))) {
                        onJoined();
                    } else {
                        AppLog.e(response.getString("msg"));
                        showErrorDialog(getString(R.string.event_apply_payment_fail));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.e("Network Error");
                showLoadingDialog(false);
                showNetworkError();
            }
        });
    }

    /**
     * The result is set before the message, so the event page reloads even if the message is
     * dismissed with back.
     */
    private void onJoined() {
        setResult(RESULT_OK);
        mBtnConfirm.setEnabled(false);
        LuvlineDialogHelper.dialogMsg(this, getString(R.string.event_apply_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        setLeavePendingTransition();
    }

    @Override
    protected void onDestroy() {
        if (isPayPalServiceStarted) {
            stopService(new Intent(this, PayPalService.class));
        }
        super.onDestroy();
    }
}
