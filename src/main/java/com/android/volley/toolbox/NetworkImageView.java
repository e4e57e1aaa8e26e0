package com.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.android.volley.VolleyError;

/**
 * The app's own NetworkImageView, in Volley's package so it takes the place of Volley's class:
 * an ImageView that shows the image at a URL through an ImageLoader, with a default image while
 * it loads and an error image when it fails. It adds NetworkImageViewCallBack, which tells when
 * a downloaded bitmap has been set or the load has failed.
 */
public class NetworkImageView extends ImageView {

    /**
     * onSuccess runs after a loaded bitmap has been set on the view; onError when the load
     * failed.
     */
    public interface NetworkImageViewCallBack {
        void onSuccess();

        void onError(VolleyError error);
    }

    private String mUrl;
    private int mDefaultImageId;
    private int mErrorImageId;
    private ImageLoader mImageLoader;
    private ImageLoader.ImageContainer mImageContainer;
    private NetworkImageViewCallBack mNetworkImageViewCallBack;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the image at url, loaded through imageLoader. The request is made once the view has
     * a size (or wraps its content); a null or empty url shows the default image.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        loadImageIfNecessary(false);
    }

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    public void setNetworkImageViewCallBack(NetworkImageViewCallBack callBack) {
        mNetworkImageViewCallBack = callBack;
    }

    /**
     * Starts the request for mUrl unless it is already shown or on its way.
     *
     * @param isInLayoutPass true when called from onLayout, where the bitmap of a cache hit
     *                       must not be set right away (it would request another layout)
     */
    void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();
        boolean wrapWidth = false;
        boolean wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == LayoutParams.WRAP_CONTENT;
        }
        boolean wrapBoth = wrapWidth && wrapHeight;
        // No size yet and nothing to wrap: wait for the layout pass.
        if (width == 0 && height == 0 && !wrapBoth) {
            return;
        }

        if (TextUtils.isEmpty(mUrl)) {
            cancelRequest();
            showDefaultImage();
            return;
        }

        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                return;
            }
            cancelRequest();
            showDefaultImage();
        }

        // A dimension that wraps its content is decoded at full size.
        int maxWidth = wrapWidth ? 0 : width;
        int maxHeight = wrapHeight ? 0 : height;

        mImageContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                if (isImmediate && isInLayoutPass) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                    if (mNetworkImageViewCallBack != null) {
                        mNetworkImageViewCallBack.onSuccess();
                    }
                } else if (mDefaultImageId != 0) {
                    setImageResource(mDefaultImageId);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
                if (mNetworkImageViewCallBack != null) {
                    mNetworkImageViewCallBack.onError(error);
                }
            }
        }, maxWidth, maxHeight, getScaleType());
    }

    private void cancelRequest() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
    }

    private void showDefaultImage() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        loadImageIfNecessary(true);
    }

    /**
     * A detached view drops its request and bitmap; the image is loaded again if the view comes
     * back and is laid out.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            setImageBitmap(null);
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
