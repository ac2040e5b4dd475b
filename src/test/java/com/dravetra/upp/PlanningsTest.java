/*
 * Robolectric tests of the screens that show a planning image or a free-room page in a WebView.
 * Each home button starts DynamicActivity or DispoSalles with a "title" and a "nom_fichier" extra.
 * The tests build the started activity from that intent, then check the URL its WebView last
 * loaded, the offline behaviour and the menus. offline() removes the active network for the rest
 * of a test.
 */
package com.dravetra.upp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs J4 plannings and J5 free rooms. */
@RunWith(RobolectricTestRunner.class)
public class PlanningsTest {

	/**
	 * Base URL of the online plannings; DynamicActivity loads this plus the nom_fichier extra, for
	 * example ONLINE + "l2_math.png".
	 */
	private static final String ONLINE = "http://www.campus-portal.example/upp/data/plannings/";

	private final Context app = RuntimeEnvironment.getApplication();

	/** The intent that a home button starts. */
	private static Intent open(int button) {
		// Builds a fresh home for each call, so each intent comes from a home with no earlier
		// clicks.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(button).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	private static void offline() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info the screens treat the device as offline, and this lasts
		// until the test ends.
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	private static String loaded(Activity activity, int webView) {
		// Returns the URL last passed to the WebView, not one known to have finished loading.
		return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
	}

	private static void select(Activity activity, int item) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(item));
		// Idles the main looper so a dialog or finish caused by the item takes effect before the
		// caller checks.
		ShadowLooper.idleMainLooper();
	}

	private static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void homeButtonsOpenTheirPlanningOrRooms() {
		// Each row holds the home button, the activity it must start, and the expected "title" and
		// "nom_fichier" extras. For DispoSalles the nom_fichier extra is a full page URL rather
		// than a file name, and the three calendar buttons share one file.
		Object[][] buttons = {
				{ R.id.emploiTempsL1, DynamicActivity.class, "Planning L1", "l1.png" },
				{ R.id.calendrierL1, DynamicActivity.class, "Calendrier Annuel", "calendrier_annuel_licence_1415.png" },
				{ R.id.emploiTempsL2Info, DynamicActivity.class, "Planning Info L2", "l2_info.png" },
				{ R.id.emploiTempsL2Maths, DynamicActivity.class, "Planning Maths L2", "l2_math.png" },
				{ R.id.calendrierL2, DynamicActivity.class, "Calendrier Annuel", "calendrier_annuel_licence_1415.png" },
				{ R.id.emploiTempsL3Info, DynamicActivity.class, "Planning Info L3", "l3_info.png" },
				{ R.id.emploiTempsL3Maths, DynamicActivity.class, "Planning Maths L3", "l3_math.png" },
				{ R.id.calendrierL3, DynamicActivity.class, "Calendrier Annuel", "calendrier_annuel_licence_1415.png" },
				{ R.id.examsTerminauxBtn, DynamicActivity.class, "Examens Terminaux 2015", "examens_terminaux.png" },
				{ R.id.ibAlertes, DynamicActivity.class, "Plan Universitaire", "plan_univ.png" },
				{ R.id.salleTdDispo, DispoSalles.class, "Dispos Salles TD", "http://rooms.example/Affichage/SallesTD-auto.php" },
				{ R.id.salleTpDispo, DispoSalles.class, "Dispos Salles TP", "http://rooms.example/Affichage/SallesTP-auto.php" } };
		for (Object[] button : buttons) {
			Intent intent = open((Integer) button[0]);
			assertEquals(((Class<?>) button[1]).getName(), intent.getComponent().getClassName());
			assertEquals(button[2], intent.getStringExtra("title"));
			assertEquals(button[3], intent.getStringExtra("nom_fichier"));
		}
	}

	@Test
	public void planningLoadsOnlineAndIsRemembered() {
		DynamicActivity planning = Robolectric.buildActivity(DynamicActivity.class, open(R.id.emploiTempsL2Maths)).setup().get();
		assertEquals("Planning Maths L2", planning.getTitle().toString());
		// Online, the planning loads from the server and its file name is saved as LastEdt.
		assertEquals(ONLINE + "l2_math.png", loaded(planning, R.id.dynamicView));
		assertEquals("l2_math.png", app.getSharedPreferences("allPreferences", 0).getString("LastEdt", null));
	}

	@Test
	public void offlinePlanningWarnsAndUsesBundledCopies() throws Exception {
		offline();
		DynamicActivity map = Robolectric.buildActivity(DynamicActivity.class, open(R.id.ibAlertes)).setup().get();
		assertEquals("Pas d'internet !", dialogTitle());
		// Offline, a warning dialog appears and the map loads from the bundled assets. Opening an
		// asset throws if it is not packaged, so the next two lines check that the map and the
		// calendar are bundled.
		assertEquals("file:///android_asset/plan_univ.png", loaded(map, R.id.dynamicView));
		map.getAssets().open("plan_univ.png").close();
		map.getAssets().open("calendrier_annuel_licence_1415.png").close();

		DynamicActivity l1 = Robolectric.buildActivity(DynamicActivity.class, open(R.id.emploiTempsL1)).setup().get();
		// While offline the L1 planning is still requested from the server, and neither offline
		// opening saves LastEdt.
		assertEquals(ONLINE + "l1.png", loaded(l1, R.id.dynamicView));
		assertNull(app.getSharedPreferences("allPreferences", 0).getString("LastEdt", null));
	}

	@Test
	public void planningLoadErrorShowsBundledErrorPage() throws Exception {
		DynamicActivity planning = Robolectric.buildActivity(DynamicActivity.class, open(R.id.emploiTempsL1)).setup().get();
		WebView view = planning.findViewById(R.id.dynamicView);
		// On this error, code -2 (WebViewClient.ERROR_HOST_LOOKUP), the view switches to the
		// bundled error page, and the asset check confirms that page is packaged.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "unreachable", ONLINE + "l1.png");
		assertEquals("file:///android_asset/web_error.html", shadowOf(view).getLastLoadedUrl());
		planning.getAssets().open("web_error.html").close();
	}

	@Test
	public void planningMenuShowsInfoAndGoesHome() {
		DynamicActivity planning = Robolectric.buildActivity(DynamicActivity.class, open(R.id.calendrierL1)).setup().get();
		// moreinfo only shows a dialog and leaves the planning open, while accueil closes it.
		select(planning, R.id.moreinfo);
		assertEquals("Plus Info :)", dialogTitle());
		assertFalse(planning.isFinishing());
		select(planning, R.id.accueil);
		assertTrue(planning.isFinishing());
	}

	@Test
	public void roomsLoadWithTitleAndReloadFromMenu() {
		DispoSalles rooms = Robolectric.buildActivity(DispoSalles.class, open(R.id.salleTpDispo)).setup().get();
		// The title extra becomes the action bar title, and the nom_fichier URL is loaded as it
		// is.
		assertEquals("Dispos Salles TP", rooms.getActionBar().getTitle().toString());
		String url = "http://rooms.example/Affichage/SallesTP-auto.php";
		assertEquals(url, loaded(rooms, R.id.dynamicWV));

		((WebView) rooms.findViewById(R.id.dynamicWV)).loadUrl("about:blank");
		// The view was moved to about:blank first, so getting the room URL back shows that reload
		// loads the page's own URL, not the view's current one.
		select(rooms, R.id.reload);
		assertEquals(url, loaded(rooms, R.id.dynamicWV));
		select(rooms, R.id.moreinfo);
		assertEquals("Plus d'Info :)", dialogTitle());
	}

	@Test
	public void offlineRoomsOfferHomeOrRetry() {
		offline();
		Intent intent = open(R.id.salleTdDispo);
		DispoSalles rooms = Robolectric.buildActivity(DispoSalles.class, intent).setup().get();
		assertEquals("Pas d'internet !", dialogTitle());
		// The negative button only closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(rooms.isFinishing());

		DispoSalles retry = Robolectric.buildActivity(DispoSalles.class, intent).setup().get();
		// The positive button closes the screen and starts DispoSalles again with the same extras,
		// so the retry shows the same room list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(retry.isFinishing());
		Intent again = shadowOf(retry).getNextStartedActivity();
		assertEquals(DispoSalles.class.getName(), again.getComponent().getClassName());
		assertEquals("Dispos Salles TD", again.getStringExtra("title"));
	}
}
