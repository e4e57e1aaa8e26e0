package com.fw.luvline.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.fw.luvline.utils.BlurImageHelper;

/**
 * NetworkImageView that shows each loaded bitmap blurred. The bitmap is shrunk before blurring,
 * which both speeds the blur up and widens it. Default and error images are shown as they are.
 */
public class BlurNetworkImageView extends NetworkImageView {
    private static final int BLUR_RADIUS = 8;
    private static final int DOWNSCALE_FACTOR = 4;

    /**
     * The last loaded bitmap before blurring, so the blur can be switched on or off later.
     */
    private Bitmap mSourceBitmap;
    private boolean isBlurred = true;

    public BlurNetworkImageView(Context context) {
        super(context);
    }

    public BlurNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Switches the blur; the current loaded bitmap is shown again with the new setting.
     */
    protected void setBlurred(boolean blurred) {
        if (isBlurred != blurred) {
            isBlurred = blurred;
            if (mSourceBitmap != null) {
                setImageBitmap(mSourceBitmap);
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap((bm != null && isBlurred) ? blur(bm) : bm);
        // Set after the call, since setImageDrawable clears it.
        mSourceBitmap = bm;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        mSourceBitmap = null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        mSourceBitmap = null;
        super.setImageResource(resId);
    }

    private static Bitmap blur(Bitmap source) {
        int width = Math.max(1, source.getWidth() / DOWNSCALE_FACTOR);
        int height = Math.max(1, source.getHeight() / DOWNSCALE_FACTOR);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        return BlurImageHelper.fastblur(small, BLUR_RADIUS);
    }
}
