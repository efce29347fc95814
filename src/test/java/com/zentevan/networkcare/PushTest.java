/*
 * Robolectric tests of push alerts. They cover the settings toggle asking for UNREGISTER and then
 * REGISTER, and a REGISTRATION broadcast storing the id and turning alerts on. They also cover
 * each RECEIVE broadcast starting NotificationService, an unregistered answer turning alerts off,
 * and the splash removing the device. The alertStatus and registrationId preferences are the state
 * the app and these tests share. forgetDevice reads the server's answer to remove_device to tell
 * whether the device was registered.
 */
package com.zentevan.networkcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push alerts; the test plays the part of the phone's C2DM service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** The next request that the app made of the C2DM service. */
	Intent c2dmRequest() {
		// Each poll drains the services started so far and skips any whose package is not gsf;
		// returning null makes Flow.await poll again.
		return Flow.await(() -> {
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				// The constant is on the left, so an intent with no package is skipped rather than
				// throwing.
				if ("com.google.android.gsf".equals(started.getPackage())) {
					return started;
				}
			}
			return null;
		});
	}

	/** Lets the app's background tasks so far run to their end. */
	static void awaitTasks() throws Exception {
		// AsyncTask.execute runs tasks one at a time in the order queued, so get() on this empty
		// task returns only after the tasks queued before it have finished.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute().get();
	}

	String forgetDevice() throws Exception {
		// The call itself removes the device, so each test calls it at most once, as its last
		// step.
		return Flow.stub("https://service.example/nmins/s/whnma/remove_device.jsp?appid=guest&devid=356938035643809&platform=1");
	}

	void broadcast(String action, String key, String value) {
		// The category is the app's package and the main looper is idled at once, so the receiver
		// has run before the caller checks anything.
		app.sendBroadcast(new Intent(action).addCategory("com.zentevan.networkcare").putExtra(key, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theToggleRegistersAndTheIdReachesTheStandIn() throws Exception {
		SettingActivity setting = SettingTest.settings("guest", "guest123");
		// For this account the first click sends UNREGISTER and the second sends REGISTER, so the
		// two checks must stay in this order.
		setting.findViewById(R.id.notification_button).performClick();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", c2dmRequest().getAction());
		setting.findViewById(R.id.notification_button).performClick();
		Intent register = c2dmRequest();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertNotNull(register.getStringExtra("sender"));
		assertNotNull(register.getParcelableExtra("app"));

		broadcast("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-42");
		// Registration finishes in a background task, so the preferences are read only after that
		// task has run.
		awaitTasks();
		assertEquals("reg-42", SharedPrefsUtil.getValue(app, "registrationId", null));
		assertEquals(1, SharedPrefsUtil.getValue(app, "alertStatus", -1));
		assertEquals("{\"status\":0}", forgetDevice());
	}

	@Test
	public void aMessageIsNotifiedOnlyWhileAlertsAreOnAndOpensIAlert() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// alertStatus 0 then 1: the count of notifications shown must equal the status, none after
		// the first pass and one after the second.
		for (int status : new int[] { 0, 1 }) {
			SharedPrefsUtil.putValue(app, "alertStatus", status);
			broadcast("com.google.android.c2dm.intent.RECEIVE", "payload", "Line L100 down");
			// The service is expected to start even while alerts are off; the count then shows
			// whether it posted anything.
			Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
			Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
			assertEquals(status, shadowOf(notifications).size());
		}
		// The only notification is the one posted while alertStatus was 1.
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Line L100 down", shadowOf(shown).getContentText());
		PendingIntent open = shown.contentIntent;
		assertEquals(CrmsActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void unregisteredTurnsAlertsOffAndStopsTheService() {
		SharedPrefsUtil.putValue(app, "alertStatus", 1);
		// An unregistered answer from the service comes as this extra on a REGISTRATION broadcast.
		broadcast("com.google.android.c2dm.intent.REGISTRATION", "unregistered", "com.zentevan.networkcare");
		assertEquals(0, SharedPrefsUtil.getValue(app, "alertStatus", -1));
		assertEquals(NotificationService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void theSplashForgetsTheDeviceWhileAlertsAreOff() throws Exception {
		Flow.mainPage("guest", "guest123");
		// The device is registered first, so the splash has a device to remove.
		Flow.stub("https://service.example/nmins/s/whnma/register_device.jsp?appid=guest&devid=356938035643809&regid=r&platform=1");
		SharedPrefsUtil.putValue(app, "alertStatus", 0);
		Flow.launch();
		awaitTasks();
		// Status 1 here means the device was already gone, so the splash removed it.
		assertEquals("{\"status\":1}", forgetDevice());
	}
}
