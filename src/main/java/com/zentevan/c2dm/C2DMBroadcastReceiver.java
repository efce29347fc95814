/*
 * Receives C2DM push broadcasts and routes them by action. A message's "payload" extra is handed
 * unchanged to NotificationService. A registration result updates the stored registration ID and
 * the "alertStatus" preference. A new registration ID is also sent to the app server on a
 * background AsyncTask, together with the login name read from the "AppLoginName" preference and
 * decrypted with SimpleCrypto.
 */
package com.zentevan.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zentevan.Log;
import com.zentevan.networkcare.NotificationService;
import com.zentevan.networkcare.SharedPrefsUtil;
import com.zentevan.networkcare.SimpleCrypto;

public class C2DMBroadcastReceiver extends BroadcastReceiver{
	private String appLoginName;

	/**
	 * Only the two C2DM actions are handled; any other action reaches neither branch and is
	 * ignored.
	 */
	public void onReceive(Context ctx, Intent intent) { 
        String action = intent.getAction();         
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) { 
                handleRegistration(ctx, intent); 
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) { 
                handleMessage(ctx, intent); 
        } 
	}

	private void handleMessage(Context ctx, Intent intent) {		
	
	// If the payload extra is absent, m is null and NotificationService receives a null "payload".
	String m = intent.getStringExtra("payload");
				
		Intent i = new Intent(ctx, NotificationService.class);
		i.putExtra("payload", m);

		ctx.startService(i);
		
	}

	private void handleRegistration(Context context, Intent intent) {	
		String registration = intent.getStringExtra("registration_id"); 
		Log.d("rush", "registration: " + registration);
			
		 // The checks run in order, so an "error" extra wins over "unregistered", and a
		 // registration ID is acted on only when neither of those extras is present.
		 if (intent.getStringExtra("error") != null) { 
	                 // registration failed, nothing is done
		 } else if (intent.getStringExtra("unregistered") != null) { 
	                 // unregistered: stop the notification service and turn alerts off
			 context.stopService(new Intent(context, NotificationService.class));
			 SharedPrefsUtil.putValue(context, "alertStatus", 0);

		 } else if (registration != null) { 
	                 // store the registration ID and send it to the app server
			 C2DMRegistrationManager.setRegistrationId(context, registration);
			 // The network send runs off the receiver's thread, and alertStatus is set to 1 at
			 // once, before that send finishes.
			 new doSendRegIdTask().execute(context, registration); 
			 SharedPrefsUtil.putValue(context, "alertStatus", 1);
		 } 		 
	}

	/**
	 * The params must be a Context followed by a String, in that order; the casts below depend on
	 * it.
	 */
	private class doSendRegIdTask extends AsyncTask<Object, Object, Boolean> { 
		@Override
		protected Boolean doInBackground(Object... params){ 
			Context context = (Context) params[0]; 
			String registrationId = (String) params[1]; 
			C2DMRegistrationManager c2dm = new C2DMRegistrationManager(); 
        	return c2dm.sendRegistrationIdToServer(context, registrationId, getAppLoginName(context)); 
        } 
	}
	
	/**
	 * If the preference is missing or decryption throws, the field keeps its earlier value, which
	 * is null on a fresh receiver.
	 */
	private String getAppLoginName(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences("com.zentevan.networkcare", Context.MODE_PRIVATE);		
		
		if(prefs.getString("AppLoginName", null)!=null){
			try {
				appLoginName = new SimpleCrypto().decrypt(prefs.getString("AppLoginName", null));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return appLoginName;
	}
	
}
