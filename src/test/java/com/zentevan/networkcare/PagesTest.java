/*
 * Robolectric tests of the About and How to register screens and of the alert dialog. Both text
 * screens must switch to Chinese in place, About must remember the choice in a newly built screen,
 * and the back button must finish each screen. The alert must show the text it was started with,
 * and its View button must open the main page.
 */
package com.zentevan.networkcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** About, How to register, and the alert dialog. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	private final util en = SignInTest.english();
	/**
	 * Chinese strings, filled by util.chinese the way SignInTest.english fills the English ones.
	 */
	private final util zh = chinese();

	static util chinese() {
		util u = new util();
		u.chinese();
		return u;
	}

	/**
	 * Joins the texts of the direct children that are VISIBLE, in child order; hidden paragraphs
	 * are left out, so the result shows which language's paragraphs are on screen.
	 */
	static String visibleTexts(ViewGroup table) {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < table.getChildCount(); i++) {
			if (table.getChildAt(i).getVisibility() == View.VISIBLE) {
				shown.append(Flow.texts(table.getChildAt(i)));
			}
		}
		return shown.toString();
	}

	@Test
	public void aboutSwitchesLanguageInPlaceShowingEveryParagraphAndRemembersIt() {
		Flow.mainPage("demo", "demo123").findViewById(R.id.aboutButton).performClick();
		AboutActivity about = Flow.next(AboutActivity.class);
		ViewGroup table = (ViewGroup) about.findViewById(R.id.contextTableView);
		assertTrue(visibleTexts(table).startsWith(en.About_Us_Context_P1));
		about.findViewById(R.id.cnButton).performClick();
		String shown = visibleTexts(table);
		assertTrue(shown.startsWith(zh.About_Us_Context_P1));
		// P24 and P25 must both show and sit next to each other, with a newline between them.
		assertTrue(shown.contains(zh.About_Us_Context_P24 + "\n" + zh.About_Us_Context_P25));
		// A newly built About screen must show exactly the same Chinese text, so the choice was
		// kept.
		AboutActivity again = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(shown, visibleTexts((ViewGroup) again.findViewById(R.id.contextTableView)));
		about.findViewById(R.id.bcakButton).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void howToRegisterSwitchesLanguageInPlace() {
		Flow.launchFresh().findViewById(R.id.info_button).performClick();
		InfoActivity info = Flow.next(InfoActivity.class);
		ViewGroup table = (ViewGroup) info.findViewById(R.id.contextTableView);
		assertTrue(Flow.texts(table).contains(en.About_Us_Context_P6));
		info.findViewById(R.id.cnButton).performClick();
		assertTrue(Flow.texts(table).contains(zh.About_Us_Context_P6));
		// Switching to Chinese must store isEnglish as 1; the default given is 0, so a missing
		// value fails.
		assertEquals(1, SharedPrefsUtil.getValue(info, "isEnglish", 0));
		info.findViewById(R.id.bcakButton).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void theAlertShowsItsTextAndViewOpensTheMainPage() {
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class,
				new android.content.Intent().putExtra("string", "Line L100 down")).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Line L100 down", shadowOf(dialog).getMessage().toString());
		// The negative button is the one that opens the main page and finishes the alert.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(MainPageActivity.class.getName(), Flow.started());
		assertTrue(alert.isFinishing());
	}
}
