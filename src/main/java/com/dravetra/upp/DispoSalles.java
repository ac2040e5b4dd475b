/*
 * Shows a page in a zoomable WebView, using the full URL from the nom_fichier extra and putting
 * the title extra on the action bar. With no active network, it shows a dialog instead that either
 * closes the screen or restarts it with the same intent. The options menu opens an info dialog or
 * reloads the same URL.
 */
package com.dravetra.upp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

public class DispoSalles extends Activity {

	WebView dynamicWV;
	/**
	 * Kept for the reload menu item; it is only set on the connected path.
	 */
	String extraIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disposalles);

		dynamicWV = (WebView) findViewById(R.id.dynamicWV);

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			Toast.makeText(getApplicationContext(), "Loading...", Toast.LENGTH_LONG).show();

			// extras from the intent
			extraIntent = getIntent().getExtras().getString("nom_fichier");
			String extraIntentTitle = getIntent().getExtras().getString("title");
			// set action bar
			this.getActionBar().setTitle(extraIntentTitle);

			// Overview mode and on-screen zoom controls are enabled only above Honeycomb; older
			// versions keep the defaults.
			if (Build.VERSION.RELEASE.startsWith("1.") || Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {

			} else {
				dynamicWV.getSettings().setLoadWithOverviewMode(true);
				dynamicWV.getSettings().setDisplayZoomControls(true);
			}

			dynamicWV.getSettings().setUseWideViewPort(true);
			// zoom control
			dynamicWV.getSettings().setBuiltInZoomControls(true);
			dynamicWV.getSettings().setSupportZoom(true);
			// load the url
			dynamicWV.loadUrl(extraIntent);
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pas d'internet !");
			builder.setMessage("Activez la wifi ou la 3G pour consulter la disponibilite des Salles pour vos revisions");
			builder.setCancelable(false);

			builder.setNegativeButton("Accueil", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			builder.setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Restarting with the same intent keeps its extras, so the connectivity check
					// runs again on the same URL.
					finish();
					Intent intent = getIntent();
					startActivity(intent);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.disposalles, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.moreinfo) {

			AlertDialog.Builder msgbuilder = new AlertDialog.Builder(this);
			msgbuilder.setCancelable(true);
			// themed alert dialog on newer versions
			if (!Build.VERSION.RELEASE.startsWith("1.") && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {

				// On newer versions, a themed builder replaces the plain one before any content is
				// set.
				msgbuilder = new AlertDialog.Builder(
						new ContextThemeWrapper(DispoSalles.this, android.R.style.Theme_WithActionBar));
			}

			msgbuilder.setTitle("Plus d'Info :)");
			msgbuilder.setIcon(android.R.drawable.star_big_on);
			msgbuilder
					.setMessage("Ce planning vous affiche les disponibilités des salles TD et TP du 5ème étage en temps réel. "
							+ "Vous pouvez donc vous y rendre pour réviser ou travailler. \n\n" + "Vous y croiserez peut être d'autres utilisateurs UPP ;)");
			msgbuilder.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

				}
			});

			msgbuilder.create().show();

		}
		else if (item.getItemId() == R.id.reload) {
		// Reloads the URL taken from the intent extra.
		dynamicWV.loadUrl(extraIntent);
		}
		
		return super.onOptionsItemSelected(item);
	}
}
