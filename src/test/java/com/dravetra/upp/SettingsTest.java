/*
 * Robolectric tests of SettingActivity and how its choices reach the other screens. Each toggle,
 * radio button and dialog choice writes to the shared "allPreferences" file at once. The tests
 * then build other activities and check that they use those values. This includes the "refresh"
 * flag in "systemFile", which makes an open home restart itself once.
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
import android.view.Menu;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TabHost;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs J6 home toggles, J7 looks and the Settings part of J8. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("allPreferences", Context.MODE_PRIVATE);

	private static SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** Clicks a control of the settings and returns the toast it shows. */
	private static String click(SettingActivity settings, int id) {
		settings.findViewById(id).performClick();
		// Toasts from earlier clicks stay recorded, so this returns the newest one, the one this
		// click showed.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void togglesHideSectionsAfterOneRestart() {
		// Home is opened before the settings change so that its later resume can react to the
		// refresh flag.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		SettingActivity settings = settings();
		assertEquals("Onglet L2 desactivé", click(settings, R.id.tgLicence2));
		assertEquals("Button edt desactivé", click(settings, R.id.tbEdt));
		assertFalse(prefs.getBoolean("toggleL2", true));
		assertFalse(prefs.getBoolean("toggleedt", true));
		// Turning a toggle off stores false under its key and sets "refresh" in "systemFile".
		assertTrue(app.getSharedPreferences("systemFile", 0).getBoolean("refresh", false));

		// On resume the open home finishes and starts itself again, clearing refresh first, so the
		// restarted home does not restart again.
		home.pause().resume();
		assertTrue(home.get().isFinishing());
		Intent restart = shadowOf(home.get()).getNextStartedActivity();
		assertFalse(app.getSharedPreferences("systemFile", 0).getBoolean("refresh", true));
		MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertFalse(again.isFinishing());
		TabHost tabs = again.findViewById(R.id.tabhost);
		// With toggleL2 off, the TagL2 tab is not added and its content is hidden; with toggleedt
		// off, each timetable button is hidden while the calendar buttons stay.
		assertNull(shadowOf(tabs).getSpecByTag("TagL2"));
		assertEquals(View.GONE, again.findViewById(R.id.tabL2).getVisibility());
		for (int id : new int[] { R.id.emploiTempsL1, R.id.emploiTempsL2Info, R.id.emploiTempsL2Maths,
				R.id.emploiTempsL3Info, R.id.emploiTempsL3Maths }) {
			assertEquals(View.GONE, again.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, again.findViewById(R.id.calendrierL1).getVisibility());

		settings = settings();
		// A second click on each toggle turns it back on, and a home built afterwards shows the L2
		// tab and its timetables again.
		assertEquals("Onglet L2 activé", click(settings, R.id.tgLicence2));
		assertEquals("Button edt activé", click(settings, R.id.tbEdt));
		MainActivity back = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Licence 2", shadowOf(shadowOf((TabHost) back.findViewById(R.id.tabhost)).getSpecByTag("TagL2")).getIndicatorLabel());
		assertEquals(View.VISIBLE, back.findViewById(R.id.emploiTempsL2Maths).getVisibility());
	}

	@Test
	public void chosenLooksShowEverywhereAndStayChecked() throws Exception {
		SettingActivity settings = settings();
		// Each radio button stores its drawable id at once: background_rouge under "background"
		// and dock_wood under "dock_background".
		settings.findViewById(R.id.radioRouge).performClick();
		settings.findViewById(R.id.radioDockBois).performClick();
		assertEquals(R.drawable.background_rouge, prefs.getInt("background", 0));
		assertEquals(R.drawable.dock_wood, prefs.getInt("dock_background", 0));

		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(R.drawable.background_rouge, Support.background(splash.findViewById(R.id.LinearLayoutSplash)));
		// splash.actif is set to false before the test waits for the splash to finish.
		splash.actif = false;
		Support.await(splash::isFinishing);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The home, its dock, the board and a planning screen all show the saved background.
		assertEquals(R.drawable.background_rouge, Support.background(home.findViewById(R.id.mainActivityLayout)));
		assertEquals(R.drawable.dock_wood, Support.background(home.findViewById(R.id.LinearLayoutDock)));
		CloudActivity board = Robolectric.buildActivity(CloudActivity.class).setup().get();
		assertEquals(R.drawable.background_rouge, Support.background(board.findViewById(R.id.mainCloudLayout)));
		Intent planning = new Intent(app, DynamicActivity.class).putExtra("title", "Planning L1").putExtra("nom_fichier", "l1.png");
		DynamicActivity dynamic = Robolectric.buildActivity(DynamicActivity.class, planning).setup().get();
		assertEquals(R.drawable.background_rouge, Support.background(dynamic.findViewById(R.id.MainDynamicLayout)));

		settings = settings();
		// Reopened settings check the radio buttons that match the stored drawables.
		assertEquals(R.id.radioRouge, ((RadioGroup) settings.findViewById(R.id.radioGroupColor)).getCheckedRadioButtonId());
		assertEquals(R.id.radioDockBois, ((RadioGroup) settings.findViewById(R.id.radioGroupDocks)).getCheckedRadioButtonId());
		Menu menu = new RoboMenu(settings);
		settings.onCreateOptionsMenu(menu);
		settings.onOptionsItemSelected(menu.findItem(R.id.infoSettings));
		// The info dialog title ends with two spaces, and the comparison includes them.
		assertEquals("Info | Paramètres  ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void uCloudGroupChoiceReplacesTheStoredOne() {
		SettingActivity settings = settings();
		settings.findViewById(R.id.uCloudGroupeIB).performClick();
		// The neutral button of the group dialog picks Licence 2, which is stored as "Licence2".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("uCloud : Licence 2 selectionné", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList("Licence2"), Support.groups(app));

		settings.findViewById(R.id.uCloudGroupeIB).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A second choice replaces the stored group rather than adding one, leaving only Licence3.
		assertEquals(Arrays.asList("Licence3"), Support.groups(app));
	}
}
