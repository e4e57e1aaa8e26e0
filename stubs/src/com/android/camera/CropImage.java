/*
 * Stand-in for the crop library's crop screen com.android.camera.CropImage (android-cropimage),
 * which is not served here. It is started through the stand-in CropImageIntentBuilder. It reads
 * the source image, shows it, cuts the largest centred region with the requested aspect ratio,
 * scales it to the requested size, writes it as JPEG to the output Uri and finishes with
 * RESULT_OK. There is no interactive selection: the centre crop is the crop. Any failure finishes
 * with RESULT_CANCELED.
 */
package com.android.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {

    private static final String TAG = "CropImage";

    static final String EXTRA_OUTPUT_X = "outputX";
    static final String EXTRA_OUTPUT_Y = "outputY";
    static final String EXTRA_OUTPUT = "output";
    static final String EXTRA_OUTPUT_QUALITY = "outputQuality";

    private ImageView mImageView;
    private Bitmap mSourceBitmap;
    private Uri mSourceUri;
    private Uri mSaveUri;
    private int mOutputX;
    private int mOutputY;
    private int mOutputQuality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mSourceUri = intent.getData();
        mSaveUri = intent.getParcelableExtra(EXTRA_OUTPUT);
        mOutputX = intent.getIntExtra(EXTRA_OUTPUT_X, 0);
        mOutputY = intent.getIntExtra(EXTRA_OUTPUT_Y, 0);
        mOutputQuality = intent.getIntExtra(EXTRA_OUTPUT_QUALITY, 100);

        mImageView = new ImageView(this);
        mImageView.setBackgroundColor(Color.BLACK);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(mImageView);

        if (mSourceUri == null || mSaveUri == null || mOutputX <= 0 || mOutputY <= 0) {
            Log.e(TAG, "missing source, output or size: " + mSourceUri + " -> " + mSaveUri + " "
                    + mOutputX + "x" + mOutputY);
            cancel();
            return;
        }

        try {
            mSourceBitmap = decodeSource();
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + mSourceUri, e);
        }
        if (mSourceBitmap == null) {
            cancel();
            return;
        }
        mImageView.setImageBitmap(mSourceBitmap);

        // The crop runs once the screen is shown, on the next pass of the main looper.
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    cropAndSave();
                }
            }
        });
    }

    /**
     * Decodes the source at the largest power-of-two reduction that still leaves the crop region
     * at least as big as the output, so no detail the output needs is thrown away.
     */
    private Bitmap decodeSource() throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = openSource();
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            Log.e(TAG, "not an image: " + mSourceUri);
            return null;
        }

        // The crop region is source / ratio times the output size in each direction.
        float ratio = Math.min((float) bounds.outWidth / mOutputX, (float) bounds.outHeight / mOutputY);
        int sampleSize = 1;
        while (sampleSize * 2 <= ratio) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = openSource();
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private void cropAndSave() {
        int srcWidth = mSourceBitmap.getWidth();
        int srcHeight = mSourceBitmap.getHeight();

        // Largest centred region with the aspect ratio outputX : outputY.
        int cropWidth;
        int cropHeight;
        if ((long) srcWidth * mOutputY > (long) srcHeight * mOutputX) {
            cropHeight = srcHeight;
            cropWidth = Math.max(1, (int) ((long) srcHeight * mOutputX / mOutputY));
        } else {
            cropWidth = srcWidth;
            cropHeight = Math.max(1, (int) ((long) srcWidth * mOutputY / mOutputX));
        }
        int left = (srcWidth - cropWidth) / 2;
        int top = (srcHeight - cropHeight) / 2;

        Bitmap cropped = Bitmap.createBitmap(mSourceBitmap, left, top, cropWidth, cropHeight);
        Bitmap result = Bitmap.createScaledBitmap(cropped, mOutputX, mOutputY, true);
        if (cropped != result && cropped != mSourceBitmap) {
            cropped.recycle();
        }

        try {
            // The source was read completely in onCreate, so the output may be the same file.
            OutputStream out = openOutput();
            try {
                if (!result.compress(Bitmap.CompressFormat.JPEG, mOutputQuality, out)) {
                    throw new IOException("JPEG encoding failed");
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + mSaveUri, e);
            cancel();
            return;
        }

        Log.d(TAG, "cropped " + mSourceUri + " (" + left + "," + top + " " + cropWidth + "x" + cropHeight
                + " of " + srcWidth + "x" + srcHeight + ") to " + mSaveUri + " " + mOutputX + "x" + mOutputY);
        mImageView.setImageBitmap(result);
        setResult(RESULT_OK, new Intent().setData(mSaveUri));
        finish();
    }

    private InputStream openSource() throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(mSourceUri.getScheme())) {
            return new FileInputStream(new File(mSourceUri.getPath()));
        }
        InputStream in = getContentResolver().openInputStream(mSourceUri);
        if (in == null) {
            throw new IOException("no stream for " + mSourceUri);
        }
        return in;
    }

    private OutputStream openOutput() throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(mSaveUri.getScheme())) {
            return new FileOutputStream(new File(mSaveUri.getPath()));
        }
        OutputStream out = getContentResolver().openOutputStream(mSaveUri);
        if (out == null) {
            throw new IOException("no stream for " + mSaveUri);
        }
        return out;
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
