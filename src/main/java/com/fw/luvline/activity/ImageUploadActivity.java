/*
 * Lets the user take or pick a photo, straighten it, crop it to a square, shrink it to a JPEG and
 * upload it, optionally then making it the profile picture. Control moves through chained activity
 * results and background tasks: camera result, then rotation fix, then crop; album result, then
 * crop; crop result, then resize, upload and an optional profile request. The crop file _test.jpg
 * in the external cache dir is shared by the rotation step, the cropper and the resize step. The
 * activity finishes with RESULT_OK only after a successful server reply; a cancel, a decode
 * failure or an error reply finishes it without RESULT_OK.
 */
package com.fw.luvline.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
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
import com.fw.luvline.datamanager.LogController;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.SimpleBackgroundTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadActivity extends FragmentActivity {

	/**
	 * Int extra choosing the source: TYPE_IMAGEUPLOAD.CAMERA starts the camera, and any other
	 * value opens the gallery.
	 */
	public static final String EXTRA_CAMERA_OR_ALBUM = "EXTRA_CAMERA_OR_ALBUM";
	/**
	 * Boolean extra; when true, a successful upload is followed by a request that sets the new
	 * image as the profile picture.
	 */
	public static final String EXTRA_SET_AS_PROFLIE = "EXTRA_SET_AS_PROFLIE";

	public interface TYPE_IMAGEUPLOAD {
		int CAMERA = 0;
		int ALBUM = 1;
	}

	/**
	 * Request codes that onActivityResult uses to tell which step of the chain has just returned.
	 */
	private static final int REQUEST_CODE_PICK_CAMERA = 1;
	private static final int REQUEST_CODE_PICK_ALBUM = 2;
	private static final int REQUEST_CODE_RESIZE_IMAGE = 3;
	private static final float DISPLAY_QUALITY_FACTOR = 0.8f;

	private ImageView mImg;
	private ImageView mImg2;
	private Uri uriSavedImage;
	private Bitmap mImage;
    
	/**
	 * Side length in pixels, used both as the crop target and as the bound when decoding bitmaps.
	 */
	private final int FIXED_IMAGE_SIZE = 1180;

	/**
	 * Source chosen in onCreate; modifyRotationBeforeCrop reads it to decide which file to take
	 * the orientation from.
	 */
	private int mCurrentType = -1;
	private boolean isProfilePic = false;
	private boolean mIsUpdatingImg;
	/**
	 * Elapsed-realtime mark taken when the upload starts, read by getTimestampUsed for speed
	 * logging.
	 */
	private long mLastTimestamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        
		// Without extras the source is unknown, so the activity closes at once with no exit
		// animation.
		if (getIntent().getExtras() == null) {
			finish();
			overridePendingTransition(0, 0);
			return;
		}

		setContentView(R.layout.activity_image_upload);
		mImg = (ImageView) findViewById(R.id.test_img);
		mImg2 = (ImageView) findViewById(R.id.test_img2);

		mCurrentType = getIntent().getExtras().getInt(EXTRA_CAMERA_OR_ALBUM);
		isProfilePic = getIntent().getExtras().getBoolean(EXTRA_SET_AS_PROFLIE , false);

		if (mCurrentType == TYPE_IMAGEUPLOAD.CAMERA) {
			takePicture();
		} else {
			choosePicture();
		}

	}

	private void takePicture() {
		// Starts clearing the external cache dir on a background thread while the camera is
		// launched.
		new CacheRemoveTask().execute();
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (i.resolveActivity(getPackageManager()) != null) {

			// The camera writes the photo into this temp file through EXTRA_OUTPUT, so
			// onActivityResult rebuilds the Uri from the same path rather than reading it from the
			// result intent.
			String filePath = FileHelper.getTempImageFilePath(this);
			FileHelper.makeFile(filePath);
			i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
			startActivityForResult(i, REQUEST_CODE_PICK_CAMERA);
		} else {
			// No app handles image capture, so the activity reports cancel and closes.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void choosePicture() {
		AppLog.e("choosePicture");
		new CacheRemoveTask().execute();
		// The picked image's Uri comes back as the result intent's data and goes straight to
		// cropping.
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		startActivityForResult(i, REQUEST_CODE_PICK_ALBUM);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.e("RESULT : " + resultCode + " , " + requestCode);

		// Any result other than RESULT_OK, such as the user backing out of the camera, gallery or
		// cropper, ends the activity as cancelled.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_PICK_CAMERA) {

				// Camera photos are first rotated upright and copied to the crop file before
				// cropping; album picks skip that step.
				modifyRotationBeforeCrop(Uri.fromFile(new File(FileHelper.getTempImageFilePath(this))));

			} else if (requestCode == REQUEST_CODE_PICK_ALBUM) {

				doCrop(data.getData());

			} else if (requestCode == REQUEST_CODE_RESIZE_IMAGE) {

				// The cropper wrote its output to this file in startCropImage, so the same path is
				// rebuilt here.
				File _croppedFile = new File(getExternalCacheDir(), "_test.jpg");
				Uri croppedImage = Uri.fromFile(_croppedFile);

				doImageResizeTask(croppedImage);

			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Launches the cropper on photoUri, writing a JPEG of targetWidth by targetHeight at the given
	 * quality to _test.jpg in the external cache dir; it returns with REQUEST_CODE_RESIZE_IMAGE.
	 */
	private void startCropImage(Uri photoUri, int targetWidth, int targetHeight, int outputQualityInPercent) {
		File _croppedFile = new File(getExternalCacheDir(), "_test.jpg");
		Uri croppedImage = Uri.fromFile(_croppedFile);

		CropImageIntentBuilder cropImageIntentBuilder = new CropImageIntentBuilder(targetWidth, targetHeight, croppedImage);
		cropImageIntentBuilder.setOutputQuality(outputQualityInPercent);
		cropImageIntentBuilder.setSourceImage(photoUri);

		startActivityForResult(cropImageIntentBuilder.getIntent(this), REQUEST_CODE_RESIZE_IMAGE);

	}

	private void doCrop(Uri mImageCaptureUri) {
		AppLog.e("Do Crop Process");
		// Square crop of 1180 by 1180 at JPEG quality 85.
		startCropImage(mImageCaptureUri, FIXED_IMAGE_SIZE, FIXED_IMAGE_SIZE, 85);

	}

	/**
	 * Used when the upload image file already exists: it re-encodes that file into the upload
	 * resize path, and does nothing if the file is missing.
	 */
	private void resizeImageAndSaveToJpg() {
		String _path = FileHelper.getUploadImageFilePath(this);

		AppLog.e(_path);

		if (FileHelper.isFileExist(_path)) {
			// Resize image
			saveResizeImageToJpg(_path, FileHelper.getUploadResizeImageFilePath(this));
		}
	}

	/**
	 * Decodes the input bounded to 1180 pixels and rotated by its orientation tag, then writes it
	 * as JPEG quality 85. A null decode writes nothing, and a failed save deletes the output file,
	 * so callers can test success by whether the file exists.
	 */
	private void saveResizeImageToJpg(String pInputFilePath, String pOutputFilePath) {
		int _angle = BitmapHelper.getImageOrientation(pInputFilePath);

		Bitmap _originBitmap = BitmapHelper.decodeFromFile(this, pInputFilePath, FIXED_IMAGE_SIZE, FIXED_IMAGE_SIZE,
				BitmapHelper.getAngleFromOrientation(_angle), true);
		if (_originBitmap == null) {
			return;
		}
		if (!BitmapHelper.saveBitmapToFile(this, _originBitmap, pOutputFilePath, 85)) {
			new File(pOutputFilePath).delete();
		}
		_originBitmap.recycle();
	}

	/**
	 * Upload
	 */
	private void unloadImage() {
		AppLog.e("## upload Image");
		// Start of the timing that getTimestampUsed reports to the speed log in both callbacks.
		mLastTimestamp = SystemClock.elapsedRealtime();
		Toast.makeText(this, getString(R.string.uploading_image), Toast.LENGTH_SHORT).show();

		List<NameValuePair> hashMap = new ArrayList<NameValuePair>();
		// Extra form field sent with the file; the uploaded file itself is the resized JPEG at the
		// upload resize path.
		hashMap.add(new BasicNameValuePair("fileName", "temp.png"));

		// Multipart POST of the resized file, with the access token appended as a query parameter.
		FWApi.get().postUploadRequest(FWApi.Apis.insertImage.getApiUrlWithoutAppendCurrentTimeMillis() + "?access_token=" + AppConfig.getAccessToken(),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Clears the external cache dir whatever the reply says.
						new CacheRemoveTask().execute();

						try {
							AppLog.e(" upload image on response data " + response);

							JSONObject jsonResponse = new JSONObject(response);

							AppLog.e(response);

							// A success reply for a profile upload must carry
							// image.member_image_id; if it is absent, the JSONException branch
							// cancels.
							if (FWApi.isSuccess(jsonResponse.getString("status"))) {
								if (isProfilePic) {
									setAsProfilePic(jsonResponse.getJSONObject("image").getString("member_image_id"));
								} else {
									setResult(RESULT_OK);
									finish();
								}
							} else {
								AppLog.e(jsonResponse.getString("msg"));
								setResult(RESULT_CANCELED);
								finish();
							}

						} catch (JSONException e) {
							// Malformed or incomplete JSON is treated like a failed upload.
							e.printStackTrace();
							setResult(RESULT_CANCELED);
							finish();
						}

						// Time from unloadImage to this reply; for example, starting at 5000 ms
						// and answering at 7300 ms logs 2300.
						LogController.logSpeed("IMAGE_UPLOAD_ALBUM", getTimestampUsed());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.e("Network Error");
						LogController.logSpeed("IMAGE_UPLOAD_ALBUM: FAIL", getTimestampUsed());
						
						setResult(RESULT_CANCELED);
						finish();
					}
				}, new File(FileHelper.getUploadResizeImageFilePath(this)), hashMap);

	}

	/**
	 * Second request: sends the access token and the image id, in that order, as parameters of the
	 * setProfile API.
	 */
	private void setAsProfilePic(String image_Id) {

		BaseApi.Api api = FWApi.Apis.setProfile;
		BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		paramValuesBuilder.add(AppConfig.getAccessToken());
		paramValuesBuilder.add(image_Id);

		FWApi.get().postJsonObjectRequest(api, paramValuesBuilder.create(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {

					if (FWApi.isSuccess(response.getString("status"))) {
						
						// On success the cached app data is cleared and any registered refresh
						// listener is notified before RESULT_OK is returned.
						AppConfig.clearCache(ImageUploadActivity.this);
						if(AppConfig.sOnPersonalDataRefreshListener != null){
							AppConfig.sOnPersonalDataRefreshListener.onRefresh();
						}						
						
						setResult(RESULT_OK);
						finish();
					} else {
						AppLog.e(response.getString("msg"));
						setResult(RESULT_CANCELED);
						finish();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					setResult(RESULT_CANCELED);
					finish();
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.e("NetworkError");
				setResult(RESULT_CANCELED);
				finish();
			}
		});

	}

	/**
	 * AsyncTask - Resize Image
	 */
	private void doImageResizeTask(final Uri mUri) {
		AppLog.e("doImageResizeTask");

		// Runs on the thread pool with mUri, the crop output, as params[0].
		new SimpleBackgroundTask<Boolean>(this) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Frees memory before decoding a large bitmap by halving the image loader cache
				// and requesting garbage collection.
				VolleyImageLoaderHelper.trimCacheToHalfSize();
				System.gc();
			}

			@Override
			protected Boolean onRun(Object... params) {

				if (isCancelled()) {
					return false;
				}

				Uri _uri = (Uri) params[0];

				String _uploadImagePath = FileHelper.getUploadImageFilePath(ImageUploadActivity.this);

				// Usual path: no upload image file exists, so the cropped image is decoded,
				// rotated, bounded to 1180 pixels and saved as JPEG quality 80 to the upload
				// resize path; the save result becomes the task result.
				if (!FileHelper.isFileExist(_uploadImagePath)) {

					File _file = new File(_uri.toString());

					int _angle = BitmapHelper.getImageOrientation(_file.getPath());

					Bitmap _originBitmap = BitmapHelper.decodeFromUri(ImageUploadActivity.this, _uri, FIXED_IMAGE_SIZE,
							FIXED_IMAGE_SIZE, BitmapHelper.getAngleFromOrientation(_angle), true);

					if (_originBitmap != null) {
						AppLog.e("bitmap != null");
						boolean _result = BitmapHelper.saveBitmapToFile(ImageUploadActivity.this, _originBitmap,
								FileHelper.getUploadResizeImageFilePath(ImageUploadActivity.this), 80);
						_originBitmap.recycle();

						return _result;
					} else {
						AppLog.e("bitmap == null");
						return false;
					}

				} else {
					// Otherwise the existing upload image is re-encoded; the old resize file is
					// deleted first so the existence check below reflects only this run.
					String _resizePath = FileHelper.getUploadResizeImageFilePath(ImageUploadActivity.this);
					new File(_resizePath).delete();
					resizeImageAndSaveToJpg();
					// Reports success only when the resized file was saved.
					return FileHelper.isFileExist(_resizePath);
				}

			}

			@Override
			protected void onSuccess(Boolean result) {
				// True starts the upload; false shows an error toast and closes with no animation
				// and without RESULT_OK.
				if (result) {
					unloadImage();

				} else {
					Toast.makeText(ImageUploadActivity.this, R.string.error_photo_image, Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(0, 0);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUri);
	}

	/**
	 * Background step for camera photos: decodes the photo bounded to 1180 pixels, rotates it by
	 * its orientation, saves it as JPEG quality 90 to the crop file, then hands that file to the
	 * cropper.
	 */
	private void modifyRotationBeforeCrop(final Uri mUri) {
		new SimpleBackgroundTask<Boolean>(this) {
			private String mPath;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Set on the UI thread before onRun, so onRun and onSuccess share the same path.
				File _croppedFile = new File(getExternalCacheDir(), "_test.jpg");
				mPath = _croppedFile.getPath();
			}

			@Override
			protected Boolean onRun(Object... params) {

				if (isCancelled()) {
					return false;
				}

				Uri _uri = (Uri) params[0];
				int _angle;

				// For camera shots the orientation is read straight from the temp capture file.
				if (mCurrentType == TYPE_IMAGEUPLOAD.CAMERA) {
					_angle = BitmapHelper.getImageOrientation(FileHelper.getTempImageFilePath(getApplicationContext()));
				} else {

					File _file = new File(_uri.toString());

					_angle = BitmapHelper.getImageOrientation(_file.getPath());
				}

				Bitmap _originBitmap = BitmapHelper.decodeFromUri(getActivity(), _uri, FIXED_IMAGE_SIZE, FIXED_IMAGE_SIZE,
						BitmapHelper.getAngleFromOrientation(_angle), true);

				if (_originBitmap != null) {
					boolean _result = BitmapHelper.saveBitmapToFile(getActivity(), _originBitmap, mPath, 90);
					_originBitmap.recycle();

					return _result;
				} else {

					return false;
				}

			}

			@Override
			protected void onSuccess(Boolean result) {
				if (result) {
					doCrop(Uri.fromFile(new File(mPath)));

				} else {
					Toast.makeText(getActivity(), R.string.error_photo_image, Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(0, 0);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUri);
	}

	private long getTimestampUsed() {
		// Milliseconds since mLastTimestamp; the unit conversion leaves the value unchanged.
		return TimeUnit.MILLISECONDS.toMillis(SystemClock.elapsedRealtime() - mLastTimestamp);
	}

	/**
	 * Task started and not awaited that empties the external cache dir off the UI thread; it runs
	 * before each pick and after each upload reply.
	 */
	private class CacheRemoveTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			FileHelper.clearExternalCacheDir(ImageUploadActivity.this);
			return null;
		}
	}
}
