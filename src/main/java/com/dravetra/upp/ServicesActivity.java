package com.dravetra.upp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background uCloud sync, started by MainActivity every 5 minutes: each start downloads the
 * messages and notifies about a new one of the user's group.
 */
public class ServicesActivity extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// uCloudSystem is an Activity, whose Handler needs this thread's Looper; executeCloud does
		// network I/O, so it runs off the main thread.
		final uCloudSystem cloud = new uCloudSystem();
		new Thread() {
			@Override
			public void run() {
				cloud.executeCloud(ServicesActivity.this);
			}
		}.start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
