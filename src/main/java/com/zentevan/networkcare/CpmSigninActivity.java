/*
 * A sign-in screen for a remote account. It shows its labels and button images in English or
 * Chinese, according to a stored flag, and sends the typed user name and password as an HTTPS GET
 * whose JSON reply decides what happens next. On creation it reads saved credentials from a local
 * SQLite Login table and, while the stored expiry window is still open, fills them in and starts
 * the same sign-in automatically. The request runs on a worker thread through run() and author(),
 * which report back by posting codes to handler. On success the credentials are encrypted into the
 * database, the expiry data go to shared preferences, and the next activity receives the reply and
 * the credentials.
 */
package com.zentevan.networkcare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Acts as the click listener for all four buttons and as the Runnable whose run() performs the
 * network sign-in off the UI thread.
 */
public class CpmSigninActivity extends Activity implements View.OnClickListener,
		Runnable {
	private static final String ACTIVITYNAME = "CpmSigninActivity";
	private static final String DEBUG_TAG = "AcmeAPP";
	public static final String PACKAGE_NAME = "com.zentevan.networkcare";

	private EditText CPM_userNameEdit;
	private EditText CPM_passwordEdit;

	private TextView CPM_userName;
	private TextView CPM_password;

	private TextView info_icon_cn;

	private ProgressDialog pd;
	
	
	/**
	 * getDataDirectory() is normally "/data", which gives "/data/data/com.zentevan.networkcare".
	 * The database file sits directly in that folder.
	 */
	private final String DATABASE_PATH = "/data"
			+ Environment.getDataDirectory().getAbsolutePath() + "/"
			+ PACKAGE_NAME;
	/**
	 * File name of the database that openDatabase copies from the raw resource into DATABASE_PATH.
	 */
	private final String DATABASE_FILENAME = "whnma.db";
	/**
	 * Reassigned by openDatabase in onCreate and in insertDB, and closed at the end of each.
	 */
	SQLiteDatabase database;

	/**
	 * Set in onCreate: true when the stored name is null or decrypts to an empty string, false
	 * once a non-empty name is found.
	 */
	boolean firstLogin;

	SharedPreferences prefs;

	/**
	 * Decrypted from the AppLoginName preference in onCreate and sent as appusername; it stays
	 * null when the preference is absent or decryption fails.
	 */
	String appUserName;
	/**
	 * Read once in onCreate through util.getIMEI and sent as the udid parameter.
	 */
	String imei;
	
	/**
	 * Set by onPause, then checked and cleared by onResume, so that any return to this screen
	 * after a pause sends the user to AppSigninActivity instead.
	 */
	boolean isStop=false;
	
	// menu title
		TextView menu_text;
		TextView net_utilization;
		// menu
		RelativeLayout menu;
		
		
		TextView n_user_name;
		TextView n_password;
		
		private TextView network_menu;
	
		/**
		 * Holds the localized dialog texts (logining_message and errorMessage_1 to
		 * errorMessage_3); english() or chinese() picks the set, both in onCreate and on each
		 * language button.
		 */
		util lanUtil;
	

		/**
		 * Restyles the views on the UI thread: what 2 switches them to English and 3 to Chinese,
		 * and other codes change nothing. It mirrors the two branches in onCreate, so a text or
		 * image change has to be made in both places.
		 */
		private Handler languageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case 2:// english
					menu = (RelativeLayout) findViewById(R.id.menu_layout);
					menu.setBackgroundResource(R.drawable.network_u);
					((ImageButton) findViewById(R.id.cnButton)).setVisibility(View.VISIBLE);
					((ImageButton) findViewById(R.id.enButton)).setVisibility(View.INVISIBLE);
					
					ImageButton done_button = (ImageButton) findViewById(R.id.done_button);
					done_button.setBackgroundResource(R.drawable.back_button);

					menu_text = (TextView) findViewById(R.id.setting_text);
					menu_text.setText("Acme iWatch");
					net_utilization = (TextView) findViewById(R.id.network_utilization);
					net_utilization.setText("iMonitor");
					
					n_user_name = (TextView) findViewById(R.id.n_user_name);
					n_user_name.setText("User name:");
					
					n_password = (TextView) findViewById(R.id.n_password);
					n_password.setText("Password:");
					
					ImageButton cpmButton = (ImageButton) findViewById(R.id.cpm_button);
					cpmButton.setBackgroundResource(R.drawable.login_button);

					
					break;
				case 3:// chinese
					menu = (RelativeLayout) findViewById(R.id.menu_layout);
					menu.setBackgroundResource(R.drawable.network_u_cn);
					ImageButton done_button_cn = (ImageButton) findViewById(R.id.done_button);
					done_button_cn
							.setBackgroundResource(R.drawable.back_button_cn);
					((ImageButton) findViewById(R.id.cnButton)).setVisibility(View.INVISIBLE);
					((ImageButton) findViewById(R.id.enButton)).setVisibility(View.VISIBLE);
					
					menu_text = (TextView) findViewById(R.id.setting_text);
					menu_text.setText("示範 iWatch");
					net_utilization = (TextView) findViewById(R.id.network_utilization);
					net_utilization.setText("監察服務");
					
					n_user_name = (TextView) findViewById(R.id.n_user_name);
					n_user_name.setText("用戶名稱:");
					
					n_password = (TextView) findViewById(R.id.n_password);
					n_password.setText("密碼:");
					

					ImageButton cpmButton_cn = (ImageButton) findViewById(R.id.cpm_button);
					cpmButton_cn.setBackgroundResource(R.drawable.login_button_cn);

					break;
				}
				super.handleMessage(msg);
			}

		};

	/**
	 * Credentials decrypted from the Login table in onCreate; they stay null when there is no row
	 * or no stored name.
	 */
	private String cpm_name = null;
	private String cpm_pw = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.cpm_signup_setting);

		CPM_userNameEdit = (EditText) findViewById(R.id.cpmusernameEdit);
		CPM_passwordEdit = (EditText) findViewById(R.id.cpmpasswordEdit);

		ImageButton cpmButton = (ImageButton) findViewById(R.id.cpm_button);
		cpmButton.setOnClickListener(this);

		((ImageButton) findViewById(R.id.enButton)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.cnButton)).setOnClickListener(this);
		
		ImageButton done_button = (ImageButton) findViewById(R.id.done_button);
		done_button.setOnClickListener(this);
		
		menu_text = (TextView) findViewById(R.id.setting_text);
		net_utilization = (TextView) findViewById(R.id.network_utilization);
		
		n_user_name = (TextView) findViewById(R.id.n_user_name);
		n_password = (TextView) findViewById(R.id.n_password);

		menu_text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		menu_text.setTextSize(15);
		
		
		// 0, the default, selects English; any other value selects Chinese in the branch below.
		int isEnglish=SharedPrefsUtil.getValue(CpmSigninActivity.this, "isEnglish", 0);

		prefs = this.getSharedPreferences(PACKAGE_NAME,
				Context.MODE_PRIVATE);

		imei = util.getIMEI(getApplicationContext());
		// read preference key
		if (prefs.getString("AppLoginName", null) != null)
			try {
				// A stored name that cannot be decrypted is only logged, which leaves appUserName
				// null.
				appUserName = new SimpleCrypto().decrypt(prefs.getString("AppLoginName",
						null));// 取键值,把刚才存的再读出来
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		if (isEnglish == 0) {
			((ImageButton) findViewById(R.id.cnButton)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.enButton)).setVisibility(View.INVISIBLE);

			lanUtil=new util();
			lanUtil.english();
			menu = (RelativeLayout) findViewById(R.id.menu_layout);
			menu.setBackgroundResource(R.drawable.network_u);
			
			cpmButton.setBackgroundResource(R.drawable.login_button);

			done_button.setBackgroundResource(R.drawable.back_button);

			menu_text = (TextView) findViewById(R.id.setting_text);
			menu_text.setText("Acme iWatch");
			net_utilization = (TextView) findViewById(R.id.network_utilization);
			net_utilization.setText("iMonitor");
			
			n_user_name = (TextView) findViewById(R.id.n_user_name);
			n_user_name.setText("User name:");
			
			n_password = (TextView) findViewById(R.id.n_password);
			n_password.setText("Password:");
			
		} else {

			lanUtil=new util();
			lanUtil.chinese();

			done_button.setBackgroundResource(R.drawable.back_button_cn);
			menu = (RelativeLayout) findViewById(R.id.menu_layout);
			menu.setBackgroundResource(R.drawable.network_u_cn);
			

			cpmButton.setBackgroundResource(R.drawable.login_button_cn);
			((ImageButton) findViewById(R.id.cnButton)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.enButton)).setVisibility(View.VISIBLE);
			menu_text = (TextView) findViewById(R.id.setting_text);
			menu_text.setText("示範 iWatch");
			net_utilization = (TextView) findViewById(R.id.network_utilization);
			net_utilization.setText("監察服務");
			
			n_user_name = (TextView) findViewById(R.id.n_user_name);
			n_user_name.setText("用戶名稱:");
			
			n_password = (TextView) findViewById(R.id.n_password);
			n_password.setText("密碼:");

		}
		
		// the database is located at path:"/data/data/PACKAGE_NAME/"
		database = openDatabase();// open data , if not exist,then create it

		// A null database means openDatabase failed; the screen then just waits for a manual
		// sign-in.
		if (database != null) {
			Cursor cursor = database.rawQuery(
					"select cpm_name,cpm_pw from Login", null);
			// Only the first row of Login is read. An empty table leaves the fields blank and
			// firstLogin at its default of false.
			if (cursor.getCount() > 0) {

				cursor.moveToNext();

				String dbcpm_name = cursor.getString(cursor
						.getColumnIndex("cpm_name"));
				String dbcpm_pw = cursor
						.getString(cursor.getColumnIndex("cpm_pw"));
				if (dbcpm_name == null)
					firstLogin = true;
				else {
					firstLogin = false;
					try {
						SimpleCrypto crypto = new SimpleCrypto();
						cpm_name = crypto.decrypt(dbcpm_name);
						cpm_pw = crypto.decrypt(dbcpm_pw);
						// A name that decrypts to an empty string counts as a first login, so no
						// auto sign-in happens.
						if (cpm_name.equals("") == true)
							firstLogin = true;
						else {
							firstLogin = false;
							long nowTime = System.currentTimeMillis();//现在的时间

							// The stored expiry is in seconds, hence the multiplication by 1000L,
							// while lastTime is a millisecond timestamp that author() saves as a
							// string. Both default to zero when unset.
							long passwordExpire = SharedPrefsUtil.getValue(
									CpmSigninActivity.this, "time", 0) * 1000L;// 過期時間

							long lastTime = Long.parseLong(SharedPrefsUtil
									.getValue(CpmSigninActivity.this,
											"lastTime", "0"));// 最近一次登入的時間

							// Example: an expiry of 3600 s gives 3,600,000 ms; with lastTime
							// 1,000,000 and nowTime 2,000,000, the sum 4,600,000 is greater than
							// nowTime, so the saved credentials are reused. With no stored expiry
							// the sum is just lastTime, an earlier timestamp, so the fields are
							// cleared instead.
							if (lastTime + passwordExpire > nowTime) {// 表示密碼还没有過期
								 
								CPM_userNameEdit.setText(cpm_name);
								CPM_passwordEdit.setText(cpm_pw);

								// Auto sign-in takes the same path as the sign-in button: a
								// progress dialog, then run() on a new thread. Without a network
								// only the error dialog appears.
								if (util.isNetworkAvailable(getApplicationContext())) {
									pd = ProgressDialog
											.show(this, "iWatch",lanUtil.logining_message, true,
													false);
									new Thread(this).start();
								} else
									ShowMsgDialog(lanUtil.errorMessage_3);
							} else {
								
								CPM_userNameEdit.setText("");
								CPM_passwordEdit.setText("");

							}

						}
					} catch (Exception e) {
						// A decryption failure is only logged; the fields keep whatever was set
						// before the failure.
						e.printStackTrace();
					}

				}

			}
			
			// Closes the cursor before the database, so that each onCreate releases the file it
			// opened.
			if (database != null) {
				cursor.close();
				database.close();
			}

		}

	}
	
	
	@Override
	protected void onPause() {
	    super.onPause();
	    isStop=true;
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Any resume that follows a pause, such as coming back from another app, leaves this
	    // screen: it opens AppSigninActivity with firstLogin false and finishes. The first resume
	    // after onCreate finds isStop false and stays.
	    if (isStop==true) {

	    	Intent enterCPMSettingIntent = new Intent();
			Bundle bundleCPMSetting = new Bundle();

			bundleCPMSetting.putBoolean("firstLogin", false);

			enterCPMSettingIntent.putExtras(bundleCPMSetting);
			enterCPMSettingIntent.setClass(CpmSigninActivity.this,
					AppSigninActivity.class);
			startActivity(enterCPMSettingIntent);
			finish();
	    }
	    // Cleared so that only the pause just before a resume can trigger the redirect.
	    isStop=false;
	   
	}


	/**
	 * Runs on the worker thread: it fetches the reply, branches on its integer status and posts a
	 * code to handler, which dismisses pd and picks the message. Status 0 is success; 1, 11, 12
	 * and 13 post code 1; -1, 14 and any other status post code 2. A reply that is not valid JSON,
	 * or that has no status, ends in the catch below.
	 */
	private void author() {
		
			
		try {
			String line = getContent();
			JSONObject json = new JSONObject(line);

			if (json.getInt("status") == 0) {// 正確

				// passwordExpire is stored as received, in seconds; onCreate multiplies it by 1000
				// when it checks for expiry.
				SharedPrefsUtil.putValue(CpmSigninActivity.this, "time",
						json.getInt("passwordExpire"));// 设置过期时间

				SharedPrefsUtil.putValue(CpmSigninActivity.this, "lastTime",
						String.valueOf(System.currentTimeMillis()));// 设置最近一次登入的時間

				// Saves the credentials before leaving, so that the next onCreate can fill them in
				// and submit them again.
				insertDB();
				Intent enterCPMIntent = new Intent();
				Bundle bundle = new Bundle();

				// The next activity receives the raw reply text along with the credentials exactly
				// as typed.
				bundle.putString("JSON", line);

				bundle.putString("userName", CPM_userNameEdit.getText().toString());
				bundle.putString("userPW", CPM_passwordEdit.getText().toString());

				enterCPMIntent.putExtras(bundle);
				enterCPMIntent
						.setClass(CpmSigninActivity.this, CpmActivity.class);
				startActivity(enterCPMIntent);
				finish();

				// Sent after finish(); code 0 only dismisses the progress dialog.
				Message msg = new Message();// 創建一個消息
				msg.what = 0; // 設置消息標志
				handler.sendMessage(msg); // 告诉主线程執行任務

			} else if (json.getInt("status") == 1) {

				Message msg = new Message();// 創建一個消息
				msg.what = 1; // 設置消息標志
				handler.sendMessage(msg); // 告诉主线程執行任務

			}
			else if (json.getInt("status") == 11) {

				Message msg = new Message();// 創建一個消息
				msg.what = 1; // 設置消息標志
				handler.sendMessage(msg); // 告诉主线程執行任務

			}
			else if (json.getInt("status") == 12) {

				Message msg = new Message();// 創建一個消息
				msg.what = 1; // 設置消息標志
				handler.sendMessage(msg); // 告诉主线程執行任務

			}else if (json.getInt("status") == 13) {

				Message msg = new Message();// 創建一個消息
				msg.what = 1; // 設置消息標志
				handler.sendMessage(msg); // 告诉主线程執行任務

			}
			else if (json.getInt("status") == -1) {

				Message msg = new Message();// 創建一個消息
				msg.what = 2; // 設置消息標志
				handler.sendMessage(msg); // 告诉主线程執行任務

			}
			else if (json.getInt("status") == 14) {

				Message msg = new Message();// 創建一個消息
				msg.what = 2; // 設置消息標志
				handler.sendMessage(msg); // 告诉主线程執行任務

			}
			else {
				handler.sendEmptyMessage(2);
			}

		} catch (Exception e) {

			// An exception without a message is treated as empty text, so the contains() checks
			// below cannot fail on null.
			String errorMessage = e.getMessage() == null ? "" : e.getMessage();

			// Unresolved or unreachable hosts map to code 3, which shows the same text as the
			// no-network case. Timeouts and every other failure map to code 2.
			if ((errorMessage.contains("Host is unresolved")
					|| errorMessage.contains("unreachable") || e.getClass()
					.getName().contains("UnknownHostException"))) {

				Message msg = new Message();// 創建一個消息
				msg.what = 3; // 設置消息標志
				handler.sendMessage(msg); // 告诉主线程執行任務
			} else if (errorMessage.contains("timed out")) {

				Message msg = new Message();// 創建一個消息
				msg.what = 2; // 設置消息標志
				handler.sendMessage(msg); // 告诉主线程執行任務

			} else {
				Message msg = new Message();// 創建一個消息
				msg.what = 2; // 設置消息標志
				handler.sendMessage(msg); // 告诉主线程執行任務
			}

		}

		 

	}

	/**
	 * Performs one blocking HTTPS GET and returns the whole body as text, with a newline after
	 * each line; any network or I/O error passes up to author().
	 */
	private String getContent() throws Exception {
		StringBuilder builder = new StringBuilder();

		// The username, password and appUserName are URL-encoded as UTF-8. imei is appended as it is.
		final URL url = new URL(
				"https://portal.example/whnma/s/cpm_circuit.jsp?username="
						+ URLEncoder.encode(CPM_userNameEdit.getText().toString(), "UTF-8") + "&password="
						+ URLEncoder.encode(CPM_passwordEdit.getText().toString(), "UTF-8")+"&appusername=" + URLEncoder.encode(String.valueOf(appUserName), "UTF-8")+"&udid=" + imei);

		// Both the connect and the read time out after 20000 ms (20 s); author() turns the
		// resulting exception into code 2.
		final BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		// Only the https scheme on port 443 is registered, so this client serves only URLs of that
		// form.
		final SchemeRegistry localSchemeRegistry = new SchemeRegistry();
		localSchemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				httpParams, localSchemeRegistry);

		HttpClient client = new DefaultHttpClient(cm, httpParams);

		try {
			HttpGet getRequest = new HttpGet(url.toString());

			HttpResponse getResponse = client.execute(getRequest);

			HttpEntity getResponseEntity = getResponse.getEntity();

			InputStream httpEntityContent = getResponseEntity.getContent();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					httpEntityContent, "UTF-8"), 8192);
			String line;

			while ((line = in.readLine()) != null) {
				// readLine strips line endings, so one newline is added back per line; the JSON
				// parser ignores this whitespace.
				builder.append(line + "\n");
			}
			httpEntityContent.close();
			in.close();

			return builder.toString();
		} finally {
			// Shutting down the connection manager in finally releases its connections whether the
			// read succeeded or threw.
			cm.shutdown();
		}

	}

	/**
	 * Shows a dialog with a single close button; its empty listener means the button only
	 * dismisses the dialog.
	 */
	private void ShowMsgDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("iWatch");
		builder.setMessage(msg);
		builder.setNeutralButton("close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	/**
	 * Belongs to the main thread that created it, so it can dismiss pd and show dialogs on behalf
	 * of the worker. Each code relies on pd showing, since both start paths create pd before
	 * starting the thread.
	 */
	private Handler handler = new Handler() {// 處理消息的handler，匹配上自己發送的消息

		@Override
		public void handleMessage(Message msg) { // 重写
			switch (msg.what) {
			
			case 0:
				pd.dismiss();
				break;
			case 1:
				pd.dismiss();
				ShowMsgDialog(lanUtil.errorMessage_1);
				break;
			case 2:
				 
				pd.dismiss();
				ShowMsgDialog(lanUtil.errorMessage_2);
				break;
			case 3:
				pd.dismiss();
				ShowMsgDialog(lanUtil.errorMessage_3);
				break;

			}

			super.handleMessage(msg);
		}

	};

	// 实现run接口，这个方法将是实现线程的主体方法
	@Override
	public void run() {

		// Entry point of the worker thread, which is started either from onCreate or from the
		// sign-in button.
		author();

	}

	/**
	 * Returns an open database at DATABASE_PATH/whnma.db. It first copies the bundled raw resource
	 * there only if the file does not exist, so existing data is not overwritten. Any exception,
	 * including a failed copy, yields null, which both callers check.
	 */
	private SQLiteDatabase openDatabase() {
		try {
			String databasePath = this.DATABASE_PATH + "/" + DATABASE_FILENAME;
			File dir = new File(DATABASE_PATH);
			if (!dir.exists()) {
				
				dir.mkdir();
			}
			File databaseFile = new File(databasePath);

			if (!databaseFile.exists()) {
				InputStream is = getResources().openRawResource(R.raw.whnma);
				FileOutputStream fos = new FileOutputStream(databasePath);
				byte[] buffer = new byte[8192];
				int count = 0;
				// Copies in 8192-byte chunks until read reports no more bytes.
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			}

			return SQLiteDatabase.openOrCreateDatabase(databasePath, null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Encrypts the typed name and password and writes them to the Login row whose id is '1'.
	 * Nothing is written when the table is empty, because the code only updates an existing row
	 * and never inserts one.
	 */
	private void insertDB() {
		database = openDatabase();// open data , if not exist,then create it

		if (database != null) {
			Cursor cursor = database.rawQuery(
					"select cpm_name,cpm_pw from Login", null);
			if (cursor.getCount() > 0) {

				ContentValues values = new ContentValues();
				try {
					SimpleCrypto crypto = new SimpleCrypto();
					String encryptCpm_name = crypto
							.encrypt(CPM_userNameEdit.getText().toString());
					String encryptCpm_pw = crypto.encrypt(CPM_passwordEdit
							.getText().toString());

					values.put("cpm_name", encryptCpm_name);
					values.put("cpm_pw", encryptCpm_pw);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only the row with id '1' changes; any other rows keep their old values.
				database.update("Login", values, "id='1'", null);

			}
			if (database != null) {
				cursor.close();
				database.close();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// The language buttons update lanUtil, store the choice and let languageHandler restyle
		// the views. The sign-in button starts the worker as onCreate does, and the back button
		// opens MainPageActivity and finishes.
		switch (v.getId()) {
			// The stored flag (1 means Chinese) and the languageHandler code (3) must agree with the
			// decoding in onCreate.
			case R.id.cnButton:
				lanUtil.chinese();
				SharedPrefsUtil.putValue(CpmSigninActivity.this, "isEnglish", 1);
				
				Message msgCn = new Message();
				msgCn.what = 3;
				languageHandler.sendMessage(msgCn);
				break;
			case R.id.cpm_button:
				if (util.isNetworkAvailable(getApplicationContext())) {
					pd = ProgressDialog
							.show(this, "iWatch",lanUtil.logining_message, true,
									false);
					// Each tap starts a new thread; the non-cancelable progress dialog blocks
					// further taps until handler dismisses it.
					new Thread(this).start();
				} else
					ShowMsgDialog(lanUtil.errorMessage_3);
				break;
			case R.id.enButton:
				lanUtil.english();
				SharedPrefsUtil.putValue(CpmSigninActivity.this, "isEnglish", 0);
				
				Message msgEn = new Message();
				msgEn.what = 2;
				languageHandler.sendMessage(msgEn);
				break;
			case R.id.done_button:

				Intent intentLogin = new Intent();
				intentLogin.setClass(CpmSigninActivity.this,
						MainPageActivity.class);
				startActivity(intentLogin);
				finish();
		}
	}

}
