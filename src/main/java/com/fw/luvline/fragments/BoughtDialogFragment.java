/*
 * Shows a pop-up asking the user to spend points to unlock a photo, identified by the id passed to
 * newInstance. Opening sets a static isShowing flag that onDismiss clears, and the content box
 * grows from a fifth of its size with a bounce. Buying posts the access token and the photo id. On
 * success, the returned org value goes back to the target fragment through onActivityResult and is
 * sent out as a gallery update, along with a personal-info notification. Any server reply closes
 * the dialog, while a network error only shows a toast.
 */
package com.fw.luvline.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.Receiver.LuvLineNotificationCenter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ViewPressEffectHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BoughtDialogFragment extends BaseDialogFragment {
    public static int sBouthtPosition = 0;
    /**
     * Static so other code can tell whether a purchase dialog is up; it is true from onCreate
     * until onDismiss.
     */
    public static boolean isShowing = false;
    private final static String EXTRA_ID = "EXTRA_ID";
    private TextView mTitle;
    private TextView mSubTitle;
    private Button mBuyButton;
    private Button mCloseButton;
    private String mBoughtID;
    private LinearLayout mContainer;

    /**
     * The id lives in the arguments bundle rather than a field, so it survives the fragment being
     * recreated; onCreate reads it back.
     */
    public static BoughtDialogFragment newInstance(String id) {
        BoughtDialogFragment f = new BoughtDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ID, id);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, so this call comes
        // first; the window is then made transparent and stretched to full screen.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setContentView(R.layout.dialog_msgbox);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return inflater.inflate(R.layout.dialog_msgbox, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isShowing = true;
        mBoughtID = getArguments().getString(EXTRA_ID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContainer = (LinearLayout) getView().findViewById(R.id.container);
        mTitle = (TextView) getView().findViewById(R.id.dialog_title);
        mTitle.setText(R.string.buyphoto_title);
        mSubTitle = (TextView) getView().findViewById(R.id.dialog_sub_title);
        // Fills the subtitle's format placeholder with the unlock point value from AppConfig.
        mSubTitle.setText(String.format(getString(R.string.buyphoto_subtitle), AppConfig.getUnLockPoint()));
        mBuyButton = (Button) getView().findViewById(R.id.dialog_p_btn);
        mBuyButton.setText(R.string.buy);
        ViewPressEffectHelper.attach(mBuyButton);
        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyPhoto();
            }
        });
        mCloseButton = (Button) getView().findViewById(R.id.dialog_n_btn);
        mCloseButton.setVisibility(View.VISIBLE);
        mCloseButton.setText(R.string.error_cancel);
        ViewPressEffectHelper.attach(mCloseButton);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BoughtDialogFragment.this.dismiss();
            }
        });
        // Starting at 0.2 scale lets overShootView animate the box up to full size, from 20% to
        // 100% over 600 ms with a bounce.
        mContainer.setScaleX(0.2f);
        mContainer.setScaleY(0.2f);
        overShootView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        isShowing = false;
    }

    private void overShootView() {
        mContainer.animate().setInterpolator(new BounceInterpolator()).scaleX(1f).scaleY(1f).setDuration(600);
    }

    private void buyPhoto() {
        BaseApi.Api api = FWApi.Apis.unlockPhoto;
        BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        paramValuesBuilder.add(AppConfig.getAccessToken()).add(mBoughtID);
        FWApi.get().postJsonObjectRequest(api, paramValuesBuilder.create(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only a success status reads org and notifies anyone; other statuses
                            // only log msg.
                            if (FWApi.isSuccess(response.getString("status"))) {
                                String org = response.getString("org");
                                Intent intent = new Intent();
                                intent.putExtra("ORG", org);
                                // getTargetFragment is not null-checked, so whoever shows this
                                // dialog must set a target fragment and request code first.
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                                Intent i = new Intent();
                                i.setAction("ACTION_GALLERY_IMAGE_UPDATE");
                                i.putExtra("EXTRA_GALLERY_IMAGE_UPDATE_ORG_PATH", org);
                                // Two notifications follow: one carries the org path under a
                                // gallery-update action, and the other is sent under the
                                // PERSONAL_INFO name.
                                LuvLineNotificationCenter.notify(getActivity(), i);

                                LuvLineNotificationCenter.notify(getActivity(), "PERSONAL_INFO");
                            } else {
                                AppLog.e(response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after a success, a failure status or a JSON error alike, so every
                        // server reply closes the dialog.
                        dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the dialog stays open, and buy can be pressed again.
                        Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
