/*
 * Measures request round-trip times against a test endpoint in two ways: an AsyncTask that makes a
 * plain HttpURLConnection GET, and request objects built through FWApi with Volley success and
 * error listeners. Each path stores its start time in its own field (t3, t2, t1) and, on
 * completion, logs the end time and elapsed milliseconds and puts them in front of the text
 * already in txt. The same three calls run once in onCreate and again on every button tap. Because
 * a tap overwrites a start field, elapsed time is always measured from the most recent start.
 */
package com.fw.luvline.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.utils.DateHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

import org.json.JSONObject;

public class TestActivity extends Activity {
	private TextView txt;
	private Button btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		txt = (TextView) findViewById(R.id.txt);
		btn = (Button) findViewById(R.id.btn);
		// The button repeats the same three calls that end onCreate, so each tap adds a new timing
		// run on top of the earlier output.
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//Use AsyncTask
				new SendGetTask().execute();
				//Use Volley
				getCount();
				getSetting();
			}
		});
		//Use AsyncTask
		new SendGetTask().execute();
		//Use Volley
		getCount();
		getSetting();
	}
	
	/**
	 * Start timestamps in epoch milliseconds: t1 for getSetting, t2 for getCount, t3 for sendGet.
	 * They are read later by callbacks, so a second run that starts before an earlier one finishes
	 * shifts that earlier run's measured time.
	 */
	private long t1=0,t2=0,t3=0;
	Handler mHandler = new Handler();
	/**
	 * Holds the last request object that getCount built; each call replaces it.
	 */
	Request<?> request;
	private void getCount(){
		BaseApi.Api api = FWApi.Apis.getCount;
        final BaseApi.ParamValuesBuilder pmb = new BaseApi.ParamValuesBuilder(api.getParamCount());
        
		t2=System.currentTimeMillis();
		String mUrl = "http://test-server.example/luvline/common/getTest";
		AppLog.e("Start Time : "+DateHelper.getStringFromDate(t2, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault()));
		request = FWApi.get().getJsonObjectRequest(mUrl,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject arg0) {
						String mR1 = "End Time : "+DateHelper.getStringFromDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
						// Elapsed time is the current clock minus t2. For example, t2 = 1000 and a
						// callback at 1350 gives "Time spend : 350ms".
						String mR2 = "Time spend : "+(System.currentTimeMillis()-t2)+"ms";
						AppLog.e(mR1);
						AppLog.e(mR2);
						// Prepending keeps the newest result at the top of the text view.
						txt.setText(mR1+"\n"+mR2+"\n"+txt.getText().toString());
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// The error path reports the same end time and elapsed time as success, so
						// a failed call is still timed.
						String mR1 = "End Time : "+DateHelper.getStringFromDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
						String mR2 = "Time spend : "+(System.currentTimeMillis()-t2)+"ms";
						AppLog.e(mR1);
						AppLog.e(mR2);
						txt.setText(mR1+"\n"+mR2+"\n"+txt.getText().toString());
					}
				});
	}
	private void getSetting(){
		BaseApi.Api api = FWApi.Apis.getSetting;
		t1=System.currentTimeMillis();
		AppLog.e("Start Time : "+DateHelper.getStringFromDate(t1, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault()));
		// Unlike getCount, the URL comes from the getSetting API definition rather than a literal.
		FWApi.get().getJsonObjectRequest(api.getApiUrl(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject arg0) {
						String mR1 = "End Time : "+DateHelper.getStringFromDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
						String mR2 = "Time spend : "+(System.currentTimeMillis()-t1)+"ms";
						AppLog.e(mR1);
						AppLog.e(mR2);
						txt.setText(mR1+"\n"+mR2+"\n"+txt.getText().toString());
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						String mR1 = "End Time : "+DateHelper.getStringFromDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
						String mR2 = "Time spend : "+(System.currentTimeMillis()-t1)+"ms";
						AppLog.e(mR1);
						AppLog.e(mR2);
						txt.setText(mR1+"\n"+mR2+"\n"+txt.getText().toString());
					}
				});
	}
	
	/**
	 * Runs sendGet on a background thread and shows its returned text on the UI thread in
	 * onPostExecute.
	 */
	private class SendGetTask extends AsyncTask<Void, Void, String>{
		private final String USER_AGENT = "TestClient";
		
		@Override
		protected String doInBackground(Void... params) {
			String str = null;
			try {
				// Any exception, including a connection failure, leaves str null.
				str = sendGet();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return str;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result is concatenated as the text "null" in front of the existing output.
			txt.setText(result+txt.getText().toString());
		}
		
		// HTTP GET request
		private String sendGet() throws Exception {
 
			// The start time is taken on the background thread, just before the connection is
			// opened.
			t3=System.currentTimeMillis();
			String url = "http://test-server.example/luvline/common/getTest";
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			try {
	 
			// optional default is GET
			con.setRequestMethod("GET");
	 
			//add request header
			con.setRequestProperty("User-Agent", USER_AGENT);
	 
			// getResponseCode sends the request and waits for the status line. For error statuses
			// getInputStream throws, and doInBackground then returns null.
			int responseCode = con.getResponseCode();
			System.out.println("\nSending 'GET' request to URL : " + url);
			System.out.println("Response Code : " + responseCode);
	 
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
	 
			try {
				while ((inputLine = in.readLine()) != null) {
					// readLine strips line terminators, so the body is joined without newlines.
					// Only its length of time matters, since the body is never returned.
					response.append(inputLine);
				}
			} finally {
				// The reader is closed even if reading throws.
				in.close();
			}
	 
			String mR1 = "- End Time : "+DateHelper.getStringFromDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
			String mR2 = "- Time spend : "+(System.currentTimeMillis()-t3)+"ms";
			AppLog.e(mR1);
			AppLog.e(mR2);
			// Only the two timing lines are returned; the trailing newline separates them from the
			// text already shown.
			return mR1+"\n"+mR2+"\n";
			} finally {
				// The outer finally disconnects whether the request succeeded or threw.
				con.disconnect();
			}
		}
		
	}
}
