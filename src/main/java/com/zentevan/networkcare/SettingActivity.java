/*
 * Drives a settings screen. On it the user switches the interface between English and Chinese,
 * turns push notifications on or off, checks and saves one service login, and adds a line number
 * to a second service. Button clicks in onClick start worker threads that send HTTPS GET requests
 * and read a JSON "status" code from the reply. Each outcome is posted as a small integer to
 * dialogHandler, which closes the progress dialog and then shows a localized message or opens
 * CrmsActivity. generalHandler applies the language and toggle visuals. State lives in
 * SharedPrefsUtil keys (isEnglish, alertStatus, firstLogin, time, lastTime) and in a local SQLite
 * file whose credential columns are encrypted with SimpleCrypto.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zentevan.Log;
import com.zentevan.c2dm.C2DMRegistrationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Implements Runnable so that a Thread built on this activity runs run(), which performs the login
 * check only while cpm_auth is set.
 */
public class SettingActivity extends Activity implements View.OnClickListener,
		Runnable {
	private ImageButton backButton, cnButton, enButton, cpm_button,
			notification_button, crms_btn_addLine;
	private EditText CPM_userNameEdit, CPM_passwordEdit, CRMS_userNameEdit,
			CRMS_passwordEdit;
	private EditText crmsNumber, lineNumber, lineLabel;
	private Context context;
	TextView login_success;
	TextView menu_text;
	TextView net_utilization, n_user_name, n_password, set_notification,
			setting_header, addCrmsNumberLabel, addLineNumberLabel,
			addLineLabelLabel;
	RelativeLayout menu;
	ProgressDialog progressDialog;
	/**
	 * Set to true by the save button just before the worker thread starts, so that run() knows to
	 * call CPM_author.
	 */
	boolean cpm_auth;
	boolean cpm_crms_auth;
	/**
	 * Raised in onPause and read in onResume, where it sends the user back to the sign-in screen.
	 */
	boolean isStop;
	/**
	 * Recomputed by each credential block in onCreate, so when both queries return a row, the
	 * second block's result is the one that remains.
	 */
	boolean firstLogin;
	/**
	 * Holds 0 for English and 1 for Chinese, mirroring the "isEnglish" preference.
	 */
	int isEnglish;
	/**
	 * Mirrors the toggle state; onResume sets it from "alertStatus" and the toggle worker thread
	 * flips it.
	 */
	boolean notification;
	boolean previousViewIsMainPage;
	util lanUtil;
	private String cpm_name;
	private String cpm_pw;
	private String crms_name;
	private String crms_pw;
	private boolean cpm_haveLogin;

	/**
	 * Eight description rows are built in onCreate and refilled from lanUtil's eight-entry text
	 * arrays, so each array must hold at least indexes 0 to 7.
	 */
	private TextView CRMSContext[];

	SQLiteDatabase database;
	/**
	 * Prefixes "/data" to the platform data directory and appends the package name; on a typical
	 * device this gives /data/data/com.zentevan.networkcare.
	 */
	private final String DATABASE_PATH = "/data"
			+ Environment.getDataDirectory().getAbsolutePath()
			+ "/com.zentevan.networkcare";
	private final String DATABASE_FILENAME = "whnma.db";

	/**
	 * Uses the "alertStatus" encoding: 1 on, 0 off, -1 when nothing is stored.
	 */
	private int notification_status = -1;

	/**
	 * Created on the main thread while the activity is constructed, so worker threads post here to
	 * change views. Codes 0 and 1 set the notification toggle, store "alertStatus" and start or
	 * stop NotificationService. Codes 2 and 3 relabel the screen in English or Chinese.
	 */
	private Handler generalHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The intent is built for every message but is used only by codes 0 and 1.
			Intent i = new Intent(SettingActivity.this.context,
					NotificationService.class);
			switch (msg.what) {
			case 0:
				notification_button
						.setBackgroundResource(R.drawable.toggle_button);
				SharedPrefsUtil.putValue(SettingActivity.this.context,
						"alertStatus", 1);
				context.startService(i);
				break;
			case 1:
				notification_button
						.setBackgroundResource(R.drawable.toggle_button_close);
				SharedPrefsUtil.putValue(SettingActivity.this.context,
						"alertStatus", 0);
				context.stopService(i);
				break;
			case 2: // En
				cnButton.setVisibility(View.VISIBLE);
				enButton.setVisibility(View.INVISIBLE);
				cpm_button.setImageResource(R.drawable.save_button);
				lanUtil.english();
				menu_text.setText("Please set up the following service(s)");
				net_utilization.setText("iMonitor");
				n_user_name.setText("User name:");
				n_password.setText("Password:");

				menu.setBackgroundResource(R.drawable.setting_menu);
				backButton.setImageResource(R.drawable.back_button);

				// login_success holds text only after a successful login. If text is present, it
				// is rewritten in the language that lanUtil.english() has just loaded; an empty
				// label stays empty.
				if (SettingActivity.this.login_success.getText().toString()
						.length() > 2) {
					SettingActivity.this.login_success
							.setText(lanUtil.loginsuccess_message);
				} else {
					SettingActivity.this.login_success.setText("");
				}

				// Refills the eight description rows in the order they were added to the table in
				// onCreate.
				for (int i2 = 0; i2 < 8; i2++) {
					CRMSContext[i2].setText(lanUtil.crmsTextArray_en[i2]);
				}

				crms_btn_addLine
						.setImageResource(R.drawable.addline_button);
				set_notification.setText("Set Notification");
				setting_header.setText("iAlert");
				addCrmsNumberLabel
						.setText("Please entre the registered iAlert Number");
				addLineNumberLabel.setText("Please add the line number(s)");
				addLineLabelLabel.setText("Line label (Optional)");
				break;
			case 3: // CH
				lanUtil.chinese();
				cnButton.setVisibility(View.INVISIBLE);
				enButton.setVisibility(View.VISIBLE);
				cpm_button.setImageResource(R.drawable.save_button_cn);
				menu_text.setText("請設定閣下之服務賬戶");
				net_utilization.setText("監察服務");
				n_user_name.setText("用戶名稱:");
				n_password.setText("密碼:");
				menu.setBackgroundResource(R.drawable.setting_menu_cn);
				backButton.setImageResource(R.drawable.back_button_cn);

				if (SettingActivity.this.login_success.getText().toString()
						.length() > 2) {
					SettingActivity.this.login_success
							.setText(lanUtil.loginsuccess_message);
				} else {
					SettingActivity.this.login_success.setText("");
				}

				for (int i2 = 0; i2 < 8; i2++) {
					CRMSContext[i2].setText(lanUtil.crmsTextArray_cn[i2]);
				}

				crms_btn_addLine.setImageResource(R.drawable.addline_button_cn);
				set_notification.setText("訊息服務通知");
				setting_header.setText("訊息服務");

				addCrmsNumberLabel.setText("請輸入己登記之iAlert號碼");
				addLineNumberLabel.setText("請輸入線路號碼");
				addLineLabelLabel.setText("新增線路標籤 (選填)");
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Turns worker results into UI on the main thread. 0 means login succeeded, 1 means
	 * credentials were rejected, 2 is a server or general error, 3 means the network is
	 * unreachable, 4 means the line was added, 6 means status 18, 7 just closes the dialog, 8
	 * means a required field is empty, and 9 means the line already exists. Each case dismisses
	 * progressDialog, so a dialog must be showing before any of these codes is sent.
	 */
	private Handler dialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				SettingActivity.this.login_success
						.setText(lanUtil.loginsuccess_message);
				progressDialog.dismiss();
				break;
			case 1: // CPM message
				progressDialog.dismiss();
				ShowMsgDialog(lanUtil.errorMessage_1);
				break;
			case 2: // CPM 出現問題
				progressDialog.dismiss();
				ShowMsgDialog(lanUtil.errorMessage_2);
				break;
			case 3:
				progressDialog.dismiss();
				ShowMsgDialog(lanUtil.errorMessage_3);
				break;

			case 4:
				progressDialog.dismiss();

				Intent it = new Intent(SettingActivity.this.context,
                        CrmsActivity.class);

				startActivity(it);
				break;

			case 6:
				progressDialog.dismiss();
				ShowMsgDialog(lanUtil.errorMessage_5);
				break;

			case 7:
				progressDialog.dismiss();
				break;

			case 8:
				progressDialog.dismiss();
				ShowMsgDialog(lanUtil.errorMessage_4);
				break;

			case 9:
				progressDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SettingActivity.this);

				builder.setTitle("iWatch");

				// Repeats the add with the update flag on a new thread. A result of 0 clears the
				// "firstLogin" preference and opens CrmsActivity; 18 maps to code 6; anything
				// else, including 19, maps to code 2.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SettingActivity.this.progressDialog = ProgressDialog
								.show(SettingActivity.this, "iWatch",
										lanUtil.logining_message, true, false);

						new Thread() {
							public void run() {
								// crms_addLine blocks on AsyncTask.get(), which is why it is
								// called from a plain worker thread and not from the listener
								// itself.
								int result = crms_addLine(true);

								if (result == 0) {
									SharedPrefsUtil.putValue(SettingActivity.this.context,
											"firstLogin",false);


									dialogHandler.sendEmptyMessage(4);
								} else if (result == 18) {
									dialogHandler.sendEmptyMessage(6);
								} else {
									dialogHandler.sendEmptyMessage(2);
								}
							}
						}.start();
					}
				};

				// Choosing No leaves nothing pending, because case 9 has already dismissed the
				// progress dialog.
				DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				};

				if (isEnglish == 0) {
					builder.setMessage("Line already existed, Confirm to update the label?");
					builder.setNeutralButton("Yes", okListener);
					builder.setNegativeButton("No", noListener);
				} else {
					builder.setMessage("線路已存在, 確認標籤更新?");
					builder.setNeutralButton("是", okListener);
					builder.setNegativeButton("否", noListener);						
				}


				AlertDialog dialog = builder.create();
				dialog.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 無標題
		setContentView(R.layout.setting);

		// This table holds the generated description rows.
		TableLayout ll = (TableLayout) findViewById(R.id.crms_notification_description);

		context = getApplicationContext();

		// Rows 0 and 6 are shown as bold 15sp headings; the rest use the default style in white.
		CRMSContext = new TextView[8];
		for (int i = 0; i < 8; i++) {
			CRMSContext[i] = new TextView(this);
			CRMSContext[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			CRMSContext[i].setTextColor(Color.WHITE);

			if (i == 0 || i == 6) {
				CRMSContext[i].setTypeface(Typeface.DEFAULT_BOLD,
						Typeface.BOLD);
				CRMSContext[i].setTextSize(15);
			}

			ll.addView(CRMSContext[i]);
		}

		setting_header = ((TextView) findViewById(R.id.crms_tv_setting_header));
		setting_header.setTextColor(WhartTTActivity.cusBlue);

		// lanUtil must exist before any generalHandler message runs, because cases 2 and 3 read
		// its strings.
		isEnglish = SharedPrefsUtil.getValue(SettingActivity.this, "isEnglish", 0);
		if (isEnglish == 0) {
			lanUtil = new util();
			lanUtil.english();
		} else {
			lanUtil = new util();
			lanUtil.chinese();
		}

		/**
		 * getBundle
		 */
		Bundle bundle = getIntent().getExtras();
		// With no extras, previousViewIsMainPage keeps its default of false.
		if (bundle != null) {
			previousViewIsMainPage = bundle.getBoolean("isMainPage");
		}

		// login edittext
		CPM_userNameEdit = (EditText) findViewById(R.id.cpmusernameEdit);
		CPM_passwordEdit = (EditText) findViewById(R.id.cpmpasswordEdit);

		// setting menu
		menu = (RelativeLayout) findViewById(R.id.menu_layout);
		menu.setBackgroundResource(R.drawable.setting_menu);

		// CPM button
		cpm_button = (ImageButton) findViewById(R.id.cpm_button);
		cpm_button.setOnClickListener(this);

		enButton = (ImageButton) findViewById(R.id.enButton);
		enButton.setOnClickListener(this);
		cnButton = (ImageButton) findViewById(R.id.cnButton);
		cnButton.setOnClickListener(this);

		crms_btn_addLine = (ImageButton) findViewById(R.id.crms_btn_addline);
		crms_btn_addLine.setOnClickListener(this);

		login_success = (TextView) findViewById(R.id.loginsuccess);

		addCrmsNumberLabel = (TextView) findViewById(R.id.set_tv_crms_number);
		addLineNumberLabel = (TextView) findViewById(R.id.set_tv_line_number);
		addLineLabelLabel = (TextView) findViewById(R.id.set_tv_line_label);

		backButton = (ImageButton) findViewById(R.id.done_button);
		backButton.setOnClickListener(this);
		notification_button = (ImageButton) findViewById(R.id.notification_button);
		notification_button.setOnClickListener(this);

		// menu_text
		menu_text = (TextView) findViewById(R.id.setting_text);
		net_utilization = (TextView) findViewById(R.id.network_utilization);
		net_utilization.setTextColor(WhartTTActivity.cusBlue);
		n_user_name = (TextView) findViewById(R.id.n_user_name);
		n_password = (TextView) findViewById(R.id.n_password);
		set_notification = (TextView) findViewById(R.id.crms_tv_setButton);
		set_notification.setTextColor(WhartTTActivity.cusBlue);

		crmsNumber = (EditText) findViewById(R.id.crms_et_add_crms_number);
		lineNumber = (EditText) findViewById(R.id.crms_et_addline);
		lineLabel = (EditText) findViewById(R.id.crms_et_addlabel);

		// only ASCII letters, digits and spaces
		InputFilter alphaNumericFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Returning "" rejects the whole inserted chunk; returning null accepts it
				// unchanged. For example, typing "Ab 1" passes, but pasting "Line-2" is dropped
				// because of '-'. "é" passes isLetterOrDigit but falls outside the ASCII ranges,
				// so it is dropped too.
				for (int i = start; i < end; i++) {
					char ch = source.charAt(i);
					if (!Character.isLetterOrDigit(source.charAt(i))) {
						if (ch != ' ') {
							return "";
						}
					} else {
						if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')
								&& ((ch < '0' || ch > '9'))) {
							return "";
						}
					}
				}
				return null;
			}
		};

		// Caps the label at 10 characters; the filters run in array order, character check first.
		InputFilter lengthFilter = new InputFilter.LengthFilter(10);

		InputFilter[] filters = new InputFilter[2];
		filters[0] = alphaNumericFilter;
		filters[1] = lengthFilter;

		lineLabel.setFilters(filters);

		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(lineNumber.getWindowToken(), 0); 

		// get name/pw from db
		database = openDatabase();
		// openDatabase returns null when copying or opening fails; in that case no field is
		// prefilled.
		if (database != null) {

			// CPM
			Cursor cursor = database.rawQuery(
					"select cpm_name,cpm_pw from Login", null);

			// Only the first row of Login is read.
			if (cursor.getCount() > 0) {
				cursor.moveToNext();
				String tempCpm_name = cursor.getString(cursor
						.getColumnIndex("cpm_name"));
				String tempCpm_pw = cursor.getString(cursor
						.getColumnIndex("cpm_pw"));

				// A null name means no login was ever saved.
				if (tempCpm_name == null) {
					firstLogin = true;
				} else {
					firstLogin = false;
					try {
						SimpleCrypto crypto = new SimpleCrypto();
						cpm_name = crypto.decrypt(tempCpm_name);
						cpm_pw = crypto.decrypt(tempCpm_pw);

						if (cpm_name.equals("")) {
							firstLogin = true;
						} else {
							firstLogin = false;
						}

						// Prefills only while the saved password window is open. "time" holds the
						// expiry in seconds, taken from the server's passwordExpire, and
						// "lastTime" holds the millisecond stamp of the last successful login. For
						// example, lastTime 1,000,000 and time 3600 stay valid until 4,600,000 ms.
						// With the defaults 0 and "0", the test fails and the fields are cleared.
						long nowTime = System.currentTimeMillis();

						long validTime = SharedPrefsUtil.getValue(
								SettingActivity.this, "time", 0);
						validTime = validTime * 1000;
						String lastTime = SharedPrefsUtil.getValue(
								SettingActivity.this, "lastTime", "0");
						if (Long.parseLong(lastTime) + validTime > nowTime) {
							// show name/pw
							CPM_userNameEdit.setText(cpm_name);
							CPM_passwordEdit.setText(cpm_pw);
						} else {
							CPM_userNameEdit.setText("");
							CPM_passwordEdit.setText("");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// CRMS
			Cursor cursor2 = database.rawQuery(
					"select crms_name,crms_pw from Login", null);

			if (cursor2.getCount() > 0) {
				cursor2.moveToNext();
				String tempCrms_name = cursor2.getString(cursor2
						.getColumnIndex("crms_name"));
				String tempCrms_pw = cursor2.getString(cursor2
						.getColumnIndex("crms_pw"));

				if (tempCrms_name == null) {
					firstLogin = true;
				} else {
					firstLogin = false;
					try {
						SimpleCrypto crypto = new SimpleCrypto();
						crms_name = crypto.decrypt(tempCrms_name);
						crms_pw = crypto.decrypt(tempCrms_pw);

						if (crms_name.equals("")) {
							firstLogin = true;
						} else {
							firstLogin = false;
						}

						long nowTime = System.currentTimeMillis();

						long validTime = SharedPrefsUtil.getValue(
								SettingActivity.this, "crms_time", 0);
						validTime = validTime * 1000;
						String lastTime = SharedPrefsUtil.getValue(
								SettingActivity.this, "crms_lastTime", "0");
						if (Long.parseLong(lastTime) + validTime > nowTime) {
							// show name/pw
							CRMS_userNameEdit.setText(crms_name);
							CRMS_passwordEdit.setText(crms_pw);
						} else {
							CRMS_userNameEdit.setText("");
							CRMS_passwordEdit.setText("");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (database != null) {
				cursor.close();
				cursor2.close();
				database.close();
			}
		}

		CPM_userNameEdit.clearFocus();
		CPM_passwordEdit.clearFocus();

		// The relabel message is handled after onCreate returns, on the main thread, once every
		// view has been looked up.
		isEnglish = SharedPrefsUtil.getValue(SettingActivity.this, "isEnglish", 0);
		if (isEnglish == 0) {
			generalHandler.sendEmptyMessage(2);
		} else {
			generalHandler.sendEmptyMessage(3);
		}
		
		// While the "firstLogin" preference is true, the back button is hidden. CPM_author on
		// success and the update-confirm path of case 9 are the places that clear it.
		boolean savedFirstLogin = SharedPrefsUtil.getValue(SettingActivity.this, "firstLogin",false);
		if (savedFirstLogin == true) {
			backButton.setVisibility(View.INVISIBLE);
		}
		else {
			backButton.setVisibility(View.VISIBLE);			
		}

	}

	/**
	 * Any pause, including opening CrmsActivity, marks the screen to be replaced on return.
	 */
	protected void onPause() {
		super.onPause();
		isStop = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause, the user is sent to AppSigninActivity with firstLogin false and this
		// screen finishes. The notification refresh below still runs in the same call.
		if (isStop) {
			Intent intent = new Intent();
			// 利用Bundle物件傳送多個資料
			Bundle bundle = new Bundle();
			bundle.putBoolean("firstLogin", false);
			intent.putExtras(bundle);
			intent.setClass(SettingActivity.this, AppSigninActivity.class);
			startActivity(intent);
			finish();
		}
		isStop = false;

		// A missing key (-1) is treated like 1, so notifications default to on. Any other stored
		// value leaves the toggle and the notification flag unchanged.
		notification_status = SharedPrefsUtil.getValue(
				SettingActivity.this.context, "alertStatus", -1);

		if (notification_status == 0) { // 取消
			generalHandler.sendEmptyMessage(1);
			notification = false;
		} else if (notification_status == 1) { // 接收
			generalHandler.sendEmptyMessage(0);
			notification = true;
		} else if (notification_status == -1) { // 無值
			// 預設為ON
			generalHandler.sendEmptyMessage(0);
			notification = true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done_button:
			Intent it = new Intent();
			it.setClass(SettingActivity.this, MainPageActivity.class);
			startActivity(it);
			finish();
			break;

		// The choice is saved before relabeling, so onCreate and onResume pick up the same
		// language next time.
		case R.id.cnButton:
			SharedPrefsUtil.putValue(SettingActivity.this, "isEnglish", 1);
			isEnglish = 1;
			Message msg = new Message();
			msg.what = 3;
			generalHandler.sendMessage(msg);
			break;

		case R.id.enButton:
			SharedPrefsUtil.putValue(SettingActivity.this, "isEnglish", 0);
			isEnglish = 0;
			Message msg2 = new Message();
			msg2.what = 2;
			generalHandler.sendMessage(msg2);
			break;

		case R.id.notification_button:

			// Does nothing but show an error when there is no network. Otherwise, a worker thread
			// flips the state and registers or unregisters with C2DMRegistrationManager. Turning
			// off sets the field to -1, while generalHandler case 1 stores 0 in the preference.
			if (util.isNetworkAvailable(getApplicationContext())) {
				progressDialog = ProgressDialog.show(SettingActivity.this,
						"iWatch", lanUtil.connect_message, true, false);
				new Thread() {
					public void run() {
						C2DMRegistrationManager manager = new C2DMRegistrationManager();
						if (!notification) {
							Message msg = new Message();
							msg.what = 0;
							generalHandler.sendMessage(msg);
							notification = true;
							notification_status = 1;
							// The toggle visuals are posted before register runs, and code 7
							// closes the dialog only after the call returns.
							manager.register(context);

							dialogHandler.sendEmptyMessage(7);
						} else {
							// Off

							Message msg3 = new Message();
							msg3.what = 1;
							generalHandler.sendMessage(msg3);

							notification = false;
							notification_status = -1;
							manager.unregister(context);

							dialogHandler.sendEmptyMessage(7);
						}
					}
				}.start();
			} else {
				ShowMsgDialog(lanUtil.errorMessage_3);
			}

			break;

		case R.id.cpm_button:

			// Tells run() which task to perform on the new thread.
			cpm_auth = true;
			cpm_crms_auth = false;

			if (util.isNetworkAvailable(getApplicationContext())) {
				progressDialog = ProgressDialog.show(SettingActivity.this,
						"iWatch", lanUtil.logining_message, true, false);
				Thread cpm_thread = new Thread(this);
				cpm_thread.start();
			} else {
				ShowMsgDialog(lanUtil.errorMessage_3);
			}

			break;

		case R.id.crms_btn_addline:

			if (util.isNetworkAvailable(getApplicationContext())) {
				progressDialog = ProgressDialog.show(SettingActivity.this,
						"iWatch", lanUtil.connect_message, true, false);
				new Thread() {
					public void run() {
						// Both the line number and the service number are required, and an empty
						// one yields code 8. The label is optional.
						if (!lineNumber.getText().toString().equals("")
								&& !crmsNumber.getText().toString().equals("")) {
							int result = crms_addLine(false);

							if (result == 0) {
								progressDialog.dismiss();
								dialogHandler.sendEmptyMessage(4);
							} else if (result == 18) {
								progressDialog.dismiss();
								dialogHandler.sendEmptyMessage(6);
							} else if (result == 19) {
								// Code 19 leaves the progress dialog for dialogHandler case 9 to
								// dismiss before it asks whether to update the label.
								dialogHandler.sendEmptyMessage(9);
							} else {
								dialogHandler.sendEmptyMessage(2);
							}

						} else {
							dialogHandler.sendEmptyMessage(8);
						}
					}
				}.start();
			} else {
				ShowMsgDialog(lanUtil.errorMessage_3);
			}

			break;
		}
	}

	/**
	 * Runs on the worker thread. Status 0 stores the expiry seconds and the current time in
	 * milliseconds, posts code 0, sets cpm_haveLogin and clears both first-login flags. Statuses
	 * 1, 11, 12 and 13 post code 1. Status -1, 14 and any other value post code 2.
	 */
	private void CPM_author() {
		try {
			String result = CPM_getContent();
			// Parse JSON;
			JSONObject jsonResult = new JSONObject(result);
			// A reply without "status", or one that is not JSON, throws here and is handled by the
			// catch block below.
			if (jsonResult.getInt("status") == 0) {

				SharedPrefsUtil.putValue(SettingActivity.this, "time",
						jsonResult.getInt("passwordExpire"));
				SharedPrefsUtil.putValue(SettingActivity.this, "lastTime",
						String.valueOf(System.currentTimeMillis()));

				Message msg6 = new Message();
				msg6.what = 0;
				dialogHandler.sendMessage(msg6);
				cpm_haveLogin = true;
				
				SharedPrefsUtil.putValue(SettingActivity.this, "firstLogin",false);
				SharedPrefsUtil.putValue(SettingActivity.this, "CpmFirstLogin",false);
			} else if (jsonResult.getInt("status") == 1) {
				Message msg5 = new Message();
				msg5.what = 1;
				dialogHandler.sendMessage(msg5);
				cpm_haveLogin = false;
			} else if (jsonResult.getInt("status") == 11) {
				Message msg5 = new Message();
				msg5.what = 1;
				dialogHandler.sendMessage(msg5);
				cpm_haveLogin = false;
			} else if (jsonResult.getInt("status") == 12) {
				Message msg5 = new Message();
				msg5.what = 1;
				dialogHandler.sendMessage(msg5);
				cpm_haveLogin = false;
			} else if (jsonResult.getInt("status") == 13) {
				Message msg5 = new Message();
				msg5.what = 1;
				dialogHandler.sendMessage(msg5);
				cpm_haveLogin = false;
			} else if (jsonResult.getInt("status") == -1) {
				Message msg3 = new Message();
				msg3.what = 2;
				dialogHandler.sendMessage(msg3);
				cpm_haveLogin = false;
			} else if (jsonResult.getInt("status") == 14) {
				Message msg3 = new Message();
				msg3.what = 2;
				dialogHandler.sendMessage(msg3);
				cpm_haveLogin = false;
			} else {
				dialogHandler.sendEmptyMessage(2);
				cpm_haveLogin = false;
			}

		} catch (Exception e) {
			e.printStackTrace();

			// Guards against a null message. Host-resolution and unreachable errors map to code 3;
			// timeouts and everything else map to code 2.
			String reason = e.getMessage() == null ? "" : e.getMessage();
			if (reason.contains("Host is unresolved")
					|| reason.contains("unreachable")
					|| e.getClass().getName()
							.contains("UnknownHostException")) {
				Message msg3 = new Message();
				msg3.what = 3;
				dialogHandler.sendMessage(msg3);
			} else if (reason.contains("timed out")) {
				Message msg3 = new Message();
				msg3.what = 2;
				dialogHandler.sendMessage(msg3);
			} else {
				Message msg3 = new Message();
				msg3.what = 2;
				dialogHandler.sendMessage(msg3);
			}
			cpm_haveLogin = false;
		}

		// Stores the credentials only after the server has accepted them, so the saved copy
		// matches a working login.
		if (cpm_haveLogin)
			CPM_insertDB();
	}

	/**
	 * Builds a GET URL from the typed name and password, the app login name and the device id,
	 * sends it through a fresh client that knows only the https scheme on port 443, and joins the
	 * reply lines, each ending in '\n'. The finally block shuts the connection manager down even
	 * when the request throws.
	 */
	private String CPM_getContent() throws Exception {
		InputStream is;
		BufferedReader br;
		String line2 = "";
		StringBuilder request = new StringBuilder();

		// URLEncoder turns a space into '+', so "a b" is sent as "a+b". String.valueOf turns a
		// null app login name into the text "null" before it is encoded.
		URL url = new URL("https://service.example/whnma/s/cpm_circuit.jsp?"
				+ "username=" + URLEncoder.encode(CPM_userNameEdit.getText().toString(), "UTF-8")
				+ "&password=" + URLEncoder.encode(CPM_passwordEdit.getText().toString(), "UTF-8")
				+ "&appusername=" + URLEncoder.encode(String.valueOf(util.getAppLoginName(this)), "UTF-8")
				+ "&udid=" + util.getIMEI(this));

		HttpParams params = new BasicHttpParams();

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
				registry);
		
		HttpClient client = new DefaultHttpClient(ccm, params);

		try {
			HttpGet request2 = new HttpGet(url.toString());
			HttpResponse response = client.execute(request2);

			is = response.getEntity().getContent();
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			while ((line2 = br.readLine()) != null) {
				request.append(line2 + '\n');
			}
			is.close();
			br.close();

			return request.toString();
		} finally {
			ccm.shutdown();
		}
	}

	/**
	 * Builds and shows a dialog, so it must be called on the main thread; the close button only
	 * dismisses it.
	 */
	private void ShowMsgDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				SettingActivity.this);
		builder.setTitle("iWatch");
		builder.setMessage(msg);
		builder.setNeutralButton("close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog;
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * The only task run on this Runnable is the login check guarded by cpm_auth.
	 */
	@Override
	public void run() {

		if (cpm_auth)
			CPM_author();
	}

	/**
	 * Overwrites the encrypted name and password in the row whose id is '1', and only when Login
	 * already has at least one row; it never inserts a new row.
	 */
	private void CPM_insertDB() {
		database = openDatabase();
		if (database != null) {
			Cursor cursor = database.rawQuery(
					"select cpm_name,cpm_pw from Login", null);
			int count = cursor.getCount();
			if (count > 0) {
				// Replace
				ContentValues values = new ContentValues();
				try {
					SimpleCrypto crypto = new SimpleCrypto();
					String tempCpm_name = crypto.encrypt(CPM_userNameEdit
							.getText().toString());
					String tempCpm_pw = crypto.encrypt(CPM_passwordEdit
							.getText().toString());

					values.put("cpm_name", tempCpm_name);
					values.put("cpm_pw", tempCpm_pw);
				} catch (Exception e) {
					e.printStackTrace();
				}
				database.update("Login", values, "id='1'", null);
			}

			// close
			if (database != null) {
				cursor.close();
				database.close();
			}
		}
	}

	/**
	 * Creates the package directory with a single mkdir, copies the raw whnma resource in
	 * 8192-byte chunks when the file is absent, then opens the file. An existing file is never
	 * replaced. Any exception is printed and null is returned.
	 */
	private SQLiteDatabase openDatabase() {

		SQLiteDatabase database = null;
		try {
			String databaseFilename = DATABASE_PATH + "/" + DATABASE_FILENAME;
			File dir = new File(DATABASE_PATH);
			if (!dir.exists())
				dir.mkdir();

			// copy the bundled database on first use
			if (!(new File(databaseFilename)).exists()) {
				InputStream is = SettingActivity.this.getResources()
						.openRawResource(R.raw.whnma);
				FileOutputStream fos = new FileOutputStream(databaseFilename);

				byte[] buffer = new byte[8192];
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			}

			database = SQLiteDatabase.openOrCreateDatabase(databaseFilename,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return database;
	}

	/**
	 * Starts the AsyncTask and waits for it with get(). It returns the server status only when
	 * that status is 0, 18 or 19, and returns -1 otherwise. For example, {"status":5}, a null
	 * reply or malformed JSON all give -1, which callers report as code 2.
	 */
	private int crms_addLine(boolean check) {
		int resCode = -1;
		try {
			doAddLineCrmsTask task = new doAddLineCrmsTask();
			String result = task.execute(check).get();
			Log.d("SettingActivity", "result: " + result);

			if (result != null) {
				// Parse JSON;
				JSONObject jsonResult = new JSONObject(result);

				if (jsonResult.getInt("status") == 0
						|| jsonResult.getInt("status") == 18
						|| jsonResult.getInt("status") == 19) {
					resCode = jsonResult.getInt("status");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resCode;
	}

	private class doAddLineCrmsTask extends AsyncTask<Boolean, Object, String> {
		/**
		 * Passes the update flag through unchanged, so the blocking get() in crms_addLine receives
		 * the raw reply or null.
		 */
		protected String doInBackground(Boolean... params) {
			return crms_addLineAPI(params[0]);
		}
	}

	/**
	 * Sends the app login, device id, line number, label and service number, and adds update=true
	 * only when check is set. Any failure, including an exception from the credential lookups, is
	 * printed and yields null.
	 */
	private String crms_addLineAPI(boolean check) {
		InputStream is;
		BufferedReader br;
		String line2 = "";
		StringBuilder request = new StringBuilder();

		try {
			// The capacity of 2 is only an initial size; the list grows to six or seven entries.
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);

			nvps.add(new BasicNameValuePair("username",
					getAppLoginName(this)));
			nvps.add(new BasicNameValuePair("password",
					getAppLoginPw(this)));
			nvps.add(new BasicNameValuePair("udid",
					util.getIMEI(this)));
			nvps.add(new BasicNameValuePair("llId",
					lineNumber.getText().toString()));

			nvps.add(new BasicNameValuePair("label",
					lineLabel.getText().toString()));

			nvps.add(new BasicNameValuePair("crmsno",
					crmsNumber.getText().toString()));
			
			if (check) {
				nvps.add(new BasicNameValuePair("update", "true"));
			}

			// Joins the pairs as key=value&key=value, form-encoding each value as UTF-8.
			String str = URLEncodedUtils.format(nvps, "utf-8");
			URL url = new URL("https://service.example/whnma/s/"
					+ "crms_line_add.jsp?" + str);
			// getPath() excludes the query string, so the parameters are not part of this log
			// line.
			Log.d("SettingActivity", "url: " + url.getPath());

			HttpParams params = new BasicHttpParams();

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("https",
					SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			HttpClient client = new DefaultHttpClient(ccm, params);

			try {
				HttpGet request2 = new HttpGet(url.toString());
				HttpResponse response = client.execute(request2);

				is = response.getEntity().getContent();
				br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((line2 = br.readLine()) != null) {
					request.append(line2 + '\n');
				}
				is.close();
				br.close();

				return request.toString();
			} finally {
				ccm.shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 取得App Login儲存的帳號/密碼
	 */
	private String getAppLoginName(Context ctx) throws Exception {
		// Reads "AppLoginName" from the package-named preferences and decrypts it. Any exception
		// propagates to the caller.
		SharedPreferences settings = ctx.getSharedPreferences(
				"com.zentevan.networkcare", Context.MODE_PRIVATE);
		SimpleCrypto crypto = new SimpleCrypto();
		return crypto.decrypt(settings.getString("AppLoginName",
				null));
	}

	/**
	 * Same as getAppLoginName but for "AppLoginPw", decrypted with a new SimpleCrypto.
	 */
	private String getAppLoginPw(Context ctx) throws Exception {
		SharedPreferences settings = ctx.getSharedPreferences(
				"com.zentevan.networkcare", Context.MODE_PRIVATE);

		SimpleCrypto crypto = new SimpleCrypto();

		return crypto.decrypt(settings.getString("AppLoginPw",
				null));
	}

}
