/*
 * Starts the app as a launcher would and prints what each screen shows. It asks the package
 * manager for the launch intent, builds that activity, prints it, and touches its video view. It
 * then prints the sign-in screen that Flow.next yields. print walks the view tree depth first and
 * lists each visible view whose id belongs to the app, with its text when it is a TextView.
 */
package com.zentevan.networkcare;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: the manifest's launcher activity under Robolectric, from the splash
 * to the sign-in screen, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Flow.phone();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.zentevan.networkcare");
		// The launcher class comes from the manifest's launch intent, so a change of launcher
		// needs no change here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		show(splash);
		// A bare touch down at (1, 1), with times and meta state 0.
		splash.findViewById(R.id.video).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		show(Flow.next(AppSigninActivity.class));
	}

	static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + " " + screen.getIntent().getExtras());
		print(screen.getWindow().getDecorView(), "  ");
	}

	static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Ids of 0 or below and framework ids are not printed, but those views' children are still
		// visited; the indent never grows, so all views print at one depth.
		if (view.getId() > 0 && view.getResources().getResourcePackageName(view.getId()).equals("com.zentevan.networkcare")) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(indent + view.getClass().getSimpleName() + " "
					+ view.getResources().getResourceEntryName(view.getId()) + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
