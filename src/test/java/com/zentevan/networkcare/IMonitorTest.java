/*
 * Robolectric tests that drive iMonitor from the main page: the sign-in button, the CPM account
 * written into the Login table, the circuit list, and the chart screen with its zoom, bitmap and
 * period button. cpmSignin and chart are the shared ways in, and SettingTest reuses cpmSignin.
 * chart builds the chart activity from an intent carrying the extras the list would pass, so a
 * chart test needs no sign-in first. Chart tests read the private fields mZoomState and mBitmap by
 * reflection and wait on them through Flow.await, so renaming those fields breaks these tests.
 */
package com.zentevan.networkcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** iMonitor: the CPM sign-in, the circuit list and a circuit's chart. */
@RunWith(RobolectricTestRunner.class)
public class IMonitorTest {
	/**
	 * English message strings; each error dialog's text is compared against one of them.
	 */
	private final util en = SignInTest.english();

	/**
	 * Clicks the main page's CPM button and returns the sign-in screen that Flow.next yields for
	 * that class.
	 */
	static CpmSigninActivity cpmSignin(MainPageActivity main) {
		main.findViewById(R.id.cpmButton).performClick();
		return Flow.next(CpmSigninActivity.class);
	}

	/**
	 * Finds the view by id under the given view and reads its text; an id naming a view that is
	 * not a TextView throws ClassCastException.
	 */
	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * After a good sign-in, row 1 of Login must hold cpm_name and cpm_pw in a form that
	 * SimpleCrypto.decrypt turns back into the typed values.
	 */
	@Test
	public void aGoodCpmLoginOpensTheCircuitsAndIsKeptEncrypted() throws Exception {
		CpmSigninActivity signin = cpmSignin(Flow.mainPage("ops", "ops123"));
		Flow.type(signin, R.id.cpmusernameEdit, "cpmdemo");
		Flow.type(signin, R.id.cpmpasswordEdit, "cpm123");
		signin.findViewById(R.id.cpm_button).performClick();
		// The list screen only has to start; the check is on the database.
		Flow.next(CpmActivity.class);
		// The file is opened read-only, so the check cannot alter what the app wrote.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Flow.DATABASE.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor row = db.rawQuery("select cpm_name, cpm_pw from Login where id = ?", new String[] { "1" })) {
			// If row 1 is missing, getString throws and the test errors rather than failing an
			// assertion.
			row.moveToFirst();
			assertEquals("cpmdemo", new SimpleCrypto().decrypt(row.getString(0)));
			assertEquals("cpm123", new SimpleCrypto().decrypt(row.getString(1)));
		}
	}

	@Test
	public void aWrongCpmLoginShowsTheError() {
		CpmSigninActivity signin = cpmSignin(Flow.mainPage("ops", "ops123"));
		Flow.type(signin, R.id.cpmusernameEdit, "cpmdemo");
		Flow.type(signin, R.id.cpmpasswordEdit, "wrong");
		signin.findViewById(R.id.cpm_button).performClick();
		assertEquals(en.errorMessage_1, Flow.dialogMessage());
	}

	@Test
	public void pastTheExpiryWindowTheFieldsAreEmpty() {
		MainPageActivity main = Flow.mainPageWithCpm("ops", "ops123");
		// lastTime is set 3601 seconds back, one second past an hour, so the saved CPM account
		// should count as lapsed: the user field comes up empty and no further screen starts on
		// its own.
		SharedPrefsUtil.putValue(main, "lastTime", String.valueOf(System.currentTimeMillis() - 3601 * 1000L));
		CpmSigninActivity signin = cpmSignin(main);
		assertEquals("", text(signin.getWindow().getDecorView(), R.id.cpmusernameEdit));
		assertEquals(null, shadowOf(signin.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theCircuitListHasARowACircuitAndATapOpensItsChart() {
		CpmActivity list = Flow.circuitList("ops", "ops123");
		ListView rows = (ListView) list.findViewById(R.id.circruitList);
		// The ops account is expected to have exactly two circuits, one row each.
		assertEquals(2, rows.getAdapter().getCount());
		View second = rows.getAdapter().getView(1, null, rows);
		assertEquals("HQ - Tsuen Wan", text(second, R.id.ItemText));
		assertEquals("LL-1002", text(second, R.id.ItemTitle));
		// Tapping position 1 must pass that row's llId and objectId on to the chart screen.
		rows.performItemClick(second, 1, 1);
		CpmChartActivity chart = Flow.next(CpmChartActivity.class);
		assertEquals("LL-1002", chart.llId);
		assertEquals("5002", chart.objectId);
	}

	/** A circuit's chart, opened as the circuit list opens it, with the CPM account given. */
	static ActivityController<CpmChartActivity> chart(String user, String pw, String llId, String objectId) {
		Flow.phone();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CpmChartActivity.class);
		// name and llId carry the same value; objectTypeId is put as an int, the rest as strings.
		intent.putExtra("name", llId).putExtra("llId", llId).putExtra("objectId", objectId)
				.putExtra("userName", user).putExtra("userPW", pw).putExtra("objectTypeId", 3);
		// The controller is returned rather than the activity so a caller can drive a
		// configuration change.
		return Robolectric.buildActivity(CpmChartActivity.class, intent).setup();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // images decoded as a phone decodes them
	public void aChartLoadsWhateverThePasswordHoldsAndOneThatCannotLoadEndsInTheError() {
		// The password holds &, + and a space, all special in a URL query, so the chart loading at
		// all means they reached the server unchanged.
		CpmChartActivity chart = chart("netops", "r&d+1 x", "LL-2001", "6001").get();
		assertNotNull(Flow.await(() -> ReflectionHelpers.getField(chart, "mZoomState")));
		// Elsewhere cpmdemo signs in with cpm123, so "changed" is refused; only the error dialog
		// is checked here.
		chart("cpmdemo", "changed", "LL-1001", "5001");
		assertEquals(en.errorMessage_2, Flow.dialogMessage());
	}

	@Test
	public void theChartStillWorksAfterThePhoneTurns() {
		ActivityController<CpmChartActivity> chart = chart("cpmdemo", "cpm123", "LL-1001", "5001");
		// The first load must finish before the turn, so the turn hits a chart that is already
		// shown.
		Flow.await(() -> ReflectionHelpers.getField(chart.get(), "mZoomState"));
		// as a phone turns it for an app of SDK 8: the orientation alone changes
		Configuration landscape = new Configuration(chart.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The activity may be recreated by the change, so later steps use turned and not the
		// earlier instance.
		CpmChartActivity turned = chart.configurationChange(landscape).get();
		Bitmap hourly = Flow.await(() -> ReflectionHelpers.getField(turned, "mBitmap"));
		turned.findViewById(R.id.imageButton1).performClick();
		assertEquals("2", turned.period);
		// The lambda yields null until mBitmap is a different object from hourly, which keeps
		// Flow.await waiting for the reload.
		assertNotNull(Flow.await(() -> ReflectionHelpers.getField(turned, "mBitmap") != hourly ? ReflectionHelpers.getField(turned, "mBitmap") : null));
		assertEquals(R.drawable.daily, MainPageTest.drawable(turned.findViewById(R.id.imageButton1)));
	}

	/**
	 * Builds a touch event with the given number of pointers, ids 0 upward, each 40 px right of
	 * the one before on the same y; fingers 2 at (100, 100) puts pointers at x 100 and x 140.
	 * Times, meta and button state, device, edge flags, source and flags are all 0, and x and y
	 * precision are 1.
	 */
	static MotionEvent drag(int action, float x, float y, int fingers) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + 40 * i;
			coords[i].y = y;
		}
		return MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void theChartShowsCentredAndPansZoomsAndSwitchesPeriod() {
		CpmActivity list = Flow.circuitList("ops", "ops123");
		ListView rows = (ListView) list.findViewById(R.id.circruitList);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		CpmChartActivity chart = Flow.next(CpmChartActivity.class);
		ZoomState state = Flow.await(() -> ReflectionHelpers.getField(chart, "mZoomState"));
		// The chart opens unzoomed and centred: zoom 1, pan 0.5.
		assertEquals(1f, state.getZoom(), 0);
		assertEquals(0.5f, state.getPanX(), 0);
		assertEquals(View.GONE, chart.findViewById(R.id.progress_large).getVisibility());

		View zoomView = chart.findViewById(R.id.zoomView);
		// One finger dragged left by 100 px is expected to raise panX above 0.5 and leave panY at
		// 0.5.
		zoomView.dispatchTouchEvent(drag(MotionEvent.ACTION_DOWN, 200, 200, 1));
		zoomView.dispatchTouchEvent(drag(MotionEvent.ACTION_MOVE, 100, 200, 1));
		assertTrue(state.getPanX() > 0.5f);
		assertEquals(0.5f, state.getPanY(), 0);
		// The pointer index 1 is shifted into the action bits, so this is a second finger going
		// down at x 140.
		zoomView.dispatchTouchEvent(drag(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 2));
		// Both fingers move up by 100 px while staying 40 px apart, and the zoom is expected to
		// rise above 1.
		zoomView.dispatchTouchEvent(drag(MotionEvent.ACTION_MOVE, 100, 100, 2));
		assertTrue(state.getZoom() > 1f);

		Bitmap hourly = ReflectionHelpers.getField(chart, "mBitmap");
		chart.findViewById(R.id.imageButton1).performClick();
		assertEquals("2", chart.period);
		Bitmap daily = Flow.await(() -> ReflectionHelpers.getField(chart, "mBitmap") != hourly ? ReflectionHelpers.getField(chart, "mBitmap") : null);
		// Compared by identity: the daily image must be a new bitmap object.
		assertNotSame(hourly, daily);
		assertEquals(R.drawable.daily, MainPageTest.drawable(chart.findViewById(R.id.imageButton1)));
	}
}
