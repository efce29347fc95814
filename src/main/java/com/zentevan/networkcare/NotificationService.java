/*
 * Turns each start request that carries a "payload" string extra into a system notification that
 * opens CrmsActivity. onCreate prepares the shared icon, titles and pending intent. onStartCommand
 * uses that state to build a notification per request with the default sound, posting it only when
 * the "alertStatus" preference equals 1. onDestroy cancels all notifications shown.
 */
package com.zentevan.networkcare;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class NotificationService extends Service {

	static NotificationManager mNotificationManager;

	/**
	 * Sent as the "notificationID" extra. Each notification is posted under its own startId, so
	 * separate starts give separate notifications.
	 */
	static final int IWATCH_ID = 1;

	private Notification notification;

	private int icon;
	private String tickerText;
	private String contentTitle;
	private String contentText;
	private PendingIntent contentIntent;
	private Context context;

	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		icon = R.drawable.icon;
		tickerText = "iWatch";

		context = getApplicationContext();

		contentTitle = "iWatch";
		contentText = "";
		Intent intent = new Intent(this, CrmsActivity.class);
		intent.putExtra("notificationID", IWATCH_ID);
		contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// a sticky restart delivers a null intent
		if (intent != null && intent.hasExtra("payload")) {
			contentText = intent.getStringExtra("payload");

			long when = System.currentTimeMillis();

			notification = new Notification(icon, tickerText, when);

			// play the default notification sound
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);

			// Check user defined alert option
			if (SharedPrefsUtil.getValue(context, "alertStatus", -1) == 1) {
				mNotificationManager.notify(startId, notification);
			}
		}

		// After a sticky restart, the intent may be null, which the check above skips.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		mNotificationManager.cancelAll();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
