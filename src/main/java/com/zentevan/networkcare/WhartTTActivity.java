/*
 * Splash screen that plays a bundled video and then hands over to the sign-in screen. onCreate
 * sets process-wide HTTPS defaults, sends a device-removal request in the background when the
 * stored alertStatus is 0, then copies a bundled SQLite database into place if needed and reads
 * the first Login row to set firstLogin, decrypting the stored name with SimpleCrypto. When the
 * video finishes or is touched, startApp passes firstLogin to AppSigninActivity and finishes this
 * screen. Pausing also finishes it, and Back ends the process.
 */
package com.zentevan.networkcare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WhartTTActivity extends Activity {

	private VideoView				splash;

	private static final String		DEBUG_TAG	 = "WhartTTAPP";
	private static final String		ACTIVITYNAME = "WhartTTActivity";
	public static final String		PACKAGE_NAME = "com.zentevan.networkcare";

	/**
	 * Environment.getDataDirectory() is normally "/data", which makes this
	 * "/data/data/com.zentevan.networkcare".
	 */
	private final String			DATABASE_PATH		= "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + PACKAGE_NAME;
	private final String			DATABASE_FILENAME	= "whnma.db";
	SQLiteDatabase					database;
	/**
	 * Starts true, so a database that cannot be opened or a Login table with no rows leads to the
	 * first-login path.
	 */
	private boolean					firstLogin			= true;
	private Intent					intent				= null;
	private int						notification_status = -1;
	private String					app_name			= null;
	private String					app_pw				= null;
	static int						cusBlue				= Color.rgb(120, 199, 243);
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView at the end of onCreate, or the
		// framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// every HTTPS connection of the app checks the server through these, from the first request on
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { DummyTrustManager.getInstance() }, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(DummyHostnameVerifier.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The default of 0 means a fresh install with no stored alertStatus also sends the removal
		// request.
		int alertStatus = SharedPrefsUtil.getValue(WhartTTActivity.this, "alertStatus", 0);
		if(alertStatus == 0)
	      {
			// Runs on a background thread because sendRemoveToServer does blocking network I/O,
			// which the main thread may not do.
			new doSendRemoveTask().execute(WhartTTActivity.this);
	      }

		database = openDatabase();
		if (database != null) {
			Cursor db_cursor = database.rawQuery("select app_name,app_pw from Login", null);
			// Only the first row is read; moveToNext moves the cursor from before the first row
			// onto it.
			if (db_cursor.getCount() > 0) {
				db_cursor.moveToNext();
				String stored_name = db_cursor.getString(db_cursor.getColumnIndex("app_name"));
				String stored_pw = db_cursor.getString(db_cursor.getColumnIndex("app_pw"));
				// A null name column means no account has been stored yet.
				if (stored_name == null) {
					firstLogin = true;
					SharedPrefsUtil.putValue(WhartTTActivity.this, "firstLogin", true);
				} else {
					firstLogin = false;
					SharedPrefsUtil.putValue(WhartTTActivity.this, "firstLogin", false);
					try {
						// If building the cipher or decrypting throws, firstLogin keeps the false
						// set just above.
						SimpleCrypto sp = new SimpleCrypto();
						app_name = sp.decrypt(stored_name);
						app_pw = sp.decrypt(stored_pw);
						// an empty stored name decrypts to null
						if(app_name == null || app_name.equals("")){
						  firstLogin = true;
						}else{
						  firstLogin = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			if (database != null) {
				// The cursor is closed before the database it reads from.
				db_cursor.close();
				database.close();
			}
		}
		setContentView(R.layout.splashvideo);
		splash = (VideoView) findViewById(R.id.video);
		String uriPath = "android.resource://" + this.getPackageName() + "/"
		+ R.raw.wtt_hk;
		
		splash.setVideoURI(Uri.parse(uriPath));
		splash.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				startApp();
			}
		});
		splash.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				startApp();
				return true;
			}
		});
		splash.start();
		new VideoTask().execute(1);
	}
	/**
	 * Sends a GET to the removal endpoint with the login name, device id and platform "1" as query
	 * parameters, and reads the reply body into sb. I/O and protocol errors are dropped silently,
	 * other exceptions print a stack trace, and nothing is returned to the caller.
	 */
	public static void sendRemoveToServer(Context mContext) {
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		try {
			HttpClient client = new DefaultHttpClient();
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("appid", util.getAppLoginName(mContext)));
			params.add(new BasicNameValuePair("devid", util.getIMEI(mContext)));
			params.add(new BasicNameValuePair("platform", "1"));

			// Joins the pairs as key=value separated by "&", percent-encoded in UTF-8, for example
			// appid=a%20b&devid=123&platform=1.
			String param = URLEncodedUtils.format(params, "utf-8");
			URL url = new URL("https://service.example/nmins/s/whnma/remove_device.jsp?" + param);

			// Both limits are in milliseconds: 20 s to connect and 20 s without data on a read
			// before it fails.
			int timeoutConnection = 20000;
			int timeoutSocket = 20000;
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Only the https scheme on port 443 is registered, so this client cannot make plain
			// http requests.
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			HttpClient httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParameters, schemeRegistry),
					httpParameters);

			try {
				HttpUriRequest request = new HttpGet(url.toString());

				HttpResponse response = httpclient.execute(request);

				InputStream content = response.getEntity().getContent();
				in = new BufferedReader(new InputStreamReader(content, "UTF-8"), 8192);
				String line = "";
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				content.close();
				in.close();
			} finally {
				// Shutting the manager down in finally releases its connections even when execute
				// or reading the body throws.
				httpclient.getConnectionManager().shutdown();
			}

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private class doSendRemoveTask extends AsyncTask<Object, Object, Object> {
	      @Override
	      protected Object doInBackground(Object... param) {
	   	   // param[0] must be a Context; onCreate passes the activity itself.
	   	   sendRemoveToServer((Context)param[0]);
	        return null;
	      }
	 }
	private class VideoTask extends AsyncTask<Integer, Void, Void> {
	
		protected Void doInBackground(Integer... a) {
			try {
				// Waits about 3.8 seconds off the main thread; onPostExecute does nothing, so the
				// wait does not decide when startApp runs.
				Thread.sleep(3800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	
			return null;
		}
	
		protected void onPostExecute(Void result) {
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause removes the splash whenever another screen covers it or the user
		// leaves, so returning to the app does not show it again.
		finish();
	}

	
	/**
	 * The flag travels under the key "firstLogin". Calling finish after startActivity means Back
	 * from the sign-in screen does not return to the splash.
	 */
	private void startApp() {
		intent = new Intent(WhartTTActivity.this, AppSigninActivity.class); 
		Bundle mBundle = new Bundle();
		if (firstLogin) {
		  mBundle.putBoolean( "firstLogin", true);
		}else{
		  mBundle.putBoolean( "firstLogin", false);
		}	
		intent.putExtras(mBundle);
		startActivity(intent);
		finish();
	}
	
	public void onDestroy(Bundle onDestroy) {
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the whole process, not just this screen, and returning true stops the default
		// Back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			android.os.Process.killProcess(android.os.Process.myPid());

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);

			switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:

				break;
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	// Copies the bundled database out of the raw resources on first run
	private SQLiteDatabase openDatabase() {
		try {
			String databaseFilename = DATABASE_PATH + "/" + DATABASE_FILENAME;
			File dir = new File(DATABASE_PATH);
			if (!dir.exists()) {
				// mkdir creates only the last directory level, so this relies on the parent
				// directory already existing.
				dir.mkdir();
			}
			
			// An existing file is never replaced, so after the first copy the bundled database is
			// not written again.
			if(!( new File(databaseFilename)).exists()){
			InputStream is = getResources().openRawResource(R.raw.whnma);
			FileOutputStream fos;
			fos = new FileOutputStream(databaseFilename);
			byte[] buffer = new byte[8192];
			int count = 0;
			try {
				// read returns -1 at end of stream, which ends the loop.
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
			} catch (IOException e) {
				// a half-written copy is not left to be opened later
				new File(databaseFilename).delete();
				throw e;
			} finally {
				fos.close();
				is.close();
			}
			}
			// If the file is still missing, openOrCreateDatabase creates an empty database, and
			// the later Login query then fails.
			return SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);
		} catch (Exception e) {
			// Any failure returns null, which onCreate treats as no stored login, leaving
			// firstLogin true.
			return null;
		}
	}
}
