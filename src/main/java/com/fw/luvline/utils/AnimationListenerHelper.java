package com.fw.luvline.utils;

import android.animation.Animator;

/**
 * Animator listeners that need only one callback. The other callbacks do nothing and may still be
 * overridden.
 */
public class AnimationListenerHelper {

    private AnimationListenerHelper() {
    }

    /**
     * Runs an action when the animation ends.
     */
    public static abstract class WithEndActionListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public abstract void onAnimationEnd(Animator animation);

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Runs an action when the animation starts.
     */
    public static abstract class WithStartActionListener implements Animator.AnimatorListener {

        @Override
        public abstract void onAnimationStart(Animator animation);

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
