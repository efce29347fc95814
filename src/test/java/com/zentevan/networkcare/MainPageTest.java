/*
 * Robolectric tests of the main page: each of its four buttons starting its screen, the language
 * button swapping the button images and the choice holding in a newly built page, and the iAlert
 * and iMonitor buttons following the account. drawable identifies a background by resource id and
 * IMonitorTest reuses it.
 */
package com.zentevan.networkcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
	/**
	 * Reads the resource id that Robolectric's shadow recorded for the background, so images are
	 * told apart by id, not by pixels.
	 */
	static int drawable(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void theFourButtonsOpenTheirScreens() {
		MainPageActivity main = Flow.mainPage("demo", "demo123");
		int[] buttons = { R.id.crmsButton, R.id.cpmButton, R.id.aboutButton, R.id.setting_button };
		Class<?>[] screens = { CrmsActivity.class, CpmSigninActivity.class, AboutActivity.class, SettingActivity.class };
		// buttons and screens are paired by index, so both arrays must list the same screens in
		// the same order.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), Flow.started());
		}
	}

	@Test
	public void theLanguageSwitchSwapsTheImagesAndIsRemembered() {
		MainPageActivity main = Flow.mainPage("demo", "demo123");
		assertEquals(R.drawable.cpm_button, drawable(main.findViewById(R.id.cpmButton)));
		main.findViewById(R.id.cnButton).performClick();
		// Runs the work the click posted to the main thread before any image is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.cpm_button_cn, drawable(main.findViewById(R.id.cpmButton)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.enButton).getVisibility());
		// A second page is built from scratch, so its Chinese images and hidden cnButton can only
		// come from the remembered choice.
		MainPageActivity again = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		assertEquals(R.drawable.setting_button_cn, drawable(again.findViewById(R.id.setting_button)));
		assertEquals(View.INVISIBLE, again.findViewById(R.id.cnButton).getVisibility());
	}

	@Test
	public void iAlertShowsOnlyWhenTheAccountHasLines() throws Exception {
		MainPageActivity main = Flow.mainPage("guest", "guest123");
		// Background work has to finish before the buttons are checked, so the invisible result is
		// the final one for an account without lines.
		Flow.backgroundDone();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.crmsButton).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.cpmButton).getVisibility());
		Flow.addLine("guest", "guest123", "L300", "8002", "Shop");
		// the page opens at once over a slow network, and iAlert shows when the answer comes
		Flow.slowNetwork();
		long start = System.nanoTime();
		MainPageActivity again = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		// Setup has to return within 2 seconds even though the server is slow, so the page must
		// not block on its answer.
		assertTrue("the main page waited for the server", System.nanoTime() - start < 2_000_000_000L);
		assertTrue(Flow.await(() -> again.findViewById(R.id.crmsButton).getVisibility() == View.VISIBLE));
	}
}
