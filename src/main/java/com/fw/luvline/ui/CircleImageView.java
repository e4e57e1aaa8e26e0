/*
 * Image view built on Volley's NetworkImageView whose setImageBitmap override can pad each
 * incoming bitmap and then shows it through a RoundedAvatarDrawable, with or without a border
 * color. The border and padding flags are read only when a bitmap arrives, so setBorder and
 * setPaddingBitmap must be called before the image is set to affect it.
 */
package com.fw.luvline.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.fw.luvline.R;
import com.fw.luvline.commonUtils.BitmapHelper;

public class CircleImageView extends NetworkImageView {
    private RoundedAvatarDrawable mRoundedAvatarDrawable;
    private static final int FADE_IN_TIME_MS = 250;
    private boolean mBlockLayout;
    private int mDefaultImageResource =  R.drawable.img_person_placeholder;

    /**
     * Chooses which RoundedAvatarDrawable constructor setImageBitmap uses; false gives the plain
     * one-argument form.
     */
    private boolean iswithBorder = false;
    /**
     * When true, every bitmap passed to setImageBitmap is padded by the margin_common_eight
     * dimension before wrapping.
     */
    private boolean isPaddingBitmap = false;



    public void setmDefaultImageResource(int mDefaultImageResource) {
        this.mDefaultImageResource = mDefaultImageResource;
    }


    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (isInEditMode()) {

        }

    }

    public void setBorder(boolean iswithBordar) {
        this.iswithBorder = iswithBordar;

    }


    public void setPaddingBitmap(boolean paddingBitmap) {
        this.isPaddingBitmap = paddingBitmap;

    }

    /**
     * Pads once here and then goes through setImageBitmap, so with isPaddingBitmap also true the
     * bitmap is padded a second time.
     */
    public void setPaggingImageBitmap(Bitmap b) {
        Bitmap bitmap = BitmapHelper.padBitmap(b, getResources().getDimensionPixelSize(R.dimen.margin_common_eight));
        setImageBitmap(bitmap);
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
            // A null bitmap is ignored, so the current drawable stays on screen instead of being
            // cleared.
            if (bm != null) {
                if (isPaddingBitmap)
                {
                    bm = BitmapHelper.padBitmap(bm, getResources().getDimensionPixelSize(R.dimen.margin_common_eight));
                }
                // With the border on, the drawable gets 6.0f and the l_green color as extra
                // arguments; the padded bitmap from the step above is what gets wrapped.
                if (iswithBorder) {
                    int color = getResources().getColor(R.color.l_green);
                    mRoundedAvatarDrawable = new RoundedAvatarDrawable(bm, 6.0f, color);
                } else {
                    mRoundedAvatarDrawable = new RoundedAvatarDrawable(bm);
                }
                setImageDrawable(mRoundedAvatarDrawable);
            }
    }


}
