package com.fw.luvline.activity;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.BitmapHelper;
import com.fw.luvline.commonUtils.FileHelper;
import com.fw.luvline.commonUtils.ScreenHelper;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.utils.AnimationListenerHelper;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.BlurImageHelper;
import com.fw.luvline.utils.ViewPressEffectHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class lets the user pay points to be featured for a chosen feature type
 */
public class FeatureMeActivity extends BaseActionBarActivity {
    /**
     * Listener to call FeatureMeActivity outside of the context
     */
    public interface FeatureMeListener {
        /**
         * Show the FeatureMeActivity
         */
        void showFeatureMe();
    }

    /**
     * Listener used to show FeatureMe from elsewhere
     */
    public static FeatureMeListener sFeatureMeListener;

    /** Remaining time of feature user already used */
    private TextView mFeatureMeRemainingTime;
    /** First button of FeatureMe */
    private Button mFetaureBtn1;
    /** Second button of FeatureMe */
    private Button mFeatureBtn2;
    /** Third button of FeatureMe */
    private Button mFeatureBtn3;
    /** The CircleImageView show the user's profile picture */
    private CircleImageView mProfilePic;
    /** The blur background image */
    private ImageView mBackgorundImage;
    /** Featur me layout container */
    private LinearLayout mFeatureMeContainer;

    /** Overshoot animation durations and scale */
    private final int OVERSHOCK_DURATION = 600;
    /**
     * The view first shrinks to half its size over 250 ms, then bounces back to full size over
     * OVERSHOCK_DURATION (600 ms).
     */
    private final int OVERSHOCK_SCALE_DOWN_DURATION = 250;
    private final float OVERSHOCK_SCALE_DOWN_PERCENTAGE = 0.5f;
    /** Handler for the time count down */
    private final Handler mHandler = new Handler();
    /** Timer that updates the remaining feature time label */
    private CountDownTimer mRemainingTimer;
    /** Runnable that reposts itself every second */
    private Runnable mRemainingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run schedules the next one 1000 ms later on mHandler, so once posted it keeps
            // repeating until it is removed from the handler.
            mHandler.postDelayed(mRemainingTimeRunnable, 1000);
        }
    };

    @Override
    public int getContentView() {
        return R.layout.activity_feature_me;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setup();

    }

    @Override
    public void init() {
        updateActionBarTitlewithPoints(getString(R.string.feature_me_title));
    }

    /** Listener to the features me option */
    private View.OnClickListener onFeatureMeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.feature_me_first_btn:
                // The type sent to the server is 1-based and matches the index used by
                // getButtonText, where type 1 reads model 0.
                featureMe(1);
                break;
            case R.id.feature_me_second_btn:
                featureMe(2);
                break;
            case R.id.feature_me_third_btn:
                featureMe(3);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Get the String of the feature Button
     * 
     * @param type
     *            type 1 refer to the FirstButton
     * @return The FirstButton's String Type 2 for second button, 3 for third
     *         button
     */
    private String getButtonText(int type) {
        // Missing or too few models give an empty label; with two models loaded, type 3 returns
        // "".
        if (AppConfig.sFeatureModels == null || AppConfig.sFeatureModels.size() == 0
                || AppConfig.sFeatureModels.size() < type) {
            return "";
        }
        // The label is hour, hour text, "( ", point, point text, " ) "; type 1 reads element 0.
        return AppConfig.sFeatureModels.get(type - 1).hour + getString(R.string.hour) + "( "
                + AppConfig.sFeatureModels.get(type - 1).point + getString(R.string.point) + " ) ";
    }

    /** Create the view and add relative listener */
    private void setup() {
        // remaining time set up
        mFeatureMeRemainingTime = (TextView) findViewById(R.id.feature_me_remain_time);
        // feature_date is compared with the current time in seconds, so the result is the number
        // of seconds left; zero or less means no feature is running.
        long mExpireTimeStamp = AppConfig.sSelfMemberDetail.feature_date - System.currentTimeMillis() / 1000;
        if (mExpireTimeStamp > 0) {
            // The seconds are converted to milliseconds and the timer ticks every 60000 ms, so the
            // label changes about once a minute.
            mRemainingTimer = new CountDownTimer(mExpireTimeStamp * 1000, 60000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int seconds = (int) (millisUntilFinished / 1000) % 60;
                    int minutes = (int) ((millisUntilFinished / (60 * 1000)) % 60);
                    // A tick at 5,400,000 ms shows 1 hour 30 minutes.
                    int hours = (int) (millisUntilFinished / (60 * 60 * 1000));
                    mFeatureMeRemainingTime.setText(getString(R.string.remaining_feature_title) + hours
                            + getString(R.string.hour) + minutes + getString(R.string.minutes));
                }

                @Override
                public void onFinish() {
                    // The label is cleared when the countdown reaches zero, the same as when no
                    // feature was running.
                    mFeatureMeRemainingTime.setText("");
                }
            }.start();

        } else {
            mFeatureMeRemainingTime.setText("");
        }
        // Button setup

        // First Button
        mFetaureBtn1 = (Button) findViewById(R.id.feature_me_first_btn);
        // Button labels are read from AppConfig.sFeatureModels once, when the screen is set up.
        mFetaureBtn1.setText(getButtonText(1));
        mFetaureBtn1.setOnClickListener(onFeatureMeListener);
        ViewPressEffectHelper.attach(mFetaureBtn1);

        // Second Button
        mFeatureBtn2 = (Button) findViewById(R.id.feature_me_second_btn);
        mFeatureBtn2.setOnClickListener(onFeatureMeListener);
        mFeatureBtn2.setText(getButtonText(2));
        ViewPressEffectHelper.attach(mFeatureBtn2);

        // Third Button
        mFeatureBtn3 = (Button) findViewById(R.id.feature_me_third_btn);
        mFeatureBtn3.setOnClickListener(onFeatureMeListener);
        mFeatureBtn3.setText(getButtonText(3));
        ViewPressEffectHelper.attach(mFeatureBtn3);

        // Picture
        mProfilePic = (CircleImageView) findViewById(R.id.features_me_myphoto);
        mProfilePic.setDefaultImageResId(R.drawable.img_person_placeholder);
        mProfilePic.setErrorImageResId(R.drawable.img_person_placeholder);
        mProfilePic.setImageUrl(AppConfig.sSelfMemberDetail.profile_image, VolleyImageLoaderHelper.get());

        // get the background view
        mBackgorundImage = (ImageView) findViewById(R.id.feature_me_bg);

        // Get the container view for the animation
        mFeatureMeContainer = (LinearLayout) findViewById(R.id.features_me_container);
        // The bounce animation waits until the container has been measured, so that it scales a
        // view of real size.
        mFeatureMeContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Layout passes with zero width or height are ignored, and the listener stays
                // registered until a real size arrives.
                if (mFeatureMeContainer.getWidth() > 0 && mFeatureMeContainer.getHeight() > 0) {
                    // removeOnGlobalLayoutListener only exists from Jelly Bean on; older versions
                    // use the deprecated name. Removing the listener makes the animation run only
                    // once.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mFeatureMeContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mFeatureMeContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    overShootView(mFeatureMeContainer);
                }
            }
        });

        // show background bitmap
        showBlurImageBackground();
    }

    /** Pay points to be featured with the given type */
    private void featureMe(int type) {
        BaseApi.Api api = FWApi.Apis.payFeatureMe;
        BaseApi.ParamValuesBuilder builder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        builder.add(AppConfig.getAccessToken());
        // The feature type is sent as a string parameter after the access token.
        builder.add("" + type);
        FWApi.get().postJsonObjectRequest(api, builder.create(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // On success, other screens are told to refresh the personal data, and this
                    // screen closes with RESULT_OK.
                    if (FWApi.isSuccess(response.getString("status"))) {
                        AppLog.e("Send Jor msg LA " + response.toString());

                        // notify refresh
                        if (AppConfig.sOnPersonalDataRefreshListener != null) {
                            AppConfig.sOnPersonalDataRefreshListener.onRefresh();
                        }
                        // set result ok
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // error handling
                        final String error = response.getString("msg");
                        AppLog.e(error);
                        // The server code is matched without regard to case and mapped to a
                        // localized message; any other message is shown as received.
                        if ("NOT_ENOUGH_POINT".equalsIgnoreCase(error)) {
                            showErrorDialog(getString(R.string.no_point));
                        } else {
                            showErrorDialog(error);
                        }
                    }
                } catch (JSONException e) {
                    // A response without "status" or "msg" only prints a stack trace, and no
                    // dialog is shown.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged here, and the screen stays open.
                AppLog.e("NetworkError");
            }
        });
    }

    /** Show the blurred temp image as background */
    private void showBlurImageBackground() {
        new BlurContentBackgorund(this).execute();
    }

    private class BlurContentBackgorund extends AsyncTask<Void, Void, Bitmap> {
        private Context mContenxt;

        public BlurContentBackgorund(Context ctx) {
            mContenxt = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // pick imageFile
            final String filePath = FileHelper.getTempImageFilePath(mContenxt);
            int exifOrientation = BitmapHelper.getImageOrientation(filePath);
            // The temp image is decoded at half the screen width for both bounds and rotated by
            // its EXIF angle; the result is only shown blurred.
            Bitmap bmp = BitmapHelper.decodeFromFile(mContenxt, filePath, ScreenHelper.getScreenWidth() / 2,
                    ScreenHelper.getScreenWidth() / 2, BitmapHelper.getAngleFromOrientation(exifOrientation), true);
            // The blur radius is 5.
            bmp = BlurImageHelper.fastblur(bmp, 5);
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Save bitmap
            addBitmapToList(result);
            mBackgorundImage.setImageBitmap(result);
            // After the blurred bitmap is set, the overlay fades to 0.8 alpha over 600 ms.
            findViewById(R.id.feature_me_fake_bg).animate().alpha(0.8f).setDuration(600).setStartDelay(1);

        }
    }

    /**
     * Scale the view down, then bounce it back to full size
     * 
     * @param view
     *            the view passed in should jump
     */
    private void overShootView(final View view) {
        // The scale-down starts after a 50 ms delay; the bounce back is chained from its end
        // listener.
        view.animate().setDuration(OVERSHOCK_SCALE_DOWN_DURATION).scaleX(OVERSHOCK_SCALE_DOWN_PERCENTAGE)
                .scaleY(OVERSHOCK_SCALE_DOWN_PERCENTAGE)
                .setListener(new AnimationListenerHelper.WithEndActionListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                        // The listener is dropped first: the animator keeps it, and the bounce's
                        // own end would start the bounce again without end.
                        view.animate().setListener(null).setInterpolator(new BounceInterpolator()).scaleX(1.0f).scaleY(1.0f)
                                .setDuration(OVERSHOCK_DURATION);
                    }

                }).setStartDelay(50);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // app icon in action bar clicked;
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        if (mRemainingTimer != null) {
            mRemainingTimer.cancel();
            mRemainingTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen without a transition.
        overridePendingTransition(0, 0);
    }
}
