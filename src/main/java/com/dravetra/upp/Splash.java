/*
 * Shows a title-less splash screen whose background comes from the saved preferences, waits about
 * two seconds on a background thread, then opens MainActivity and closes itself.
 */
package com.dravetra.upp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Splash extends Activity{

	SharedPreferences favoriteData;
	protected boolean actif = true;
	protected int splashTime = 2000;
	public String pref_File="allPreferences";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.splash);

		favoriteData = getSharedPreferences(pref_File, MODE_PRIVATE);
		LinearLayout splashMainLayout=(LinearLayout) findViewById(R.id.LinearLayoutSplash);
		// The stored value is a drawable resource id, and the bundled background is used when no
		// "background" entry has been saved.
		int favoColor=favoriteData.getInt("background", R.drawable.background_final_b_alone);
		splashMainLayout.setBackgroundResource(favoColor);

		Thread splashThread = new Thread() {
			@Override
			public void run(){
				try{

					int attente = 0;
					// Polls every 100 ms and counts only while actif stays true, so 20 ticks reach
					// 2000 ms; clearing actif ends the wait early.
					while(actif && (attente < splashTime)) {
						sleep(100);
						if (actif) { 
							attente += 100;	}
					}
				}catch(Exception e){
					Toast.makeText(getBaseContext(), "Une erreuer est survenue!",
							Toast.LENGTH_SHORT).show();	}
				finally{
					// Being in finally, MainActivity opens and the splash finishes whether the
					// wait completes or throws.
					startActivity(new Intent(Splash.this,MainActivity.class));
					finish(); }}	};

					splashThread.start();
	}
}
