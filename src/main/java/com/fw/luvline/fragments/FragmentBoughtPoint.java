/*
 * Shows a list of point packages and lets the user buy one through PayPal, Alipay or Google Play
 * in-app billing. Setup first asks the server which payment methods are enabled. Only after that
 * answer is parsed does it fetch the package list, so the methods are in place before any package
 * appears. Tapping a package stores it in mTempPointSystemItem and opens a method chooser. Each
 * payment route reports back through onActivityResult or the billing callbacks, then posts the
 * payment details to its own verify endpoint and, on success, refreshes the shown point balance
 * after a short delay.
 */
package com.fw.luvline.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.model.PointSystemAvailable;
import com.fw.luvline.model.PointSystemItem;
import com.fw.luvline.utils.AlipayHelper;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.fw.luvline.utils.MixPanelHelper;
import com.fw.luvline.utils.SimpleBackgroundTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IBillingHandler so the BillingProcessor created in onActivityCreated reports
 * purchases, billing errors and initialization back to this fragment.
 */
public class FragmentBoughtPoint extends BaseHomeActivityFragment
        implements BillingProcessor.IBillingHandler {

    /**
     * Parses the payment-method list off the main thread. On success it stores the list and chains
     * straight into the package request, so packages are only requested once the methods are
     * known.
     */
    private class SimplePaymentAvaliableCheck extends SimpleBackgroundTask<ArrayList<PointSystemAvailable>> {

        private ArrayList<PointSystemAvailable> getSimplePaymentAvaliableCheck(JSONArray data) {
            Type founderListType = new TypeToken<ArrayList<PointSystemAvailable>>() {
            }.getType();
            // Gson needs the TypeToken's generic Type to build an ArrayList of
            // PointSystemAvailable objects rather than a list of untyped maps.
            return new Gson().fromJson(data.toString(), founderListType);
        }

        private SimplePaymentAvaliableCheck(Activity activity) {
            super(activity);
        }

        @Override
        protected ArrayList<PointSystemAvailable> onRun(Object... params) {
            // execute is always called with the response's "list" JSONArray as its single
            // argument, so params[0] is that array.
            JSONArray data = (JSONArray) params[0];
            return getSimplePaymentAvaliableCheck(data);
        }

        @Override
        protected void onSuccess(ArrayList<PointSystemAvailable> result) {
            // choosePayment reads this field, and until it is set any tap on a package only shows
            // the "not available" toast.
            mPointSystemAvailable = result;
            // If the method request fails or returns a non-success status, this line is never
            // reached and the package list stays empty.
            getdataFromInternet();
        }
    }

    /**
     * Same parsing pattern for the package list; its result becomes the ListView's adapter.
     */
    private class SimplePointSystemTask extends SimpleBackgroundTask<ArrayList<PointSystemItem>> {

        private ArrayList<PointSystemItem> getPointSystemItems(JSONArray data) {
            Type founderListType = new TypeToken<ArrayList<PointSystemItem>>() {
            }.getType();
            return new Gson().fromJson(data.toString(), founderListType);
        }

        private SimplePointSystemTask(Activity activity) {
            super(activity);
        }

        @Override
        protected ArrayList<PointSystemItem> onRun(Object... params) {
            JSONArray data = (JSONArray) params[0];
            return getPointSystemItems(data);
        }

        @Override
        protected void onSuccess(final ArrayList<PointSystemItem> result) {
            // The adapter is attached 100 ms after parsing finishes, through a Handler bound to
            // the looper of the thread running onSuccess.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each call builds a fresh adapter, which replaces whatever list was shown
                    // before.
                    mListView.setAdapter(new BoughtPointAdapter(result));
                }
            }, 100);

        }
    }

    /**
     * Google Play billing client, created in onActivityCreated and released in onDetach.
     * onActivityResult offers every result to it before the PayPal and Alipay branches.
     */
    private BillingProcessor bp;

    /**
     * Holds its own list, filled once from the constructor argument, so later changes to that
     * argument list do not change what is displayed.
     */
    private class BoughtPointAdapter extends BaseAdapter {

        private ArrayList<PointSystemItem> mData = new ArrayList<PointSystemItem>();

        public BoughtPointAdapter(ArrayList<PointSystemItem> items) {
            mData.addAll(items);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; the click handler looks items up through
            // getItem(position), not through the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.view_bought_point_item, null);

            TextView title = (TextView) view.findViewById(R.id.bought_point_title);
            TextView price = (TextView) view.findViewById(R.id.bought_point_price);
            ImageView img = (ImageView) view.findViewById(R.id.bought_point_img);
            title.setText(mData.get(position).title);
            // The fee string is shown unchanged after a dollar sign, for example a fee of "50"
            // displays as "$50".
            price.setText("$" + mData.get(position).fee);

            // Icons cycle through five drawables by row: position 7 gives 7 % 5 = 2, which selects
            // btn_points3.
            img.setImageResource(getDrawable(position % 5));
            return view;
        }

        private int getDrawable(int point) {
            // Default for values outside 0 to 4; getView only passes position % 5, which stays in
            // that range for non-negative positions.
            int res = R.drawable.btn_points1;
            switch (point) {
                case 0:
                    res = R.drawable.btn_points1;
                    break;
                case 1:
                    res = R.drawable.btn_points2;
                    break;
                case 2:
                    res = R.drawable.btn_points3;
                    break;
                case 3:
                    res = R.drawable.btn_points4;
                    break;
                case 4:
                    res = R.drawable.btn_points5;
                    break;
            }
            return res;
        }
    }

    /**
     * Filled in onCreateView. Item clicks are wired to this ListView in setup, and the package
     * adapter is attached to it later.
     */
    private ListView mListView;
    /**
     * The package the user last tapped. Every payment route and both result handlers read it. It
     * is cleared only after a successful server verification and the delayed balance refresh.
     */
    private PointSystemItem mTempPointSystemItem;
    /**
     * Shows the current point balance, set in setup and again after each successful verification.
     */
    private TextView mCurrentPtTextView;

    /**
     * Enabled payment methods in server order. The chooser dialog's position indexes this list
     * directly, so the names shown and the ids checked stay aligned.
     */
    private ArrayList<PointSystemAvailable> mPointSystemAvailable;

    /**
     * Request code for PayPal's PaymentActivity; onActivityResult uses it to pick the PayPal
     * branch.
     */
    private final int FIXED_PAYPAL_RESULT_CODE = 10312;
    /**
     * Request code handed to AlipayHelper.startAlipayWebView, matched in onActivityResult to pick
     * the Alipay branch.
     */
    private final int FIXED_ALIPAY_RESULT_CODE = 10313;


    /**
     * Currency passed to every PayPalPayment built in onBuyPressed.
     */
    private final String FIXED_PAYPAL_CURRENCY = "HKD"; // HK Dollar

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout supplies the package ListView and the current-points label used
        // throughout the fragment.
        View getView = inflater.inflate(R.layout.fragment_bought_point, container, false);
        mListView = (ListView) getView.findViewById(R.id.lv);
        mCurrentPtTextView = (TextView) getView.findViewById(R.id.fragment_bought_point_ppl_pts);
        return getView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MixPanelHelper.get().homepage("BUY_POINT");
        // The PayPal service is started with the app's configuration before any payment can be
        // launched. It is stopped again in onDestroy.
        Intent intent = new Intent(getActivity(), PayPalService.class);
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", AppConfig.getPaypalConfig());
        getActivity().startService(intent);
        // Bound to the parent activity, using the string resource google_play_in_app_purchase and
        // this fragment as the handler.
        bp = new BillingProcessor(getParent(),
                getString(R.string.google_play_in_app_purchase), this);
        // setup runs after bp is built, because a package tap can lead straight to bp.purchase.
        setup();
    }

    @Override
    public void onDestroy() {
        getActivity().stopService(new Intent(getActivity(), PayPalService.class));
        super.onDestroy();
    }

    private void setup() {

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped package is kept in a field because the chooser dialog and the later
                // payment results all need it after this callback returns.
                mTempPointSystemItem = (PointSystemItem) parent.getAdapter().getItem(position);
                choosePayment();
            }
        });
        // Shows the cached balance right away; it is refreshed again after a successful purchase.
        mCurrentPtTextView.setText(AppConfig.getCurrentPoint());
        // Starts the chain: payment methods first, then packages.
        getAvailablePaymentMethod();
        // Uses entry 6 of the nav_drawer_items array as the action bar title.
        updateActionBar(getResources().getStringArray(R.array.nav_drawer_items)[6]);

    }

    private void choosePayment() {
        // Null means the method request has not finished or did not succeed; empty means the
        // server listed no methods.
        if (mPointSystemAvailable == null || mPointSystemAvailable.size() == 0) {
            // no method avaliable
            Toast.makeText(getContext(), "Payment not available now ", Toast.LENGTH_SHORT).show();
        } else {
            // you have method to pick up

            ArrayList<String> method_list = new ArrayList<>();

            String temp[] = new String[mPointSystemAvailable.size()];

            for (PointSystemAvailable item : mPointSystemAvailable) {
                method_list.add(item.name);
            }

            // toArray fills the pre-sized array, so temp holds the method names in the same order
            // as mPointSystemAvailable.
            temp = method_list.toArray(temp);

            // display available menu
            LuvlineDialogHelper.singleChoiceAlert(getActivity(),
                    getString(R.string.action_buy_method_title),
                    null, temp,
                    new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(
                                AdapterView<?> av, View view, int position, long id) {
                            // The method's id, not its name, picks the route: 0 goes to PayPal, 1
                            // to Alipay, 2 to in-app billing, and any other id does nothing.
                            if (mPointSystemAvailable.get(position).id == 0) {
                                onBuyPressed(mTempPointSystemItem.fee, mTempPointSystemItem.title);
                            } else if (mPointSystemAvailable.get(position).id == 1) {


                                onBuyAlipayPressed(mTempPointSystemItem.fee, mTempPointSystemItem.title);
                            } else if (mPointSystemAvailable.get(position).id == 2) {
                                // Checks that the Play billing service exists on the device before
                                // bp is used.
                                boolean isAvailable = BillingProcessor.isIabServiceAvailable(getContext());
                                if (!isAvailable) {
                                    Toast.makeText(getContext(), "In App Purchase is not available.", Toast.LENGTH_SHORT).show();
                                } else {
                                    AppLog.d("## inapp purchases : " + mTempPointSystemItem.android_product_id);

                                    // Consuming first clears any earlier unconsumed purchase of
                                    // this product, so the same package can be bought again.
                                    bp.consumePurchase(mTempPointSystemItem.android_product_id); // forget last purchase
                                    bp.purchase(getParent(), mTempPointSystemItem.android_product_id);
                                }
                            }
                        }
                    }, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.d("## requestCode " + requestCode);
        AppLog.d("## resultCode " + resultCode);
        // The billing processor gets the first look at every result. When it claims the request,
        // the outcome arrives through onProductPurchased or onBillingError, so nothing more
        // happens here.
        if (bp.handleActivityResult(requestCode, resultCode, data)) {
            // nothing
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == FIXED_PAYPAL_RESULT_CODE) {
                if (resultCode == getActivity().RESULT_OK) {
                    // PayPal's confirmation is read from the result extras. If it is null, the
                    // flow ends without any message.
                    PaymentConfirmation confirm = data
                            .getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                    if (confirm != null) {
                        try {
                            AppLog.e("Confirm Json: " + confirm.toJSONObject().toString(4));
                            AppLog.e(
                                    "Payment Json: " + confirm.getPayment().toJSONObject()
                                            .toString(4));

                            // The full confirmation JSON and the tapped package's product id go to
                            // the server for verification.
                            successPaymentAndUploadToServer(mTempPointSystemItem.android_product_id,
                                    confirm.toJSONObject().toString());

                        } catch (JSONException e) {
                            Log.e("paymentExample",
                                    "an extremely unlikely failure occurred: ", e);
                        }
                    }
                } else if (resultCode == getActivity().RESULT_CANCELED) {
                    Log.i("paymentExample", "The user canceled.");
                } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                    Log.i("paymentExample",
                            "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
                }
            } else if (requestCode == FIXED_ALIPAY_RESULT_CODE) {
                if (resultCode == getActivity().RESULT_OK) {
                    Log.i("paymentExample", "something exist");

                    // Alipay result extras are forwarded unchanged to the server. Results other
                    // than RESULT_OK are ignored.
                    String out_trade_no = data.getStringExtra("out_trade_no");
                    String trade_no = data.getStringExtra("trade_no");
                    String trade_status =data.getStringExtra("trade_status");
                    String raw = data.getStringExtra("raw");

                    successAlipayPaymentAndUploadToServer(mTempPointSystemItem.android_product_id, out_trade_no, trade_no, trade_status, raw);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        // bp is still null if the fragment detaches before onActivityCreated has run.
        if (bp != null) {
            bp.release();
        }
        super.onDetach();
    }

    private void getAvailablePaymentMethod() {
        BaseApi.Api api = FWApi.Apis.getAvailablePaymentMethod;
        BaseApi.ParamValuesBuilder paramValuesBuilder =
                new BaseApi.ParamValuesBuilder(api.getParamCount());
        paramValuesBuilder.add(AppConfig.getAccessToken());
        String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + paramValuesBuilder
                .createParamStringWithoutTimeMillis(api);
        // the params carry the access token, so only the base url is logged
        AppLog.e("url :" + api.getApiUrlWithoutAppendCurrentTimeMillis());

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only a "success" status, compared case-insensitively, starts parsing. Any
                    // other status, or a missing key caught below, leaves the method list null.
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        new SimplePaymentAvaliableCheck(getActivity()).execute(response.getJSONArray("list"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged, leaving the screen with no methods and no
                // packages.
                AppLog.e("Network Error");

            }
        };

        FWApi.get().getJsonObjectRequest(url, listener, errorListener);

    }

    private void getdataFromInternet() {
        BaseApi.Api api = FWApi.Apis.getPackage;
        //paras
        BaseApi.ParamValuesBuilder builder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        // Parameters are added in order: the access token first, then the literal "android".
        builder.add(AppConfig.getAccessToken());
        builder.add("android");
        String url = api.getApiUrlWithoutAppendCurrentTimeMillis()
                + builder.createParamStringWithoutTimeMillis(api);
        // the params carry the access token, so only the base url is logged
        AppLog.e("url :" + api.getApiUrlWithoutAppendCurrentTimeMillis());

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        // The package list is parsed in the background, and the adapter is
                        // attached in SimplePointSystemTask.onSuccess.
                        new SimplePointSystemTask(getActivity()).execute(response.getJSONArray("list"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.e("Network Error");

            }
        };

        FWApi.get().getJsonObjectRequest(url, listener, errorListener);
    }

    /**
     * Sends a PayPal payment for verification: access token, product id and the raw confirmation
     * JSON, in that order.
     */
    private void successPaymentAndUploadToServer(String productID, String raw) {
        // The loading dialog stays up until the server answers and, on success, through the 1500
        // ms delay before the balance is shown.
        showLoadingDialog(true);
        BaseApi.Api api = FWApi.Apis.verifyPurchasePayPal;
        //paras
        BaseApi.ParamValuesBuilder builder = new BaseApi.ParamValuesBuilder(api.getParamCount())
                .add(AppConfig.getAccessToken())
                .add(productID)
                .add(raw);


        FWApi.get().postJsonObjectRequest(
                api, builder.create(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            if (response.getString("status").equalsIgnoreCase("success")) {
                                // Asks for personal data to be reloaded. The label reads
                                // getCurrentPoint 1500 ms later instead of immediately.
                                AppConfig.onPersonalDataRefresh();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCurrentPtTextView.setText(AppConfig.getCurrentPoint());
                                        showLoadingDialog(false);
                                        // Clearing the package ends this purchase, so the next
                                        // purchase starts from a fresh package tap.
                                        mTempPointSystemItem = null;
                                    }

                                }, 1500);
                            } else {
                                showLoadingDialog(false);
                                // The server's "msg" text is shown to the user as is.
                                showErrorDialog(response.getString("msg"));
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoadingDialog(false);
                        // On any Volley error the dialog is closed and a generic network error is
                        // shown; the tapped package stays set.
                        showNetworkError();

                    }
                });
    }

    /**
     * Sends an Alipay payment for verification with six parameters in fixed order: token, product
     * id, both trade numbers, trade status and the raw result.
     */
    private void successAlipayPaymentAndUploadToServer(String productID, String out_trade_no, String trade_no, String trade_status, String raw) {
        showLoadingDialog(true);
        BaseApi.Api api = FWApi.Apis.verifyPurchaseAlipay;
        //paras
        BaseApi.ParamValuesBuilder builder = new BaseApi.ParamValuesBuilder(api.getParamCount())
                .add(AppConfig.getAccessToken())
                .add(productID)
                .add(out_trade_no)
                .add(trade_no)
                .add(trade_status)
                .add(raw);


        FWApi.get().postJsonObjectRequest(
                api, builder.create(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Unlike the PayPal and in-app paths, the loading dialog is dismissed
                            // right away here, before the point label is refreshed.
                            showLoadingDialog(false);
                            if (response.getString("status").equalsIgnoreCase("success")) {
                                AppConfig.onPersonalDataRefresh();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCurrentPtTextView.setText(AppConfig.getCurrentPoint());
                                        mTempPointSystemItem = null;
                                    }

                                }, 1500);
                            } else {
                                // The loading dialog was already dismissed above, so only the
                                // server's "msg" error is shown.
                                showErrorDialog(response.getString("msg"));
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoadingDialog(false);
                        showNetworkError();

                    }
                });
    }

    /**
     * Sends an in-app purchase for verification with only the token and the purchase response
     * data; no product id is passed separately.
     */
    private void successInAppPaymentAndUploadToServer(String raw) {
        showLoadingDialog(true);
        BaseApi.Api api = FWApi.Apis.verifyPurchase;
        //paras
        BaseApi.ParamValuesBuilder builder = new BaseApi.ParamValuesBuilder(api.getParamCount())
                .add(AppConfig.getAccessToken())
                .add(raw);


        FWApi.get().postJsonObjectRequest(
                api, builder.create(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Logs the whole server response for in-app verification, which the
                            // other two routes do not do.
                            AppLog.e("## " + response.toString());

                            if (response.getString("status").equalsIgnoreCase("success")) {
                                AppConfig.onPersonalDataRefresh();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCurrentPtTextView.setText(AppConfig.getCurrentPoint());
                                        showLoadingDialog(false);
                                        mTempPointSystemItem = null;
                                    }

                                }, 1500);
                            } else {
                                showLoadingDialog(false);
                                showErrorDialog(response.getString("msg"));
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Do error handling here
                        AppLog.e("## " + error.getMessage());
                        showLoadingDialog(false);
                        showNetworkError();

                    }
                });
    }

    public void onBuyPressed(String amount, String description) {
        // new BigDecimal throws NumberFormatException if the fee is not numeric text. A fee of
        // "100" becomes a 100-unit sale in FIXED_PAYPAL_CURRENCY.
        PayPalPayment payment = new PayPalPayment(new BigDecimal(amount), FIXED_PAYPAL_CURRENCY, description,
                PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(getActivity(), PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        // The result returns through onActivityResult with FIXED_PAYPAL_RESULT_CODE, after bp has
        // declined it.
        startActivityForResult(intent, FIXED_PAYPAL_RESULT_CODE);
    }


    public void onBuyAlipayPressed(String amount, String title) {
        // AlipayHelper first creates an order. On success, the web view opens with its trade
        // number and URLs, and its outcome returns with FIXED_ALIPAY_RESULT_CODE.
        AlipayHelper.buy(amount, title, new AlipayHelper.AlipayCallback<AlipayHelper.AlipayObject>() {
            @Override
            public void onSuccess(AlipayHelper.AlipayObject alipayObject) {
                AlipayHelper.startAlipayWebView(getActivity(),
                        alipayObject.out_trade_no, alipayObject.alipay_url, alipayObject.return_url,
                        FIXED_ALIPAY_RESULT_CODE);
            }

            @Override
            public void onFail(String errorlog) {
                // Order creation failures show the helper's error text directly, and no web view
                // is opened.
                showErrorDialog(errorlog);
            }
        });
    }


    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only the PurchasedSuccessfully state moves on to consumption and server verification;
        // other states are dropped without a message.
        if (details.purchaseInfo.parseResponseData().purchaseState == PurchaseState.PurchasedSuccessfully) {
            // Consuming immediately means the product is not left owned, so a later purchase of
            // the same package is not blocked.
            bp.consumePurchase(productId); // forget last purchase
            AppLog.d("## onProductPurchased" + productId);
            AppLog.d("## " + details.orderId);
            AppLog.d("## " + details.purchaseInfo.responseData);

            // upload to our server and apply purchased information
            successInAppPaymentAndUploadToServer(details.purchaseInfo.responseData);

        }
    }

    /**
     * Restored purchase history is not used on this screen.
     */
    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

        AppLog.d("## In App Purchase fail : " + errorCode);

        // Codes 1 to 8 each map to a fixed message; any other code is only logged.
        if (errorCode == 1) {
            showErrorDialog("User pressed back or canceled a dialog");
        } else if (errorCode == 2) {
            showErrorDialog("Network connection is down");
        } else if (errorCode == 3) {
            showErrorDialog("Billing API version is not supported for the type requested");
        } else if (errorCode == 4) {
            showErrorDialog("Requested product is not available for purchase");
        } else if (errorCode == 5) {
            showErrorDialog(
                    "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest");
        } else if (errorCode == 6) {
            showErrorDialog("Fatal error during the API action");
        } else if (errorCode == 7) {
            showErrorDialog("Failure to purchase since item is already owned");
        } else if (errorCode == 8) {
            showErrorDialog("Failure to consume since item is not owned");
        }

    }

    @Override
    public void onBillingInitialized() {
        // Initialization is only logged; purchase attempts do not wait for this callback.
        AppLog.d("## onBillingInitialized");
    }
}
