/*
 * Moves a view from its own position to another view's position along a quadratic Bezier curve,
 * one step per Handler message. init captures both positions and a control point, and the runnable
 * advances mProgress by 0.01 per step. The delay between steps is mSpeed times the interpolator
 * value, so the delay grows as the move goes on. At the end a ViewPropertyAnimator slides the view
 * onto the target and fades it out, then stop runs and the listener fires once. init must come
 * before start, and again after stop, because stop drops the Handler.
 */
package com.fw.luvline.utils;

import android.animation.Animator;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class ParabolaHelper {
    private final String TAG = "ParabolaHelper";
    /**
     * The no-argument Handler binds to the creating thread's Looper, so the object must be built
     * on a Looper thread such as the UI thread.
     */
    private Handler mHandler = new Handler();
    private OnParabolaListener mOnParabolaListener;
    private View mRefOrgView;
    private ParabolaObject mOrg;
    private ParabolaObject mTarget;
    private ParabolaObject mMidControl;

    private Interpolator mInterpolator;
    /**
     * Largest per-step delay in ms once the interpolator nears 1.
     */
    private final int FIXED_SPEED = 15;

    public interface OnParabolaListener {
        void onFinish();
    }

    private float mProgress = 0f;
    private int mSpeed = 0;
    /**
     * While true, every point and step is written through Log.e.
     */
    private boolean mDebug = true;
    private boolean isRunning=false;


    private class ParabolaObject{
        public String tag;
        public float x;
        public float y;

        public ParabolaObject(String _tag,float _x,float _y){
            tag = _tag;
            x = _x;
            y = _y;
            log(toString());
        }

        @Override
        public String toString() {
            return tag+" X : "+x+" Y : "+y;
        }
    }

    public ParabolaHelper(){

    }

    /**
     * Reads both views' x and y at call time, so layout must already have placed them. Control x
     * is the midpoint of the two x values; control y is minus a quarter of the summed y values.
     * With org y=400 and target y=200, control y is -150, above both ends, so the path bows upward
     * on screen.
     */
    public void init(View mOrgView, View mTargetView){
        log("ParabolaHelper init");
        mHandler = new Handler();
        mRefOrgView = mOrgView;
        mOrg = new ParabolaObject("ORG",mOrgView.getX(),mOrgView.getY());
        mTarget = new ParabolaObject("TARGET",mTargetView.getX(),mTargetView.getY());

        float mMidX = (mTarget.x+mOrg.x)/2;
        float mMidY = ((mTarget.y+mOrg.y)/2/2)*-1;

        mMidControl = new ParabolaObject("midControl",mMidX,mMidY);

        mSpeed = FIXED_SPEED;
        // With factor 4 the curve is 1-(1-t)^8. At progress 0.01 the delay is (long)(15*0.077)=1
        // ms; at 0.5 it is (long)(15*0.996)=14 ms, so the view moves fast first and then slows.
        mInterpolator = new DecelerateInterpolator(4.0f);
    }

    public void setOnParabolaListener(OnParabolaListener _listener) {
        mOnParabolaListener = _listener;
    }

    public void setMidControl(float x,float y ){
        mMidControl = new ParabolaObject("midControl",x,y);
    }

    public void setSpeed(int _speed) {
        mSpeed = _speed;
    }

    public void setInterpolator(Interpolator _interpolator) {
        mInterpolator = _interpolator;
    }

    /**
     * isRunning is only set inside the runnable, so two start calls before the first step runs can
     * both post it; the removeCallbacks at the top of run collapses them.
     */
    public void start() {
        if(!isRunning){
            mHandler.post(mMoveableRunnable);
        }
    }

    /**
     * Setting the Handler to null means a later start fails unless init creates a new one first.
     */
    public void stop() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mMoveableRunnable);
            mHandler = null;
        }
    }

    private final Runnable mMoveableRunnable = new Runnable() {
        @Override
        public void run() {
            log("*********************");

            isRunning=true;
            log("MoveableRunnable");
            // Clears any other queued copy so only one step chain is active.
            mHandler.removeCallbacks(mMoveableRunnable);

            // run immediately
            log("update X "+getX(mProgress, mOrg, mMidControl, mTarget));
            log("update Y "+getY(mProgress, mOrg, mMidControl, mTarget));
            mRefOrgView.setX(getX(mProgress, mOrg, mMidControl, mTarget));
            mRefOrgView.setY(getY(mProgress, mOrg, mMidControl, mTarget));

            // increment and use interpolator
            mProgress += 0.01f;
            log("MoveableRunnable : " + mProgress+" , "+Float.compare(mProgress, 1f));
            // Schedules another step while progress is below 1.
            if (Float.compare(mProgress, 1f) == -1) {
                log("Delay and run again");
                // delay and run self again
                mHandler.postDelayed(mMoveableRunnable, (long) (mSpeed * mInterpolator.getInterpolation(mProgress)));
            } else {
                log("animate to target");
                // animate to target
                mHandler.removeCallbacks(mMoveableRunnable);
                // The view ends at the target with alpha 0; a caller reusing it must restore alpha
                // and position.
                mRefOrgView.animate().x(mTarget.x).y(mTarget.y).alpha(0f).setListener(new AnimationListenerHelper.WithEndActionListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        stop();
                        if (mOnParabolaListener != null) {
                            mOnParabolaListener.onFinish();
                            // Cleared after firing so the listener runs once per registration.
                            mOnParabolaListener = null;
                        }
                    }
                });
            }
            log("*********************");
        }
    };


    private float getX(float t, ParabolaObject startPt, ParabolaObject controlPt, ParabolaObject endPt) {
        return getPoint(t, startPt.x, controlPt.x, endPt.x);
    }

    private float getY(float t, ParabolaObject startPt, ParabolaObject controlPt, ParabolaObject endPt) {
        return getPoint(t, startPt.y, controlPt.y, endPt.y);
    }

    // quadratic Bezier value at t
    private float getPoint(float t, float ptStart, float ptMid, float ptLast) {
        // Example: t=0.5, start 0, control -150, end 200 gives 0.25*0 + 0.5*(-150) + 0.25*200 =
        // -25.
        return (((1 - t) * (1 - t) * ptStart) + (2 * (1 - t) * t * ptMid) + (t * t * ptLast));
    }

    private void log(String _s) {
        if (mDebug) {
            Log.e(TAG, _s);
        }
    }

}
