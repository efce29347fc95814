/*
 * Robolectric tests of the app sign-in: the first sign-in storing the login in preferences and the
 * Login table, and the next launch opening the main page. They also cover a wrong password, having
 * no network, the How to register button, and every screen sending a paused and resumed user back
 * to sign-in. english builds the English strings that the other test classes compare error dialogs
 * against.
 */
package com.zentevan.networkcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private final util en = english();

	/**
	 * Builds the English strings; the other test classes reuse it.
	 */
	static util english() {
		util u = new util();
		u.english();
		return u;
	}

	@Test
	public void firstSignInKeepsTheLoginEncryptedAndOpensTheFirstSetUp() throws Exception {
		SettingActivity setting = Flow.signIn(Flow.launchFresh(), "demo", "demo123", SettingActivity.class);
		// The user name is checked by decrypting AppLoginName directly; the password is read
		// through util.getAppLoginPw.
		SharedPreferences prefs = setting.getSharedPreferences(util.PACKAGE_NAME, Context.MODE_PRIVATE);
		assertEquals("demo", new SimpleCrypto().decrypt(prefs.getString("AppLoginName", null)));
		assertEquals("demo123", util.getAppLoginPw(setting));
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Flow.DATABASE.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor row = db.rawQuery("select app_name, app_pw from Login where id = ?", new String[] { "1" })) {
			row.moveToFirst();
			assertEquals("demo", new SimpleCrypto().decrypt(row.getString(0)));
			assertEquals("demo123", new SimpleCrypto().decrypt(row.getString(1)));
		}
		// On the first set-up the done button is hidden.
		assertEquals(View.INVISIBLE, setting.findViewById(R.id.done_button).getVisibility());
	}

	@Test
	public void afterARestartSignInOpensTheMainPage() {
		Flow.signIn(Flow.launchFresh(), "demo", "demo123", SettingActivity.class);
		AppSigninActivity signin = Flow.launch();
		// The default is true, so a second launch that left out the extra would fail here.
		assertFalse(signin.getIntent().getBooleanExtra("firstLogin", true));
		Flow.signIn(signin, "demo", "demo123", MainPageActivity.class);
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndKeepsNothing() {
		AppSigninActivity signin = Flow.launchFresh();
		Flow.type(signin, R.id.usernameEdit, "demo");
		Flow.type(signin, R.id.passwordEdit, "wrong");
		signin.findViewById(R.id.LoginButton).performClick();
		assertEquals(en.errorMessage_1, Flow.dialogMessage());
		// After the failure nothing is saved under AppLoginName and no screen is started.
		assertNull(signin.getSharedPreferences(util.PACKAGE_NAME, 0).getString("AppLoginName", null));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void withoutANetworkSignInSaysSo() {
		AppSigninActivity signin = Flow.launchFresh();
		// The network is cut after the screen opens and the fields stay empty, yet the expected
		// dialog is the network error.
		Flow.network(NetworkInfo.DetailedState.DISCONNECTED);
		signin.findViewById(R.id.LoginButton).performClick();
		assertEquals(en.errorMessage_3, Flow.dialogMessage());
	}

	@Test
	public void howToRegisterOpensFromSignIn() {
		AppSigninActivity signin = Flow.launchFresh();
		signin.findViewById(R.id.info_button).performClick();
		Flow.next(InfoActivity.class);
	}

	@Test
	public void aPausedScreenReturnsToSignIn() {
		Flow.signIn(Flow.launchFresh(), "demo", "demo123", SettingActivity.class);
		for (Class<? extends Activity> screen : Arrays.asList(MainPageActivity.class, AboutActivity.class,
				SettingActivity.class, CpmSigninActivity.class)) {
			// Each screen is paused and resumed, and must then finish and start sign-in with
			// firstLogin false.
			Activity paused = Robolectric.buildActivity(screen).setup().pause().resume().get();
			assertTrue(screen.getName(), paused.isFinishing());
			assertFalse(Flow.next(AppSigninActivity.class).getIntent().getBooleanExtra("firstLogin", true));
		}
	}
}
