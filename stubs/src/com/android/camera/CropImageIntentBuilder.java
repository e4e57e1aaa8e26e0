/*
 * Stand-in for the crop library's com.android.camera.CropImageIntentBuilder (android-cropimage),
 * which is not served here. Builds the Intent that starts the stand-in crop screen
 * com.android.camera.CropImage with the source image, the output size and the output Uri.
 * Only the members the app calls.
 */
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CropImageIntentBuilder {

    private static final int DEFAULT_OUTPUT_QUALITY = 100;

    private final int mOutputX;
    private final int mOutputY;
    private final Uri mSaveUri;
    private int mOutputQuality = DEFAULT_OUTPUT_QUALITY;
    private Uri mSourceImage;

    /**
     * The crop keeps the aspect ratio outputX : outputY and the result is scaled to exactly
     * outputX x outputY pixels, written to saveUri.
     */
    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        mOutputX = outputX;
        mOutputY = outputY;
        mSaveUri = saveUri;
    }

    /**
     * JPEG quality of the written result, 0 to 100.
     */
    public CropImageIntentBuilder setOutputQuality(int outputQuality) {
        mOutputQuality = outputQuality;
        return this;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        mSourceImage = sourceImage;
        return this;
    }

    /**
     * The Intent to start for a result. The crop screen answers RESULT_OK once the cropped image
     * is written to the save Uri, RESULT_CANCELED otherwise.
     */
    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, CropImage.class);
        intent.setData(mSourceImage);
        intent.putExtra(CropImage.EXTRA_OUTPUT_X, mOutputX);
        intent.putExtra(CropImage.EXTRA_OUTPUT_Y, mOutputY);
        intent.putExtra(CropImage.EXTRA_OUTPUT, mSaveUri);
        intent.putExtra(CropImage.EXTRA_OUTPUT_QUALITY, mOutputQuality);
        return intent;
    }
}
