/*
 * Sizes a Volley NetworkImageView from a stored ratio. setHeightRatio keeps the ratio and requests
 * a layout, and onMeasure derives the height from the offered width, so while the ratio is above 0
 * the view's size does not depend on the image it shows.
 */
package com.fw.luvline.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Volley NetworkImageView whose height is its width times a ratio. A ratio of 0 leaves the normal
 * measuring in place.
 */
public class DynamicHeightNetworkImageView extends NetworkImageView {

    private double mHeightRatio;

    public DynamicHeightNetworkImageView(Context context) {
        super(context);
    }

    public DynamicHeightNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicHeightNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHeightRatio(double ratio) {
        // An unchanged ratio causes no new layout pass.
        if (ratio != mHeightRatio) {
            mHeightRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeightRatio > 0.0) {
            // The spec's size is used whatever its mode, so an AT_MOST or UNSPECIFIED size is
            // taken as the exact width.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Width 480 with ratio 1.5 gives height 720, and any fraction is cut off.
            int height = (int) (width * mHeightRatio);
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
