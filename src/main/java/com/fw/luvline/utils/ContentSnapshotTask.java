/*
 * Captures a View into a bitmap on a background thread, compresses it to JPEG and writes it to a
 * temporary image file, then tells a listener on the main thread whether it worked. onPreExecute
 * must run first because it resolves mmFilePath and records mStartTimestamp, and doInBackground
 * uses both. The static isSnaping flag is shared by every instance: it is set before capture and
 * cleared after the listener is called.
 */
package com.fw.luvline.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.FileHelper;
import com.fw.luvline.commonUtils.SnapshotHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

public class ContentSnapshotTask extends AsyncTask<View, Void, Boolean> {

    /**
     * Goes true in onPreExecute and stays true until onPostExecute runs. Because it is static, one
     * running task marks a snapshot as in progress for all callers.
     */
    public static boolean isSnaping = false;

    private Context ctx;
    private String mmFilePath;
    private OnContentSnapShotListener mOnContentSnapShotListener;
    private long mStartTimestamp;

    public interface OnContentSnapShotListener {
        void onComplete();
        void onFail();
    }

    /**
     * Starts the task with contentView as its only parameter, so doInBackground reads it as
     * params[0].
     */
    public static void makeSnapShot(Context ctx, OnContentSnapShotListener listener, View contentView) {
        new ContentSnapshotTask(ctx, listener).execute(contentView);
    }

    public ContentSnapshotTask(Context ctx, OnContentSnapShotListener listener) {
        this.ctx = ctx;
        mOnContentSnapShotListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isSnaping = true;
        //acquire time for debug
        mStartTimestamp = SystemClock.elapsedRealtime();

        mmFilePath = FileHelper.getTempImageFilePath(ctx);
        FileHelper.makeFile(mmFilePath);
        // Logs the time spent since mStartTimestamp, which doInBackground also uses to time later
        // steps.
        addTimeChecker(mStartTimestamp, "Make File");
    }

    @Override
    protected Boolean doInBackground(View... params) {
        Bitmap bmpBitmap = null;

        //生成ScreenShot
        try {
            // If the capture throws, bmpBitmap stays null and the compress call below throws
            // NullPointerException, which is caught so the task returns false.
            bmpBitmap = SnapshotHelper.captureToBitmap(params[0]);
            addTimeChecker(mStartTimestamp, "SnapshotHelper.captureToBitmap");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //to .jpg
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality 30 on the 0 to 100 JPEG scale, encoded into memory first and written to the
            // file in one call.
            bmpBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bytes);
            File outputFile = new File(mmFilePath);
            outputFile.createNewFile();
            FileOutputStream fo = new FileOutputStream(outputFile);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                // Closed in finally so the stream is released even when write throws.
                fo.close();
            }

        } catch (NullPointerException e) {
            Log.e("atest","NullPointerException");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        addTimeChecker(mStartTimestamp, "Save File");
        // Recycled only after the JPEG bytes are on disk, since nothing reads the bitmap after
        // compress.
        bmpBitmap.recycle();
        return true;
    }

    private final void addTimeChecker(long lasttimecheck, String msg) {
        // acquire time to check operating time
        try {
            // toMillis on a millisecond value returns it unchanged, so this logs the elapsed
            // milliseconds, for example a start of 1000 and a current value of 1250 log "250ms".
            AppLog.e("##:"+msg + " , " + TimeUnit.MILLISECONDS.toMillis((SystemClock.elapsedRealtime() - lasttimecheck)) + "ms");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mOnContentSnapShotListener != null) {
            // Unboxes the Boolean returned by doInBackground; with no listener the result is
            // dropped but the flag is still cleared.
            if (result) mOnContentSnapShotListener.onComplete();
            else        mOnContentSnapShotListener.onFail();
        }
        isSnaping = false;
    }
}
