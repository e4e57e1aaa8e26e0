/*
 * Downloads one APK from a URL into the app's external cache directory while showing a horizontal
 * progress dialog, then passes its location to an OnSuccessListener or shows an error dialog.
 * onPreExecute builds the dialog and resolves the cache path on the UI thread. doInBackground
 * streams the file and publishes percentages. onPostExecute dismisses the dialog and picks success
 * or failure only while the Activity is still alive. The Activity is held weakly for that check,
 * while context keeps a strong reference to it.
 */
package com.fw.luvline.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在线更新(下载)助手类
 * 
 */
public class UpdateAppHelper extends AsyncTask<String, Integer, String> {

	/* 在线更新(下载)流程:
	  onPreExecute() 中创建并显示 ProgressDialog, 并获取 filePath;
	  doInBackground() 中建立连接, 把apk下载到cache文件夹, 通过 publishProgress() 报告进度百分比(子线程);
	  onProgressUpdate() 在主线程中更新进度条;
	  onPostExecute() 中 result != null 表示下载成功, 否则下载失败.
	 */
	// 要保存的apk文件名称
	private String fileName = "_temp_.apk";
	
	private String title = "Downloading latest App...";
	
	private WeakReference<Activity> weakActivity;// 相对应的Activity
	
	private InputStream stream;
	
	// 下载进度条
	private ProgressDialog progressDialog;
	
	/**
	 * size is the server's Content-Length, which is -1 when unknown; downloaded is the running
	 * byte total used for the percentage.
	 */
	private int size, downloaded;
	
	private HttpURLConnection connection;
	
	private static final int MAX_BUFFER_SIZE = 512;
	
	
	private Context context;
	
	private String filePath = ""; /**
									 * 下载apk所保存的目录 (cache文件夹, 在 onPreExecute()
									 * 中获得)	 */
		
	// 下载成功监听
	private OnSuccessListener mOnSuccessListener;
	
	/***************回调接口************功能----下载成功***************************/
	public interface OnSuccessListener{
		void onSuccess(String path,String fileName);
	}	
	//设置监听
		public void setOnSuccessListener(OnSuccessListener l){
			mOnSuccessListener = l;
		}
		
	/*************************************************************/

	public UpdateAppHelper(Activity act) {
		this.weakActivity = new WeakReference<Activity>(act);

		this.size = 0;
		this.downloaded = 0;
		this.connection = null;
		this.context = act;

	}
	
	public void setDialogTitle(String _title) { // 设置进度对话框的提示文字
		this.title = _title;
	}
	
	/**
	 * Returns false once the Activity has been collected or is finishing, so onPostExecute never
	 * touches dialogs of a closing window.
	 */
	private boolean canContinue(){
		Activity act = weakActivity.get();
		if(act != null && !act.isFinishing()){
			return true;
		}else{
			return false;
		}
	} 

	@Override
	protected void onPreExecute() {
		// 初始化进度框
		
		super.onPreExecute();
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(progressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(title);
		progressDialog.setCancelable(false);
		progressDialog.show();
		// Resolved here on the UI thread because doInBackground needs filePath before it creates
		// the output file.
		filePath = context.getExternalCacheDir().toString();					
	}


	@Override
	protected String doInBackground(String... url) {
		try {
					if (isOnline()) {
						URL u = new URL(url[0]);
						
						
						// 删除上次遗留的文件
						File fileDownload = new File(filePath,fileName);
						if(fileDownload.exists()){
							fileDownload.delete();
						}
					
										
						// 建立Http连接
						Log.v("DownloadFileTask", "Starting download from URL: " + u);
						connection =(HttpURLConnection) u.openConnection();
						size = connection.getContentLength();
						connection.connect(); // 连接立即生效	
						stream = connection.getInputStream();

						// 写入文件
						FileOutputStream out = new FileOutputStream(fileDownload);
						try {
						byte[] buffer = new byte[MAX_BUFFER_SIZE];
						int x = 0;
						while((x = stream.read(buffer)) != -1){
							out.write(buffer,0, x);
							downloaded += x;
							// Multiplying by 100L makes the product a long so large files cannot
							// overflow an int. For example, 512 bytes of a 2048-byte file gives
							// 512*100/2048 = 25. When the length is unknown, no percentage is sent
							// until the final 100.
							if (size > 0) publishProgress((int) (downloaded * 100L / size));	
						}
						publishProgress(100);
						} finally {
						out.close(); // 关闭文件流		
						}
						return this.fileName;
					}		
		} catch (Exception e) {
				// Any exception deletes the partial file and returns null, which onPostExecute
				// treats as a failure.
				Log.e("DownloadFileTask", "doInBackground failed", e);
				try{
					File fileDownload = new File(filePath,fileName);
					fileDownload.delete();					
				}catch(Exception e2){
					// 忽略
				}
				return null;	
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e3) {
						// 忽略
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}	
		// Reached only when isOnline returns false, so being offline also ends in the error
		// dialog.
		return null;
		}
	
		// 由 publishProgress() 回调
		@Override
		protected void onProgressUpdate(Integer... changed) {
			//设置显示进度
			progressDialog.setProgress(changed[0]);
			
		}	
		@Override
		protected void onCancelled() {
			super.onCancelled();
		     // Cancelling shows the same error dialog as a failed download.
		     this.onFailure();
		}
		
		@Override
		protected void onPostExecute(String result) {	
			if(canContinue()){
				progressDialog.dismiss();
				if(result != null){
					this.onSuccess(result);
				}else{
					 this.onFailure();
				}			
			}		
		}
		/**
		 * 检查网络访问
		 */
		public boolean isOnline(){
			boolean isOnline = false;
			try{
				ConnectivityManager cm  =(ConnectivityManager)context.getSystemService(
						Context.CONNECTIVITY_SERVICE);
				if(cm != null){
					NetworkInfo nf = cm.getActiveNetworkInfo();
					if(nf != null){
						// A network that is still connecting also counts as online.
						isOnline = nf.isConnectedOrConnecting();				
					}
				}				
			}catch(Exception e){
				Log.e("DownloadFileTask","isOnline failed",e);			
			}
			return isOnline;

		}
		public void onFailure(){
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle("Error!");
			alertDialog.setMessage("Could not complete download.");
			alertDialog.show();
		}
		public void onSuccess(String filePath){
			if(mOnSuccessListener != null){
				// The listener gets the cache directory path and the fixed fileName, which
				// together locate the downloaded APK.
				mOnSuccessListener.onSuccess(context.getExternalCacheDir().toString(), fileName);
			}		
		}		
			
		
	}
