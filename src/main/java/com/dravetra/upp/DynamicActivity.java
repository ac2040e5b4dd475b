/*
 * Shows a planning file in a WebView, building its address from a base path plus the file name in
 * the nom_fichier extra. When online, it clears the WebView cache, stores the file name under
 * LastEdt and loads from the server. When offline, it shows a notice and still loads the address:
 * the cache-first mode serves any copy left from an earlier load, while two listed file names
 * switch to bundled assets. Any load error replaces the page with a bundled error page. The
 * background comes from the preferences file that CloudActivity also reads.
 */
package com.dravetra.upp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

public class DynamicActivity extends Activity implements View.OnClickListener {

	WebView dynamicWV;
	/**
	 * Base address for plannings; it is replaced by the asset path for two bundled files when
	 * offline.
	 */
	String path_online = "http://www.campus-portal.example/upp/data/plannings/";

	// For the preferences
	public String pref_File = "allPreferences";
	LinearLayout mainLayout;
	SharedPreferences favoriteData;

	// for the dock
	LinearLayout dockLayout;
	ImageButton ibHideDock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// extras from the intent
		String extraIntentTitle = getIntent().getExtras().getString("title");
		// set new title
		this.setTitle(extraIntentTitle);
		// set view
		setContentView(R.layout.activity_dynamic);
		// id
		dynamicWV = (WebView) findViewById(R.id.dynamicView);
		// check connection
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			Toast.makeText(getApplicationContext(), "Connexion Internet Reussie", Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), "Chargement...", Toast.LENGTH_LONG).show();
			// Clearing first makes this load come from the network and refill the cache, which is
			// what a later offline visit reads.
			dynamicWV.clearCache(true);
			rememberLastEdt(getIntent().getExtras().getString("nom_fichier"));
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pas d'internet !");
			builder.setMessage("Vous pouvez voir uniquement le dernier planning ouvert avec internet!\n" + "(Voir icon favoris sur dock)");
			builder.setCancelable(false);
			builder.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

			String extraIntent = getIntent().getExtras().getString("nom_fichier");
			if (extraIntent.equals("plan_univ.png") || extraIntent.equals("calendrier_annuel_licence_1415.png")) {
				path_online = "file:///android_asset/";
				Toast.makeText(getApplicationContext(), path_online + extraIntent, Toast.LENGTH_LONG);
			}

		}

		// Set favorite background
		favoriteData = getSharedPreferences(pref_File, MODE_PRIVATE);
		mainLayout = (LinearLayout) findViewById(R.id.MainDynamicLayout);
		int favoColor = favoriteData.getInt("background", R.drawable.background_final_b_alone);
		mainLayout.setBackgroundResource(favoColor);

		// hide the dock
		ibHideDock = (ImageButton) findViewById(R.id.ibHideDock);
		ibHideDock.setOnClickListener(this);
		ibHideDock.setVisibility(View.GONE);

		Toast.makeText(this, getIntent().getExtras().getString("title") + " 2014", Toast.LENGTH_LONG).show();

		// overview mode and zoom controls on newer versions
		if (Build.VERSION.RELEASE.startsWith("1.") || Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
		} else {
			dynamicWV.getSettings().setLoadWithOverviewMode(true);
			dynamicWV.getSettings().setDisplayZoomControls(true);
		}
		dynamicWV.getSettings().setUseWideViewPort(true);
		// zoom control
		dynamicWV.getSettings().setBuiltInZoomControls(true);
		// to handle webview problem
		dynamicWV.setWebViewClient(new WebViewClient() {
			// On any load error, the view switches to a bundled page instead of showing the
			// WebView's own error.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				dynamicWV.loadUrl("file:///android_asset/web_error.html");
			}
		});
		// Uses a cached copy whenever one exists, even a stale one, and goes to the network only
		// otherwise.
		dynamicWV.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// load the page
		dynamicWV.loadUrl(path_online + getIntent().getExtras().getString("nom_fichier"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dynamic, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Closes this screen and returns to the previous one.
		if (item.getItemId() == R.id.accueil) {
			finish();

		} else if (item.getItemId() == R.id.moreinfo) {

			AlertDialog.Builder msgbuilder = new AlertDialog.Builder(this);
			// themed alert dialog on newer versions
			if (Build.VERSION.RELEASE.startsWith("1.") || Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			} else {
				msgbuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_WithActionBar));
			}
			msgbuilder.setCancelable(true);
			msgbuilder.setTitle("Plus Info :)");
			msgbuilder.setIcon(android.R.drawable.star_big_on);
			msgbuilder.setMessage(" UPP est une \"University Application\" developpée par deux etudiants L2 de Paris 5 "
					+ "pour les etudiants en Licence 1,2 et 3 Maths et Info. \n\n"
					+ "{ Vous trouverez sur cette page les Plannings 2014 }\n\n" + " L'equipe UPP ;)");
			msgbuilder.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			msgbuilder.create().show();

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Overwrites the previous value and writes it synchronously with commit, so only the last
	 * planning opened online is remembered.
	 */
	public void rememberLastEdt(String lastEdt) {
		favoriteData = getSharedPreferences(pref_File, MODE_PRIVATE);
		favoriteData.edit().putString("LastEdt", lastEdt).commit();
	}

	@Override
	public void onClick(View v) {
		// Toggles the dock: a visible dock is hidden and gets an up arrow, a hidden one is shown
		// and gets a down arrow.
		switch (v.getId()) {
		case R.id.ibHideDock:
			dockLayout = (LinearLayout) findViewById(R.id.LinearLayoutDock);
			if (dockLayout.getVisibility() == View.VISIBLE) {

				dockLayout.setVisibility(View.GONE);
				ibHideDock.setImageResource(android.R.drawable.arrow_up_float);
			} else {

				dockLayout.setVisibility(View.VISIBLE);
				ibHideDock.setImageResource(android.R.drawable.arrow_down_float);
			}
			break;

		default:
			break;
		}
	}
}
