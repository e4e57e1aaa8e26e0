package com.fw.luvline.utils;

import android.graphics.Bitmap;

/**
 * Software blur for backgrounds: three passes of a box blur across and down, which comes close
 * to a Gaussian blur.
 */
public class BlurImageHelper {

    private static final int PASSES = 3;

    private BlurImageHelper() {
    }

    /**
     * Returns a blurred copy of src; src itself is left as it is. Each box reaches radius pixels
     * on either side, with the edge pixels repeated beyond the border. A radius below 1 gives an
     * unblurred copy.
     */
    public static Bitmap fastblur(Bitmap src, int radius) {
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < PASSES; pass++) {
            // Across each row into tmp, then down each column back into pixels.
            boxBlur(pixels, tmp, w, h, 1, w, radius);
            boxBlur(tmp, pixels, h, w, w, 1, radius);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs lines of length len. Line i starts at i * lineStep and its pixels are step apart.
     */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int step, int lineStep, int radius) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = in[start + clamp(i, len) * step];
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int x = 0; x < len; x++) {
                out[start + x * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int add = in[start + clamp(x + radius + 1, len) * step];
                int drop = in[start + clamp(x - radius, len) * step];
                a += (add >>> 24) - (drop >>> 24);
                r += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                b += (add & 0xff) - (drop & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
