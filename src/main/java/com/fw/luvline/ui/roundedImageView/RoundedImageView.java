package com.fw.luvline.ui.roundedImageView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.fw.luvline.ui.BlurNetworkImageView;

/**
 * NetworkImageView drawn with rounded corners. Its loaded image can be shown blurred with
 * setBlurEffect(true), for example a photo that is still locked; blurring is off until then.
 */
public class RoundedImageView extends BlurNetworkImageView {
    private static final float CORNER_RADIUS_DP = 8f;

    private final Path mClipPath = new Path();
    private float mCornerRadius;

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mCornerRadius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
        setBlurred(false);
    }

    /**
     * Blurs the image or shows it sharp. It applies to the image already shown too.
     */
    public void setBlurEffect(boolean blur) {
        setBlurred(blur);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mClipPath.reset();
        mClipPath.addRoundRect(new RectF(0, 0, w, h), mCornerRadius, mCornerRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
