/*
 * Checks, through Flow, that each screen with a banner shows changing pictures and that a tap
 * starts a view intent for the current page's link. The screens checked are the main page, About,
 * the circuit list and iAlert, and the test also covers Chinese when that language is saved. It
 * also checks that each screen's banner thread ends once that screen is destroyed. assertRotates
 * is the shared check. bannerRuns finds a screen's thread by the method the thread's class is
 * declared in and by its outer instance.
 */
package com.zentevan.networkcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/** The promo banner: the five pages' first images in turn, a tap opens the page's first link. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	static void assertRotates(Activity screen, int id) {
		assertRotates(screen, id, "en");
	}

	/**
	 * For pages 1 and 2, the test waits for the background to become a different drawable, expects
	 * a 320-pixel-wide bitmap, taps the banner, and expects the link for that language and page,
	 * for example "zh" and 2.
	 */
	static void assertRotates(Activity screen, int id, String language) {
		ImageView banner = (ImageView) screen.findViewById(id);
		for (int page = 1; page <= 2; page++) {
			Drawable shown = banner.getBackground();
			// Flow.await returns null when time runs out, so the assertNotNull below reports a
			// banner that never changed. A background that is not a bitmap fails with a
			// ClassCastException.
			BitmapDrawable image = (BitmapDrawable) Flow.await(() -> banner.getBackground() != shown ? banner.getBackground() : null);
			assertNotNull("no banner image", image);
			assertEquals(320, image.getBitmap().getWidth());
			banner.performClick();
			// getNextStartedActivity takes the oldest started intent off the list, so the tap must
			// be the only start since the last one was taken.
			Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals("http://www.promo.example/link/" + language + "/offer" + page + ".html", link.getDataString());
		}
	}

	@Test
	public void onTheMainPageEachTimeItOpens() {
		MainPageActivity first = Flow.mainPage("demo", "demo123");
		assertRotates(first, R.id.banner_view);
		// the user leaves the app and comes back: sign-in again, then the main page, with no splash before it
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(first);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(first);
		AppSigninActivity signin = Flow.next(AppSigninActivity.class);
		assertRotates(Flow.signIn(signin, "demo", "demo123", MainPageActivity.class), R.id.banner_view);
	}

	@Test
	public void onAbout() {
		Flow.mainPage("demo", "demo123").findViewById(R.id.aboutButton).performClick();
		assertRotates(Flow.next(AboutActivity.class), R.id.banner_view);
	}

	@Test
	public void onTheCircuitList() {
		assertRotates(Flow.circuitList("demo", "demo123"), R.id.bannerview);
	}

	@Test
	public void onIAlert() throws Exception {
		// The line is added at the server before sign-in, so the account has a line when iAlert
		// opens.
		Flow.addLine("lab", "lab123", "L500", "8003", "");
		Flow.mainPage("lab", "lab123").findViewById(R.id.crmsButton).performClick();
		assertRotates(Flow.next(CrmsActivity.class), R.id.bannerView);
	}

	@Test
	public void onIAlertInTheSavedLanguageFromItsFirstLoad() throws Exception {
		Flow.addLine("lab", "lab123", "L500", "8003", "");
		// The main page serves as the Context for putValue. The value 1 is the one that the
		// sign-in screen treats as Chinese, hence the "zh" below.
		SharedPrefsUtil.putValue(Flow.mainPage("lab", "lab123"), "isEnglish", 1);
		// the banners come in before the screen is first shown
		ActivityController<CrmsActivity> iAlert = Robolectric.buildActivity(CrmsActivity.class).create();
		Flow.backgroundDone();
		assertTrue(iAlert.get().imageisOK);
		assertRotates(iAlert.start().postCreate(null).resume().visible().get(), R.id.bannerView, "zh");
	}

	/** Whether the screen's banner thread, the one that goBannerSplash starts, still runs. */
	static boolean bannerRuns(Activity screen) {
		// Scans every live thread for a class declared inside goBannerSplash whose outer-instance
		// field "this$0" is this screen, which tells apart the threads of different screens.
		// Classes declared outside any method have no enclosing method and are skipped.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getClass().getEnclosingMethod() != null
				&& thread.getClass().getEnclosingMethod().getName().equals("goBannerSplash")
				&& ReflectionHelpers.getField(thread, "this$0") == screen);
	}

	@Test
	public void eachScreenStopsItsBannerWhenItCloses() throws Exception {
		Flow.addLine("lab", "lab123", "L500", "8003", "");
		// mainPageWithCpm saves a CPM account, so the cpm button goes through CpmSigninActivity to
		// CpmActivity with no typing.
		MainPageActivity main = Flow.mainPageWithCpm("lab", "lab123");
		main.findViewById(R.id.aboutButton).performClick();
		Activity about = Flow.next(AboutActivity.class);
		main.findViewById(R.id.crmsButton).performClick();
		Activity iAlert = Flow.next(CrmsActivity.class);
		main.findViewById(R.id.cpmButton).performClick();
		Flow.next(CpmSigninActivity.class);
		Activity circuits = Flow.next(CpmActivity.class);
		// Screens are destroyed one at a time. Each must have a running thread before its destroy.
		// Flow.await returns false when time runs out, which fails the assertTrue.
		for (Activity screen : new Activity[] { main, about, iAlert, circuits }) {
			assertTrue(screen.toString(), bannerRuns(screen));
			ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen);
			assertTrue(screen.toString(), Flow.await(() -> !bannerRuns(screen)));
		}
	}
}
