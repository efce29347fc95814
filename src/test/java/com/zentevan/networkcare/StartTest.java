/*
 * On a fresh launch the database file must exist, and sign-in must open with the firstLogin extra
 * true and the firstLogin preference true.
 */
package com.zentevan.networkcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherCopiesTheDatabaseAndOpensSignInAsFirstLogin() {
		AppSigninActivity signin = Flow.launchFresh();
		assertTrue(Flow.DATABASE.exists());
		assertTrue(signin.getIntent().getBooleanExtra("firstLogin", false));
		assertEquals(true, SharedPrefsUtil.getValue(signin, "firstLogin", false));
	}
}
