/*
 * Draws a spinner that fits a circle inside its padding and redraws itself frame after frame while
 * spinning. spin() and stopSpinning() only set a flag and request a draw. onDraw does the turning:
 * it advances the arc by the time since the previous frame and asks for the next frame only while
 * the flag is set. The arc's angle is kept across stops, so the next spin resumes where the arc
 * stopped.
 */
package com.fw.luvline.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate circular spinner: a light full circle (the rim) with an arc that turns around it
 * while spin() is in effect. stopSpinning() stops the arc where it is and hides it.
 */
public class ProgressWheel extends View {
    private static final int BAR_COLOR = 0xFF00DABC;
    private static final int RIM_COLOR = 0x44000000;
    private static final float BAR_WIDTH_DP = 4f;
    private static final float BAR_LENGTH_DEGREES = 90f;
    /**
     * Turning speed of the arc.
     */
    private static final float DEGREES_PER_SECOND = 360f;

    private final Paint mBarPaint = new Paint();
    private final Paint mRimPaint = new Paint();
    private final RectF mCircleBounds = new RectF();
    private float mBarWidth;

    private boolean isSpinning = false;
    private float mProgress = 0f;
    /**
     * Uptime of the last frame drawn while spinning; onDraw turns the arc by the time since it.
     */
    private long mLastTimeAnimated;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBarWidth = BAR_WIDTH_DP * getResources().getDisplayMetrics().density;

        mBarPaint.setColor(BAR_COLOR);
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setStrokeWidth(mBarWidth);

        mRimPaint.setColor(RIM_COLOR);
        mRimPaint.setAntiAlias(true);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(mBarWidth);
    }

    /**
     * Starts turning the arc. Calling it while already spinning changes nothing.
     */
    public void spin() {
        if (!isSpinning) {
            isSpinning = true;
            // Starting from now keeps the time since the last stop from being added to the angle
            // on the first frame.
            mLastTimeAnimated = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    public void stopSpinning() {
        isSpinning = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a size from the layout the wheel is 48 dp across.
        int defaultSize = (int) (48 * getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentWidth = w - getPaddingLeft() - getPaddingRight();
        int contentHeight = h - getPaddingTop() - getPaddingBottom();
        // Shrinking by the stroke width keeps the stroke, which is centred on the circle's edge,
        // inside the padding: at 96 px with no padding and an 8 px bar the circle is 88 px across
        // at offset 4, so the stroke covers 0 to 96 px.
        float diameter = Math.min(contentWidth, contentHeight) - mBarWidth;
        float left = getPaddingLeft() + (contentWidth - diameter) / 2f;
        float top = getPaddingTop() + (contentHeight - diameter) / 2f;
        mCircleBounds.set(left, top, left + diameter, top + diameter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sweeping a full 360 degrees draws the whole rim under the arc.
        canvas.drawArc(mCircleBounds, 360, 360, false, mRimPaint);
        if (isSpinning) {
            long now = SystemClock.uptimeMillis();
            // At 360 degrees a second, a 16 ms frame turns the arc by 5.76 degrees; the modulo
            // keeps the angle between 0 and 360.
            mProgress = (mProgress + (now - mLastTimeAnimated) * DEGREES_PER_SECOND / 1000f) % 360f;
            mLastTimeAnimated = now;
            // drawArc counts angles from three o'clock, so subtracting 90 starts the arc at twelve
            // o'clock when the angle is 0.
            canvas.drawArc(mCircleBounds, mProgress - 90, BAR_LENGTH_DEGREES, false, mBarPaint);
            // Each spinning draw asks for the next one; once stopSpinning clears the flag no
            // further frame is requested and the loop ends.
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The time spent hidden does not count as turning.
        if (visibility == View.VISIBLE) {
            mLastTimeAnimated = SystemClock.uptimeMillis();
        }
    }
}
