package com.zentevan.networkcare;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as a user does, screen by screen, against the stand-in servers of stubs/. */
class Flow {
	static final File DATABASE = new File("/data/data/com.zentevan.networkcare/whnma.db");

	/** Waits, running what reaches the main thread, until the value is there (20 s at most). */
	static <T> T await(Supplier<T> value) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = value.get();
			if ((result != null && !Boolean.FALSE.equals(result)) || System.currentTimeMillis() > end) {
				return result;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next screen that the app started, created and shown. */
	static <A extends Activity> A next(Class<A> type) {
		Intent intent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNotNull("no screen was started", intent);
		if (!intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the launcher from a fresh install and touches the splash. */
	static AppSigninActivity launchFresh() {
		DATABASE.delete();
		return launch();
	}

	/**
	 * Waits until the app's background tasks queued so far are done, and their results shown. They run
	 * one at a time, and each splash holds them 3.8 s.
	 */
	static void backgroundDone() {
		CountDownLatch queued = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		try {
			queued.await(2, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AppSigninActivity launch() {
		phone();
		// what earlier screens left queued is done first, so that each flow waits on its own tasks alone
		backgroundDone();
		WhartTTActivity splash = Robolectric.buildActivity(WhartTTActivity.class).setup().get();
		splash.findViewById(R.id.video).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		return next(AppSigninActivity.class);
	}

	/**
	 * What Robolectric's device lacks and a phone has: an IMEI and named networks; and the stand-in
	 * listening.
	 */
	static void phone() {
		awaitStub();
		network(NetworkInfo.DetailedState.CONNECTED);
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("356938035643809");
	}

	/** A phone's Wi-Fi and mobile networks, by name as a phone gives them (Robolectric's have none). */
	static void network(NetworkInfo.DetailedState state) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		String[] names = { "MOBILE", "WIFI" };
		for (int type = 0; type < names.length; type++) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true,
					state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", names[type]);
			shadowOf(cm).setNetworkInfo(type, info);
		}
	}

	/** Signs in on a fresh install, past the first set-up, and again after a restart: the main page. */
	static MainPageActivity mainPage(String name, String pw) {
		signIn(launchFresh(), name, pw, SettingActivity.class);
		return signIn(launch(), name, pw, MainPageActivity.class);
	}

	/** As mainPage, with the stand-in's CPM account saved in the first set-up. */
	static MainPageActivity mainPageWithCpm(String name, String pw) {
		SettingActivity setting = signIn(launchFresh(), name, pw, SettingActivity.class);
		type(setting, R.id.cpmusernameEdit, "cpmdemo");
		type(setting, R.id.cpmpasswordEdit, "cpm123");
		setting.findViewById(R.id.cpm_button).performClick();
		await(() -> ((TextView) setting.findViewById(R.id.loginsuccess)).getText().length() > 0);
		return signIn(launch(), name, pw, MainPageActivity.class);
	}

	/** iMonitor from the main page: the saved CPM account signs in by itself. */
	static CpmActivity circuitList(String name, String pw) {
		mainPageWithCpm(name, pw).findViewById(R.id.cpmButton).performClick();
		next(CpmSigninActivity.class);
		return next(CpmActivity.class);
	}

	/** The class name of the screen that the app started last, if any. */
	static String started() {
		Intent intent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
	}

	/** Every text that a view shows, its children's included, one a line. */
	static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder all = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}

	/** Adds a line to the account at the stand-in, as Settings does. */
	static void addLine(String name, String pw, String line, String crmsno, String label) throws Exception {
		stub("https://service.example/whnma/s/crms_line_add.jsp?username=" + name + "&password=" + pw
				+ "&udid=1&llId=" + line + "&crmsno=" + crmsno + "&label=" + label);
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Signs in and returns the screen that follows. */
	static <A extends Activity> A signIn(AppSigninActivity signin, String name, String pw, Class<A> next) {
		type(signin, R.id.usernameEdit, name);
		type(signin, R.id.passwordEdit, pw);
		signin.findViewById(R.id.LoginButton).performClick();
		return next(next);
	}

	/** The message of the dialog that shows now, past any progress dialog. */
	static String dialogMessage() {
		AlertDialog dialog = await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
				|| ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing()
				? null : ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull("no dialog shows", dialog);
		return shadowOf(dialog).getMessage().toString();
	}

	/** A call to the stand-in, as the app makes it; returns its answer. */
	static String stub(String url) throws Exception {
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	/** From now on each request of the app's background tasks is answered 3 s late, as over a slow network. */
	static void slowNetwork() {
		ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			task.run();
		}).start());
	}

	/** The stand-in is started by the build beside the tests; wait until it listens. */
	static void awaitStub() {
		await(() -> {
			try (Socket s = new Socket("127.0.0.1", 443)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}
}
