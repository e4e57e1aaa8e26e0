package com.fw.luvline.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * LinearLayout that opens and closes by animating its height. expand() makes it VISIBLE and grows
 * it to its layout height (a fixed layout_height, or the height of its content); collapse() shrinks
 * it to nothing, makes it GONE and then tells the listener. The layout height is restored at the
 * end of each animation.
 */
public class ExpandableLinearLayout extends LinearLayout {
    private static final long ANIMATION_DURATION_MS = 300;

    /**
     * Told when a collapse has finished and the layout is GONE.
     */
    public interface OnExpandableLinearLayoutListener {
        void onCollapsed();
    }

    private ValueAnimator mAnimator;
    /**
     * The layout height from before the running animation, restored when it ends.
     */
    private int mLayoutHeight;

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing when the layout is already fully open.
     */
    public void expand() {
        if (getVisibility() == View.VISIBLE && mAnimator == null) {
            return;
        }
        int startHeight = getVisibility() == View.VISIBLE ? getHeight() : 0;
        startAnimation(startHeight, measureOpenHeight(), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                restoreLayoutHeight();
            }
        });
        setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when the layout is already GONE.
     */
    public void collapse(final OnExpandableLinearLayoutListener listener) {
        if (getVisibility() == View.GONE) {
            return;
        }
        startAnimation(getHeight(), 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
                restoreLayoutHeight();
                if (listener != null) {
                    listener.onCollapsed();
                }
            }
        });
    }

    /**
     * The fixed layout height if there is one, otherwise the content's height at the parent's
     * width.
     */
    private int measureOpenHeight() {
        int layoutHeight = mAnimator != null ? mLayoutHeight : getLayoutParams().height;
        if (layoutHeight >= 0) {
            return layoutHeight;
        }
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (getParent() instanceof View) {
            View parent = (View) getParent();
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            if (getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
                width -= lp.leftMargin + lp.rightMargin;
            }
            if (width > 0) {
                widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
        }
        measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }

    private void startAnimation(int fromHeight, int toHeight, AnimatorListenerAdapter endListener) {
        if (mAnimator != null) {
            // The cancelled animation's end actions do not run; its saved layout height is kept.
            ValueAnimator running = mAnimator;
            mAnimator = null;
            running.removeAllListeners();
            running.cancel();
        } else {
            mLayoutHeight = getLayoutParams().height;
        }
        final ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = fromHeight;
        setLayoutParams(lp);

        final ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animator) {
                    mAnimator = null;
                }
            }
        });
        animator.addListener(endListener);
        mAnimator = animator;
        animator.start();
    }

    private void restoreLayoutHeight() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = mLayoutHeight;
        setLayoutParams(lp);
    }
}
