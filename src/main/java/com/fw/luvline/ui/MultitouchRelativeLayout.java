package com.fw.luvline.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fw.luvline.R;

import java.util.ArrayList;

/**
 * RelativeLayout whose touch objects, the children marked app:layout_touchable="true", can be
 * picked up and dragged with a finger, and with a second finger scaled when zooming is on.
 * Views added with addInteceptView are drop targets, numbered from 0 in the order they were added:
 * while a dragged child moves onto one, OnViewIntersects.onResponse gets its number, and on release
 * onReleaseInInteracts gets the number of the target under the child, or -1 for none. A child
 * released away from every target slides back to its place in the layout when auto-back is on.
 * Touches on other children reach them as usual.
 */
public class MultitouchRelativeLayout extends RelativeLayout {

    /**
     * Told when a touch object is picked up.
     */
    public interface OnChildViewActiveListener {
        void onActive(View view);
    }

    /**
     * Told when the finger that dragged a touch object is lifted.
     */
    public interface OnTouchUpListener {
        void onResponse();
    }

    public interface OnViewIntersects {
        /**
         * The dragged child has moved onto drop target id.
         */
        void onResponse(int id);

        /**
         * The dragged child was released over drop target id, or -1 when over none.
         */
        void onReleaseInInteracts(int id);
    }

    private static final int NO_INTERSECT = -1;
    private static final long BACK_DURATION_MS = 250;
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 3f;

    private final ArrayList<View> mInterceptViews = new ArrayList<View>();
    private OnChildViewActiveListener mOnChildViewActiveListener;
    private OnTouchUpListener mOnTouchUpListener;
    private OnViewIntersects mOnViewIntersects;

    private boolean isZoomable = true;
    private boolean isAutoPointToTouch = false;
    private boolean isAutoBackToTouchPoint = false;
    private boolean isCanTouchObject = true;

    /**
     * The touch object being dragged, or null.
     */
    private View mActiveView;
    private int mActivePointerId;
    /**
     * Where the finger holds the active view, from the view's top left corner.
     */
    private float mTouchOffsetX;
    private float mTouchOffsetY;
    private int mCurrentIntersect = NO_INTERSECT;
    private float mStartSpan;
    private float mStartScale;

    private final Rect mActiveRect = new Rect();
    private final Rect mTargetRect = new Rect();
    private final int[] mLocation = new int[2];

    public MultitouchRelativeLayout(Context context) {
        super(context);
    }

    public MultitouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultitouchRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Whether a second finger scales the dragged child. On by default.
     */
    public void setZoomable(boolean zoomable) {
        isZoomable = zoomable;
    }

    /**
     * Whether a picked up child jumps to centre itself under the finger. Off by default.
     */
    public void setAutoPointToTouch(boolean autoPointToTouch) {
        isAutoPointToTouch = autoPointToTouch;
    }

    /**
     * Whether a child released away from every drop target slides back to its place. Off by
     * default.
     */
    public void setAutoBackToTouchPoint(boolean autoBackToTouchPoint) {
        isAutoBackToTouchPoint = autoBackToTouchPoint;
    }

    /**
     * Adds a drop target. Its number is the count of targets added before it.
     */
    public void addInteceptView(View view) {
        mInterceptViews.add(view);
    }

    public void setOnChildViewActiveListener(OnChildViewActiveListener listener) {
        mOnChildViewActiveListener = listener;
    }

    public void setOnTouchUpListener(OnTouchUpListener listener) {
        mOnTouchUpListener = listener;
    }

    public void setOnViewIntersects(OnViewIntersects listener) {
        mOnViewIntersects = listener;
    }

    /**
     * While false no touch object can be picked up.
     */
    public void setCanTouchObject(boolean canTouchObject) {
        isCanTouchObject = canTouchObject;
    }

    /**
     * Drops the drag in progress without reporting it and stops the children's slide-back
     * animations. Called when the screen stops.
     */
    public void onDestory() {
        mActiveView = null;
        mCurrentIntersect = NO_INTERSECT;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isTouchObject(child)) {
                child.animate().cancel();
            }
        }
    }

    private boolean isTouchObject(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams && ((LayoutParams) lp).touchable
                && !mInterceptViews.contains(child);
    }

    /**
     * The topmost visible touch object under the point.
     */
    private View findTouchObject(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && isTouchObject(child)
                    && x >= child.getX() && x < child.getX() + child.getWidth()
                    && y >= child.getY() && y < child.getY() + child.getHeight()) {
                return child;
            }
        }
        return null;
    }

    private boolean pickUp(MotionEvent ev) {
        if (!isCanTouchObject) {
            return false;
        }
        float x = ev.getX();
        float y = ev.getY();
        View view = findTouchObject(x, y);
        if (view == null) {
            return false;
        }
        view.animate().cancel();
        mActiveView = view;
        mActivePointerId = ev.getPointerId(0);
        mCurrentIntersect = NO_INTERSECT;
        mStartSpan = 0;
        if (isAutoPointToTouch) {
            view.setX(x - view.getWidth() / 2f);
            view.setY(y - view.getHeight() / 2f);
        }
        mTouchOffsetX = x - view.getX();
        mTouchOffsetY = y - view.getY();
        if (mOnChildViewActiveListener != null) {
            mOnChildViewActiveListener.onActive(view);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mActiveView = null;
            return pickUp(ev);
        }
        return mActiveView != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when the down was not taken in onInterceptTouchEvent and no child
                // wanted it.
                if (mActiveView == null) {
                    return pickUp(ev);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mActiveView != null && isZoomable && ev.getPointerCount() == 2) {
                    mStartSpan = span(ev);
                    mStartScale = mActiveView.getScaleX();
                }
                return mActiveView != null;
            case MotionEvent.ACTION_MOVE:
                if (mActiveView == null) {
                    return false;
                }
                if (isZoomable && ev.getPointerCount() >= 2 && mStartSpan > 0) {
                    float scale = mStartScale * span(ev) / mStartSpan;
                    scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
                    mActiveView.setScaleX(scale);
                    mActiveView.setScaleY(scale);
                } else {
                    int index = ev.findPointerIndex(mActivePointerId);
                    if (index < 0) {
                        return true;
                    }
                    mActiveView.setX(ev.getX(index) - mTouchOffsetX);
                    mActiveView.setY(ev.getY(index) - mTouchOffsetY);
                }
                int intersect = findIntersect(mActiveView);
                if (intersect != mCurrentIntersect) {
                    mCurrentIntersect = intersect;
                    if (intersect != NO_INTERSECT && mOnViewIntersects != null) {
                        mOnViewIntersects.onResponse(intersect);
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mActiveView != null) {
                    mStartSpan = 0;
                    // The drag goes on with a finger that is still down, held where it touches.
                    int upIndex = ev.getActionIndex();
                    int keepIndex = upIndex == 0 ? 1 : 0;
                    mActivePointerId = ev.getPointerId(keepIndex);
                    mTouchOffsetX = ev.getX(keepIndex) - mActiveView.getX();
                    mTouchOffsetY = ev.getY(keepIndex) - mActiveView.getY();
                }
                return mActiveView != null;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mActiveView == null) {
                    return false;
                }
                release();
                return true;
            default:
                return mActiveView != null;
        }
    }

    private void release() {
        View view = mActiveView;
        mActiveView = null;
        mCurrentIntersect = NO_INTERSECT;
        int intersect = findIntersect(view);
        if (intersect == NO_INTERSECT && isAutoBackToTouchPoint) {
            view.animate().translationX(0).translationY(0).setDuration(BACK_DURATION_MS);
        }
        if (mOnViewIntersects != null) {
            mOnViewIntersects.onReleaseInInteracts(intersect);
        }
        if (mOnTouchUpListener != null) {
            mOnTouchUpListener.onResponse();
        }
    }

    private static float span(MotionEvent ev) {
        float dx = ev.getX(0) - ev.getX(1);
        float dy = ev.getY(0) - ev.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The number of the first visible drop target the view overlaps on screen, or -1.
     */
    private int findIntersect(View view) {
        view.getLocationInWindow(mLocation);
        mActiveRect.set(mLocation[0], mLocation[1],
                mLocation[0] + (int) (view.getWidth() * view.getScaleX()),
                mLocation[1] + (int) (view.getHeight() * view.getScaleY()));
        for (int i = 0; i < mInterceptViews.size(); i++) {
            View target = mInterceptViews.get(i);
            if (target.getVisibility() != View.VISIBLE) {
                continue;
            }
            target.getLocationInWindow(mLocation);
            mTargetRect.set(mLocation[0], mLocation[1],
                    mLocation[0] + target.getWidth(), mLocation[1] + target.getHeight());
            if (Rect.intersects(mActiveRect, mTargetRect)) {
                return i;
            }
        }
        return NO_INTERSECT;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp instanceof RelativeLayout.LayoutParams) {
            return new LayoutParams((RelativeLayout.LayoutParams) lp);
        }
        if (lp instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) lp);
        }
        return new LayoutParams(lp);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * RelativeLayout parameters plus app:layout_touchable.
     */
    public static class LayoutParams extends RelativeLayout.LayoutParams {
        public boolean touchable;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.MultitouchRelativeLayout_Layout);
            touchable = a.getBoolean(R.styleable.MultitouchRelativeLayout_Layout_layout_touchable, false);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        // Keeps the rules and margins of a RelativeLayout.LayoutParams.
        public LayoutParams(RelativeLayout.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                touchable = ((LayoutParams) source).touchable;
            }
        }
    }
}
