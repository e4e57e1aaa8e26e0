/*
 * Lets a user pick an image or a Word/PDF document and uploads it to the chat room given by the
 * extras. onCreate reads the group ID and the mode and then launches the camera, the gallery
 * picker or the document picker. onActivityResult sends images through ImageResizeTask, which
 * decodes them, scales them and writes them to the upload-resize path; uploadToChatRoom then sends
 * that file. Documents have their path resolved by getFileNameByUri and go straight to
 * uploadFileToChatRoom. Every path ends by setting RESULT_OK or RESULT_CANCELED and finishing;
 * upload callbacks finish after a 500 ms delay.
 */
package com.fw.luvline.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.Toast;

import com.fw.luvline.R;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.BitmapHelper;
import com.fw.luvline.commonUtils.FileHelper;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.datamanager.ChatRoomController;
import com.fw.luvline.datamanager.LogController;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ChatImageUploadActivity extends FragmentActivity {
    /**
     * Passed as both target dimensions whenever a picked or captured image is decoded.
     */
    private final int FIXED_IMAGE_SIZE=1000;
	
	private ImageView mImg;
	private ImageView mImg2;
	
	/**
	 * Held so a result arriving while a resize is still running can cancel the old task first.
	 */
	private ImageResizeTask mImageResizeTask;
	
	/**
	 * Set from elapsedRealtime when a resize starts; every timing log and speed report measures
	 * from here.
	 */
	private long mLastTimestamp;
	
	/**
	 * Stays -1 until onCreate copies the mode extra; ImageResizeTask reads it to decide where
	 * orientation comes from.
	 */
	private int mCurrentType=-1;
	private String mGroupID="";
	
	public interface TYPE_IMAGE_UPLOAD {

        public static final int CAMERA = 0;
        public static final int ALBUM = 1;
        public static final int FILE = 2;

    }
	
			

	/**
	 * These codes let onActivityResult tell which picker returned; any other code ends with
	 * RESULT_CANCELED.
	 */
	private static final int REQUEST_CODE_PICK_CAMERA = 1;
	private static final int REQUEST_CODE_PICK_ALBUM = 2;
	private static final int REQUEST_CODE_RESIZE_IMAGE = 3;

    private static final int REQUEST_CODE_DOC = 4;
	
	public static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
	public static final String EXTRA_CAMERA_OR_ALBUM = "EXTRA_CAMERA_OR_ALBUM";
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The window background is made transparent before any content is shown.
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        // Without extras there is no group ID or mode, so the activity closes at once with no
        // transition animation.
        if(getIntent().getExtras() == null){
            finish();
            overridePendingTransition(0,0);
            return;
        }
        
        
		setContentView(R.layout.activity_image_upload);
		
		mImg =(ImageView) findViewById(R.id.test_img);
		mImg2 =(ImageView) findViewById(R.id.test_img2);
		mGroupID = getIntent().getExtras().getString(EXTRA_GROUP_ID);
		// getInt returns 0 when the key is absent, so a missing mode falls into the CAMERA branch;
		// any value other than 0 or 1, including FILE, opens the document picker.
		mCurrentType = getIntent().getExtras().getInt(EXTRA_CAMERA_OR_ALBUM);
		if(mCurrentType==TYPE_IMAGE_UPLOAD.CAMERA){
			takePicture();
		}else if(mCurrentType==TYPE_IMAGE_UPLOAD.ALBUM)
		    choosePicture();
		else{
            chooseFiles();
		}
	}

	/**
	 * Clears the app's external cache off the main thread; it is started before each picker launch
	 * and after each successful upload response.
	 */
	private class CacheRemoveTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Remove all files in external Cache
			FileHelper.clearExternalCacheDir(ChatImageUploadActivity.this);
			return null;
		}
	}

    /**
     * Back presses are ignored, so the activity ends only through the finish calls in result
     * handling.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    private void chooseFiles() {
        new CacheRemoveTask().execute();

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The wildcard type combined with EXTRA_MIME_TYPES limits the picker to Word and PDF
        // documents.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "application/msword", "application/pdf" });
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(intent, REQUEST_CODE_DOC);
    }
	
	private void takePicture() {
		new CacheRemoveTask().execute();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, the caller gets RESULT_CANCELED immediately.
        if (intent.resolveActivity(getPackageManager()) != null) {
            String filePath = FileHelper.getTempImageFilePath(this);
            FileHelper.makeFile(filePath);
            // The camera app writes its picture to this temp file; the camera branch of
            // onActivityResult reads it back from the same path.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
            startActivityForResult(intent, REQUEST_CODE_PICK_CAMERA);
        } else {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(0,0);
        }
	}

	@SuppressWarnings("deprecation")
	private void choosePicture() {
		new CacheRemoveTask().execute();
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_PICK_ALBUM);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK cancels and finishes here, without the zero-duration
		// transition used elsewhere.
		if (resultCode == RESULT_OK) {
			if(mImageResizeTask != null) {
				mImageResizeTask.cancel(true);
				mImageResizeTask = null;
			}
			if (requestCode == REQUEST_CODE_PICK_CAMERA) {
	            mImageResizeTask = new ImageResizeTask();
	            // Camera results are read from the temp file passed as EXTRA_OUTPUT, not from the
	            // returned intent.
	            mImageResizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Uri.fromFile(new File(FileHelper.getTempImageFilePath(this))));
				
			} else if(requestCode == REQUEST_CODE_PICK_ALBUM) {
				mImageResizeTask = new ImageResizeTask();
				mImageResizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getData());
			}else if(requestCode == REQUEST_CODE_DOC) {

                String docFilePath;
                Uri fileuri = data.getData();
                // The result is "" when the path can't be resolved or lies inside the app's data
                // directory, and that string is still passed to the upload.
                docFilePath = getFileNameByUri(this, fileuri);
                AppLog.d("docFilePath : " + docFilePath);


                uploadFileToChatRoom(mGroupID,docFilePath);
            }else{
		    	setResult(RESULT_CANCELED);
		    	finish();
		    }
		}else{
	    	setResult(RESULT_CANCELED);
	    	finish();
	    }
	}
	
	private class ImageResizeTask extends AsyncTask<Uri, Void, Boolean> {
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			// Starts the clock that l_time and getTimestampUsed measure against.
			mLastTimestamp=SystemClock.elapsedRealtime();
			// Shrinks the image cache and requests garbage collection before the full-size decode,
			// to leave memory for it.
			VolleyImageLoaderHelper.trimCacheToHalfSize();
			System.gc();
	    }
		
		@Override
		protected Boolean doInBackground(Uri... params) {
			boolean result = false;
			if(isCancelled()) {
				result = false;
			} else {
				// If no file exists at the upload-image path, the picked URI is decoded. Otherwise
				// that existing file is resized instead, and the result is whether the resized file
				// exists afterwards.
				String profilePicPath = FileHelper.getUploadImageFilePath(ChatImageUploadActivity.this);
				if (!FileHelper.isFileExist(profilePicPath)) {
					AppLog.e("!FileHelper.isFileExist(profilePicPath)");
					int orientation =0;
					if(mCurrentType==TYPE_IMAGE_UPLOAD.CAMERA){
						// Camera shots take their EXIF orientation from the temp file; picked
						// images use the path resolved from the URI, and orientation stays 0 if
						// none is found.
						orientation = BitmapHelper.getImageOrientation(FileHelper.getTempImageFilePath(ChatImageUploadActivity.this));
					}else{
						
						String picPath = getFileNameByUri(ChatImageUploadActivity.this, params[0]);
						if (picPath != null && picPath.length() > 0)
							orientation = BitmapHelper.getImageOrientation(picPath);
					}
					Bitmap bitmap = BitmapHelper.decodeFromUri(ChatImageUploadActivity.this, params[0],
							FIXED_IMAGE_SIZE, FIXED_IMAGE_SIZE, BitmapHelper.getAngleFromOrientation(orientation), true);
					
					if (bitmap != null) {
						result = BitmapHelper.saveBitmapToFile(ChatImageUploadActivity.this, bitmap,
								FileHelper.getUploadResizeImageFilePath(ChatImageUploadActivity.this), 80);
						bitmap.recycle();
					}
					
				}else{
				    resizeImageAndSaveToJpg();
				    result=FileHelper.isFileExist(FileHelper.getUploadResizeImageFilePath(ChatImageUploadActivity.this));
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			l_time("Resize Image Finish");
			if(result) {
				uploadToChatRoom(mGroupID);
			} else {
				// A false result, whether from cancellation, a failed decode or a failed save,
				// shows an error toast and closes without uploading.
				Toast.makeText(ChatImageUploadActivity.this, R.string.error_photo_image, Toast.LENGTH_SHORT).show();
				finish();
	    		overridePendingTransition(0,0);
			}
		}
	}
	
	private void resizeImageAndSaveToJpg() {
		String profilePicPath = FileHelper.getUploadImageFilePath(this);
		AppLog.e(profilePicPath);
		
		if (FileHelper.isFileExist(profilePicPath)) {
			saveResizeImageToJpg(profilePicPath, FileHelper.getUploadResizeImageFilePath(this));
		}
		 
	}
	
	private void saveResizeImageToJpg(String anImageSrcFilePath, String anImageResizeDialogFilePath) {		
		int orientation = BitmapHelper.getImageOrientation(anImageSrcFilePath);
		Bitmap bitmap = BitmapHelper.decodeFromFile(this, anImageSrcFilePath, FIXED_IMAGE_SIZE, FIXED_IMAGE_SIZE,
				BitmapHelper.getAngleFromOrientation(orientation), true);
		if (bitmap == null) {
			// Deleting any old resized file on a failed decode makes the existence check in
			// doInBackground return false, instead of uploading a stale image.
			new File(anImageResizeDialogFilePath).delete();
			return;
		}
		BitmapHelper.saveBitmapToFile(this, bitmap, anImageResizeDialogFilePath, 85);
		bitmap.recycle();
	}
	
	private void quit(){
		// The Handler binds to the looper of the calling thread; finish runs 500 ms later.
		new  Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				finish();
				
			}
		}, 500);

	}
	 
	 private void uploadToChatRoom(String groupid){

		 AppLog.i("## upload Image uploadToChatRoom");
		 
		l_time(" upload Image uploadToChatRoom mpw");
	        // The upload always reads the fixed resize path, so it relies on ImageResizeTask
	        // having written that file.
	        ChatRoomController.uploadImage(
	        		new File(FileHelper.getUploadResizeImageFilePath(this)),
	        		groupid,
	            new ChatRoomController.OnChatRoomListener() {
					@Override
					public void onSuccess(Object obj) {
						String data = (String) obj;
						l_time(" upload Image uploadToChatRoom _ data back");
	            		new CacheRemoveTask().execute();

	            		try {
	            		      AppLog.e("uploadToChatRoom:" + data);
	            			JSONObject response = new JSONObject(data);
	            			AppLog.e(data);
							// A response without a "status" or "msg" key throws JSONException and
							// is handled as a cancel.
							if (FWApi.isSuccess(response.getString("status"))) {
								setResult(RESULT_OK);
							} else {
								AppLog.e( response.getString("msg")) ;
								setResult(RESULT_CANCELED);
							}
							quit();
	            		} catch (JSONException e) {
	            			e.printStackTrace();
	            			setResult(RESULT_CANCELED);
	            			quit();
	            		}
	                     // Reports the time from the start of the resize to the server reply, even
	                     // when the status says failure.
	                     LogController.logSpeed("IMAGE_UPLOAD_CHATROOM", getTimestampUsed());

					}

					@Override
					public void onFail(Object obj) {
	                 AppLog.e("Network Error");
	                 l_time(" upload Image uploadToChatRoom _ error");
	                 LogController.logSpeed("IMAGE_UPLOAD_CHATROOM: FAIL", getTimestampUsed());
	                 setResult(RESULT_CANCELED);
	                 quit();
	                 
					}
				});
	 }

    private void uploadFileToChatRoom(String groupid, String _filepath){

        AppLog.i("## upload Image uploadToChatRoom");

        l_time(" upload Image uploadToChatRoom mpw");
        // Receives the resolved path as it is, including "" when resolution failed.
        ChatRoomController.uploadFile(
                _filepath,
                groupid,
                new ChatRoomController.OnChatRoomListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        String data = (String) obj;
                        l_time(" upload Image uploadToChatRoom _ data back");

                        new CacheRemoveTask().execute();

                        try {
                            AppLog.e("uploadToChatRoom:" + data);
                            JSONObject response = new JSONObject(data);
                            AppLog.e(data);

                            if (FWApi.isSuccess(response.getString("status"))) {
                                setResult(RESULT_OK);
                            } else {
                                AppLog.e( response.getString("msg")) ;
                                setResult(RESULT_CANCELED);
                            }

                            quit();
                        } catch (JSONException e) {
                            e.printStackTrace();

                            setResult(RESULT_CANCELED);
                            quit();

                        }
                    }

                    @Override
                    public void onFail(Object obj) {
                        AppLog.e("Network Error");
                        l_time(" upload Image uploadToChatRoom _ error");

                        setResult(RESULT_CANCELED);
                        quit();

                    }
                });
    }

    private String getFileNameByUri(Context context, Uri uri)
    {
        String filepath = "";//default path
        File file;
        // Content URIs are resolved by querying the MediaStore DATA column of the first row; query
        // errors are caught and leave the path as "".
        if (uri.getScheme().toString().compareTo("content") == 0)
        {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA, android.provider.MediaStore.Images.Media.ORIENTATION }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA);
                    if (column_index >= 0) filepath = cursor.getString(column_index);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        else if (uri.getScheme().compareTo("file") == 0)
        {
            try {
                // File URIs give a path only if the file currently exists.
                file = new File(new URI(uri.toString()));
                if (file.exists()) filepath = file.getAbsolutePath();

            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        else
        {
            // any other scheme: take the URI path as is
            filepath = uri.getPath();
        }

        // Any resolved path inside the app's private data directory is replaced by "", so such a
        // file is never used as a source.
        if (filepath != null && filepath.length() > 0 && isInsideAppDataDir(context, filepath)) {
            AppLog.e("getFileNameByUri: path inside application data directory");
            filepath = "";
        }

        return filepath;
    }

    private static boolean isInsideAppDataDir(Context context, String path) {
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Comparing against dataDir plus a separator stops sibling prefixes from matching:
            // with dataDir /data/data/app, /data/data/app/x matches but /data/data/appx does not.
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If canonical paths can't be computed, the path is treated as inside the data
            // directory and so rejected.
            return true;
        }
    }
    
    /**
     * Converting milliseconds to milliseconds leaves the value unchanged; if no resize task has
     * run, mLastTimestamp is 0 and the result is the time since boot.
     */
    private long getTimestampUsed() {
    	return TimeUnit.MILLISECONDS.toMillis(SystemClock.elapsedRealtime() - mLastTimestamp);
    }
    
    /**
     * Sends the same tag and elapsed time to both AppLog channels.
     */
    private void l_time(String tag){
    	AppLog.i(tag+" , "+TimeUnit.MILLISECONDS.toMillis(SystemClock.elapsedRealtime() - mLastTimestamp)+"ms");
    	AppLog.ce(tag+" , "+TimeUnit.MILLISECONDS.toMillis(SystemClock.elapsedRealtime() - mLastTimestamp)+"ms");
    }

}
