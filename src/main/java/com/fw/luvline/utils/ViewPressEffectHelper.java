package com.fw.luvline.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback: a clickable view is dimmed while a finger is down on it. The touch is not
 * consumed, so the view's own click handling goes on as before.
 */
public class ViewPressEffectHelper {

    private static final float PRESSED_ALPHA = 0.6f;

    private ViewPressEffectHelper() {
    }

    public static void attach(View view) {
        final float normalAlpha = view.getAlpha();
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only a clickable view receives the rest of the gesture, so only it can
                        // be brightened again on release.
                        if (v.isClickable()) {
                            v.setAlpha(PRESSED_ALPHA * normalAlpha);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(normalAlpha);
                        break;
                }
                return false;
            }
        });
    }
}
