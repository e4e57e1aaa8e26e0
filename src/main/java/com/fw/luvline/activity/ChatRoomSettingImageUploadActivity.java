/*
 * Gets a picture from the camera or the gallery, straightens and crops it to a square, shrinks it,
 * and posts it as a chat room thumbnail, handing the server's image URL back to the caller.
 * onCreate starts either the camera or the gallery picker, and onActivityResult chains the steps.
 * A camera shot is rotated and copied in modifyRotationBeforeCrop before cropping, while a gallery
 * pick is cropped directly. The crop result then goes through doImageResizeTask and on to
 * unloadImage. The steps hand work to each other only through files: the crop output "_test.jpg"
 * in the external cache dir and the temp, upload and resize paths from FileHelper.
 */
package com.fw.luvline.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.BitmapHelper;
import com.fw.luvline.commonUtils.FileHelper;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.SimpleBackgroundTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomSettingImageUploadActivity extends FragmentActivity {

    /**
     * Result extra key; on success it holds the string found at image.image in the server's JSON
     * reply.
     */
    public static final String RETURN_IMAGE_URL = "RETURN_IMAGE_URL";
    /**
     * Read into isProfilePic, which is false when the extra is absent.
     */
    public static final String EXTRA_SET_AS_PROFLIE = "EXTRA_SET_AS_PROFLIE";
    /**
     * Holds a TYPE_IMAGEUPLOAD value; any value other than CAMERA opens the gallery picker.
     */
    public static final String EXTRA_CAMERA_OR_ALBUM = "EXTRA_CAMERA_OR_ALBUM";
    /**
     * Read as an int and sent as the second URL parameter of the upload.
     */
    public static final String EXTRA_CHATROOM_ID = "EXTRA_CHATROOM_ID";

    public interface TYPE_IMAGEUPLOAD {
        int CAMERA = 0;
        int ALBUM = 1;
    }

    private Bitmap mImage;
    private ImageView mImg;
    private ImageView mImg2;

    /**
     * These codes are how onActivityResult tells the three results apart, so they must stay
     * distinct.
     */
    private static final int REQUEST_CODE_PICK_CAMERA = 1;
    private static final int REQUEST_CODE_PICK_ALBUM = 2;
    private static final int REQUEST_CODE_RESIZE_IMAGE = 3;

    /**
     * Used both as the square crop output size and as the bound on each bitmap decode.
     */
    private final int FIXED_IMAGE_SIZE = 1180;

    private boolean mIsUpdatingImg;

    private Uri uriSavedImage;
    /**
     * Stays -1 until onCreate runs; Bundle.getInt returns 0 for a missing extra, and 0 is CAMERA.
     */
    private int mCurrentType = -1;

    private static final float DISPLAY_QUALITY_FACTOR = 0.8f;

    private boolean isProfilePic = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Transparent window background, so the activity draws no backdrop of its own while the
        // picker and crop screens run.
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // Without extras there is no source type and no chat room id, so the activity closes at
        // once with no exit animation.
        if (getIntent().getExtras() == null) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        setContentView(R.layout.activity_image_upload);

        mImg = (ImageView) findViewById(R.id.test_img);
        mImg2 = (ImageView) findViewById(R.id.test_img2);

        mCurrentType = getIntent().getExtras().getInt(EXTRA_CAMERA_OR_ALBUM);
        isProfilePic = getIntent().getExtras().getBoolean(EXTRA_SET_AS_PROFLIE, false);

        if (mCurrentType == TYPE_IMAGEUPLOAD.CAMERA) {
            takePicture();
        } else {
            choosePicture();
        }
    }

    private void takePicture() {

        // Delete Cache Image
        new CacheRemoveTask().execute();

        final Intent iCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, the activity ends right away with
        // RESULT_CANCELED.
        if (iCamera.resolveActivity(this.getPackageManager()) != null) {

            final String fileName = FileHelper.getTempImageFilePath(this);

            // The file is created before its URI is passed as EXTRA_OUTPUT, so the camera writes
            // the shot into it. onActivityResult later reads that same path.
            FileHelper.makeFile(fileName);

            iCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
            startActivityForResult(iCamera, REQUEST_CODE_PICK_CAMERA);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Clears the external cache dir off the main thread. It runs before each pick and again after
     * any upload response.
     */
    private class CacheRemoveTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... v) {
            FileHelper.clearExternalCacheDir(ChatRoomSettingImageUploadActivity.this);
            return null;

        }
    }

    private void choosePicture() {
        AppLog.e("choosePicture");

        // Delete Cache Image
        new CacheRemoveTask().execute();

        final Intent iAlbum = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        iAlbum.setType("image/*");

        startActivityForResult(iAlbum, REQUEST_CODE_PICK_ALBUM);
    }

    // Route each request's result to the next step: camera -> rotate, album -> crop, crop -> resize and upload
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK, from any step, ends the activity cancelled.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_CODE_PICK_CAMERA) {
                // The shot is read from the temp path because the camera was told to write there,
                // not from the returned intent.
                modifyRotationBeforeCrop(Uri.fromFile(new File(FileHelper.getTempImageFilePath(this))));
            } else if (requestCode == REQUEST_CODE_PICK_ALBUM) {
                doCrop(data.getData());
            } else if (requestCode == REQUEST_CODE_RESIZE_IMAGE) {

                // Must name the same file that startCropImage passes to the crop builder as its
                // output.
                final File testFile = new File(getExternalCacheDir(), "_test.jpg");
                final Uri uri = Uri.fromFile(testFile);
                doImageResizeTask(uri);
            } else {
                ChatRoomSettingImageUploadActivity.this.setResult(RESULT_CANCELED);
                ChatRoomSettingImageUploadActivity.this.finish();
            }

        } else {
            ChatRoomSettingImageUploadActivity.this.setResult(RESULT_CANCELED);
            ChatRoomSettingImageUploadActivity.this.finish();
        }
    }

    /**
     * Crops imageUri to outputX by outputY and writes a JPEG at outputQuality into "_test.jpg" in
     * the external cache dir. The result comes back as REQUEST_CODE_RESIZE_IMAGE.
     */
    private void startCropImage(Uri imageUri, int outputX, int outputY, int outputQuality) {

        final File testFile = new File(getExternalCacheDir(), "_test.jpg");
        final Uri uri = Uri.fromFile(testFile);

        final CropImageIntentBuilder cropImage = new CropImageIntentBuilder(outputX, outputY, uri);
        cropImage.setOutputQuality(outputQuality);
        cropImage.setSourceImage(imageUri);

        startActivityForResult(cropImage.getIntent(ChatRoomSettingImageUploadActivity.this), REQUEST_CODE_RESIZE_IMAGE);
    }

    private void doCrop(Uri mImageCaptureUri) {

        AppLog.e("Do Crop Process");

        // Produces a 1180 by 1180 square at JPEG quality 85.
        startCropImage(mImageCaptureUri, FIXED_IMAGE_SIZE, FIXED_IMAGE_SIZE, 85);

    }

    /**
     * Fallback for doImageResizeTask, which runs it when there is no crop output but an upload
     * image exists. If the input file is absent it writes nothing, so the caller's existence check
     * fails.
     */
    private void resizeImageAndSaveToJpg() {

        final String filePath = FileHelper.getUploadImageFilePath(this);

        AppLog.e(filePath);

        if (FileHelper.isFileExist(filePath)) {
            saveResizeImageToJpg(filePath, FileHelper.getUploadResizeImageFilePath(this));
        }

    }

    /**
     * Decodes the input within 1180 by 1180, turned by its EXIF orientation, and saves it at
     * quality 85. If decoding yields null, the output file is left untouched.
     */
    private void saveResizeImageToJpg(String inputFilePath, String outputFilePath) {
        int orientation = BitmapHelper.getImageOrientation(inputFilePath);
        final Bitmap bitmap = BitmapHelper.decodeFromFile(this, inputFilePath, FIXED_IMAGE_SIZE, FIXED_IMAGE_SIZE, BitmapHelper.getAngleFromOrientation(orientation), true);
        if (bitmap == null) {
            return;
        }
        BitmapHelper.saveBitmapToFile(this, bitmap, outputFilePath, 85);
        bitmap.recycle();
    }

     /**
      * Posts the resized file as a multipart upload. The access token and chat room id are encoded
      * into the updateThumbnail URL, and a fileName form field goes with the file. Each outcome
      * finishes the activity.
      */
     private void unloadImage() {

        AppLog.e("## upload Image");

        // api
        final BaseApi.Api api = FWApi.Apis.updateThumbnail;
        final BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(FWApi.Apis.sendImage.getParamCount());

        // param
        mBuilder.add(AppConfig.getAccessToken());
        // Appending "" turns the int id into the string parameter; a missing id is sent as 0.
        mBuilder.add(getIntent().getExtras().getInt(EXTRA_CHATROOM_ID) + "");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("fileName", "temp.png"));


        Toast.makeText(this, getString(R.string.uploading_image), Toast.LENGTH_SHORT).show();

        final String Url = FWApi.Apis.updateThumbnail.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);

         AppLog.e("url : " + Url);

        FWApi.get().postUploadRequest(Url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Runs on every parsed or unparsed reply, so cached image files are cleared
                // whether or not the upload succeeded.
                new CacheRemoveTask().execute();

                try {
                    JSONObject result = new JSONObject(response);
                    AppLog.e(response);
                    // Only a status that FWApi.isSuccess accepts returns RESULT_OK; otherwise the
                    // server's msg is logged and the result is cancelled.
                    if (FWApi.isSuccess(result.getString("status"))){

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra(RETURN_IMAGE_URL, result.getJSONObject("image").getString("image"));
                        setResult(RESULT_OK, returnIntent);
                        finish();

                    } else {
                        AppLog.e(result.getString("msg"));
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } catch (JSONException e) {
                    // A malformed reply, or a missing status, image or msg key, lands here and
                    // ends cancelled.
                    e.printStackTrace();
                    setResult(RESULT_CANCELED);
                    finish();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures reported by Volley end the activity cancelled.
                AppLog.e("Network Error");
                setResult(RESULT_CANCELED);
                finish();
            }
        }, new File(FileHelper.getUploadResizeImageFilePath(this)), params);
    }

    /**
     * Writes an upright copy of the input, rotated by its EXIF angle and bounded by 1180, to the
     * upload image path at quality 90, then crops that copy. For CAMERA the orientation is read
     * from the temp file; otherwise the URI string is treated as a path.
     */
    private void modifyRotationBeforeCrop(final Uri inputUri) {
        new SimpleBackgroundTask<Boolean>(this) {

            String mPath;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs before onRun, so the target file already exists when the
                // bitmap is saved into it.
                mPath = FileHelper.getUploadImageFilePath(getApplicationContext());
                FileHelper.makeFile(mPath);
            }

            protected Boolean onRun(Object... params) {

                // A cancelled task returns false, which leads to the error toast and finish in
                // onSuccess.
                if (isCancelled()) {
                    return false;
                }

                final Uri uri = (Uri) params[0];
                int orientation = 0;

                if (mCurrentType == TYPE_IMAGEUPLOAD.CAMERA) {
                    orientation = BitmapHelper.getImageOrientation(FileHelper.getTempImageFilePath(getApplicationContext()));
                } else {
                    File file = new File(uri.toString());
                    orientation = BitmapHelper.getImageOrientation(file.getPath());
                }

                final Bitmap bitmap = BitmapHelper.decodeFromUri(getActivity(), uri, FIXED_IMAGE_SIZE, FIXED_IMAGE_SIZE, BitmapHelper.getAngleFromOrientation(orientation), true);
                if (bitmap != null) {
                    boolean result = BitmapHelper.saveBitmapToFile(getActivity(), bitmap, mPath, 90);
                    bitmap.recycle();
                    return result;
                } else {
                    return false;
                }
            }

            // Receives onRun's result. True goes on to crop the saved copy; false shows an error
            // and closes without setting a result.
            protected void onSuccess(Boolean result) {
                if (result) {
                    doCrop(Uri.fromFile(new File(mPath)));
                } else {
                    Toast.makeText(ChatRoomSettingImageUploadActivity.this, R.string.error_photo_image, Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(0, 0);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputUri);
    }


    /**
     * Turns the crop output into the upload file at the resize path, then calls unloadImage. Any
     * failure shows an error toast and closes the activity.
     */
    private void doImageResizeTask(final Uri uri) {
        new SimpleBackgroundTask<Boolean>(this) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Halves the image loader cache and requests a garbage collection before a large
                // bitmap is decoded.
                VolleyImageLoaderHelper.trimCacheToHalfSize();
                System.gc();
            }

            protected Boolean onRun(Object... params) {

                if (isCancelled()) {
                    return false;
                }

                final Uri uri = (Uri) params[0];
                final String originalPath = FileHelper.getUploadImageFilePath(ChatRoomSettingImageUploadActivity.this);

                // Decodes the crop output when it exists, and also when no upload image exists.
                // The fallback runs only when the crop file is missing and the upload image is
                // present.
                if (new File(uri.getPath()).exists() || !FileHelper.isFileExist(originalPath)) {
                    final File file = new File(uri.toString());
                    int orientation = BitmapHelper.getImageOrientation(file.getPath());

                    final Bitmap bitmap = BitmapHelper.decodeFromUri(ChatRoomSettingImageUploadActivity.this, uri, FIXED_IMAGE_SIZE, FIXED_IMAGE_SIZE, BitmapHelper.getAngleFromOrientation(orientation), true);
                    if (bitmap != null) {
                        // Saves at quality 80; the task succeeds only if this save succeeds.
                        boolean result = BitmapHelper.saveBitmapToFile(ChatRoomSettingImageUploadActivity.this, bitmap, FileHelper.getUploadResizeImageFilePath(ChatRoomSettingImageUploadActivity.this), 80);
                        bitmap.recycle();
                        return result;
                    } else {
                        return false;
                    }
                } else {
                    final String resizePath = FileHelper.getUploadResizeImageFilePath(ChatRoomSettingImageUploadActivity.this);
                    // An older resize file is deleted first so that a stale copy cannot make the
                    // existence check below pass.
                    new File(resizePath).delete();
                    resizeImageAndSaveToJpg();
                    return FileHelper.isFileExist(resizePath);
                }
            }

            // True means the resize file was written, so the upload can start.
            protected void onSuccess(Boolean result) {
                if (result) {
                    unloadImage();
                } else {
                    Toast.makeText(ChatRoomSettingImageUploadActivity.this, R.string.error_photo_image, Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(0, 0);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
    }
}
