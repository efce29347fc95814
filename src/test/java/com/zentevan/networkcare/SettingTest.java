/*
 * Robolectric tests of the settings screen. They cover a saved CPM account, adding iAlert lines
 * and updating a label with the screen staying responsive, and the errors for unknown or empty
 * numbers. They also check the label field's filter and that headers fit in both languages.
 * settings and addLine are the shared ways in, and PushTest reuses settings. assertHeaderReadable
 * waits for layout and then checks by screen rectangles that the header is whole and free of the
 * buttons.
 */
package com.zentevan.networkcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private final util en = SignInTest.english();

	/**
	 * Opens the main page for the account and taps its settings button.
	 */
	static SettingActivity settings(String name, String pw) {
		Flow.mainPage(name, pw).findViewById(R.id.setting_button).performClick();
		return Flow.next(SettingActivity.class);
	}

	/**
	 * Fills the number, line and label fields, then taps add; it does not wait for the answer.
	 */
	static void addLine(SettingActivity setting, String crmsno, String line, String label) {
		Flow.type(setting, R.id.crms_et_add_crms_number, crmsno);
		Flow.type(setting, R.id.crms_et_addline, line);
		Flow.type(setting, R.id.crms_et_addlabel, label);
		setting.findViewById(R.id.crms_btn_addline).performClick();
	}

	@Test
	public void theSavedCpmAccountShowsSuccessAndIMonitorOnTheMainPage() {
		MainPageActivity main = Flow.mainPageWithCpm("guest", "guest123");
		assertEquals(View.VISIBLE, main.findViewById(R.id.cpmButton).getVisibility());
		main.findViewById(R.id.setting_button).performClick();
		SettingActivity setting = Flow.next(SettingActivity.class);
		assertEquals("cpmdemo", ((EditText) setting.findViewById(R.id.cpmusernameEdit)).getText().toString());
		// The done button shows because a CPM account is saved; SignInTest expects it hidden on
		// the first set-up.
		assertEquals(View.VISIBLE, setting.findViewById(R.id.done_button).getVisibility());
	}

	@Test
	public void anAddedLineShowsOnIAlert() {
		addLine(settings("demo", "demo123"), "8001", "L200", "Branch");
		CrmsActivity crms = Flow.next(CrmsActivity.class);
		// The lambda yields null until the circuit list shows the label Branch, then the whole
		// list text.
		String shown = Flow.await(() -> Flow.texts(crms.findViewById(R.id.crms_ty_history_circuitlist)).contains("Branch")
				? Flow.texts(crms.findViewById(R.id.crms_ty_history_circuitlist)) : null);
		// The list text is the failure message; the line must be followed by a newline and show
		// its history message.
		assertTrue(shown, shown.contains("L200\n") && shown.contains("Line degraded"));
	}

	@Test
	public void anExistingLineAsksToUpdateItsLabel() throws Exception {
		Flow.addLine("lab", "lab123", "L400", "8003", "Old");
		SettingActivity setting = settings("lab", "lab123");
		addLine(setting, "8003", "L400", "New");
		assertEquals("Line already existed, Confirm to update the label?", Flow.dialogMessage());
		// over a slow network the screen does not freeze while the label is updated
		Flow.slowNetwork();
		// The neutral button is the confirm button of this dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		long start = System.nanoTime();
		// The clock spans only the idle that runs the listener, which has to end within 2 seconds
		// while the server is slow.
		shadowOf(Looper.getMainLooper()).idle(); // the button's listener runs
		assertTrue("the screen waited for the server", System.nanoTime() - start < 2_000_000_000L);
		Flow.next(CrmsActivity.class);
		// The server keys the line as line-number, then a dash, then iAlert number, so L400 on
		// 8003 is L400-8003.
		assertTrue(Flow.stub("https://service.example/whnma/s/crms_line_list.jsp?username=lab&password=lab123")
				.contains("{\"llId\":\"L400-8003\",\"label\":\"New\"}"));
	}

	@Test
	public void unknownNumbersAreRefusedAndEmptyOnesAsked() {
		SettingActivity setting = settings("demo", "demo123");
		// L999 is not a line of iAlert 8001, so errorMessage_5 is expected; with every field
		// empty, errorMessage_4 is expected.
		addLine(setting, "8001", "L999", "");
		assertEquals(en.errorMessage_5, Flow.dialogMessage());
		// The first dialog is dismissed before the second attempt.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		addLine(setting, "", "", "");
		assertEquals(en.errorMessage_4, Flow.dialogMessage());
	}

	@Test
	public void theLabelTakesTenLettersDigitsAndSpacesAndTheLanguageSwitches() {
		SettingActivity setting = settings("demo", "demo123");
		EditText label = (EditText) setting.findViewById(R.id.crms_et_addlabel);
		label.setText("Branch 01 of 3");
		// "Branch 01 of 3" has 14 characters and only the first ten, "Branch 01 ", are kept.
		assertEquals("Branch 01 ", label.getText().toString());
		label.setText("Shop#2");
		// The # makes the whole input refused, so the field stays empty instead of holding
		// "Shop2".
		assertEquals("", label.getText().toString());
		setting.findViewById(R.id.cnButton).performClick();
		Flow.await(() -> ((TextView) setting.findViewById(R.id.setting_text)).getText().toString().equals("請設定閣下之服務賬戶"));
		assertEquals("請輸入己登記之iAlert號碼", ((TextView) setting.findViewById(R.id.set_tv_crms_number)).getText().toString());
	}

	/** The header lies whole on the screen, under none of the buttons that show beside it. */
	static void assertHeaderReadable(Activity screen, String header) {
		TextView text = (TextView) screen.findViewById(R.id.setting_text);
		// Waits for the new text and for layout to finish, so the rectangles below come from the
		// new layout.
		Flow.await(() -> text.getText().toString().equals(header) && !text.isLayoutRequested());
		Rect shown = new Rect();
		// Fails if the header is off screen or clipped, so its visible width is less than its full
		// width.
		assertTrue(header, text.getGlobalVisibleRect(shown) && shown.width() == text.getWidth());
		for (int id : new int[] { R.id.done_button, R.id.enButton, R.id.cnButton }) {
			Rect button = new Rect();
			View view = screen.findViewById(id);
			// Fails only when a shown button's visible rectangle overlaps the header's.
			assertFalse(header, view.isShown() && view.getGlobalVisibleRect(button) && Rect.intersects(shown, button));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as a phone measures it
	public void theHeadersOfSettingsAndIMonitorSignInReadWholeInBothLanguages() {
		SettingActivity setting = settings("demo", "demo123");
		assertHeaderReadable(setting, "Please set up the following service(s)");
		setting.findViewById(R.id.cnButton).performClick();
		assertHeaderReadable(setting, "請設定閣下之服務賬戶");
		CpmSigninActivity signin = IMonitorTest.cpmSignin(Flow.mainPage("ops", "ops123"));
		// The iMonitor sign-in opens in Chinese because the language was switched on the settings
		// screen just before.
		assertHeaderReadable(signin, "示範 iWatch");
		signin.findViewById(R.id.enButton).performClick();
		assertHeaderReadable(signin, "Acme iWatch");
	}
}
