package com.fw.luvline.commonUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding, rotating, padding and saving of bitmaps for photo upload and the round avatars.
 */
public class BitmapHelper {

    private BitmapHelper() {
    }

    /**
     * Returns a copy of the bitmap with a transparent margin of paddingPx on every side, so the
     * result is 2 * paddingPx wider and taller.
     */
    public static Bitmap padBitmap(Bitmap bitmap, int paddingPx) {
        Bitmap padded = Bitmap.createBitmap(bitmap.getWidth() + paddingPx * 2,
                bitmap.getHeight() + paddingPx * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(padded);
        canvas.drawBitmap(bitmap, paddingPx, paddingPx, null);
        return padded;
    }

    /**
     * The EXIF orientation tag of a JPEG file (ExifInterface.ORIENTATION_*). A file that cannot
     * be read, or has no tag, gives ORIENTATION_NORMAL.
     */
    public static int getImageOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            AppLog.e("getImageOrientation : " + e.getMessage());
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Clockwise degrees that turn an image with this EXIF orientation upright: 90, 180, 270, or
     * 0 for any other value.
     */
    public static int getAngleFromOrientation(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Decodes the file so that, after turning it by angle degrees, it fits inside maxWidth x
     * maxHeight with its proportions kept (a smaller image is not enlarged). filter selects
     * bilinear filtering for the scaling and turning. Null when the file cannot be decoded.
     */
    public static Bitmap decodeFromFile(Context context, String path, int maxWidth, int maxHeight, int angle, boolean filter) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            AppLog.e("decodeFromFile : cannot decode " + path);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = getSampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight, angle);
        Bitmap sampled = BitmapFactory.decodeFile(path, options);
        if (sampled == null) {
            AppLog.e("decodeFromFile : cannot decode " + path);
            return null;
        }
        return scaleAndRotate(sampled, maxWidth, maxHeight, angle, filter);
    }

    /**
     * The same as decodeFromFile for a content: or file: Uri. Null when the Uri cannot be opened
     * or decoded.
     */
    public static Bitmap decodeFromUri(Context context, Uri uri, int maxWidth, int maxHeight, int angle, boolean filter) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        if (!decodeStream(context, uri, bounds)) {
            return null;
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            AppLog.e("decodeFromUri : cannot decode " + uri);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = getSampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight, angle);
        InputStream in = null;
        Bitmap sampled = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in != null) {
                sampled = BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            AppLog.e("decodeFromUri : " + e.getMessage());
        } finally {
            close(in);
        }
        if (sampled == null) {
            AppLog.e("decodeFromUri : cannot decode " + uri);
            return null;
        }
        return scaleAndRotate(sampled, maxWidth, maxHeight, angle, filter);
    }

    /**
     * Writes the bitmap as a JPEG of the given quality (0-100), creating missing folders. False
     * when there is no bitmap or the file cannot be written.
     */
    public static boolean saveBitmapToFile(Context context, Bitmap bitmap, String path, int quality) {
        if (bitmap == null) {
            AppLog.e("saveBitmapToFile : no bitmap for " + path);
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            return written;
        } catch (IOException e) {
            AppLog.e("saveBitmapToFile : " + e.getMessage());
            return false;
        } finally {
            close(out);
        }
    }

    private static boolean decodeStream(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                AppLog.e("decodeFromUri : cannot open " + uri);
                return false;
            }
            BitmapFactory.decodeStream(in, null, options);
            return true;
        } catch (IOException e) {
            AppLog.e("decodeFromUri : " + e.getMessage());
            return false;
        } finally {
            close(in);
        }
    }

    /**
     * The largest power of two that still leaves the decoded image at least as large as the
     * bounds, so the final scaling only ever shrinks.
     */
    private static int getSampleSize(int width, int height, int maxWidth, int maxHeight, int angle) {
        if (angle % 180 != 0) {
            int t = width;
            width = height;
            height = t;
        }
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= maxWidth && height / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap scaleAndRotate(Bitmap src, int maxWidth, int maxHeight, int angle, boolean filter) {
        int width = src.getWidth();
        int height = src.getHeight();
        int turnedWidth = angle % 180 != 0 ? height : width;
        int turnedHeight = angle % 180 != 0 ? width : height;
        float scale = Math.min(1f, Math.min((float) maxWidth / turnedWidth, (float) maxHeight / turnedHeight));
        if (scale == 1f && angle % 360 == 0) {
            return src;
        }
        if (angle % 360 == 0) {
            // Only scaled: createScaledBitmap, which the test host (Robolectric's legacy graphics)
            // also fills with pixels, unlike a bitmap made through a matrix.
            Bitmap scaled = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), filter);
            if (scaled != src) {
                src.recycle();
            }
            return scaled;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(angle);
        Bitmap result = Bitmap.createBitmap(src, 0, 0, width, height, matrix, filter);
        if (result != src) {
            src.recycle();
        }
        return result;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                AppLog.e("close : " + e.getMessage());
            }
        }
    }
}
