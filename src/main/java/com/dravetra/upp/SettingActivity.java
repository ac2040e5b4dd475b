/*
 * Settings screen that saves the user's home-screen choices in shared preference files and stores
 * the chosen uCloud group in a local SQLite table. Each toggle button saves a boolean under
 * "toggle" plus its short id in "allPreferences" and sets a "refresh" flag in "systemFile". The
 * color and dock radio groups save a drawable resource id under "background" and
 * "dock_background". onCreate first puts every control back to its stored value and then listens
 * for changes, so each later change is written at once with commit().
 */
package com.dravetra.upp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

public class SettingActivity extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener{

	SQLiteDatabase userDatabase;
	/**
	 * These handles share files: systemData and groupeSysData both open "systemFile", and
	 * toggleData, favoriteData and dockData all open "allPreferences", so a write through one
	 * handle shows up through the others.
	 */
	SharedPreferences toggleData, favoriteData, dockData, systemData, groupeSysData;
	public String pref_File = "allPreferences";
	public String system_file = "systemFile";
	RadioGroup colorGrp, dockGrp;
	RadioButton radioDefault, radioDockDefault, radioDockBois;
	RadioButton radioDarkgreen, radioClearblue, radioGreen, radioPurple, radioTransparent, radioRouge;
	ImageButton uCloudButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// The preferences must be loaded before toggleButtons and the radio-group restore further
		// down, because both read from them.
		systemData =  getSharedPreferences(system_file, MODE_PRIVATE);
		groupeSysData =  getSharedPreferences(system_file, MODE_PRIVATE);
		toggleData =  getSharedPreferences(pref_File, MODE_PRIVATE);
		favoriteData =  getSharedPreferences(pref_File, MODE_PRIVATE);
		dockData =  getSharedPreferences(pref_File, MODE_PRIVATE);

		uCloudButton = (ImageButton) findViewById(R.id.uCloudGroupeIB);
		uCloudButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//will initalialize db to know the group for which the user wills to receive messages 
				// The handle of an earlier tap is closed before a new one is opened.
				if (userDatabase != null) {
					userDatabase.close();
				}
				userDatabase = openOrCreateDatabase("uCloud", MODE_PRIVATE, null);

				//Create table UserTable if does not already exist
				String sqlQuery = "CREATE TABLE IF NOT EXISTS userTable(cloudGroupes VARCHAR);";
				userDatabase.execSQL(sqlQuery);

				// DEFINE THE DIALOG WINDOW (see help of Android)
				final AlertDialog.Builder msgbuilder = new AlertDialog.Builder(SettingActivity.this);
				LayoutInflater inflater = SettingActivity.this.getLayoutInflater();
				final View layout = inflater.inflate(
						R.layout.group_selector, (ViewGroup)SettingActivity.this.findViewById(R.id.groupselector));

				msgbuilder.setView(layout);
				msgbuilder.setTitle("Bienvenu au uCloud");
				msgbuilder.setCancelable(true);

				msgbuilder.setNegativeButton("Licence 1", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deleting before inserting keeps at most one row in userTable, so the
						// table only ever holds the group chosen last.
						userDatabase.execSQL("DELETE FROM userTable");
						userDatabase.execSQL("INSERT INTO userTable(cloudGroupes)VALUES('Licence1');");
						Toast.makeText(getApplicationContext(), "uCloud : Licence 1 selectionné",Toast.LENGTH_SHORT).show();
					}
				});

				msgbuilder.setPositiveButton("Licence 3", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						userDatabase.execSQL("DELETE FROM userTable");
						userDatabase.execSQL("INSERT INTO userTable(cloudGroupes)VALUES('Licence3');");											
						Toast.makeText(getApplicationContext(), "uCloud : Licence 3 selectionné",Toast.LENGTH_SHORT).show();				
					}
				});

				// The three dialog buttons differ only in the text they write, 'Licence1',
				// 'Licence2' or 'Licence3', and in the toast they show.
				msgbuilder.setNeutralButton("Licence 2", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						userDatabase.execSQL("DELETE FROM userTable");
						userDatabase.execSQL("INSERT INTO userTable(cloudGroupes)VALUES('Licence2');");											
						Toast.makeText(getApplicationContext(), "uCloud : Licence 2 selectionné",Toast.LENGTH_SHORT).show();
					}
				});

				msgbuilder.show();
			}

		});
		// The stored keys become "toggleL1", "toggleL2", "toggleL3", "toggleedt",
		// "togglecalendar", "toggleexamsTerminaux" and "togglesallesdispo"; the type argument only
		// chooses the toast wording ("Onglet" or "Button").
		toggleButtons(R.id.tgLicence1, "L1", "tab");
		toggleButtons(R.id.tgLicence2, "L2", "tab");
		toggleButtons(R.id.tgLicence3, "L3", "tab");
		toggleButtons(R.id.tbEdt, "edt", "button");
		toggleButtons(R.id.tbCalendar, "calendar", "button");
		toggleButtons(R.id.tbExamsTer, "examsTerminaux", "button");
		toggleButtons(R.id.tbSallesDispo, "sallesdispo", "button");

		colorGrp = (RadioGroup)findViewById(R.id.radioGroupColor);
		radioDefault = (RadioButton)findViewById(R.id.radioDefault);
		radioRouge = (RadioButton)findViewById(R.id.radioRouge);
		radioGreen = (RadioButton)findViewById(R.id.radioGreen);
		radioDarkgreen = (RadioButton)findViewById(R.id.radioDarkgreen);
		radioClearblue = (RadioButton)findViewById(R.id.radioClearblue);
		radioPurple = (RadioButton)findViewById(R.id.radioPurple);
		radioTransparent = (RadioButton)findViewById(R.id.radioTransparent);
		// The listener is attached before check() is called below, so restoring the saved choice
		// also fires onCheckedChanged, which writes the same background value back.
		colorGrp.setOnCheckedChangeListener(this);

		// The stored value is a drawable id, not a button id, so this switch maps each background
		// back to its radio button. For example, on first run nothing is stored, so the default
		// background_final_b_alone is read and radioDefault gets checked.
		int lastRadioColor = favoriteData.getInt("background", R.drawable.background_final_b_alone);
		switch (lastRadioColor) {
		case R.drawable.background_final_b_alone: colorGrp.check(R.id.radioDefault);
		break;
		case R.drawable.background_transparent:colorGrp.check(R.id.radioTransparent);
		break;
		case R.drawable.background_bleuclaire: colorGrp.check(R.id.radioClearblue);
		break;
		case R.drawable.background_rouge: colorGrp.check(R.id.radioRouge);
		break;
		case R.drawable.background_pomme: colorGrp.check(R.id.radioGreen);
		break;
		case R.drawable.background_vertfonce: colorGrp.check(R.id.radioDarkgreen);
		break;
		case R.drawable.background_violet: colorGrp.check(R.id.radioPurple);
		break;
		default:
			//RAS, le radio Group doit rester grisé
			break;
		}

		dockGrp = (RadioGroup)findViewById(R.id.radioGroupDocks);
		radioDockDefault = (RadioButton)findViewById(R.id.radioDockDefault);
		radioDockBois = (RadioButton)findViewById(R.id.radioDockBois);
		dockGrp.setOnCheckedChangeListener(this);

		// A stored value that matches neither dock drawable falls to the default branch and checks
		// radioDockDefault; through the listener, that check then writes dock_original.
		int lastRadioDock = dockData.getInt("dock_background", R.drawable.dock_original);
		switch (lastRadioDock) {
		case R.drawable.dock_original: dockGrp.check(R.id.radioDockDefault);
		break;
		case R.drawable.dock_wood:dockGrp.check(R.id.radioDockBois);
		break;		
		default:
			dockGrp.check(R.id.radioDockDefault);
			break;
		}
	}



	/**
	 * Sets one ToggleButton from its saved state and attaches a click listener that saves every
	 * later change, so the button and its preference key stay in step.
	 */
	public void toggleButtons(int tButton_layout_id, String id, String type){
		ToggleButton tButton = (ToggleButton)findViewById(tButton_layout_id);
		// A missing key reads as true, so on first run every tab and button starts out enabled.
		boolean lastToggle = toggleData.getBoolean("toggle"+id, true);
		if(lastToggle == true){
			tButton.setChecked(true);
		}
		
		tButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// By the time the click listener runs, the toggle has already switched, so
				// isChecked() gives the new state the user just chose.
				if(tButton.isChecked()) {
					if(type == "tab"){
						Toast.makeText(getApplicationContext(), "Onglet "+id+" activé", Toast.LENGTH_SHORT).show();
					} else if (type == "button"){
						Toast.makeText(getApplicationContext(), "Button "+id+" activé", Toast.LENGTH_SHORT).show();
					}
					SharedPreferences.Editor editor = toggleData.edit();
					editor.putBoolean("toggle"+id, true);
					editor.commit();
					// Besides saving the toggle itself, each change sets "refresh" to true in
					// systemFile to record that a setting has changed.
					systemData.edit().putBoolean("refresh", true).commit();
				}
				else {
					if(type == "tab"){
						Toast.makeText(getApplicationContext(), "Onglet "+id+" desactivé", Toast.LENGTH_SHORT).show();
					} else if (type == "button"){
						Toast.makeText(getApplicationContext(), "Button "+id+" desactivé", Toast.LENGTH_SHORT).show();
					}
					SharedPreferences.Editor editor = toggleData.edit();
					editor.putBoolean("toggle"+id, false);
					editor.commit();
					systemData.edit().putBoolean("refresh", true).commit();
				}
			}
		});


	}

	/**
	 * Only infoSettings is handled here, by opening an info dialog; every item, this one included,
	 * is then also passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.infoSettings:
			final AlertDialog.Builder msgbuilder = new AlertDialog.Builder(this);
			msgbuilder.setCancelable(true);
			msgbuilder.setTitle("Info | Paramètres  ");
			msgbuilder.setIcon(android.R.drawable.ic_dialog_info);
			msgbuilder.setMessage("Les Paramètres vous permettent de retirer du menu d'accueil tout ce qui n'a "
					+ "pas sa place, pour le définir à votre goût. \n\n"
					+ "C'est à l'aide des boutons ON et OFF que vous pouvez retirer ou remettre tous les éléments "
					+ "de l'écran d'accueil et de garder strictement ce que vous avez besoin.");
			msgbuilder.setPositiveButton("Fermer",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = msgbuilder.create();
			alertDialog.show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// One listener serves both radio groups, so comparing the group reference decides whether
		// "background" or "dock_background" is written.
		if(group == colorGrp){
			switch (checkedId) {
			case R.id.radioDefault:
				// Each case stores the drawable that the restore switch in onCreate maps back to
				// the same button; for example, radioClearblue writes background_bleuclaire, and
				// on the next open background_bleuclaire checks radioClearblue again.
				favoriteData.edit().putInt("background", R.drawable.background_final_b_alone).commit();
				break;
			case R.id.radioTransparent:
				favoriteData.edit().putInt("background", R.drawable.background_transparent).commit();
				break;
			case R.id.radioClearblue:
				favoriteData.edit().putInt("background", R.drawable.background_bleuclaire).commit();
				break;
			case R.id.radioRouge:
				favoriteData.edit().putInt("background", R.drawable.background_rouge).commit();
				break;
			case R.id.radioGreen:
				favoriteData.edit().putInt("background", R.drawable.background_pomme).commit();
				break;
			case R.id.radioDarkgreen:
				favoriteData.edit().putInt("background", R.drawable.background_vertfonce).commit();
				break;
			case R.id.radioPurple:
				favoriteData.edit().putInt("background", R.drawable.background_violet).commit();
				break;
			default:
				favoriteData.edit().putInt("background", R.drawable.background_final_b_alone).commit();
				break;
			}
		}
		// The dock group has only two choices, and the value it stores is what the restore switch
		// in onCreate reads back.
		if(group == dockGrp){
			switch (checkedId) {
			case R.id.radioDockDefault:
				dockData.edit().putInt("dock_background", R.drawable.dock_original).commit();
				break;
			case R.id.radioDockBois:
				dockData.edit().putInt("dock_background", R.drawable.dock_wood).commit();
				break;
			default:
				dockData.edit().putInt("dock_background", R.drawable.dock_wood).commit();
				break;
			}
		}
	}

	/**
	 * Inflates the R.menu.setting menu, which provides the infoSettings item handled in
	 * onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.setting, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
	}

}
