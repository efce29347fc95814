/*
 * Reads its text from the "string" extra of the launching intent and shows it in an AlertDialog
 * titled Network Care; the activity sets no layout of its own.
 */
package com.zentevan.networkcare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Shows the "string" extra in a dialog. "view" opens MainPageActivity; "close", back or a touch
 * outside only finishes.
 */
public class AlertActivity extends Activity {
	private static final String DEBUG_TAG = "NetworkCareApp";
	private static final String ACTIVITYNAME = "AlertActivity";
	
	private String gg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The launching intent must carry extras, or getExtras returns null and the next line
        // throws; with extras but no "string" key, msg is null and the dialog has no message.
        Bundle bundle1 = getIntent().getExtras();
        String msg = bundle1.getString("string");
        new AlertDialog.Builder(this)
        .setTitle("Network Care")
        .setMessage(msg).setPositiveButton("close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNegativeButton("view", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// startActivity still works after finish, because finish only schedules this
				// activity's end.
				finish();
				Intent intent = new Intent();
				intent.setClass(AlertActivity.this, MainPageActivity.class);	
				startActivity(intent);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
        
        
        
	}
}
