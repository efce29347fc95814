/*
 * Drives the iAlert screen, CrmsActivity, through Flow. A line added at the server before sign-in
 * must show with its number, label and history, and must switch to Chinese on the cn button. A
 * saved password that the server refuses must show error message 2. Tapping a line's control must
 * remove it both from the screen and at the server. iAlert() is the shared way in, and it waits
 * until the history table has rows.
 */
package com.zentevan.networkcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAlertTest {
	static CrmsActivity iAlert(String name, String pw) {
		Flow.mainPage(name, pw).findViewById(R.id.crmsButton).performClick();
		CrmsActivity crms = Flow.next(CrmsActivity.class);
		// Rows are added after the screen opens, so this waits for them. The result of await is
		// not checked here, so an empty table fails the later asserts instead.
		Flow.await(() -> ((ViewGroup) crms.findViewById(R.id.crms_ty_history_circuitlist)).getChildCount() > 0);
		return crms;
	}

	@Test
	public void listsTheLinesWithTheirHistoryInEitherLanguage() throws Exception {
		Flow.addLine("ops", "ops123", "L100", "8001", "HQ");
		CrmsActivity crms = iAlert("ops", "ops123");
		View table = crms.findViewById(R.id.crms_ty_history_circuitlist);
		String shown = Flow.texts(table);
		assertTrue(shown, shown.contains("iAlert number: \n8001\n"));
		assertTrue(shown, shown.contains("Line number: \nL100\n"));
		assertTrue(shown, shown.contains("Line label: \nHQ\n"));
		assertTrue(shown, shown.contains("2026-12-01 09:12    Line down\n2026-12-01 09:47    Line restored\n"));
		crms.findViewById(R.id.cnButton).performClick();
		Flow.await(() -> Flow.texts(table).contains("iAlert號碼: "));
		assertTrue(Flow.texts(crms.getWindow().getDecorView()).contains("歷史訊息"));
	}

	@Test
	public void aListThatTheServerRefusesShowsTheError() throws Exception {
		Flow.addLine("ops", "ops123", "L100", "8001", "HQ");
		MainPageActivity main = Flow.mainPage("ops", "ops123");
		// the account's password was changed at the server since this phone signed in
		main.getSharedPreferences(util.PACKAGE_NAME, 0).edit().putString("AppLoginPw", new SimpleCrypto().encrypt("changed")).commit();
		main.findViewById(R.id.crmsButton).performClick();
		Flow.next(CrmsActivity.class);
		// The expected text is message 2, not the rejected-login message 1.
		assertEquals(SignInTest.english().errorMessage_2, Flow.dialogMessage());
	}

	@Test
	public void removingALineRemovesItAtTheStandIn() throws Exception {
		Flow.addLine("lab", "lab123", "L400", "8003", "Lab");
		CrmsActivity crms = iAlert("lab", "lab123");
		ViewGroup table = (ViewGroup) crms.findViewById(R.id.crms_ty_history_circuitlist);
		// The row holding the iAlert number is followed by the row holding the line number, so the
		// pair i, i+1 picks out this line, and the second child of row i is tapped. When row i has
		// no "8003", the && skips row i+1, so the last row is never followed past the end.
		for (int i = 0; i < table.getChildCount(); i++) {
			if (Flow.texts(table.getChildAt(i)).contains("8003")
					&& Flow.texts(table.getChildAt(i + 1)).contains("L400")) {
				((ViewGroup) table.getChildAt(i)).getChildAt(1).performClick();
			}
		}
		// Waits until the screen no longer shows the line, then asks the server's list directly to
		// confirm that the removal reached it.
		Flow.await(() -> !Flow.texts(table).contains("L400"));
		assertFalse(Flow.stub("https://service.example/whnma/s/crms_line_list.jsp?username=lab&password=lab123").contains("L400"));
	}
}
