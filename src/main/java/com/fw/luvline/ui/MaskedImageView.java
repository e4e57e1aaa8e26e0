/*
 * Turns the view's own drawn content into an ALPHA_8 mask once the view has a size, then draws
 * that mask on each frame with a paint whose shader is either a given bitmap or a static
 * background shader built from an activity's window background. drawMask records the request, and
 * setupMask runs right away if layout has happened or else from the global-layout listener added
 * in onAttachedToWindow. Setup runs at most once per instance, and after the mask is captured the
 * image is removed so only the mask is painted. sBgShader and sColorFilter are static and shared
 * by all instances.
 */
package com.fw.luvline.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.fw.luvline.R;
import com.fw.luvline.commonUtils.ScreenHelper;

/**
 * ImageView that turns its own content into an alpha mask and draws it filled with a background shader.
 */
public class MaskedImageView extends ImageView {
    private ColorFilter mColorFilter;

    /**
     * Null means the shared sBgShader fills the mask.
     */
    private Bitmap mTargetBitmap;
    private final Paint mPaint = new Paint();

    /**
     * Used only to build sBgShader during setup; clear drops it.
     */
    private Activity mActivity;

    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Bitmap mMask;

    /**
     * Setup needs both this and mMaskRequested, so whichever of layout or drawMask comes last
     * triggers it.
     */
    private boolean mViewLayoutFinish;
    private boolean mMaskSetupFinish;
    private boolean mMaskRequested;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;


    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode())
        {
            return;
        }
        // Null until setup has run, after clear, or when the view had no size; then only the
        // normal content is drawn.
        if (mMask != null) {
            canvas.drawBitmap(mMask, 0, 0, mPaint);
        }
    }

    /**
     * The mask needs a laid-out size, so it is built on the first global layout. The listener
     * stays registered while attached and fires on every layout, but mMaskSetupFinish limits setup to once.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                mViewLayoutFinish = true;
                if (!mMaskSetupFinish && mMaskRequested)
                {
                    setupMask();
                }


            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override protected void onDetachedFromWindow() {
        // Removes the listener added on attach so it does not fire after the view leaves the
        // window.
        getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
        super.onDetachedFromWindow();
    }




    /**
     * Recycles the mask; mMaskSetupFinish stays true, so a later drawMask does not rebuild it.
     */
    public void clear() {
        if (mMask != null) {
            mMask.recycle();

            mMask = null;
        }
        mActivity = null;
    }

    /**
     * use current activity background as bright side
     * @param act activity whose window background is used
     */
    public void drawMask(Activity act)
    {
        mActivity = act;
        // Built once and shared; white with DST_OUT is applied to the mask paint.
        if (sColorFilter == null) {
            sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.DST_OUT);
        }
        drawMask(null, sColorFilter);
    }

    /**
     *
     * @param bitmap bright background bitmap; if null the shared background shader is used
     * @param colorFilter color filter applied to the mask paint, may be null
     */
    public void drawMask(Bitmap bitmap, ColorFilter colorFilter) {
        mTargetBitmap = bitmap;
        mColorFilter = colorFilter;
        mMaskRequested = true;

        // Before the first layout the view has no size, so setup is left to the layout listener.
        if (mViewLayoutFinish) {

            setupMask();
            
        }

    }

    private void setupMask() {
        if (!mMaskSetupFinish) {

            // Set first so a layout that fires during setup cannot start it again.
            mMaskSetupFinish = true;
            // Must run before createShader, which reads sBgShader when no target bitmap was given.
            setupMaskViewShader();
            if (mColorFilter != null)
            {
                mPaint.setColorFilter(mColorFilter);
            }


            createShader();


            // mMask is still null during this draw, so onDraw paints only the ImageView content
            // into the mask.
            mMask = convertToAlphaMask(this);
        }
    }

    private void createShader() {
        final Shader shader;
        if (mTargetBitmap == null)
        {
            shader = sBgShader;
        }
        else
        {
            shader = createShader(mTargetBitmap);
        }
        mPaint.setShader(shader);
    }


    private static Shader createShader(Bitmap bitmap) {
        Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        return shader;
    }


    /**
     * Returns null when either side is 0; ALPHA_8 keeps only the alpha of what the view draws, and
     * the image is then cleared so it is no longer drawn under the mask.
     */
    private static Bitmap convertToAlphaMask(View view) {
        Bitmap mask = null;
        int width = view.getWidth();
        int height = view.getHeight();
        if (width != 0 && height != 0) {
            mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            Canvas c = new Canvas(mask);
            view.draw(c);
            if (view instanceof ImageView)
            {
                ((ImageView)view).setImageBitmap(null);

            }
        }

        return mask;
    }

    /**
     * Replaces the shader for all instances, but a paint keeps the shader it got at setup, so only
     * later setups use the new one.
     */
    public static void setBgShader(Bitmap bm)
    {
        sBgShader = createShader(bm);
    }
    private static Shader sBgShader;
    private static ColorFilter sColorFilter;

    /**
     * builds the shared background shader from the activity window background
     */
    private void setupMaskViewShader() {
        if (mActivity != null)
        {
            // Built only for the first activity seen; later activities reuse it until setBgShader
            // replaces it.
            if (sBgShader == null) {
                Drawable d = mActivity.getWindow().getDecorView().getBackground();
                // Bitmap is 90% of screen width by 50% of height, so a 1080 by 1920 screen gives
                // 972 by 960 in RGB_565, which has no alpha.
                int w = (int) (ScreenHelper.getScreenWidth() * 0.9f);
                int h = (int) (ScreenHelper.getScreenHeight() * 0.5f);
                Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                Canvas c = new Canvas(b);
                d.draw(c);

                setBgShader(b);
            }
        }
    }
}
