/*
 * Clips everything the layout draws, its background and children alike, to a rounded rectangle
 * path that is rebuilt on each size change.
 */
package com.fw.luvline.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout whose background and children are clipped to a rectangle with rounded corners.
 */
public class RoundedLayout extends LinearLayout {
    private static final float CORNER_RADIUS_DP = 8f;

    private final Path mClipPath = new Path();
    private float mCornerRadius;

    public RoundedLayout(Context context) {
        super(context);
        init();
    }

    public RoundedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mCornerRadius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
        // A layout with no background is otherwise drawn without calling draw, so the clip below
        // would be skipped.
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mClipPath.reset();
        // The radius is 8 dp, for example 24 px at density 3, and the path covers the whole view
        // from its own origin.
        mClipPath.addRoundRect(new RectF(0, 0, w, h), mCornerRadius, mCornerRadius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.draw(canvas);
        // Restoring undoes the clip so what the parent draws afterwards is not cut.
        canvas.restoreToCount(saveCount);
    }
}
