/*
 * Stand-in for the HListView library (it.sephiroth.android.library.widget), which is not served to
 * this build. Written from the app's callers: a horizontal list with header views, an adapter,
 * item clicks and the multiple choice mode.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Lays out its header views and then one view per adapter row from left to right, and scrolls
 * them horizontally by drag and fling. A tap on a row calls the item click listener with the row's
 * position, header views counting first. In CHOICE_MODE_MULTIPLE each tap on an enabled row also
 * toggles its checked state, shown through Checkable.setChecked or else setActivated.
 */
public class HListView extends AdapterView<ListAdapter> {
    public static final int CHOICE_MODE_MULTIPLE = 2;

    private final ArrayList<View> mHeaderViews = new ArrayList<View>();
    private final ArrayList<View> mItemViews = new ArrayList<View>();
    private final ArrayList<Integer> mItemViewTypes = new ArrayList<Integer>();
    private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();
    private final SparseBooleanArray mCheckStates = new SparseBooleanArray();

    private ListAdapter mAdapter;
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildChildren();
        }

        @Override
        public void onInvalidated() {
            rebuildChildren();
        }
    };
    private int mChoiceMode;

    private OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging;
    /**
     * Width of all children with their margins and this view's horizontal padding.
     */
    private int mContentWidth;

    public HListView(Context context) {
        super(context);
        init(context);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        setWillNotDraw(false);
    }

    /**
     * Adds a view in front of the adapter rows. Without layout params it is as wide as its content
     * and as tall as the list.
     */
    public void addHeaderView(View v) {
        if (v.getLayoutParams() == null) {
            v.setLayoutParams(generateDefaultLayoutParams());
        }
        mHeaderViews.add(v);
        rebuildChildren();
    }

    public void setChoiceMode(int choiceMode) {
        // Only CHOICE_MODE_MULTIPLE has an effect in this stub, and any other value acts as no
        // choice mode. The library, like AbsListView, also handles single choice mode, where one
        // checked row is kept.
        mChoiceMode = choiceMode;
        mCheckStates.clear();
        refreshCheckedStates();
    }

    @Override
    public ListAdapter getAdapter() {
        // Returns the adapter exactly as it was set, even when there are header views. The
        // library's HListView follows ListView here: once headers exist, getAdapter returns a
        // HeaderViewListAdapter that wraps the set adapter.
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        mCheckStates.clear();
        // Views of the old adapter are not handed to the new one.
        mItemViews.clear();
        mItemViewTypes.clear();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        mScroller.forceFinished(true);
        scrollTo(0, 0);
        rebuildChildren();
    }

    /**
     * Makes the children again from the headers and the adapter, passing the previous row views of
     * the same view type back to the adapter as convert views.
     */
    private void rebuildChildren() {
        for (int i = 0; i < mItemViews.size(); i++) {
            int type = mItemViewTypes.get(i);
            if (type != Adapter.IGNORE_ITEM_VIEW_TYPE) {
                ArrayList<View> scrap = mScrapViews.get(type);
                if (scrap == null) {
                    scrap = new ArrayList<View>();
                    mScrapViews.put(type, scrap);
                }
                scrap.add(mItemViews.get(i));
            }
        }
        mItemViews.clear();
        mItemViewTypes.clear();
        removeAllViewsInLayout();

        for (View header : mHeaderViews) {
            addChild(header);
        }
        if (mAdapter != null) {
            // This makes a child view for every adapter row at once. The library's HListView, like
            // ListView, makes views only for the rows on screen and recycles them while scrolling.
            // With a long adapter, this stub holds as many children as there are rows.
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                int type = mAdapter.getItemViewType(i);
                View convertView = null;
                if (type != Adapter.IGNORE_ITEM_VIEW_TYPE) {
                    ArrayList<View> scrap = mScrapViews.get(type);
                    if (scrap != null && !scrap.isEmpty()) {
                        convertView = scrap.remove(scrap.size() - 1);
                    }
                }
                View child = mAdapter.getView(i, convertView, this);
                addChild(child);
                mItemViews.add(child);
                mItemViewTypes.add(type);
            }
        }
        mScrapViews.clear();
        refreshCheckedStates();
        requestLayout();
        invalidate();
    }

    private void addChild(View child) {
        LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(lp)) {
            lp = generateLayoutParams(lp);
        }
        addViewInLayout(child, -1, lp, true);
    }

    private void refreshCheckedStates() {
        int headerCount = mHeaderViews.size();
        for (int i = 0; i < mItemViews.size(); i++) {
            boolean checked = mChoiceMode == CHOICE_MODE_MULTIPLE && mCheckStates.get(i + headerCount);
            View view = mItemViews.get(i);
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(checked);
            } else {
                view.setActivated(checked);
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int contentWidth = 0;
        int maxHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidthSpec;
            if (lp.width >= 0) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            } else if (lp.width == LayoutParams.MATCH_PARENT && availableWidth > 0) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(
                        Math.max(0, availableWidth - lp.leftMargin - lp.rightMargin), MeasureSpec.EXACTLY);
            } else {
                childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                    verticalPadding + lp.topMargin + lp.bottomMargin, lp.height);
            child.measure(childWidthSpec, childHeightSpec);
            contentWidth += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        mContentWidth = contentWidth + getPaddingLeft() + getPaddingRight();

        int width = resolveSize(Math.max(mContentWidth, getSuggestedMinimumWidth()), widthMeasureSpec);
        int height = resolveSize(Math.max(maxHeight + verticalPadding, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Rows that fill the height get the final height once it is known.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                if (child.getVisibility() != View.GONE && lp.height == LayoutParams.MATCH_PARENT) {
                    int childHeight = Math.max(0, height - verticalPadding - lp.topMargin - lp.bottomMargin);
                    child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            x += lp.leftMargin;
            int top = getPaddingTop() + lp.topMargin;
            child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + lp.rightMargin;
        }
        int maxScroll = getMaxScrollX();
        if (getScrollX() > maxScroll) {
            scrollTo(maxScroll, 0);
        }
    }

    private int getMaxScrollX() {
        return Math.max(0, mContentWidth - getWidth());
    }

    private void scrollByClamped(int dx) {
        int x = Math.max(0, Math.min(getMaxScrollX(), getScrollX() + dx));
        if (x != getScrollX()) {
            scrollTo(x, 0);
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return Math.max(mContentWidth, getWidth());
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getScrollX();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(Math.max(0, Math.min(getMaxScrollX(), mScroller.getCurrX())), 0);
            postInvalidateOnAnimation();
        }
    }

    private void startDragging(float x) {
        mDragging = true;
        mLastX = x;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Horizontal drags are taken from the children; taps reach them unchanged.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastX = mDownX;
                mDragging = false;
                // A touch during a fling stops it and holds the list.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    startDragging(mDownX);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    startDragging(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastX = mDownX;
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    startDragging(mDownX);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    float dx = ev.getX() - mDownX;
                    float dy = ev.getY() - mDownY;
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        startDragging(ev.getX());
                    }
                }
                if (mDragging) {
                    scrollByClamped((int) (mLastX - ev.getX()));
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity && getMaxScrollX() > 0) {
                        mScroller.fling(getScrollX(), 0, -velocity, 0, 0, getMaxScrollX(), 0, 0);
                        postInvalidateOnAnimation();
                    }
                } else {
                    performTap(ev.getX(), ev.getY());
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void endTouch() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Finds the child under the tap and reports it. Header views are always enabled; adapter rows
     * ask the adapter.
     */
    private void performTap(float x, float y) {
        float contentX = x + getScrollX();
        int count = getChildCount();
        for (int position = 0; position < count; position++) {
            View child = getChildAt(position);
            if (child.getVisibility() == View.GONE
                    || contentX < child.getLeft() || contentX >= child.getRight()
                    || y < child.getTop() || y >= child.getBottom()) {
                continue;
            }
            int headerCount = mHeaderViews.size();
            long id = -1;
            if (position >= headerCount) {
                int row = position - headerCount;
                if (!mAdapter.isEnabled(row)) {
                    return;
                }
                id = mAdapter.getItemId(row);
                if (mChoiceMode == CHOICE_MODE_MULTIPLE) {
                    mCheckStates.put(position, !mCheckStates.get(position));
                    refreshCheckedStates();
                }
            }
            performItemClick(child, position, id);
            return;
        }
    }
}
