package com.fw.luvline.commonUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class SnapshotHelper {

    private SnapshotHelper() {
    }

    /**
     * Draws the view, at its current laid-out size, into a new bitmap. A view that has not been
     * laid out (width or height 0) makes Bitmap.createBitmap throw IllegalArgumentException.
     */
    public static Bitmap captureToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
