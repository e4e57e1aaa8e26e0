/*
 * Draws a bitmap through a shader onto a circle centred in the drawable's bounds, plus an optional
 * stroked ring. onBoundsChange works out the centre, radius and shader matrix that draw uses, so
 * until bounds are set the centre and radius stay 0. A zero border width skips the ring and gives
 * the image the full radius.
 */
package com.fw.luvline.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to the largest circle that fits the bounds (centre crop), optionally
 * inside a ring of the given width and colour.
 */
public class RoundedAvatarDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private final Matrix mShaderMatrix = new Matrix();
    private final float mBorderWidth;

    private float mCenterX;
    private float mCenterY;
    private float mRadius;

    public RoundedAvatarDrawable(Bitmap bitmap) {
        this(bitmap, 0f, 0);
    }

    /**
     * @param borderWidth ring width in pixels; 0 draws no ring
     * @param borderColor ring colour
     */
    public RoundedAvatarDrawable(Bitmap bitmap, float borderWidth, int borderColor) {
        mBitmap = bitmap;
        mBorderWidth = borderWidth;

        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        // CLAMP repeats edge pixels beyond the bitmap, though the centre crop in onBoundsChange
        // keeps the circle inside the scaled bitmap.
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(borderWidth);
        mBorderPaint.setColor(borderColor);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mCenterX = bounds.exactCenterX();
        mCenterY = bounds.exactCenterY();
        float diameter = Math.min(bounds.width(), bounds.height());
        mRadius = diameter / 2f;

        // Scale the bitmap so its shorter side covers the circle, and centre it.
        float scale = diameter / Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate(mCenterX - mBitmap.getWidth() * scale / 2f,
                mCenterY - mBitmap.getHeight() * scale / 2f);
        mPaint.getShader().setLocalMatrix(mShaderMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        // With a ring the image radius shrinks by the full width, and the stroke, centred half a
        // width in, ends at the outer edge: radius 25 and width 4 put the image within 21 and the
        // ring from 21 to 25.
        if (mBorderWidth > 0) {
            canvas.drawCircle(mCenterX, mCenterY, mRadius - mBorderWidth, mPaint);
            canvas.drawCircle(mCenterX, mCenterY, mRadius - mBorderWidth / 2f, mBorderPaint);
        } else {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        // Both paints take the same alpha so the ring fades with the image; the redraw is skipped
        // when the image paint already has that alpha.
        if (mPaint.getAlpha() != alpha) {
            mPaint.setAlpha(alpha);
            mBorderPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
