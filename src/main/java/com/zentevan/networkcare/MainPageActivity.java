/*
 * Runs the app's home screen: buttons that open other screens, a language toggle stored in shared
 * preferences under "isEnglish", and a rotating banner. In onCreate, a PageTask fetches five
 * banner pages off the UI thread and fills the drawable and link slots from each page's first
 * image and first link. When the task ends it sets imageisOK, which lets a background thread post
 * a message every two seconds to bannerHandler; the handler then swaps the shown slot on the UI
 * thread. Each resume starts GetCircuitListTask, which asks for a circuit list using the stored
 * login and device id and shows the crms button only when that list is non-empty. onPause sets
 * isStop, and the next resume sends the user to AppSigninActivity unless a button click cleared
 * backHome first.
 */
package com.zentevan.networkcare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zentevan.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPageActivity extends Activity implements View.OnClickListener {
	private static final String DEBUG_TAG = "AppTag";
	private static final String ACTIVITYNAME = "MainPageActivity";

	/**
	 * Its background is swapped by bannerHandler, and a tap opens whatever loadUrl holds at that
	 * moment.
	 */
	ImageView bannerImage;
	/**
	 * Slot n is filled by LoadImage(url, n) for n from 1 to 5. A slot stays null if its page or
	 * image fails to load, and bannerHandler then sets that null as the background.
	 */
	Drawable drawable1, drawable2, drawable3, drawable4, drawable5;
	/**
	 * Each link pairs with the drawable of the same number. It is null when the page had no href.
	 */
	String loadUrl1, loadUrl2, loadUrl3, loadUrl4, loadUrl5;
	/**
	 * Set by PageTask.onPostExecute even when some or all downloads failed. Until it is set, the
	 * splash thread posts nothing.
	 */
	public boolean imageisOK = false;
	/**
	 * Volatile because the splash thread reads it while onDestroy clears it on the UI thread.
	 * After it is cleared, the loop exits within one two-second sleep.
	 */
	public volatile boolean bannerrunning = false;
	/**
	 * Set in onPause and read in onResume to tell that the activity left the foreground at least
	 * once.
	 */
	public boolean isStop = false;
	/**
	 * Cleared by each click that opens one of this app's screens, so coming back from that screen
	 * does not route to sign-in. onResume sets it back to true.
	 */
	public boolean backHome = true;
	/**
	 * Link of the banner currently shown, written only by bannerHandler. It stays null until the
	 * first banner message, so early taps do nothing.
	 */
	String loadUrl = null;
	
	/**
	 * PageTask reads the banner URLs from this, so onCreate must assign it before executing the
	 * task.
	 */
	util lanUtil;
    int screenWidth;
    int screenHeight;


	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views. A what value of 1 to 5 selects the slot of that number, and any other
	 * value is ignored.
	 */
	private Handler bannerHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				bannerImage.setBackgroundDrawable(drawable1);
				loadUrl=loadUrl1;
				break;
			case 2:
				bannerImage.setBackgroundDrawable(drawable2);
				loadUrl=loadUrl2;
				break;
			case 3:
				bannerImage.setBackgroundDrawable(drawable3);
				loadUrl=loadUrl3;
				break;
			case 4:
				bannerImage.setBackgroundDrawable(drawable4);
				loadUrl=loadUrl4;
				break;
			case 5:
				bannerImage.setBackgroundDrawable(drawable5);
				loadUrl=loadUrl5;
				break;	
			}
		};
	};

	/**
	 * Index from 0 to 4 of the next slot to show. It is advanced only by timeStep on the splash
	 * thread.
	 */
	int selectionCounter = 0;

	/**
	 * Returns null when the text contains no lowercase "img", even though the pattern itself
	 * ignores case. Each outer match is appended to img, and the inner matcher rescans the whole
	 * accumulated string, so earlier sources repeat: two tags give [first, first, second]. get(0)
	 * is the first source either way. If "img" occurs but no tag matches, the list is empty.
	 */
	public static List<String> getImgStr(String htmlStr) {
		String img = "";
		Pattern p_image;
		Matcher m_image;
		List<String> pics = new ArrayList<String>();
		// Dot does not match newlines, so the greedy ".*" can join several tags on one line into a
		// single match.
		String regExp_image = "<img.*src=(.*?)[^>]*?>";

		// Create Pattern and Matcher
		p_image = Pattern.compile(regExp_image,
				Pattern.CASE_INSENSITIVE);
		if (htmlStr.contains("img")) {
			m_image = p_image.matcher(htmlStr);
			while (m_image.find()) {
				// Save the substring found each time
				img = img + "," + m_image.group();
				// Match the substring within "" "
				Pattern p = Pattern.compile("src=\"?(.*?)(\"|>|\\s+)");
				Matcher m = p.matcher(img);

				while (m.find()) {
					pics.add(m.group(1));
				}
			}
		} else {
			return null;
		}
		return pics;
	}

	/**
	 * Follows the same steps and edge cases as getImgStr, but over href values. It returns null
	 * when "href" is absent.
	 */
	public static List<String> getUrlStr(String content) {
		String img = "";
		Pattern p_image;
		Matcher m_image;
		List<String> pics = new ArrayList<String>();
		String regExp_image = "<a.*href=(.*?)[^>]*?>";

		// Create Pattern and Matcher
		p_image = Pattern.compile(regExp_image,
				Pattern.CASE_INSENSITIVE);
		if (content.contains("href")) {
			m_image = p_image.matcher(content);
			while (m_image.find()) {
				// Save the substring found each time
				img = img + "," + m_image.group();
				// Match the substring within "" "
				Pattern p = Pattern.compile("href=\"?(.*?)(\"|>|\\s+)");
				Matcher m = p.matcher(img);

				while (m.find()) {
					pics.add(m.group(1));
				}
			}
		} else {
			return null;
		}
		return pics;
	}


	/**
	 * Steps run in this order: wire the views, start the banner thread, choose the language, and
	 * then run PageTask, which needs lanUtil already set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.main);

		ImageButton button = (ImageButton) this.findViewById(R.id.crmsButton);
		button.setOnClickListener(this);// 注意此处为this

		ImageButton cpmbutton = (ImageButton) this.findViewById(R.id.cpmButton);
		cpmbutton.setOnClickListener(this);// 注意此处为this

		ImageButton aboutbutton = (ImageButton) this
				.findViewById(R.id.aboutButton);
		aboutbutton.setOnClickListener(this);// 注意此处为this

		ImageButton settingButton = (ImageButton) this
				.findViewById(R.id.setting_button);
		settingButton.setOnClickListener(this);// 注意此处为this
		
		((ImageButton) findViewById(R.id.enButton)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.cnButton)).setOnClickListener(this);
		
		bannerImage = (ImageView) this.findViewById(R.id.banner_view);
		// Opens the current banner link in any app that handles ACTION_VIEW. If none is installed,
		// the exception is logged and nothing happens.
		bannerImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (loadUrl != null) {
					Uri uri = Uri.parse(loadUrl);   
					Intent intent_link=new Intent(Intent.ACTION_VIEW,uri);
					try {
						startActivity(intent_link);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// Starts a banner thread only if this instance has none flagged as running.
		if (!bannerrunning) {
			bannerrunning = true;
			goBannerSplash();
		}


		Log.e(DEBUG_TAG, ACTIVITYNAME);
		
		
		// A stored 0, or no value at all (the default is 0), means English, and the cn button is
		// offered to switch. Any other value selects Chinese.
		if (SharedPrefsUtil.getValue(MainPageActivity.this, "isEnglish", 0) == 0) {
			lanUtil = new util();
			lanUtil.english();
			((ImageView) findViewById(R.id.imageView1))
					.setBackgroundResource(R.drawable.network_care);
			((ImageButton) findViewById(R.id.cnButton)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.enButton)).setVisibility(View.INVISIBLE);
			cpmbutton.setBackgroundResource(R.drawable.cpm_button);
			aboutbutton.setBackgroundResource(R.drawable.aboutus_button);
			settingButton.setBackgroundResource(R.drawable.setting_button);
			button.setBackgroundResource(R.drawable.crms_button);
		} else {
			lanUtil = new util();
			lanUtil.chinese();
			((ImageView) findViewById(R.id.imageView1))
					.setBackgroundResource(R.drawable.network_care_cn);
			((ImageButton) findViewById(R.id.cnButton)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.enButton)).setVisibility(View.VISIBLE);
			cpmbutton.setBackgroundResource(R.drawable.cpm_button_cn);
			aboutbutton.setBackgroundResource(R.drawable.aboutus_button_cn);
			settingButton.setBackgroundResource(R.drawable.setting_button_cn);
			button.setBackgroundResource(R.drawable.crms_button_cn);
		}

		PageTask myTask1 = new PageTask();
		myTask1.execute();
	}

	 @Override
	protected void onPause() {
	 super.onPause();
	  // Only this flag is set here. The banner thread keeps running while the activity is paused.
	  isStop = true;
	 }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bannerrunning = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Returning from outside the app, with no button click in between, opens sign-in with
		// firstLogin false. finish() does not return, so the rest of this method still runs.
		if (isStop && backHome) {
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putBoolean("firstLogin", false);
			intent.putExtras(b);
			intent.setClass(this, AppSigninActivity.class);
			startActivity(intent);
			finish();
		}
		backHome = true;

		// Runs on every resume. The crms button changes later, when the task posts its result.
		new GetCircuitListTask().execute();

		if (SharedPrefsUtil.getValue(MainPageActivity.this, "isEnglish", 0) == 0) {
			lanUtil = new util();
			lanUtil.english();
			((ImageView) findViewById(R.id.imageView1))
					.setBackgroundResource(R.drawable.network_care);
			((ImageButton) findViewById(R.id.cnButton)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.enButton)).setVisibility(View.INVISIBLE);
			ImageButton button = (ImageButton) this
					.findViewById(R.id.crmsButton);
			ImageButton cpmbutton = (ImageButton) this
					.findViewById(R.id.cpmButton);
			ImageButton aboutbutton = (ImageButton) this
					.findViewById(R.id.aboutButton);
			ImageButton settingButton = (ImageButton) this
					.findViewById(R.id.setting_button);
			cpmbutton.setBackgroundResource(R.drawable.cpm_button);
			aboutbutton.setBackgroundResource(R.drawable.aboutus_button);
			settingButton.setBackgroundResource(R.drawable.setting_button);
			button.setBackgroundResource(R.drawable.crms_button);
			
			// Uses the result of the previous fetch, which is false on the first resume, until
			// GetCircuitListTask updates the button.
			if (isLineAdded)
				button.setVisibility(View.VISIBLE);
			else
				button.setVisibility(View.INVISIBLE);

			// Missing "CpmFirstLogin" counts as true, so the cpm button stays hidden until that
			// preference is stored as false.
			if (SharedPrefsUtil.getValue(this, "CpmFirstLogin", true))
				cpmbutton.setVisibility(View.INVISIBLE);
			else
				cpmbutton.setVisibility(View.VISIBLE);
		} else {
			lanUtil = new util();
			lanUtil.chinese();
			((ImageView) findViewById(R.id.imageView1))
					.setBackgroundResource(R.drawable.network_care_cn);
			
			((ImageButton) findViewById(R.id.cnButton)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.enButton)).setVisibility(View.VISIBLE);
			
			ImageButton button = (ImageButton) this
					.findViewById(R.id.crmsButton);
			ImageButton cpmbutton = (ImageButton) this
					.findViewById(R.id.cpmButton);
			ImageButton aboutbutton = (ImageButton) this
					.findViewById(R.id.aboutButton);
			ImageButton settingButton = (ImageButton) this
					.findViewById(R.id.setting_button);
			
			cpmbutton.setBackgroundResource(R.drawable.cpm_button_cn);
			aboutbutton.setBackgroundResource(R.drawable.aboutus_button_cn);
			settingButton.setBackgroundResource(R.drawable.setting_button_cn);
			button.setBackgroundResource(R.drawable.crms_button_cn);
			
			if (isLineAdded)
				button.setVisibility(View.VISIBLE);
			else
				button.setVisibility(View.INVISIBLE);

			if (SharedPrefsUtil.getValue(this, "CpmFirstLogin", true))
				cpmbutton.setVisibility(View.INVISIBLE);
			else
				cpmbutton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls every two seconds. It posts a banner step only after imageisOK is set and while the
	 * banner view is shown. An interrupt is logged, and the loop keeps going while bannerrunning
	 * is true.
	 */
	public void goBannerSplash() {
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				while (bannerrunning) {
					try {
						if (imageisOK) {
							if (!bannerrunning)
								destroy();
							if (bannerImage.isShown())
								timeStep();
						}
						// Each slot stays up about two seconds, so a full cycle of five slots
						// takes about ten.
						sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		splashThread.start();
	}

	/**
	 * Maps counter 0 to 4 onto message codes 1 to 5, then wraps the counter around. For example,
	 * counter 4 sends what = 5, and (4 + 1) % 5 sets it to 0. This runs on the splash thread, and
	 * the message is handled on the UI thread.
	 */
	public void timeStep() {

		Message msg = new Message();

		switch (selectionCounter) {
		case 0:
			msg.what = 1;
			break;
		case 1:
			msg.what = 2;
			break;
		case 2:
			msg.what = 3;
			break;
		case 3:
			msg.what = 4;
			break;
		case 4:
			msg.what = 5;
			break;
		}
		bannerHandler.sendMessage(msg);
		selectionCounter = (selectionCounter + 1) % 5;
	}

	/**
	 * BasicResponseHandler returns the body as a string and throws for status codes of 300 or
	 * above. The connection manager is shut down in the finally block whether or not the request
	 * succeeds.
	 */
	public String getHtml(String strUrl) throws IOException,
			URISyntaxException {
		String strGet = "";

		URI myURI = new URI(strUrl);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(myURI);

		// Create a response handler
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			strGet = httpClient.execute(httpget, responseHandler);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		// ISO-8859-1 maps each char below 256 back to a single byte. So if the body was decoded as
		// ISO-8859-1, this recovers the original bytes, which are then read as UTF-8.
		byte[] b1 = strGet.getBytes("ISO-8859-1");
		String response = new String(b1, "UTF-8");

		return response;
	}

	/**
	 * Takes the first image source from the page and drops its first two characters, so "./b.png"
	 * becomes "b.png". It then prefixes the part of imageUrl before lanUtil.About_US_URL,
	 * downloads and scales the image, and stores it in slot iCount with the page's first href. If
	 * About_US_URL is not inside imageUrl, indexOf returns -1, substring throws, and the exception
	 * is caught and logged.
	 */
	public void LoadImage(String imageUrl, int iCount) {
		String AdsUrl = "";
		String html;

		try {
			html = getHtml(imageUrl);
			if (getImgStr(html) != null) {
				 AdsUrl=(getImgStr(html).get(0));
				 AdsUrl=AdsUrl.substring(2);
				 AdsUrl=imageUrl.substring(0,imageUrl.indexOf(lanUtil.About_US_URL))+AdsUrl;
			
				try {
					byte[] byImage = GetData.getStream(AdsUrl);
					// decodeByteArray returns null for bytes it cannot decode. scale then throws,
					// the inner catch logs it, and the slot is left as it was.
					Bitmap thbitmap = BitmapFactory.decodeByteArray(byImage, 0,
							byImage.length);
					// An iCount outside 1 to 5 stores nothing.
					switch (iCount) {
					case 1:
						drawable1 = scale(thbitmap);
						if (getUrlStr(html) != null)
						  loadUrl1=getUrlStr(html).get(0);
						else
						  loadUrl1=null;						 
						break;
					case 2:
						drawable2 = scale(thbitmap);
						if (getUrlStr(html) != null)
						  loadUrl2=getUrlStr(html).get(0);
						else
						  loadUrl2=null;	
						break;
					case 3:
						drawable3 = scale(thbitmap);
						if (getUrlStr(html) != null)
						  loadUrl3=getUrlStr(html).get(0);
						else
						  loadUrl3=null;	
						break;
					case 4:
						drawable4 = scale(thbitmap);
						if (getUrlStr(html) != null)
						  loadUrl4=getUrlStr(html).get(0);
						else
						  loadUrl4=null;	
						break;
					case 5:
						drawable5 = scale(thbitmap);
						if (getUrlStr(html) != null)
						  loadUrl5=getUrlStr(html).get(0);
						else
						  loadUrl5=null;	
						break;
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}

		}catch (IOException | RuntimeException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both factors are 1, so the matrix is an identity and the image keeps its size. Only the
	 * wrapping in a BitmapDrawable changes anything.
	 */
	public Drawable scale(Bitmap img) {
		int w = img.getWidth();
		int h = img.getHeight();

		float scaleHeight = 1;
		float scaleWidth = 1;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap d = Bitmap.createBitmap(img, 0, 0, w, h, matrix, true);
		Drawable drawable = new BitmapDrawable(d);
		return drawable;
	}

	/**
	 * Checks that banner 1 answers HTTP 200 before loading all five. Any other status, or an
	 * exception, loads none of them, yet onPostExecute still starts the rotation.
	 */
	class PageTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			imageisOK = true;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(lanUtil.About_Us_Banner_1);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();

				// getResponseCode performs the request itself.
				int status = connection.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					LoadImage(lanUtil.About_Us_Banner_1, 1);
					LoadImage(lanUtil.About_Us_Banner_2, 2);
					LoadImage(lanUtil.About_Us_Banner_3, 3);
					LoadImage(lanUtil.About_Us_Banner_4, 4);
					LoadImage(lanUtil.About_Us_Banner_5, 5);
				}
				connection.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Buttons that open another screen clear backHome first. The language buttons store the choice
	 * and post to handler to restyle the buttons. They leave lanUtil alone, which is rebuilt only
	 * in onCreate and onResume.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.crmsButton:
			 backHome = false;
			Intent myIntent1 = new Intent();
			myIntent1.setClass(this, CrmsActivity.class);
			this.startActivity(myIntent1);
			break;

		case R.id.cpmButton:
			 backHome = false;
			Intent myIntent2 = new Intent();
			myIntent2.setClass(this, CpmSigninActivity.class);
			this.startActivity(myIntent2);
			break;

		case R.id.aboutButton:
			 backHome = false;
			Intent myIntent4 = new Intent();
			myIntent4.setClass(this, AboutActivity.class);
			this.startActivity(myIntent4);
			break;
			
		case R.id.cnButton:

			// cn stores 1 and sends code 3 (Chinese). en stores 0 and sends code 2 (English),
			// matching the meaning read in onCreate.
			SharedPrefsUtil
					.putValue(MainPageActivity.this, "isEnglish", 1);
			Message msg1 = new Message();
			msg1.what = 3;
			handler.sendMessage(msg1);
			
			break;
			
		case R.id.enButton:

			SharedPrefsUtil
					.putValue(MainPageActivity.this, "isEnglish", 0);
			Message msg2 = new Message();
			msg2.what = 2;
			handler.sendMessage(msg2);

			break;

		case R.id.setting_button:

			 backHome = false;

			Intent myIntent5 = new Intent();

			Bundle bundle = new Bundle();
			bundle.putBoolean("isMainPage", true);
			myIntent5.putExtras(bundle);

			myIntent5.setClass(this, SettingActivity.class);

			this.startActivity(myIntent5);

			break;

		default:
			break;
		}
	}

	/**
	 * Last known answer to whether any circuit exists. It stays false until a fetch succeeds, and
	 * a failed parse keeps the previous value.
	 */
	private boolean isLineAdded = false;
	
	/**
	 * {"status":0,"circuits":[]} gives false, {"status":0,"circuits":[{}]} gives true, and
	 * {"status":1} gives false. Text that is not JSON, a null string, or a status of 0 with no
	 * "circuits" key throws before isLineAdded is assigned.
	 */
	private boolean getCircuitList(String strResult) throws Exception {
		JSONObject jsonObject = null;
		int statusCode = 0;
		JSONArray circuits = null;
        int len = 0;      
        
		try {
			jsonObject = new JSONObject(strResult);
			statusCode = jsonObject.getInt("status");
			if (statusCode == 0) {
				circuits = jsonObject.getJSONArray("circuits");
				len = circuits.length();
				if (len==0)
				  isLineAdded = false;
				else
				  isLineAdded = true;
			} else {
				isLineAdded = false;
			}
		} catch (JSONException e) {
			throw e;
		}
		return isLineAdded;
	}
	
	/**
	 * Adds the login name, password and IMEI as encoded query parameters. The client is registered
	 * only for https on port 443. The body is read line by line, with each line ending in "\n".
	 * Any exception returns null.
	 */
	private String getCircuitListAPI() {

		StringBuilder sbRtn = new StringBuilder();
		try {
			URL url = null;

			// 将用户名、密码和IMEI作为查询参数附加到请求地址
			String URL_STRING = "https://portal.example/whnma/s/crms_line_list.jsp?";
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("username", util
					.getAppLoginName(this)));
			params.add(new BasicNameValuePair("password", util
					.getAppLoginPw(this)));
			params.add(new BasicNameValuePair("udid", util.getIMEI(this)));
			// Uses form encoding, so a space becomes "+" and reserved characters become %XX.
			String paramString = URLEncodedUtils.format(params, "utf-8");
			url = new URL(URL_STRING + paramString);

			BasicHttpParams h_params = new BasicHttpParams();
			
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(new Scheme("https",
					SSLSocketFactory.getSocketFactory(), 443));

			ThreadSafeClientConnManager mThreadSafeClientConnManager = new ThreadSafeClientConnManager(
					h_params, supportedSchemes);
			DefaultHttpClient mDefaultHttpClient = new DefaultHttpClient(
					mThreadSafeClientConnManager, h_params);

			HttpGet getMethod = new HttpGet(url.toString());

			HttpResponse response = mDefaultHttpClient.execute(getMethod);

			InputStream mInputStream = response.getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					mInputStream, "UTF-8"), 8 * 1024);

			// read input stream line by line to string buffer(sbRtn)
			String line = null;

			while ((line = reader.readLine()) != null) {
				sbRtn.append(line + "\n");
			}

			mInputStream.close();
			reader.close();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return sbRtn.toString();
	}
	
    /**
     * The request runs off the UI thread. onPostExecute runs on the UI thread, where it updates
     * isLineAdded and the crms button together.
     */
    private class GetCircuitListTask extends AsyncTask<Object, Object, String> {
		protected String doInBackground(Object... params) {
			return getCircuitListAPI();
		}

		protected void onPostExecute(String result) {
			try {
				isLineAdded = getCircuitList(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after a failure too, so the button then reflects the previous isLineAdded.
			findViewById(R.id.crmsButton).setVisibility(isLineAdded ? View.VISIBLE : View.INVISIBLE);
		}

	}

	

    /**
     * Restyles the buttons for the chosen language: code 2 selects English and code 3 selects
     * Chinese, the same as the branches in onCreate and onResume. Any other code only looks up the
     * views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            ImageButton cpmbutton = (ImageButton) MainPageActivity.this
                    .findViewById(R.id.cpmButton);
            ImageButton aboutbutton = (ImageButton) MainPageActivity.this
                    .findViewById(R.id.aboutButton);

            ImageButton settingButton = (ImageButton) MainPageActivity.this
                    .findViewById(R.id.setting_button);
            ImageButton button = (ImageButton) MainPageActivity.this
                    .findViewById(R.id.crmsButton);

            switch (msg.what) {
            case 2:
                ((ImageButton) findViewById(R.id.cnButton)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.enButton)).setVisibility(View.INVISIBLE);
                cpmbutton.setBackgroundResource(R.drawable.cpm_button);
                aboutbutton.setBackgroundResource(R.drawable.aboutus_button);
                settingButton.setBackgroundResource(R.drawable.setting_button);
                button.setBackgroundResource(R.drawable.crms_button);
                ((ImageView) findViewById(R.id.imageView1))
                    .setBackgroundResource(R.drawable.network_care);
                break;
            case 3:
                ((ImageButton) findViewById(R.id.cnButton)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.enButton)).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.imageView1))
                    .setBackgroundResource(R.drawable.network_care_cn);
                cpmbutton.setBackgroundResource(R.drawable.cpm_button_cn);
                aboutbutton.setBackgroundResource(R.drawable.aboutus_button_cn);
                settingButton.setBackgroundResource(R.drawable.setting_button_cn);
                button.setBackgroundResource(R.drawable.crms_button_cn);
                break;
            }

            super.handleMessage(msg);
        }
    };
	
}
