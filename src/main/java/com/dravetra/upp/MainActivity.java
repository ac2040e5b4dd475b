package com.dravetra.upp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

public class MainActivity extends Activity implements View.OnClickListener {

	// file containing all UPP preferences
	public String pref_File = "allPreferences";

	// file :: set after each restart
	public String system_file = "systemFile";

	// information for finals preferences PREFERED edt & exam :: saved through
	// PEF for one instance
	String favoEdtData, favoExamData;

	SQLiteDatabase userDatabase;

	// The uCloud service loop started on resume; onPause cancels it.
	cloudTask cloudLaunch;

	// Information for finals preferences DOCK background
	SharedPreferences dockData;

	// Information for finals Preferences Background
	SharedPreferences favoriteData;

	//Information for favo cloud
	SharedPreferences uCloudPrefs;

	// Information for last syst change.
	SharedPreferences systemData;

	// Information for finals preferences ALERT
	SharedPreferences alertData;

	// Information for finals preferences TOGGLE
	SharedPreferences toggleData;

	// Tabhost object.
	TabHost mTabHost;

	// checker
	boolean lastToggle; // last value of toggle

	// To define the background resource of the dock and mainActivity.
	LinearLayout mainLayout, dockLayout;

	// section titles
	TextView planningsL1Tv, planningsL2Tv, planningsL3Tv, dispoSallesTv,
			examensTv;

	// ALERT and TOOLS button
	ImageButton ibHideDock, cloudB, settB, cloudAlert;

	// Emploi du temps & calendrier des différents Licences
	ImageButton edtB, alertB;

	// Button for opening dispos salles web page
	Button salleTdButton, salleTpButton;

	@Override
	protected void onResume() {

		// The "refresh" flag lives in a separate preferences file from the user settings; it is
		// read on every resume and defaults to false when never set.
		systemData = getSharedPreferences(system_file, MODE_PRIVATE);
		Boolean refresh = systemData.getBoolean("refresh", false);

		// All three handles point to the same "allPreferences" file; they differ only in which
		// keys are read from them.
		favoriteData = getSharedPreferences(pref_File, MODE_PRIVATE);
		dockData = getSharedPreferences(pref_File, MODE_PRIVATE);
		uCloudPrefs = getSharedPreferences(pref_File, MODE_PRIVATE);

		// When the flag is set, a fresh instance of this activity is started and this one
		// finished, so onCreate runs again and re-reads the toggles and tabs. The flag is cleared
		// afterwards so the restart happens only once per request.
		if (refresh) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			systemData.edit().putBoolean("refresh", false).commit();
		}

		// defining background
		mainLayout = (LinearLayout) findViewById(R.id.mainActivityLayout);
		// The stored value is used directly as a drawable resource id, so it must be an id that
		// exists in this build; the default is used when the key is absent.
		int favoColor = favoriteData.getInt("background",
				R.drawable.background_final_b_alone);
		mainLayout.setBackgroundResource(favoColor);

		LinearLayout dockLayout = (LinearLayout) findViewById(R.id.LinearLayoutDock);
		// Re-applied on every resume, so a dock chosen in the settings shows on return.
		int favoDockBG = dockData.getInt("dock_background",
				R.drawable.dock_original);
		dockLayout.setBackgroundResource(favoDockBG);

		//Launch uCloud service loop
	    cloudLaunch = new cloudTask();
		// A new task is started on every resume and cancelled on pause, which ends its
		// service loop, so one loop runs while this screen is shown.
		cloudLaunch.execute();
		
		//listener for new groups in uCloud
		userDatabase = this.openOrCreateDatabase("uCloud", MODE_PRIVATE, null);
		// The table is created on first use so that the query below never fails on a fresh
		// install.
		String sqlQuery = "CREATE TABLE IF NOT EXISTS userTable(cloudGroupes VARCHAR);";
		userDatabase.execSQL(sqlQuery);
		Cursor userCursor = userDatabase
				.rawQuery("SELECT cloudGroupes FROM userTable;", null);
		
		// An empty table (no cloud groups stored yet) marks a new cloud message, which makes the
		// alert button visible below. Once set to true, nothing on this screen sets the flag back
		// to false.
		if(!userCursor.moveToFirst()){
			uCloudPrefs.edit().putBoolean("NEW_CLOUD_MSG_BOOL", true).commit();
		}
		userCursor.close();
		userDatabase.close();
		
		Boolean new_msg_cloud = uCloudPrefs.getBoolean("NEW_CLOUD_MSG_BOOL", false);
		if(new_msg_cloud){
			// The alert button is looked up on both paths because it is first assigned here;
			// onCreate never assigns it.
			cloudAlert = (ImageButton) findViewById(R.id.cloudAlert);
			cloudAlert.setVisibility(View.VISIBLE);
			cloudAlert.setOnClickListener(this);
		}
		else{
			cloudAlert = (ImageButton) findViewById(R.id.cloudAlert);
			cloudAlert.setVisibility(View.GONE);
		}
		
		// super.onResume() is called last, after the restart check; if a restart was triggered,
		// the rest of this method still runs on the finishing instance.
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// With the default StrictMode policies, disk reads on the main thread (preferences,
		// SQLite) are logged as violations rather than blocked.
		StrictMode.enableDefaults();

		Typeface myFont = Typeface.createFromAsset(getAssets(),
				"fonts/Quicksand-Regular.ttf");

		dispoSallesTv = (TextView) findViewById(R.id.dispoSallesTV);
		dispoSallesTv.setTypeface(myFont, Typeface.BOLD);
		planningsL1Tv = (TextView) findViewById(R.id.planningsL1TV);
		planningsL1Tv.setTypeface(myFont, Typeface.BOLD);
		planningsL2Tv = (TextView) findViewById(R.id.planningsL2TV);
		planningsL2Tv.setTypeface(myFont, Typeface.BOLD);
		planningsL3Tv = (TextView) findViewById(R.id.planningsL3TV);
		planningsL3Tv.setTypeface(myFont, Typeface.BOLD);
		examensTv = (TextView) findViewById(R.id.examensTV);
		examensTv.setTypeface(myFont, Typeface.BOLD);

		// Information for finals preferences TOGGLE
		toggleData = getSharedPreferences(pref_File, MODE_PRIVATE);

		favoriteData = getSharedPreferences(pref_File, MODE_PRIVATE);

		dockData = getSharedPreferences(pref_File, MODE_PRIVATE);

		// Information for finals preferences ALERT
		alertData = getSharedPreferences(pref_File, MODE_PRIVATE);
		// The welcome dialog shows on every create until the user picks "Ne plus Afficher", which
		// stores true under this key.
		Boolean stopAlert = alertData.getBoolean("STOP_ALERT_WELCOME2", false);

		// Welcome alert

		if (stopAlert == false) {
			AlertDialog.Builder msgbuilder = new AlertDialog.Builder(
					MainActivity.this);

			LayoutInflater inflater = getLayoutInflater();

			// The inflated view is attached to the group with id groupselector when that view
			// exists in this layout; otherwise the root is null.
			View view = inflater.inflate(R.layout.welcomedialog,
					(ViewGroup) findViewById(R.id.groupselector));

			msgbuilder.setView(view);

			msgbuilder.setTitle("Bienvenu sur UPP!!");

			msgbuilder.setCancelable(true);

			msgbuilder.setNegativeButton("Fermer",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			msgbuilder.setPositiveButton("Ne plus Afficher",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertData.edit().putBoolean("STOP_ALERT_WELCOME2",
									true).commit();
							dialog.dismiss();
						}
					});

			msgbuilder.show();
		}

		// loading background and defining it .

		mainLayout = (LinearLayout) findViewById(R.id.mainActivityLayout);
		LinearLayout tabL1 = (LinearLayout) findViewById(R.id.tabL1);
		LinearLayout tabL2 = (LinearLayout) findViewById(R.id.tabL2);
		LinearLayout tabL3 = (LinearLayout) findViewById(R.id.tabL3);

		LinearLayout dockLayout = (LinearLayout) findViewById(R.id.LinearLayoutDock);
		// SettingActivity saves the dock under "dock_background".
		int favoDock = dockData.getInt("dock_background", R.drawable.dock_original);
		dockLayout.setBackgroundResource(favoDock);

		// Emploi du temps & calendrier des différents Licences
		Button bTemps1 = (Button) findViewById(R.id.emploiTempsL1);
		bTemps1.setOnClickListener(this);

		Button bCalend1 = (Button) findViewById(R.id.calendrierL1);
		bCalend1.setOnClickListener(this);

		Button bTemps2Info = (Button) findViewById(R.id.emploiTempsL2Info);
		bTemps2Info.setOnClickListener(this);

		Button bTemps2Maths = (Button) findViewById(R.id.emploiTempsL2Maths);
		bTemps2Maths.setOnClickListener(this);

		Button bCalend2 = (Button) findViewById(R.id.calendrierL2);
		bCalend2.setOnClickListener(this);

		Button bTemps3Info = (Button) findViewById(R.id.emploiTempsL3Info);
		bTemps3Info.setOnClickListener(this);

		Button bTemps3Maths = (Button) findViewById(R.id.emploiTempsL3Maths);
		bTemps3Maths.setOnClickListener(this);

		Button bCalend3 = (Button) findViewById(R.id.calendrierL3);
		bCalend3.setOnClickListener(this);

		Button examsTermBtn = (Button) findViewById(R.id.examsTerminauxBtn);
		examsTermBtn.setOnClickListener(this);

		Button bAboutUs = (Button) findViewById(R.id.aboutUs);
		bAboutUs.setOnClickListener(this);

		// Button for hiding the dock
		ibHideDock = (ImageButton) findViewById(R.id.hideDock);
		ibHideDock.setOnClickListener(this);

		alertB = (ImageButton) findViewById(R.id.ibAlertes);
		alertB.setOnClickListener(this);

		settB = (ImageButton) findViewById(R.id.ibParam);
		settB.setOnClickListener(this);

		cloudB = (ImageButton) findViewById(R.id.ibCloud);
		cloudB.setOnClickListener(this);

		salleTdButton = (Button) findViewById(R.id.salleTdDispo);
		salleTdButton.setOnClickListener(this);

		salleTpButton = (Button) findViewById(R.id.salleTpDispo);
		salleTpButton.setOnClickListener(this);

		// Each toggle defaults to true, so a section stays visible until the settings store false
		// for it.
		lastToggle = toggleData.getBoolean("togglesallesdispo", true);
		if (!lastToggle) {
			salleTdButton.setVisibility(View.GONE);
			salleTpButton.setVisibility(View.GONE);
		}

		lastToggle = toggleData.getBoolean("toggleedt", true);
		if (!lastToggle) {
			bTemps1.setVisibility(View.GONE); // EDT button for L1
			bTemps2Info.setVisibility(View.GONE); // EDT button for L2 info
			bTemps2Maths.setVisibility(View.GONE); // EDT button for L2 maths
			bTemps3Info.setVisibility(View.GONE); // EDT button for L3 info
			bTemps3Maths.setVisibility(View.GONE); // EDT button for L3 maths

		}

		if (!toggleData.getBoolean("toggleexamsTerminaux", true)) {
			examsTermBtn.setVisibility(View.GONE); // Button to look at the
			// terminal exams.
		}

		if (!toggleData.getBoolean("togglecalendar", true)) {
			bCalend1.setVisibility(View.GONE); // Calendar 1
			bCalend2.setVisibility(View.GONE); // Calendar 2
			bCalend3.setVisibility(View.GONE); // Calendar 3

		}

		// Toggle Tab LICENSE 1

		if (toggleData.getBoolean("toggleL1", true)) {

			TabHost th = (TabHost) findViewById(R.id.tabhost);
			// setup() is required before addTab when the TabHost is not inside a TabActivity. It
			// is called again before each tab, and tabs are added in the order L1, L2, L3.
			th.setup();
			TabHost.TabSpec specs = th.newTabSpec("TagL1");
			specs.setContent(R.id.tabL1);
			specs.setIndicator("Licence 1");
			th.addTab(specs);

		} else {
			// A disabled level gets no tab, and its content view is also hidden so it does not
			// show under the tab bar.
			tabL1.setVisibility(View.GONE);
		}

		// Toggle Tab LICENSE 2

		if (toggleData.getBoolean("toggleL2", true)) {
			TabHost th = (TabHost) findViewById(R.id.tabhost);
			th.setup();
			TabHost.TabSpec specs = th.newTabSpec("TagL2");
			specs.setContent(R.id.tabL2);
			specs.setIndicator("Licence 2");
			th.addTab(specs);
		} else {
			tabL2.setVisibility(View.GONE);
		}

		// Toggle Tab LICENSE 3

		if (toggleData.getBoolean("toggleL3", true)) {
			TabHost th = (TabHost) findViewById(R.id.tabhost);
			th.setup();
			TabHost.TabSpec specs = th.newTabSpec("TagL3");
			specs.setContent(R.id.tabL3);
			specs.setIndicator("Licence 3");
			th.addTab(specs);
		} else {
			tabL3.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		cloudLaunch.cancel(true);
		if (cloudLaunch.serviceThread != null) {
			cloudLaunch.serviceThread.interrupt();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/*
		 * ALERT ET SETTINGS
		 */
		case R.id.ibAlertes:
			
			// The alert button opens the university map image rather than an alerts screen.
			extraIntentDynamic("Plan Universitaire", "plan_univ.png",
					com.dravetra.upp.DynamicActivity.class);
			break;
		case R.id.ibParam:
			startActivity(new Intent(this, SettingActivity.class));
			break;

		/*
		 * EDT for licence 1
		 */

		case R.id.emploiTempsL1:

			extraIntentDynamic("Planning L1", "l1.png",
					com.dravetra.upp.DynamicActivity.class);
			break;
		case R.id.calendrierL1:
			// All three levels open the same annual calendar image.
			extraIntentDynamic("Calendrier Annuel",
					"calendrier_annuel_licence_1415.png",
					com.dravetra.upp.DynamicActivity.class);
			break;

		/*
		 * EDT for licence 2 info and maths ( used intent for selecting edt
		 * info , maths ; and also added an extra )
		 */
		case R.id.emploiTempsL2Info:
			extraIntentDynamic("Planning Info L2", "l2_info.png",
					com.dravetra.upp.DynamicActivity.class);
			break;

		case R.id.emploiTempsL2Maths:
			extraIntentDynamic("Planning Maths L2", "l2_math.png",
					com.dravetra.upp.DynamicActivity.class);
			break;

		case R.id.calendrierL2:
			extraIntentDynamic("Calendrier Annuel",
					"calendrier_annuel_licence_1415.png",
					com.dravetra.upp.DynamicActivity.class);
			break;

		/*
		 * EDT for licence 3 info and maths ( used intent for selecting edt
		 * info , maths ; and also added an extra )
		 */
		case R.id.emploiTempsL3Info:
			extraIntentDynamic("Planning Info L3", "l3_info.png",
					com.dravetra.upp.DynamicActivity.class);
			break;

		case R.id.emploiTempsL3Maths:
			extraIntentDynamic("Planning Maths L3", "l3_math.png",
					com.dravetra.upp.DynamicActivity.class);
			break;

		case R.id.calendrierL3:
			extraIntentDynamic("Calendrier Annuel",
					"calendrier_annuel_licence_1415.png",
					com.dravetra.upp.DynamicActivity.class);
			break;
		/*
		 * Terminal Exams 2015
		 */
		case R.id.examsTerminauxBtn:
			extraIntentDynamic("Examens Terminaux 2015",
					"examens_terminaux.png",
					com.dravetra.upp.DynamicActivity.class);
			break;

		/*
		 * DISPOS SALLESS TD & TP
		 */
		case R.id.salleTdDispo:
			// Intent for opening webpage
			extraIntentDynamic("Dispos Salles TD",
					"http://rooms.example/Affichage/SallesTD-auto.php",
					com.dravetra.upp.DispoSalles.class);
			break;
		case R.id.salleTpDispo:
			// Intent for opening webpage
			extraIntentDynamic("Dispos Salles TP",
					"http://rooms.example/Affichage/SallesTP-auto.php",
					com.dravetra.upp.DispoSalles.class);
			break;

		case R.id.aboutUs:
			startActivity(new Intent(this, AboutUsActivity.class));

			// Each tap on the about button also posts a sample uCloud notification.
			NotifyActivity notif = new NotifyActivity();
			notif.notifyNow(this, "uCloud Notification", "New message on uCloud",R.drawable.small_notif_icon, R.drawable.notif_icon);
			break;

		case R.id.ibCloud: 
			startActivity(new Intent(this, CloudActivity.class));
			break;

		case R.id.hideDock:
			// The field is reassigned here because onResume and onCreate only set local variables
			// with the same name.
			dockLayout = (LinearLayout) findViewById(R.id.LinearLayoutDock);
			if (dockLayout.getVisibility() == View.VISIBLE) {
				dockLayout.setVisibility(View.GONE);
				// The arrow points up when the dock is hidden, to show that tapping brings it
				// back.
				ibHideDock.setImageResource(android.R.drawable.arrow_up_float);
			} else {
				dockLayout.setVisibility(View.VISIBLE);
				ibHideDock.setImageResource(android.R.drawable.arrow_down_float);
			}
			break;
		case R.id.cloudAlert:
			//Intent to cloud activity 
			startActivity(new Intent(this, CloudActivity.class));
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}

	// opens classObject with the given title and file name as extras
	public void extraIntentDynamic(String title, String nom_fichier,
			Class classObject) {

		// The receiving activity reads "title" and "nom_fichier" from these extras.
		Intent intentDynamic = new Intent(MainActivity.this, classObject);
		intentDynamic.putExtra("title", title);
		intentDynamic.putExtra("nom_fichier", nom_fichier);

		startActivity(intentDynamic);
	}

	public void rememberLastEdt(String lastEdt) {

		favoriteData = getSharedPreferences(pref_File, MODE_PRIVATE);

		// commit() writes synchronously and blocks the calling thread until the write is done.
		favoriteData.edit().putString("LastEdt", lastEdt).commit();

	}

	public void goToSettings(View v) {
		startActivity(new Intent(this, SettingActivity.class));

	}

	class cloudTask extends AsyncTask<Void, Void, Void>{

		volatile Thread serviceThread;

		@Override
		protected Void doInBackground(Void... params) {
			//Start uCloud reception
			serviceThread = new Thread(){
				@Override
				public void run(){
					while(!isCancelled()){
					   startService(new Intent(MainActivity.this, ServicesActivity.class));
					   try {
							Thread.sleep(300000);
						}
					catch (InterruptedException e) {
						e.printStackTrace();
					  }
					}
				}
			};
			serviceThread.start();
			return null;
		}
	}
	
}
