/*
 * ImageView that loads remote images through PicassoImageLoader, either from a single URL or in
 * two stages, where a fast preview URL loads first and its success callback then loads the real
 * URL at the view's size. Every image setter sets mBlockLayout around the super call, so
 * requestLayout calls made while content changes are dropped outside edit mode. mLastTimestamp is
 * shared by both stages for timing logs, and isLoadFullPic is read in the callback to decide
 * whether the second stage runs.
 */
package com.fw.luvline.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fw.luvline.R;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.datamanager.LogController;
import com.fw.luvline.utils.PicassoImageLoader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import java.util.concurrent.TimeUnit;

public class FastImageImageView extends ImageView {
    private RequestCreator mRequestCreator;
    private boolean mBlockLayout;
    private int mDefaultImageRes;
    /**
     * Gates l_time; while false no timing lines are logged.
     */
    private boolean isDebug = false;


    /**
     * Start time of the current load stage; set when the fast load starts and reset when the full
     * load starts, so each logged duration covers one stage.
     */
    private long mLastTimestamp;
    /**
     * Read when the fast image succeeds, not when loading starts, so a change made in between
     * still takes effect for that load.
     */
    private boolean isLoadFullPic = true;

    /**
     * Starts empty, so the first non-empty URL passed through checkUrlProcess counts as a change
     * and cancels any pending request.
     */
    private String mRequestUrl = "";
    public FastImageImageView(Context context) {
        super(context);
        init();
    }

    public FastImageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FastImageImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (isInEditMode()) {

        }

    }

    /**
     * Logs the milliseconds since mLastTimestamp; toMillis on a millisecond value returns it
     * unchanged, so a start at 1000 and a call at 1250 logs "key , 250ms".
     */
    private void l_time(String key){
        if (isDebug){
            AppLog.i(key + " , "+ TimeUnit.MILLISECONDS.toMillis(SystemClock.elapsedRealtime() - mLastTimestamp) + "ms");
        }
    }

    @Override public void requestLayout() {
        if (!isInEditMode()) {
            // Layout requests made while an image setter is running are dropped; in edit mode
            // every request passes through.
            if (!mBlockLayout) {
                super.requestLayout();
            }
        } else {
            super.requestLayout();
        }

    }

    @Override public void setImageURI(Uri uri) {
        if (isInEditMode()) {
            super.setImageURI(uri);
        } else {
            // Changing the content can make ImageView request a layout; with the flag set that
            // request is dropped, and it is cleared right after so later callers can still request
            // layout.
            mBlockLayout = true;
            super.setImageURI(uri);
            mBlockLayout = false;
        }
    }

    @Override public void setImageDrawable(Drawable drawable) {
        if (isInEditMode()) {
            super.setImageDrawable(drawable);
        } else {
            mBlockLayout = true;
            super.setImageDrawable(drawable);
            mBlockLayout = false;
        }
    }

    @Override public void setImageResource(int resId) {
        if (isInEditMode()) {
            super.setImageResource(resId);
        } else {
            mBlockLayout = true;
            super.setImageResource(resId);
            mBlockLayout = false;
        }
    }

    @Override public void setImageBitmap(Bitmap bm) {
        if (isInEditMode()) {
            super.setImageBitmap(bm);
        } else {
            mBlockLayout = true;
            super.setImageBitmap(bm);
            mBlockLayout = false;
        }
    }

    public void setGetFullSize(boolean isFullSize){
        isLoadFullPic = isFullSize;
    }

    public void setmDefaultImageRes(int mDefaultImageRes) {
        this.mDefaultImageRes = mDefaultImageRes;
    }

    /**
     * Shows the default resource and then cancels any pending request for this view, so a late
     * result cannot replace the default.
     */
    public void reset(){
        setImageResource(mDefaultImageRes);
        PicassoImageLoader.get().cancelRequest(this);
    }

    /**
     * A non-null URL that differs from mRequestUrl, ignoring case, cancels any pending request for
     * this view and records the new URL. A null URL also cancels any pending request.
     */
    private void checkUrlProcess(String newUrl)
    {
        if (newUrl != null)
        {
            if (!mRequestUrl.equalsIgnoreCase(newUrl))
            {
                PicassoImageLoader.get().cancelRequest(this);
                mRequestUrl = newUrl;
            }
            else
            {
                // Same URL apart from case: nothing is cancelled, but the new spelling is stored.
                mRequestUrl = newUrl;
            }

        }
        else
        {
            PicassoImageLoader.get().cancelRequest(this);
        }
    }
    /**
     * Single-stage load: cancels on URL change, clears the image for null, and otherwise loads
     * with mDefaultImageRes as the placeholder; the callback only logs.
     */
    public void setImageUrl(String realImageUrl)
    {
        checkUrlProcess(realImageUrl);
        if (realImageUrl == null)
        {
            // Goes through the overridden setImageBitmap, so clearing also skips the layout
            // request.
            setImageBitmap(null);
        }
        else
        {
            if (TextUtils.isEmpty(realImageUrl))
            {
                // An empty URL is swapped for a fixed address so load() is never given an empty
                // string and the request simply fails to the placeholder.
                realImageUrl = "http://www.dummysite12345678.com/";
            }
            if (null == PicassoImageLoader.get())
                AppLog.e("PicassoImageLoader.get() == null");
            AppLog.e("## Gift Image : setImageUrl now ");
            PicassoImageLoader.get()
                    .load(realImageUrl).placeholder(mDefaultImageRes)
                    .into(this
                            , new Callback() {
                                @Override
                                public void onSuccess() {
                                    AppLog.d("## Gift Image : Success");
                                }

                                @Override
                                public void onError() {
                                    AppLog.d("## Gift Image : Fail");
                                }
                            }
                    );

        }
    }
    /**
     * Two-stage load: the fast URL, or the real URL when the fast one is null, is loaded first,
     * and ImageCallBack starts the full load on success.
     */
    public void setImageUrl(final String fastImageUrl, final String realImageUrl, final ProgressBar bar) {
        mLastTimestamp = SystemClock.elapsedRealtime();
        l_time(getClass().getName() + " start load fast image ");

        // Set directly instead of through checkUrlProcess, so this path records the URL without
        // cancelling anything itself.
        mRequestUrl = realImageUrl;
        // load the fast (preview) image first; the callback then loads the full image
        PicassoImageLoader.get()
                .load(fastImageUrl == null ? realImageUrl : fastImageUrl).placeholder(mDefaultImageRes)
                .placeholder(mDefaultImageRes)
                .into(this
                        , new ImageCallBack(this, realImageUrl,bar));




    }


    /**
     * Carries the real URL and the progress bar from the first stage into the second; it is an
     * inner class so it can read isLoadFullPic and mLastTimestamp.
     */
    private class ImageCallBack implements Callback {
        ImageView mImageView;
        ProgressBar mBar;
        String mRealImageUrl;
        public ImageCallBack(ImageView img, String _realImageUrl, final ProgressBar bar ) {
            mRealImageUrl = _realImageUrl;
            mImageView = img;
            mBar = bar;
        }


        @Override
        public void onSuccess() {
            l_time(getClass().getName() + " end load fast image ");
            LogController.logSpeed("IMAGE_LOAD_CHATROOM_S", TimeUnit.MILLISECONDS.toMillis(SystemClock.elapsedRealtime() - mLastTimestamp));


            // With full loading off, the fast image is the final one and the bar is hidden here.
            if(!isLoadFullPic)
            {
                mBar.setVisibility(View.GONE);
                return ;
            }

            // An unmeasured view reports 0, so each side falls back to chatroom_chat_image_size on
            // its own; a width of 0 and height of 300 gives the dimension by 300.
            int width = FastImageImageView.this.getWidth();
            if (width <= 0)
            {
                width = FastImageImageView.this.getResources().getDimensionPixelSize(R.dimen.chatroom_chat_image_size);
            }

            int height = FastImageImageView.this.getHeight();
            if (height <= 0)
            {
                height = FastImageImageView.this.getResources().getDimensionPixelSize(R.dimen.chatroom_chat_image_size);
            }



            l_time(getClass().getName() + " start load full image ");
            mLastTimestamp = SystemClock.elapsedRealtime();
            // The current drawable, which is the fast image, is the placeholder so the preview
            // stays visible; resize then centerCrop fills exactly width by height.
            PicassoImageLoader.get()
                    .load(mRealImageUrl).placeholder(mImageView.getDrawable())
                    .resize(width, height)
                    .centerCrop()
                    .into(mImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            l_time(getClass().getName() + " end load full image ");
                            mBar.setVisibility(View.GONE);
                            LogController.logSpeed("IMAGE_LOAD_CHATROOM_F", TimeUnit.MILLISECONDS.toMillis(SystemClock.elapsedRealtime() - mLastTimestamp));
                        }

                        @Override
                        public void onError() {
                            mBar.setVisibility(View.GONE);
                            l_time(getClass().getName() + " end load full image error ");
                        }
                    });

        }

        /**
         * If the fast image fails, the bar is hidden and no full load is attempted.
         */
        @Override
        public void onError() {
            mBar.setVisibility(View.GONE);

            l_time(getClass().getName() + " end load fast image error");

        }

    }
}
