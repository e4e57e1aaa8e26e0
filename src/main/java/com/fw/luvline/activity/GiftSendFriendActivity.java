/*
 * A full-screen gift-sending screen where the user drags a coin icon onto a member's avatar.
 * initView reads the gift and member from the intent extras, starts the background blur task, and
 * hooks drag callbacks on the root MultitouchRelativeLayout. A release with id 0 moves the coin
 * onto the target container, then calls sendGiftNow, which posts the sendGift request tagged with
 * TAG. On success, mTest runs after 300 ms and starts the parabola animation (mImageLoop), then
 * the avatar pulse (yoWeShotIt), then returns RESULT_OK. A refusal or network error moves the coin
 * back to mDragX/mDragY.
 */
package com.fw.luvline.activity;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.Receiver.LuvLineNotificationCenter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.BitmapHelper;
import com.fw.luvline.commonUtils.FileHelper;
import com.fw.luvline.commonUtils.ScreenHelper;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.ui.MultitouchRelativeLayout;
import com.fw.luvline.ui.ProgressWheel;
import com.fw.luvline.utils.AnimationListenerHelper;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.BlurImageHelper;
import com.fw.luvline.utils.MixPanelHelper;
import com.fw.luvline.utils.ParabolaHelper;
import com.fw.luvline.utils.PicassoImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftSendFriendActivity extends BaseActionBarActivity {

    /**
     * Volley tag for the sendGift request, so onDestroy can cancel it with cancelAll.
     */
    private final String TAG = "GiftSendFriendActivity";

    /**
     * Gift keys are read in initView; the gift id and fee are read with getInt, so a missing key
     * gives 0.
     */
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_IMG = "EXTRA_IMG";
    public static final String EXTRA_FEE = "EXTRA_FEE";
    public static final String EXTRA_GIFT_ID = "EXTRA_GIFT_ID";

    /**
     * Member keys are read as strings; a missing key leaves the matching field null.
     */
    public static final String EXTRA_TARGET_NAME = "EXTRA_TARGET_NAME";
    public static final String EXTRA_TARGET_IMAGE_PATH = "EXTRA_TARGET_IMAGE_PATH";
    public static final String EXTRA_TARGET_ID = "EXTRA_TARGET_ID";

    /**
     * overShootView first shrinks the overshoot view to 0.5 of its size over 250 ms, then bounces
     * it back to full size over 600 ms.
     */
    private final int OVERSHOCK_DURATION = 600;
    private final int OVERSHOCK_SCALE_DOWN_DURATION = 250;
    private final float OVERSHOCK_SCALE_DOWN_PERCENTAGE = 0.5f;

    private String mGiftTitle;
    private String mGiftImgPath;
    private int mGiftId;
    private String mTargetName;
    private String mTargetId;
    private String mTargetImgPath;

    private RelativeLayout mTargetViewContainer;
    private TextView mTargetNameTextView;
    private CircleImageView mTargetImg;
    private CircleImageView mTargetGift;
    private ImageView mFakeTargetView;
    private ImageView mGiftArrow;

    private ImageView mTargetPointImg;
    private ParabolaHelper mParabolaHelper;
    /**
     * Image shown on the draggable coin view mTargetPointImg.
     */
    private int mCoinsRes = R.drawable.icon_point1;
    private int mCoinsResBackground = R.drawable.giftsend_loading_bg_1;
    private int mGiftFee;

    private ProgressWheel mProgressWheel;

    /**
     * Handler used to delay mTest by 300 ms after a successful send.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set on the first sendGiftNow call and not cleared anywhere in this class, so any later call
     * does nothing.
     */
    private boolean mSendingNow = false;
    /**
     * Target container position that the coin flies to; it is re-read at drop time so the layout's
     * current position is used.
     */
    private float mShopViewX;
    private float mShopViewY;
    private TextView mGiftSendTitle;
    private TextView mGiftExit;
    private Bitmap mCurrentBackgroundBitmap;

    /**
     * Latch set on the first release with id 0, so a later release cannot start a second
     * move-and-send.
     */
    private boolean isTouchEventMatchAndStarted = false;
    private MultitouchRelativeLayout mRootLayout;

    /**
     * Coin position captured after the first layout; the coin animates back here when a send is
     * refused or fails.
     */
    private float mDragX;
    private float mDragY;

    @Override
    public int getContentView() {
        return R.layout.activity_gift_sendfriend;
    }

    @Override
    protected boolean withToolBar() {
        return false;
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        // Kept hidden until overShootView's scale-down starts, so the view never shows at full
        // size before shrinking.
        findViewById(R.id.gift_send_overshoot_view).setVisibility(View.INVISIBLE);
        // The blur task starts before the extras check, so it also runs when the screen closes at
        // once.
        showBlurImageBackground();

        MixPanelHelper.get().page("SEND_GIFT");

        // Without extras the screen closes and none of the views below are set up.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        mGiftTitle = getIntent().getExtras().getString(EXTRA_TITLE);
        mGiftImgPath = getIntent().getExtras().getString(EXTRA_IMG);
        mGiftId = getIntent().getExtras().getInt(EXTRA_GIFT_ID);
        mGiftFee = getIntent().getExtras().getInt(EXTRA_FEE);

        mTargetName = getIntent().getExtras().getString(EXTRA_TARGET_NAME);
        mTargetImgPath = getIntent().getExtras().getString(EXTRA_TARGET_IMAGE_PATH);
        mTargetId = getIntent().getExtras().getString(EXTRA_TARGET_ID);

        mGiftArrow = (ImageView) findViewById(R.id.giftsend_arrow);
        // The arrow's background must be an AnimationDrawable, or the cast throws;
        // setOneShot(false) makes it loop.
        AnimationDrawable arrowAnimation = (AnimationDrawable) mGiftArrow.getBackground();
        arrowAnimation.setOneShot(false);
        arrowAnimation.start();

        mGiftSendTitle = (TextView) findViewById(R.id.giftsend_title);

        mTargetImg = (CircleImageView) findViewById(R.id.giftsend_target);
        mTargetImg.setImageUrl(mTargetImgPath, VolleyImageLoaderHelper.get());
        mTargetNameTextView = (TextView) findViewById(R.id.giftsend_target_txt);
        mTargetNameTextView.setText(mTargetName);

        mTargetPointImg = (ImageView) findViewById(R.id.giftsend_self);
        mTargetPointImg.setImageResource(mCoinsRes);


        mFakeTargetView = (ImageView) findViewById(R.id.giftsend_target_fake);
        mTargetGift = (CircleImageView) findViewById(R.id.giftsend_target_gift);
        mTargetGift.setPaddingBitmap(true);
        mTargetViewContainer = (RelativeLayout) findViewById(R.id.giftsend_target_container);

        // The wheel spins while hidden; sendGiftNow shows it and calls spin again, and mImageLoop
        // or a failure stops it.
        mProgressWheel = (ProgressWheel) findViewById(R.id.progressBarTwo);
        mProgressWheel.setVisibility(View.GONE);
        mProgressWheel.spin();

        mGiftExit = (TextView) findViewById(R.id.giftsend_cross);
        mGiftExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Waits for a layout pass in which the overshoot view has a width, then removes itself so
        // the body runs once. Positions read before layout would not reflect the laid-out views.
        findViewById(R.id.gift_send_overshoot_view).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (findViewById(R.id.gift_send_overshoot_view).getWidth() > 0) {
                    findViewById(R.id.gift_send_overshoot_view).getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // The coin's laid-out position becomes the return point used when a send
                    // fails.
                    mDragX = mTargetPointImg.getX();
                    mDragY = mTargetPointImg.getY();

                    overShootView(findViewById(R.id.gift_send_overshoot_view));
                }
            }
        });

        // These values are read before layout; the release handler reads them again.
        mShopViewX = mTargetViewContainer.getX();
        mShopViewY = mTargetViewContainer.getY();

        mRootLayout = (MultitouchRelativeLayout) findViewById(R.id.giftsend_rootview);
        // Zoom is turned off, and only mTargetViewContainer is registered for intersection checks.
        mRootLayout.setZoomable(false);
        mRootLayout.setAutoPointToTouch(false);
        mRootLayout.setAutoBackToTouchPoint(true);
        mRootLayout.addInteceptView(mTargetViewContainer);

        // While a child view is dragged, the title, arrow and close button fade out.
        mRootLayout.setOnChildViewActiveListener(new MultitouchRelativeLayout.OnChildViewActiveListener() {
            @Override
            public void onActive(View view) {
                onViewDrag();
            }
        });
        mRootLayout.setOnTouchUpListener(new MultitouchRelativeLayout.OnTouchUpListener() {
            @Override
            public void onResponse() {
                AppLog.e("## onResponse setOnTouchUpListener ");

            }
        });
        mRootLayout.setOnViewIntersects(new MultitouchRelativeLayout.OnViewIntersects() {
            @Override
            public void onResponse(int id) {
                AppLog.e("## onResponse OnViewIntersects id : " + id);
            }

            @Override
            public void onReleaseInInteracts(int id) {
                AppLog.e("## onResponse onReleaseInInteracts id : " + id);
                // Id 0 starts the send; any other release id fades the title, arrow and close
                // button back in.
                if (id == 0) {
                    if(mTargetPointImg != null && !isTouchEventMatchAndStarted) {
                        isTouchEventMatchAndStarted = true;
                        // Touch is turned off before the animation, so the coin cannot be dragged
                        // again while the gift is sent.
                        mRootLayout.setCanTouchObject(false);

                        mShopViewX = mTargetViewContainer.getX();
                        mShopViewY = mTargetViewContainer.getY();

                        // Move the coins onto the target, then send the gift
                        mTargetPointImg.animate().x(mShopViewX).y(mShopViewY).setDuration(200).setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            AppLog.e("Animation End");
                            animation.removeListener(this);
                            sendGiftNow();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }

                } else {
                    onViewDrop();
                }
            }
        });

        // mImageLoop replaces this instance with a fresh one before the parabola runs.
        mParabolaHelper = new ParabolaHelper();


    }

    @Override
    public void init() {

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mRootLayout != null) {
            // The root layout is released when the screen stops.
            mRootLayout.onDestory();
        }
    }

    @Override
    protected void onDestroy() {
        // Requests tagged with TAG are cancelled here, so no response is handled after the screen
        // is destroyed. Volley calls neither listener for a cancelled request.
        super.onDestroy();
        if (FWApi.get().getQueue() != null) {
            FWApi.get().getQueue().cancelAll(TAG);
        }
    }

    /**
     * The three fades use ViewPropertyAnimator's default duration and run in parallel.
     */
    private void onViewDrag() {
        mGiftSendTitle.animate().alpha(0);
        mGiftArrow.animate().alpha(0);
        mGiftExit.animate().alpha(0);
    }

    private void onViewDrop() {
        mGiftSendTitle.animate().alpha(1);
        mGiftArrow.animate().alpha(1);
        mGiftExit.animate().alpha(1);
    }

    /**
     * Posted 300 ms after a successful response. It drops any other pending copies of itself
     * before running the parabola, so it fires at most once per post.
     */
    private Runnable mTest = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);
            mImageLoop();
        }
    };

    /**
     * A new ParabolaHelper is set up from the target container to the fake target view. When it
     * finishes, it is stopped and cleared before the avatar pulse, so finish() and the error path
     * find null. The progress wheel is hidden as the parabola starts.
     */
    private void mImageLoop() {
        AppLog.e("## mImageLoop ##");
        mParabolaHelper = new ParabolaHelper();
        mParabolaHelper.init(mTargetViewContainer, mFakeTargetView);
        mParabolaHelper.setOnParabolaListener(new ParabolaHelper.OnParabolaListener() {
            @Override
            public void onFinish() {
                mParabolaHelper.stop();
                mParabolaHelper = null;
                yoWeShotIt(mTargetImg);
            }
        });
        mParabolaHelper.start();
        mProgressWheel.stopSpinning();
        mProgressWheel.setVisibility(View.GONE);
    }

    /**
     * Scales the view to 0.8, then overshoots back to 1 with tension 3, then reports RESULT_OK and
     * leaves. Calling setListener again on the same ViewPropertyAnimator replaces the first
     * listener, so the first end handler does not run a second time.
     */
    private void yoWeShotIt(final View target) {
        target.animate()
                .scaleX(0.8f)
                .scaleY(0.8f)
                .setListener(new AnimationListenerHelper.WithEndActionListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        target.animate().scaleX(1f).scaleY(1f)
                                .setInterpolator(new OvershootInterpolator(3f))
                                .setListener(new AnimationListenerHelper.WithEndActionListener() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        setResult(RESULT_OK);
                                        onBackPressed();
                                    }
                                });

                    }
                });
    }

    /**
     * Kept in a field because Picasso holds targets weakly, and a local target could be collected
     * before the image arrives.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Picasso's shared cached bitmap: not the screen's to recycle.
            mTargetGift.setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Called when the coin's move onto the target ends. It hides the coin, shows the gift image on
     * the target, spins the wheel and posts the request.
     */
    private void sendGiftNow() {

        AppLog.e("## sendGiftNow ##");

        if (!mSendingNow) {

            // The analytics event records the sender's member id, the target member id and the
            // gift id as a string.
            MixPanelHelper.get().event("SEND_GIFT"
                    , new MixPanelHelper.MixJsonBuilder().add("USER", AppConfig.sSelfMemberDetail.member_id)
                            .add("TARGET_MEMBER", mTargetId)
                            .add("GIFT_ID", Integer.toString(mGiftId)));

            mSendingNow = true;

            mTargetPointImg.animate().alpha(0);
            PicassoImageLoader.get().load(mGiftImgPath).into(target);

            mProgressWheel.setVisibility(View.VISIBLE);
            mProgressWheel.spin();

            BaseApi.Api api = FWApi.Apis.sendGift;
            // The builder is sized from the API's parameter count. Values are added in the order
            // access token, gift id, target member id.
            BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());

            paramValuesBuilder.add(AppConfig.getAccessToken())
                    .add(mGiftId + "")
                    .add(mTargetId);

            // Logs the URL and parameters without the timestamp, for debugging.
            AppLog.d(api.getApiUrlWithoutAppendCurrentTimeMillis() + " , " + paramValuesBuilder.createParamStringWithoutTimeMillis(api));

            FWApi.get().postJsonObjectRequest(TAG, api, paramValuesBuilder.create(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            AppLog.e("response " + response.toString());
                            // The notification goes out for every parsed response, before the
                            // status is checked.
                            LuvLineNotificationCenter.notify(GiftSendFriendActivity.this, "PERSONAL_INFO");

                            try {
                                // On success, the remaining animation waits 300 ms.
                                if (FWApi.isSuccess(response.getString("status"))) {

                                    mHandler.postDelayed(mTest, 300);

                                } else {
                                    final String error = response.getString("msg");
                                    AppLog.e(error);
                                    // The wheel stops, the coin goes back and the refusal is shown.
                                    mProgressWheel.stopSpinning();
                                    mProgressWheel.setVisibility(View.GONE);
                                    mTargetPointImg.animate().x(mDragX).y(mDragY).alpha(1f).setDuration(350);
                                    // A NOT_ENOUGH_POINT message, in any letter case, is replaced
                                    // by the localized no_point string; any other server message
                                    // is shown as is. Touch stays disabled after a refusal.
                                    showErrorDialog("NOT_ENOUGH_POINT".equalsIgnoreCase(error) ? getString(R.string.no_point) : error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    , new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // A network error stops any parabola and resets the coin and the gift
                            // image. It then re-enables touch, fades the title, arrow and close
                            // button back in, and leaves the screen.
                            Toast.makeText(GiftSendFriendActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                            if (mParabolaHelper != null) {
                                mParabolaHelper.stop();
                                mParabolaHelper = null;
                            }

                            mProgressWheel.stopSpinning();
                            mProgressWheel.setVisibility(View.GONE);
                            mTargetPointImg.animate().x(mDragX).y(mDragY).alpha(1f).setDuration(350);
                            mTargetGift.setImageResource(R.drawable.icon_shop);
                            mRootLayout.setCanTouchObject(true);
                            onViewDrop();
                            onBackPressed();
                        }
                    });
        }
    }

    /**
     * Runs the blur off the main thread; the result is applied in onPostExecute.
     */
    private void showBlurImageBackground() {
        new BlurContentBackgorund(GiftSendFriendActivity.this).execute();

    }

    /**
     * Builds the blurred backdrop from the image at the app's temp image path.
     */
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
            Bitmap bitmap = null;
            try {
                String filePath = FileHelper.getTempImageFilePath(mContenxt);
                int exifOrientation = BitmapHelper.getImageOrientation(filePath);
                // The image is decoded to about half the screen width in both dimensions and
                // rotated by the EXIF angle; it is then blurred with radius 6.
                bitmap = BitmapHelper.decodeFromFile(mContenxt
                        , filePath
                        , ScreenHelper.getScreenWidth() / 2
                        , ScreenHelper.getScreenWidth() / 2
                        , BitmapHelper.getAngleFromOrientation(exifOrientation)
                        , true);
                bitmap = BlurImageHelper.fastblur(bitmap, 6);
            } catch (NullPointerException ex) {

            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The blurred image is stored, handed to addBitmapToList and shown as the background.
            // The fake background then fades to 0.9 alpha over 200 ms.
            mCurrentBackgroundBitmap = bitmap;
            addBitmapToList(mCurrentBackgroundBitmap);
            ((ImageView) findViewById(R.id.giftsend_bg)).setImageBitmap(mCurrentBackgroundBitmap);
            findViewById(R.id.giftsend_fakebg).animate().alpha(0.9f).setDuration(200).setStartDelay(1);
        }
    }

    /**
     * After a 50 ms delay, the view becomes visible and shrinks to half size. When the shrink
     * ends, it bounces back to full size. The listener is cleared first so that the bounce's own
     * end does not run this handler again and loop.
     */
    private void overShootView(View view) {
        view.animate().setDuration(OVERSHOCK_SCALE_DOWN_DURATION).scaleX(OVERSHOCK_SCALE_DOWN_PERCENTAGE).scaleY(OVERSHOCK_SCALE_DOWN_PERCENTAGE)
                .setListener(new AnimationListenerHelper.WithEndActionListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                        view.animate().setListener(null).setInterpolator(new BounceInterpolator()).scaleX(1f).scaleY(1f).setDuration(OVERSHOCK_DURATION);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        view.setVisibility(View.VISIBLE);
                    }
                }).setStartDelay(50);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
        if (mParabolaHelper != null) {
            mParabolaHelper.stop();
            mParabolaHelper = null;
        }
    }

}
