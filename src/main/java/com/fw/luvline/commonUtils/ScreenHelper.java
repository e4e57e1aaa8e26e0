package com.fw.luvline.commonUtils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels. init must run first (FWApp.onCreate); the size is read from the
 * application's resources on each call, so a rotation is followed.
 */
public class ScreenHelper {

    private static Context sContext;

    private ScreenHelper() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static int getScreenWidth() {
        DisplayMetrics metrics = sContext.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        DisplayMetrics metrics = sContext.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Height of the activity's whole window (its decor view), status bar included. It does not
     * shrink when the soft keyboard opens, so the visible frame subtracted from it gives the
     * keyboard height. 0 before the first layout.
     */
    public static int getActivityHeight(Activity activity) {
        return activity.getWindow().getDecorView().getHeight();
    }
}
