/*
 * Downloads a chart image over HTTPS for the circuit named in the launching intent's extras and
 * shows it in a zoomable view. onCreate reads the extras, the stored login name and the language
 * setting, then wires the buttons. onResume, the period toggle and the refresh button each show a
 * progress dialog and start a new thread on this Runnable, which calls author(3) to fetch through
 * getContent. The worker thread stores the result in mBitmap and posts to handler, which on the UI
 * thread either installs the image or shows an error. isStop, set in onPause, makes the next
 * onResume open AppSigninActivity instead of reloading.
 */
package com.zentevan.networkcare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class CpmChartActivity extends Activity implements View.OnClickListener ,Runnable{
	ImageButton hourly_button;
	private static final String ACTIVITYNAME = "CpmChartActivity";
	private static final String DEBUG_TAG="WhartTTAPP";
	String imei;
	String appUserName;
	public static final String PACKAGE_NAME = "com.zentevan.networkcare";
	SharedPreferences prefs;
	private Bitmap mBitmap;
	private ProgressBar progressBar;
	private String userName;
	private String userPW;
	private int screenWidth;
	private int screenHeight;
	String name;
	/**
	 * "1" while ishour is true and "2" otherwise; getContent sends it as the period query
	 * parameter, so flipping the toggle changes the chart requested.
	 */
	String period = "1";
	boolean ishour = true;
	private ImageView chartImage;
	TextView period_text;
	private ProgressDialog pd;
	/**
	 * onResume reads this before clearing it, so only a resume that follows a pause redirects to
	 * sign-in.
	 */
	boolean isStop = false;
	String llId;
	String objectId;
	String object_typeid;
	util lanUtil;
	private ImageZoomView mZoomView;
	private ZoomState mZoomState;
	private SimpleZoomListener mZoomListener;

	/**
	 * Message 1 means every attempt failed; any other value means mBitmap holds a decoded image.
	 * Each success builds a new ZoomState and listener, so earlier pan and zoom are dropped. Both
	 * paths dismiss pd, which the caller created before starting the thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				pd.dismiss();
				ShowMsgDialog(lanUtil.errorMessage_2);
				return;
			}
			progressBar.setVisibility(View.GONE);
			mZoomView.setImage(mBitmap);
			mZoomState = new ZoomState();
			mZoomView.setZoomState(mZoomState);
			
			mZoomListener = new SimpleZoomListener();
			mZoomListener.setZoomState(mZoomState);
			mZoomView.setOnTouchListener(mZoomListener);
			resetZoomState();
			pd.dismiss();
		}
	};

	private Handler orientationHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				setContentView(R.layout.cpm_circruit);
				
				break;
			case 1:
				setContentView(R.layout.cpm_circruit);
				
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * What 0 shows the hourly image and what 1 the daily one; onClick sends it right after
	 * flipping ishour.
	 */
	private Handler periodHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				hourly_button.setBackgroundResource(lanUtil.hourly_image);
				break;
			case 1:
				hourly_button.setBackgroundResource(lanUtil.daily_image);
				break;

			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		setContentView(R.layout.cpm_circruit);
		prefs = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		// Sent to the server as the udid query parameter.
		imei = util.getIMEI(getApplicationContext());
		// The login name is stored encrypted. If it is absent or decryption throws, appUserName
		// stays null, and getContent then sends the text "null" through String.valueOf.
		if ((prefs.getString("AppLoginName", null)) != null)
			{
				try {
					appUserName = new SimpleCrypto()
							.decrypt(prefs.getString("AppLoginName", null));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		// 0 selects the English strings and images in lanUtil; any other value selects Chinese.
		// The same langID also picks the back button image and the title below.
		int langID = SharedPrefsUtil.getValue(this, "isEnglish", 0);
		if(langID==0){
			lanUtil = new util();
			lanUtil.english();
		}else{
			lanUtil = new util();
			lanUtil.chinese();
		}
		mZoomView = (ImageZoomView) findViewById(R.id.zoomView);
		progressBar = (ProgressBar) findViewById(R.id.progress_large);
		progressBar.setVisibility(View.VISIBLE);
		// The extras must be present, because every value is read from them. objectTypeId arrives
		// as an int and is turned into a string for the query.
		Bundle bundle = this.getIntent().getExtras();
		name = bundle.getString("name");
		llId = bundle.getString("llId");
		objectId = bundle.getString("objectId");
		userName = bundle.getString("userName");
		userPW = bundle.getString("userPW");
		object_typeid = String.valueOf(bundle.getInt("objectTypeId"));

		ImageButton btn = (ImageButton) findViewById(R.id.bcakButton);
		btn.setOnClickListener(this);
		ImageButton reflash_button = (ImageButton) findViewById(R.id.reflash_button);
		reflash_button.setOnClickListener(this);

		TextView title_text = (TextView) findViewById(R.id.textView1);
		ImageView title_image = (ImageView) findViewById(R.id.imageView1);

		hourly_button = (ImageButton) findViewById(R.id.imageButton1);
		hourly_button.setOnClickListener(this);
		ZoomControls mZoomControlsBtn = (ZoomControls)findViewById(R.id.zoomCtrl);
		
		// The controls stay hidden, but their listeners still change the zoom by 0.25 per click.
		// mZoomState is assigned only in handler once an image has loaded.
		mZoomControlsBtn.hide();
		
		mZoomControlsBtn.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float zoom = mZoomState.getZoom() + 0.25f;
				mZoomState.setZoom(zoom);
				mZoomState.notifyObservers();
			}
		});
		mZoomControlsBtn.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float zoom = mZoomState.getZoom() - 0.25f;
				mZoomState.setZoom(zoom);
				mZoomState.notifyObservers();
			}
		});
		if (langID == 0) {
			btn.setBackgroundResource(R.drawable.back_button);
			title_text.setText("Selected Circuit");
			title_image.setBackgroundResource(R.drawable.info_icon);
			
		}

		else {
			btn.setBackgroundResource(R.drawable.back_button_cn);
			title_text.setText("已選擇線路");
			title_image.setBackgroundResource(R.drawable.info_icon_cn);

		}

		// Matches the starting state, ishour true and period "1".
		hourly_button.setBackgroundResource(lanUtil.hourly_image);

	}

	protected void onPause() {

		super.onPause();
		isStop = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isStop) {
			// Returning from the background requires signing in again
			final Intent intent = new Intent();
		    final Bundle bundle = new Bundle();
		    bundle.putBoolean("firstLogin", false);
		    intent.putExtras(bundle);
		    intent.setClass(CpmChartActivity.this, AppSigninActivity.class);
		    startActivity(intent);
		    finish();
		} else {

			// With no network an error dialog appears, no thread starts and pd is not created.
			if (util.isNetworkAvailable(getApplicationContext())) {
				pd = ProgressDialog.show(CpmChartActivity.this, "iWatch",
						lanUtil.logining_message, true, false);
				Thread t = new Thread(this);
				t.start();
			} else {
				ShowMsgDialog(lanUtil.errorMessage_3);
			}
		}
		// Cleared after both branches, so a redirect or a load each consume the flag.
		isStop = false;
	}

	// Tries up to the given times, a second apart, while the screen is open; then shows the error
	private void author(int tries) {

		try {
			mBitmap = getContent();
			if (mBitmap != null) {
				handler.sendEmptyMessage(0);
			} else if (tries > 1 && !isFinishing()) {
				Thread.sleep(1000);
				author(tries - 1);
			} else {
				handler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Only the user name, password and app user name are URL-encoded; llId, objectId, the type,
	 * period and imei are appended as they are. A new client registers only the https scheme on
	 * port 443. The response body is decoded straight into a bitmap, so a non-image body or any
	 * exception gives null. The connection manager is shut down in finally whether or not the
	 * request succeeded.
	 */
	private Bitmap getContent() {
		HttpParams params;
		Bitmap bitmap = null;
		InputStream in = null;
		HttpClient httpClient = null;
		try {
			URL url = new URL("https://portal.example/whnma/s/cpm_chart.jsp?username="
					+ URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(userPW, "UTF-8") + "&llId=" + llId
					+ "&objectId=" + objectId + "&objectTypeId=" + object_typeid
					+ "&prefix=U" + "&period=" + period + "&appusername="+URLEncoder.encode(String.valueOf(appUserName), "UTF-8")+"&udid=" + imei);
			params = new BasicHttpParams();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https",
					SSLSocketFactory.getSocketFactory(), 443));
			httpClient = new DefaultHttpClient(
					new ThreadSafeClientConnManager(params, schemeRegistry),
					params);
			HttpGet getRequest = new HttpGet(url.toString());
			HttpResponse getResponse = httpClient.execute(getRequest);
			final HttpEntity getResponseEntity = getResponse.getEntity();
			in = getResponseEntity.getContent();

			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		return bitmap;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Landscape sends 0 and anything else sends 1; both cases reload the same layout.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Message m = new Message();
			m.what = 0;
			orientationHandler.sendMessage(m);
		} else {
			Message m = new Message();
			m.what = 1;
			orientationHandler.sendMessage(m);
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Runs on the worker thread started by onResume or onClick, allowing three attempts.
	 */
	public void run() {
		
		author(3);
		}
	
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.bcakButton:
			finish();
			break;

		case R.id.imageButton1:
			// The period changes before the new thread starts, so the fetch uses the new value.
			ishour = !ishour;
			if (ishour) {
				period = "1";

				Message m = new Message();
				m.what = 0;
				periodHandler.sendMessage(m);

			} else {
				period = "2";

				Message m = new Message();
				m.what = 1;
				periodHandler.sendMessage(m);
			}

			if (util.isNetworkAvailable(getApplicationContext()) == true) {
				pd = ProgressDialog.show(CpmChartActivity.this, "iWatch",
						lanUtil.logining_message, true, false);
				Thread t = new Thread(this);
				t.start();
			} else {
				ShowMsgDialog(lanUtil.errorMessage_3);
			}

			break;

		// Reloads the chart for the period currently selected.
		case R.id.reflash_button:
			if (util.isNetworkAvailable(getApplicationContext()) == true) {
				pd = ProgressDialog.show(CpmChartActivity.this, "iWatch",
						lanUtil.logining_message, true, false);
				Thread t = new Thread(this);
				t.start();
			} else {
				ShowMsgDialog(lanUtil.errorMessage_3);
			}
			break;
		}

	}

	/**
	 * Frees the bitmap's pixel memory and closes any progress dialog still showing.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		if (pd != null)
			pd.dismiss();
	}

	/**
	 * Centres the pan at 0.5, 0.5 and sets the zoom to 1, then notifies observers so the view
	 * picks up the new state.
	 */
	private void resetZoomState() {
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}

	private void ShowMsgDialog(String str) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("iWatch");
		dialogBuilder.setMessage(str);
		// The listener does nothing; the builder's button closes the dialog by itself.
		dialogBuilder.setNeutralButton("Close",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		dialogBuilder.show();
	}

}
