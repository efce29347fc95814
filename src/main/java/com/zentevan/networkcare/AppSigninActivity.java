/*
 * Signs the user in. A tap on the login button, made while a network is up, shows a progress
 * dialog and runs run() on a new thread. That thread sends the name, password and IMEI as a GET
 * query over HTTPS and reads a JSON status. On success it stores the credentials and opens the
 * next screen. Every outcome is posted to handler as a code, and handler closes the dialog on the
 * main thread and shows text from lanUtil. onCreate sets lanUtil to the language that the
 * "isEnglish" pref selects, so every message is in that language.
 */
package com.zentevan.networkcare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zentevan.Config;

import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sign-in to the app. A good name and password are kept encrypted, as prefs AppLoginName and
 * AppLoginPw of util.PACKAGE_NAME and in the Login row with id 1; then the first set-up
 * (SettingActivity) opens when "firstLogin" is true, else MainPageActivity. The login runs on a
 * worker thread, and its result comes back through handler: 1 a rejected login, 2 a server
 * failure, 3 no network.
 */
public class AppSigninActivity extends Activity implements View.OnClickListener, Runnable {
	/**
	 * The database path is "/data", then the data directory, then the package name; with the usual
	 * data directory "/data" this gives "/data/data/" plus PACKAGE_NAME. OPEN_READWRITE does not
	 * create the file, so keepLogin throws if whnma.db is absent.
	 */
	private final String DATABASE_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/"
			+ util.PACKAGE_NAME;
	private final String DATABASE_FILENAME = "whnma.db";

	private EditText userNameEdit;
	private EditText passwordEdit;
	private ProgressDialog pd;
	/**
	 * Read from the starting intent's "firstLogin" extra, and false when the extra is missing.
	 */
	private boolean firstLogin;
	/**
	 * Set in onCreate. handler reads its texts, so onCreate must run before any message arrives.
	 */
	util lanUtil;

	/**
	 * Built by the default constructor while the activity is created on the main thread, so it is
	 * bound to that Looper and handleMessage runs on the UI thread even though run() posts from
	 * the worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every code, 0 included. onClick sets pd before the thread starts, so a
			// message from run() always finds it set.
			pd.dismiss();
			// Code 0, sent after a good login, has no case, so it only closes the dialog.
			switch (msg.what) {
			case 1:
				ShowMsgDialog(lanUtil.errorMessage_1);
				break;
			case 2:
				ShowMsgDialog(lanUtil.errorMessage_2);
				break;
			case 3:
				ShowMsgDialog(lanUtil.errorMessage_3);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signup);

		firstLogin = getIntent().getBooleanExtra("firstLogin", false);
		userNameEdit = (EditText) findViewById(R.id.usernameEdit);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		ImageButton loginButton = (ImageButton) findViewById(R.id.LoginButton);
		loginButton.setOnClickListener(this);
		findViewById(R.id.info_button).setOnClickListener(this);

		lanUtil = new util();
		// A stored 0, or no value at all through the default 0, selects English; any other value,
		// such as 1, selects Chinese.
		if (SharedPrefsUtil.getValue(this, "isEnglish", 0) == 0) {
			lanUtil.english();
			((TextView) findViewById(R.id.username)).setText("User name:");
			((TextView) findViewById(R.id.password)).setText("Password:");
			loginButton.setBackgroundResource(R.drawable.login_button);
		} else {
			lanUtil.chinese();
			((TextView) findViewById(R.id.username)).setText("用戶名稱:");
			((TextView) findViewById(R.id.password)).setText("密碼:");
			loginButton.setBackgroundResource(R.drawable.login_button_cn);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_button:
			startActivity(new Intent(this, InfoActivity.class));
			break;
		case R.id.LoginButton:
			// Checked before any thread starts: with no network, message 3 shows at once and no
			// progress dialog appears. A later UnknownHostException also leads to 3.
			if (util.isNetworkAvailable(getApplicationContext())) {
				// Indeterminate and not cancelable, so the user can't close it; only handler
				// dismisses it.
				pd = ProgressDialog.show(this, "iWatch", lanUtil.logining_message, true, false);
				new Thread(this).start();
			} else {
				ShowMsgDialog(lanUtil.errorMessage_3);
			}
			break;
		}
	}

	@Override
	public void run() {
		// The fields are read once when the thread starts, so edits made after the tap don't
		// change this attempt.
		String name = userNameEdit.getText().toString();
		String pw = passwordEdit.getText().toString();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>(3);
			params.add(new BasicNameValuePair("username", name));
			params.add(new BasicNameValuePair("password", pw));
			params.add(new BasicNameValuePair("udid", util.getIMEI(this)));
			// Each value is URL-encoded as UTF-8, so a password holding "&" or spaces stays one
			// parameter.
			URL url = new URL(Config.baseUrl + "/whnma/s/app_login.jsp?" + URLEncodedUtils.format(params, "utf-8"));

			BasicHttpParams httpParams = new BasicHttpParams();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			HttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry),
					httpParams);
			HttpResponse response = client.execute(new HttpGet(url.toString()));
			// A body that isn't JSON, or has no "status", throws and ends as code 2.
			int status = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")).getInt("status");

			if (status == 0) {
				// If keepLogin throws, the general catch sends 2 and no next screen is started.
				keepLogin(name, pw);
				startActivity(new Intent(this, firstLogin ? SettingActivity.class : MainPageActivity.class));
				// finish takes sign-in off the back stack; the message 0 after it only closes the
				// progress dialog.
				finish();
				handler.sendEmptyMessage(0);
			} else {
				// Status 1 becomes message 1, and any other nonzero status, such as 5, becomes
				// message 2.
				handler.sendEmptyMessage(status == 1 ? 1 : 2);
			}
		} catch (UnknownHostException e) {
			// This catch must come before the catch of Exception, which would otherwise also match
			// it; a name-lookup failure is shown as no network.
			handler.sendEmptyMessage(3);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Each value is encrypted with a fresh SimpleCrypto and written to prefs first, then to the
	 * database. If the database step throws, the prefs already hold the new values.
	 */
	private void keepLogin(String name, String pw) throws Exception {
		SimpleCrypto crypto = new SimpleCrypto();
		String encryptName = crypto.encrypt(name);
		String encryptPw = crypto.encrypt(pw);
		getSharedPreferences(util.PACKAGE_NAME, Context.MODE_PRIVATE).edit()
				.putString("AppLoginName", encryptName).putString("AppLoginPw", encryptPw).commit();

		SQLiteDatabase database = SQLiteDatabase.openDatabase(DATABASE_PATH + "/" + DATABASE_FILENAME, null,
				SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("app_name", encryptName);
		values.put("app_pw", encryptPw);
		// update only changes an existing row with id 1; when no such row exists, nothing is
		// written and no error is raised.
		database.update("Login", values, "id=?", new String[] { "1" });
		database.close();
	}

	private void ShowMsgDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("iWatch");
		builder.setMessage(msg);
		// The empty listener still closes the dialog, because an AlertDialog button dismisses it
		// on click.
		builder.setNeutralButton("close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
}
