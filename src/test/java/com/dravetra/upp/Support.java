package com.dravetra.upp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Helpers shared by the tests. */
final class Support {

	/** The drawable resource that a view's background was loaded from. */
	static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** Waits up to 10 s for work done on the app's own threads. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The uCloud groups stored in userTable, as the app stores them. */
	static List<String> groups(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase("uCloud", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS userTable(cloudGroupes VARCHAR);");
		List<String> groups = new ArrayList<>();
		try (Cursor cursor = db.rawQuery("SELECT cloudGroupes FROM userTable", null)) {
			while (cursor.moveToNext()) {
				groups.add(cursor.getString(0));
			}
		}
		db.close();
		return groups;
	}
}
