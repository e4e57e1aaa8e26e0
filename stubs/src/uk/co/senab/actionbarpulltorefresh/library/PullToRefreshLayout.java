/*
 * Stand-in for the ActionBar-PullToRefresh library (uk.co.senab.actionbarpulltorefresh), which is
 * not served to this build. Written from the app's callers: a layout that wraps the pullable
 * content, set up through ActionBarPullToRefresh, with setRefreshing, setRefreshComplete and the
 * inherited setEnabled.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Wraps the content. A downward pull that starts on a pullable child which is already scrolled to
 * its top fills a bar along the top edge; releasing once the bar is full starts a refresh and calls
 * the listener's onRefreshStarted with that child. While refreshing, a segment sweeps along the bar
 * until setRefreshComplete or setRefreshing(false). Nothing can be pulled while the layout is
 * disabled or already refreshing.
 */
public class PullToRefreshLayout extends FrameLayout {
    private static final int BAR_HEIGHT_DP = 4;
    private static final int PULL_DISTANCE_DP = 120;
    private static final long SWEEP_DURATION_MS = 1000;
    private static final int DEFAULT_BAR_COLOR = 0xFF33B5E5;

    private final Paint mBarPaint = new Paint();
    private int mTouchSlop;
    private float mDensity;

    private boolean mAllChildrenArePullable;
    private OnRefreshListener mOnRefreshListener;

    private boolean mRefreshing;
    private long mRefreshStartTime;

    /**
     * Child under the finger at touch down, or null when the touch can not start a pull.
     */
    private View mPulledChild;
    /**
     * True once the touch has become a pull; this layout then owns the rest of the gesture.
     */
    private boolean mPulling;
    private float mDownX;
    private float mDownY;
    private float mPullProgress;

    public PullToRefreshLayout(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDensity = context.getResources().getDisplayMetrics().density;
        mBarPaint.setColor(DEFAULT_BAR_COLOR);
        mBarPaint.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
    }

    /**
     * Called by ActionBarPullToRefresh.SetupWizard.setup. The bar takes the activity theme's accent
     * colour when it has one.
     */
    void setup(Activity activity, boolean allChildrenArePullable, OnRefreshListener listener) {
        mAllChildrenArePullable = allChildrenArePullable;
        mOnRefreshListener = listener;
        if (activity != null) {
            TypedValue value = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                mBarPaint.setColor(value.data);
            }
        }
    }

    /**
     * Shows or hides the refreshing bar. It does not call the listener.
     */
    public void setRefreshing(boolean refreshing) {
        if (mRefreshing == refreshing) {
            return;
        }
        mRefreshing = refreshing;
        mPullProgress = 0;
        if (refreshing) {
            mRefreshStartTime = AnimationUtils.currentAnimationTimeMillis();
        }
        invalidate();
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    private boolean canStartPull() {
        return isEnabled() && !mRefreshing && mOnRefreshListener != null;
    }

    /**
     * The topmost visible direct child under the point, when children are pullable.
     */
    private View findPullableChild(float x, float y) {
        if (!mAllChildrenArePullable) {
            return null;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE
                    && x >= child.getX() && x < child.getX() + child.getWidth()
                    && y >= child.getY() && y < child.getY() + child.getHeight()) {
                return child;
            }
        }
        return null;
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mPulling = false;
        mPullProgress = 0;
        mPulledChild = canStartPull() ? findPullableChild(mDownX, mDownY) : null;
    }

    /**
     * A pull starts when the finger moves down past the touch slop, more down than sideways, and
     * the child can not scroll further up.
     */
    private void checkPullStart(MotionEvent ev) {
        if (mPulling || mPulledChild == null || !canStartPull()) {
            return;
        }
        float dy = ev.getY() - mDownY;
        float dx = ev.getX() - mDownX;
        if (dy > mTouchSlop && dy > Math.abs(dx) && !mPulledChild.canScrollVertically(-1)) {
            mPulling = true;
            // The bar fills from where the pull was recognised.
            mDownY = ev.getY();
        }
    }

    private void resetPull() {
        mPulling = false;
        mPulledChild = null;
        mPullProgress = 0;
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkPullStart(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mPulling) {
                    mPulledChild = null;
                }
                break;
            default:
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch; keep the gesture only if it can pull.
                onDown(ev);
                return mPulledChild != null;
            case MotionEvent.ACTION_MOVE:
                checkPullStart(ev);
                if (mPulling) {
                    float distance = Math.min(PULL_DISTANCE_DP * mDensity, getHeight() / 2f);
                    if (distance <= 0) {
                        distance = PULL_DISTANCE_DP * mDensity;
                    }
                    mPullProgress = Math.max(0f, Math.min(1f, (ev.getY() - mDownY) / distance));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mPulling && mPullProgress >= 1f && canStartPull()) {
                    View pulled = mPulledChild;
                    resetPull();
                    setRefreshing(true);
                    mOnRefreshListener.onRefreshStarted(pulled);
                } else {
                    resetPull();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                resetPull();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float barHeight = BAR_HEIGHT_DP * mDensity;
        int width = getWidth();
        if (mRefreshing) {
            long elapsed = AnimationUtils.currentAnimationTimeMillis() - mRefreshStartTime;
            float t = (elapsed % SWEEP_DURATION_MS) / (float) SWEEP_DURATION_MS;
            float segment = width / 3f;
            float left = -segment + t * (width + segment);
            canvas.drawRect(left, 0, left + segment, barHeight, mBarPaint);
            postInvalidateOnAnimation();
        } else if (mPulling && mPullProgress > 0) {
            // Fills from the middle towards both edges as the pull grows.
            float half = width * mPullProgress / 2f;
            canvas.drawRect(width / 2f - half, 0, width / 2f + half, barHeight, mBarPaint);
        }
    }
}
