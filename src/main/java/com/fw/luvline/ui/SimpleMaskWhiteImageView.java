/*
 * Draws its drawable's bitmap with every color turned white while keeping the bitmap's alpha, so
 * the image shows as a white silhouette; with no drawable it falls back to normal ImageView
 * drawing.
 */
package com.fw.luvline.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SimpleMaskWhiteImageView extends ImageView {

    public SimpleMaskWhiteImageView(Context context) {
        super(context);
    }

    public SimpleMaskWhiteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleMaskWhiteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        // Multiplying by white keeps each channel and adding white pushes it to 255, so every
        // pixel becomes white with its alpha unchanged.
        ColorFilter filter = new LightingColorFilter(Color.WHITE, Color.WHITE);
        p.setColorFilter(filter);
        Drawable d = getDrawable();
        if (d != null) {
            setLayerType(LAYER_TYPE_SOFTWARE, p);
            // Assumes a BitmapDrawable; the bitmap is drawn unscaled at the top-left, without the
            // view's scale type or image matrix.
            final Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

            canvas.drawBitmap(bitmap, 0, 0, p);
        } else {
            super.onDraw(canvas);
        }
    }

}
