/*
 * Syncs messages from a web endpoint into a local SQLite database, then raises a notification for
 * the newest message of the group stored in userTable. executeCloud opens the database from the
 * given context, makes sure both tables exist, and replaces messagesTable with the downloaded JSON
 * array. It then compares the newest matching message id against "Last_Cloud_Msg_Id" in shared
 * preferences and, when it is higher, notifies and sets NEW_CLOUD_MSG_BOOL. The database is closed
 * at the end, so each call reopens it.
 */
package com.dravetra.upp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class uCloudSystem extends Activity {

	SQLiteDatabase userDatabase;
	public String pref_File="allPreferences";
	SharedPreferences uCloudPrefs;

	public void executeCloud(Context ctx)
	{
		retrieveWebData data = new retrieveWebData();
		userDatabase=ctx.openOrCreateDatabase("uCloud", Context.MODE_PRIVATE, null);
		String Query="CREATE TABLE IF NOT EXISTS messagesTable(id integer auto_increment, messages text,date varchar,year varchar,primary key(id));";
		userDatabase.execSQL(Query);
		Query="CREATE TABLE IF NOT EXISTS userTable(cloudGroupes VARCHAR);";
		userDatabase.execSQL(Query);
		//******************************************************************
		try
		{
			// Download, parsing and inserts share the empty catch below, so an element failing
			// after the delete leaves only the rows inserted before it.
			JSONArray jArray = new JSONArray(data.getData("http://cloud-service.example/upp/cloud/getFromCloud.php"));
			// Messages are rebuilt from the server on every download, so only the latest one is
			// kept; a failed download leaves the stored messages in place.
			userDatabase.execSQL("DELETE FROM messagesTable;");
			//getting all messages from cloud
			for(int i=0;i<jArray.length();i++)
			{	
				JSONObject json = jArray.getJSONObject(i);
				String jId=json.getString("id");
				String jMessage=json.getString("message");
				String jDate=json.getString("date");
				String jYear=json.getString("year");

				//saving into local database
				String insertQuery="INSERT INTO messagesTable(id,messages,date,year)VALUES(?,?,?,?);";
				userDatabase.execSQL(insertQuery, new Object[]{jId, jMessage, jDate, jYear});
			}

		}
		catch(Exception ex)
		{

		}
		//*************************************************************************************************
		//notify about the newest message of the user's group
		uCloudPrefs=ctx.getSharedPreferences(pref_File, Context.MODE_PRIVATE);
		Query="SELECT cloudGroupes FROM userTable";
		Cursor userCursor=userDatabase.rawQuery(Query, null);
		// With no stored group, no notification is made.
		if(userCursor.moveToFirst())
		{
			Query="SELECT id,messages,date,year FROM messagesTable WHERE year=?;";
			// The stored group value is matched against the year column, so only rows whose year
			// equals it are considered.
			Cursor messagesCursor=userDatabase.rawQuery(Query, new String[]{userCursor.getString(0)});
			if(messagesCursor.moveToLast())
			{
				// The id is read as text and parsed, and a non-numeric id throws here, outside the
				// catch above.
				int cursorId=Integer.parseInt(messagesCursor.getString(0));
				int lastSavedId=uCloudPrefs.getInt("Last_Cloud_Msg_Id", 0);
				// With nothing saved, the default 0 means any positive id, such as 5, triggers the
				// notification.
				if(lastSavedId<cursorId)
				{
					String cursorMsg=messagesCursor.getString(1);

					NotifyActivity notify=new NotifyActivity();
					notify.notifyNow(ctx,"Nouveau Message uCloud",cursorMsg,R.drawable.small_notif_icon,R.drawable.notif_icon);
					uCloudPrefs=ctx.getSharedPreferences(pref_File, Context.MODE_PRIVATE);
					// commit writes the flag synchronously before the method goes on to close the
					// cursors.
					uCloudPrefs.edit().putBoolean("NEW_CLOUD_MSG_BOOL", true).commit();
				}

			}
			messagesCursor.close();

		}
		userCursor.close();
		userDatabase.close();
	}
}
