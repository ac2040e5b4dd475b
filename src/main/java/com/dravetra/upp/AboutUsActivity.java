package com.dravetra.upp;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells what UPP is and who made it.
 */
public class AboutUsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
	}
}
