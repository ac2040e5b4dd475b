/*
 * Robolectric tests of the launch path and the home screen: the splash, the MainActivity tabs and
 * sections, the welcome dialog, and the dock with its shortcuts. They preset or read the
 * "allPreferences" file that these screens share. They follow each click by checking which
 * activity the screen starts next.
 */
package com.dravetra.upp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs J1 launch, J2 home, J3 welcome, J12 dock and shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The preferences the screens read; tests preset drawable ids here before a screen is built.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("allPreferences", Context.MODE_PRIVATE);

	private static String started(android.app.Activity activity) {
		// Takes the next started intent off Robolectric's queue, so each call reports the activity
		// started since the previous call.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void splashShowsSavedBackgroundThenOpensHome() throws Exception {
		// The saved background shows on the splash layout at once, and the splash stays open for a
		// while instead of finishing straight away.
		prefs.edit().putInt("background", R.drawable.background_violet).commit();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(R.drawable.background_violet, Support.background(splash.findViewById(R.id.LinearLayoutSplash)));
		assertFalse(splash.isFinishing());

		// Once the splash finishes, the activity it has started is the home screen.
		Support.await(splash::isFinishing);
		assertEquals(MainActivity.class.getName(), started(splash));
	}

	@Test
	public void homeShowsTabsSectionsAndSavedLooks() {
		prefs.edit().putInt("background", R.drawable.background_pomme).putInt("dock_background", R.drawable.dock_wood).commit();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

		TabHost tabs = home.findViewById(R.id.tabhost);
		for (int i = 1; i <= 3; i++) {
			// The tabs tagged TagL1 to TagL3 are labelled "Licence 1" to "Licence 3".
			assertEquals("Licence " + i, shadowOf(shadowOf(tabs).getSpecByTag("TagL" + i)).getIndicatorLabel());
		}
		for (int id : new int[] { R.id.emploiTempsL1, R.id.calendrierL1, R.id.examsTerminauxBtn, R.id.salleTdDispo,
				R.id.salleTpDispo, R.id.aboutUs, R.id.ibAlertes, R.id.ibParam, R.id.ibCloud }) {
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
		}
		for (int id : new int[] { R.id.planningsL1TV, R.id.planningsL2TV, R.id.planningsL3TV, R.id.examensTV, R.id.dispoSallesTV }) {
			Typeface title = ((TextView) home.findViewById(id)).getTypeface();
			// Each section title uses the Quicksand font loaded from the app's assets.
			assertEquals("fonts/Quicksand-Regular.ttf", shadowOf(title).getFontDescription().getFamilyName());
		}
		// Both saved drawables apply: "background" to the whole layout and "dock_background" to
		// the dock.
		assertEquals(R.drawable.background_pomme, Support.background(home.findViewById(R.id.mainActivityLayout)));
		assertEquals(R.drawable.dock_wood, Support.background(home.findViewById(R.id.LinearLayoutDock)));
	}

	@Test
	public void welcomeShowsUntilStopped() {
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bienvenu sur UPP!!", shadowOf(welcome).getTitle().toString());
		// The negative button closes the dialog without storing STOP_ALERT_WELCOME2, so the next
		// launch shows the welcome again.
		welcome.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(welcome.isShowing());
		assertFalse(prefs.contains("STOP_ALERT_WELCOME2"));

		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != welcome && again.isShowing());
		// The positive button stores STOP_ALERT_WELCOME2 as true.
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(prefs.getBoolean("STOP_ALERT_WELCOME2", false));

		// Clearing the record of dialogs means a null result below proves the third launch shows
		// no welcome.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void dockHidesAndShortcutsOpenSettingsAndBoard() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageButton arrow = home.findViewById(R.id.hideDock);
		View dock = home.findViewById(R.id.LinearLayoutDock);
		// Each click of the arrow toggles the dock and flips its icon: pointing up while the dock
		// is hidden, down while it is shown.
		arrow.performClick();
		assertEquals(View.GONE, dock.getVisibility());
		assertEquals(android.R.drawable.arrow_up_float, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		arrow.performClick();
		assertEquals(View.VISIBLE, dock.getVisibility());
		assertEquals(android.R.drawable.arrow_down_float, shadowOf(arrow.getDrawable()).getCreatedFromResId());

		// The dock's settings button and the five settings shortcuts each open SettingActivity, as
		// does the action_settings menu item.
		for (int id : new int[] { R.id.ibParam, R.id.iBGoToSettings1, R.id.iBGoToSettings2, R.id.iBGoToSettings3,
				R.id.iBGoToSettings4, R.id.iBGoToSettings5 }) {
			home.findViewById(id).performClick();
			assertEquals(SettingActivity.class.getName(), started(home));
		}
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		assertEquals(SettingActivity.class.getName(), started(home));

		// The dock's cloud button opens the uCloud board.
		home.findViewById(R.id.ibCloud).performClick();
		assertEquals(CloudActivity.class.getName(), started(home));
	}
}
