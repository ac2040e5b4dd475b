/*
 * Shows a message board for one study group, kept in a local SQLite database named uCloud, and
 * lets the user post to it over HTTP. onCreate first looks for a chosen group in userTable. When
 * there is none, it asks for one in a dialog, stores it and restarts the activity; otherwise it
 * checks the network and draws the board. displayMessages rebuilds the screen from the
 * messagesTable rows whose year column equals the group, and records the id of the last row drawn
 * in shared preferences. The database handle is one shared field that onPause closes and that
 * onResume, displayMessages and the send button each close and reopen before use.
 */
package com.dravetra.upp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CloudActivity extends Activity 
{


	/**
	 * Name of the preferences file; DynamicActivity opens the same file and reads the same
	 * background key.
	 */
	public String pref_File = "allPreferences";
	RelativeLayout cloudLayout;
	/**
	 * Both preference fields point at the same file: favoriteData supplies the background, and
	 * uCloudPrefs holds the new-message flag and the last drawn message id.
	 */
	SharedPreferences favoriteData;
	SharedPreferences uCloudPrefs;	
	/**
	 * Shared handle that is replaced often; any code using it after a pause must reopen it first,
	 * as the methods below do.
	 */
	SQLiteDatabase userDatabase;
	Button sendToCloud;
	LinearLayout uCloudLayout;
	/**
	 * Parallel arrays rebuilt by each displayMessages call and indexed from 1; slot i holds the
	 * bubble, text and date views of the i-th row drawn.
	 */
	LinearLayout[] messageLayout;
	TextView[] msgView;
	TextView[] dateView;
	
	EditText msgField;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud);
		// Permits everything on the main thread; the HTTP calls of this screen run on worker
		// threads, so that a slow network does not freeze it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy); 
		
		favoriteData = getSharedPreferences(pref_File,MODE_PRIVATE);
		uCloudPrefs = getSharedPreferences(pref_File,MODE_PRIVATE);


		// userTable has a single column holding the group label; every reader here uses only its
		// first row.
		userDatabase = openOrCreateDatabase("uCloud",MODE_PRIVATE, null);
		String sqlQuery = "CREATE TABLE IF NOT EXISTS userTable(cloudGroupes VARCHAR);";
		userDatabase.execSQL(sqlQuery);
		Cursor mCursor = userDatabase.rawQuery("SELECT cloudGroupes FROM userTable", null);
		// No row means no group has been chosen yet, so the user is asked for one before anything
		// else is shown.
		if (!mCursor.moveToFirst()) {
	        /** Alert dialog **/
	         AlertDialog.Builder msgbuilder = new AlertDialog.Builder(this);
         
	         /** Setting the layout **/
	         LayoutInflater inflater =  getLayoutInflater();
	         View view = inflater.inflate(R.layout.group_selector, (ViewGroup) findViewById(R.id.groupselector));
	         msgbuilder.setView(view);
	         msgbuilder.setTitle("Bienvenu au uCloud");
	         // The dialog cannot be dismissed, so the user has to pick one of the three groups.
	         msgbuilder.setCancelable(false);
	 
	         msgbuilder.setNegativeButton("Licence 1", new DialogInterface.OnClickListener() {
	             @Override
	             public void onClick(DialogInterface dialog, int which) {
	            	 // Each button inserts its label and restarts the activity with the same
	            	 // intent, so onCreate runs again and now finds a row.
	            	 userDatabase.execSQL("INSERT INTO userTable(cloudGroupes)VALUES('Licence1');");
	        		 Intent intent = getIntent();
	                 finish();
	                 startActivity(intent);
	             }
	         });
	 
	         msgbuilder.setPositiveButton("Licence 3", new DialogInterface.OnClickListener() {
	             @Override
	             public void onClick(DialogInterface dialog, int which) {		            	 
   	            	 userDatabase.execSQL("INSERT INTO userTable(cloudGroupes)VALUES('Licence3');");
   	            	 Intent intent = getIntent();
   	            	 startActivity(intent);
	                 finish();   	            	 
	             }
	         });
	         msgbuilder.setNeutralButton("Licence 2", new DialogInterface.OnClickListener() {
	             @Override
	             public void onClick(DialogInterface dialog, int which) {
	            	 userDatabase.execSQL("INSERT INTO userTable(cloudGroupes)VALUES('Licence2');");
	        		 Intent intent = getIntent();
	                 finish();
	                 startActivity(intent);
	                
	             }
	         });
	         msgbuilder.show();

		} 


		else {
			
	         ConnectivityManager conMgr = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
	         NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
	         
	         if (netInfo != null && netInfo.isConnectedOrConnecting ())
	         	{
	        	 Toast.makeText(getApplicationContext(), "Connexion Internet Reussie", Toast.LENGTH_LONG).show();
	        	 
	        		 Cursor mCursor2 = userDatabase.rawQuery("SELECT * FROM userTable;",null);
	        	       if(mCursor2.moveToFirst()){
	        	    	   mCursor2.getString(0);
	        			} 
	        	       mCursor2.close();
	        	 }
	         
	         else{
			      // Shown when no network is active; the board below is still drawn from the local
			      // table.
			      AlertDialog.Builder builder = new AlertDialog.Builder(this);
			      builder.setMessage("Vous n'êtes pas connecté à Internet! Activez la 3G/4G ou la Wifi pour utiliser uCloud!");
			      builder.setCancelable(false);
			      builder.setTitle("Bienvenu sur uCloud");
			      
			      builder.setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
			    	  @Override
	 		          public void onClick(DialogInterface dialog, int id){
	 		        	    // Retrying runs executeCloud with the application context on a worker
	 		        	    // thread before restarting the activity, so a reconnect attempt also
	 		        	    // starts a refresh before the screen is rebuilt.
	 		        	    final uCloudSystem populateMessages = new uCloudSystem();
	 		        	    new Thread() { @Override public void run() {
	            			populateMessages.executeCloud(getApplicationContext());
	 		        		    
	 		        	    runOnUiThread(new Runnable() { @Override public void run() {
	 		        		 Intent intent = getIntent();
			    	  	       finish();
			    	  	       startActivity(intent);
	 		        	    }});
	 		        	    }}.start();
	 		               
	 		      }});
			      
				   // Accueil only closes this screen.
				   builder.setNegativeButton("Accueil", new DialogInterface.OnClickListener() {
					         @Override
						         public void onClick(DialogInterface dialog, int which) {
					    	
					             finish();
			            	 }
					});

			        AlertDialog alert = builder.create();
		        	alert.show();
	        }
		
		
				// These views are looked up only when a group exists; the send listener reads
				// msgField, so it relies on this branch having run.
				msgField = (EditText)findViewById(R.id.sendCloudEditText);
		        sendToCloud = (Button)findViewById(R.id.sendToCloudButton);
				uCloudLayout = (LinearLayout)findViewById(R.id.uCloudLayout);
		        displayMessages(this);

			} //User is enregistré
		mCursor.close();
	
		
		// The listener is attached whichever branch ran above.
		Button sendToCloud = (Button) findViewById(R.id.sendToCloudButton);
		sendToCloud.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				
				// The database is reopened here because onPause closes it, so a click after a
				// pause/resume cycle must not depend on the handle kept from onCreate. The handle it
				// replaces is closed first.
				userDatabase.close();
				userDatabase = openOrCreateDatabase("uCloud",MODE_PRIVATE, null);	        			    	
    	    	// The group is read fresh on each click; when userTable is empty the click does
    	    	// nothing.
    	    	Cursor mCursor2 = userDatabase.rawQuery("SELECT cloudGroupes FROM userTable;",null);
          	       if(mCursor2.moveToFirst()){	    	        
          	    	  final String Cursus = mCursor2.getString(0);
          		   	 
          		     final String msg = msgField.getText().toString(); 
        		     // The pattern gives the full weekday name in the default locale, followed by
        		     // day/month/year.
        		     SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd/MM/yyyy");
        		     final String currentDateandTime = sdf.format(new Date());
	        				
						 // An empty field only shows a toast and sends no request.
						 if(msg.length()>0)
						 {  
	        					final uCloudSystem populateUCloud = new uCloudSystem();
	        					// The post and the refresh run on a worker thread; the views are updated
	        					// back on the UI thread.
	        					new Thread() { @Override public void run() {
	        					HttpClient httpclient = new DefaultHttpClient();
								 HttpPost httppost = new HttpPost("http://campus-portal.example/upp/cloud/sendOnCloud.php");
								try {
								        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
								        nameValuePairs.add(new BasicNameValuePair("cursus", Cursus));
								        nameValuePairs.add(new BasicNameValuePair("user", "unknown"));
								        // Example: with group Licence2 and text "salle libre", the
								        // message field becomes "Alerte Licence2 : \nsalle libre",
								        // posted together with cursus, a fixed user value and the
								        // formatted date, all UTF-8 form-encoded.
								        nameValuePairs.add(new BasicNameValuePair("message", "Alerte "+ Cursus + " : \n"+msg));
								        nameValuePairs.add(new BasicNameValuePair("date", currentDateandTime));
								        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
								      

								        // Execute HTTP Post Request
								        httpclient.execute(httppost);
								       
			        		     	 	// After a successful post, the board is refreshed through
			        		     	 	// executeCloud and then redrawn from the local table. A
			        		     	 	// failed request skips this, says so and leaves the field
			        		     	 	// text in place.
			        		     	 	populateUCloud.executeCloud(CloudActivity.this);
								        runOnUiThread(new Runnable() { @Override public void run() {
								        Toast.makeText(getBaseContext(), "Posté sur " + Cursus  , Toast.LENGTH_SHORT).show();
								        Toast.makeText(getApplicationContext(), "Data Sent", Toast.LENGTH_LONG).show();
								        msgField.setText("");
					        		 	displayMessages(CloudActivity.this);
								        }});
        		     	 	
								} catch (ClientProtocolException e) {
								        notSent();
							} catch (IOException e) {
								        notSent();
							}
	        					}}.start();
	        		     
						  } else{
							  Toast.makeText(getBaseContext(), "Champ vide!" , Toast.LENGTH_SHORT).show();
						  }// Close du if msgField.lenght > 0 
			  }     
          	       mCursor2.close();
			} // Fin du OnClick(View v)
		}); // Fin du setOnClick method
}//Fin du onCreate

	/**
	 * Called from the worker thread, so the toast is handed to the UI thread.
	 */
	private void notSent() {
		runOnUiThread(new Runnable() { @Override public void run() {
			Toast.makeText(getBaseContext(), "Message non envoyé!", Toast.LENGTH_SHORT).show();
		}});
	}

	@Override
	protected void onPause() {
		// Clears the new-message flag on every pause, then releases the database handle.
		uCloudPrefs.edit().putBoolean("NEW_CLOUD_MSG_BOOL", false).commit();
		 userDatabase.close();
		super.onPause();
	}	

	@Override
	protected void onResume() {
		favoriteData = getSharedPreferences(pref_File,MODE_PRIVATE);
	 	cloudLayout = (RelativeLayout)findViewById(R.id.mainCloudLayout);
		// The background is stored as a drawable resource id under "background", with a bundled
		// drawable as the default.
		int favoBackground = favoriteData.getInt("background",R.drawable.background_final_b_alone) ;
		cloudLayout.setBackgroundResource(favoBackground);
		
        // onResume also runs right after onCreate, so the handle opened there is closed and
        // reopened here as well.
        userDatabase.close();
        userDatabase = openOrCreateDatabase("uCloud",MODE_PRIVATE, null);
		Cursor onResumeCursor = userDatabase.rawQuery("SELECT * FROM userTable;",null);
		if(onResumeCursor.moveToFirst())
			{
			// The first column of the first row is the group label chosen at first launch.
			String cursus = onResumeCursor.getString(0);
			Toast.makeText(getBaseContext(), "Vous êtes en " + cursus  , Toast.LENGTH_SHORT).show();

			}
		onResumeCursor.close();
		super.onResume();
	}	



	/**
	 * Redraws the whole board from local data. It reopens the database through ctx, reads the
	 * group, ensures messagesTable exists, then builds one bubble with its date line per matching
	 * row.
	 */
	@SuppressLint("InlinedApi")
	public void displayMessages(Context ctx){
		 
		 	final ScrollView scrollview = ((ScrollView) findViewById(R.id.scrollMessageView));
	       
		 	// Posted, so the scroll runs after this method returns and the new bubbles are laid
		 	// out, leaving the newest rows in view.
		 	scrollview.post(new Runnable() {
	            @Override
	            public void run() {
	                scrollview.fullScroll(View.FOCUS_DOWN);
	            }
	        });
		 
			Typeface myFont = Typeface.createFromAsset(getAssets(),"fonts/Quicksand-Regular.ttf");

	        String msg="";
	        String date="";
	        // Stays 0 when there are no rows; in that case nothing is written to preferences.
	        int lastSaveId = 0;
	        
	        // Row numbering starts at 1 to match the array slots.
	        int i = 1;
	    	userDatabase.close();
	    	// Opened through ctx rather than this activity, because the send thread calls this
	    	// method with CloudActivity.this.
	    	userDatabase = ctx.openOrCreateDatabase("uCloud",MODE_PRIVATE, null);

	    	Cursor userCursor = userDatabase.rawQuery("SELECT cloudGroupes FROM userTable", null);
	    	
			 // Created here if absent, so the select below works even before any message has been
			 // stored.
			 String createQuery = "CREATE TABLE IF NOT EXISTS messagesTable"
     		+"(id integer auto_increment, messages text,date varchar,year varchar"
     		+",primary key(id));";
	    	userDatabase.execSQL(createQuery);


	    	 
	    	if(userCursor.moveToFirst())
    		{    		 

	    		 String year = userCursor.getString(0);
			    	// The year column is matched against the group label, for example 'Licence2'.
			    	Cursor messagesCursor = userDatabase.rawQuery("SELECT id,messages,date FROM messagesTable WHERE year=?;", new String[] { year });
			    	// Slots start at index 1, so the arrays hold one slot more than the rows.
			    	int slots = messagesCursor.getCount() + 1;
			    	messageLayout = new LinearLayout[slots];
			    	msgView  = new TextView[slots];
			    	dateView  = new TextView[slots];

			    	LinearLayout allMessagesLayout = (LinearLayout)findViewById(R.id.uCloudLayout);
			    	
			    			    	
			    	// Clears earlier bubbles so that repeated calls do not stack duplicates;
			    	// uCloudLayout, used below, was looked up with the same id.
			    	allMessagesLayout.removeAllViews();
	    	if(messagesCursor.moveToFirst())
	    	{  
		    	  while(!messagesCursor.isAfterLast())
		    	  {
		    		 String id = messagesCursor.getString(0);
		    		 msg = messagesCursor.getString(1);
		    		 date = messagesCursor.getString(2);
		    		   
		    		 // The columns are read before advancing, so the loop ends right after the
		    		 // last row has been drawn.
		    		 messagesCursor.moveToNext(); 
		    		 
		    		 LinearLayout.LayoutParams bubbleMarginDimension 
		    		 		=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		    		 ActionBar.LayoutParams fillwrapContent
		    		 		=new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);
		    		 
    				  // Margins and paddings are raw pixels, so their size on screen varies with
    				  // screen density.
    				  bubbleMarginDimension.setMargins(30, 10, 30,30);		    				  
    				  LinearLayout.LayoutParams objectDimension 
	    				 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		    				 messageLayout[i] = new LinearLayout(getApplicationContext());
		    				 messageLayout[i].setLayoutParams(bubbleMarginDimension);
		    				 messageLayout[i].setOrientation(LinearLayout.VERTICAL);
		    				 messageLayout[i].setGravity(Gravity.CENTER);
		    				 
		    				   msgView[i] = new TextView(getApplicationContext());
				    		   msgView[i].setClickable(true);
				    		   msgView[i].setLinksClickable(true);
				    		   // Lets link spans in the message text respond to taps.
				    		   msgView[i].setMovementMethod(LinkMovementMethod.getInstance());
				    		   msgView[i].setLayoutParams(fillwrapContent);
		    		   		   msgView[i].setTextSize(23);
		    		   		   msgView[i].setTextColor(Color.BLACK);
		    		   		   msgView[i].setGravity(Gravity.LEFT);
		    		   		   msgView[i].setPadding(70, 50, 70, 50);
		    		   		   msgView[i].setBackgroundResource(R.drawable.alertbubblefinal);
		    		   		   msgView[i].setTypeface(myFont);
		    		   		   msgView[i].setText(msg);
		    		   		   
		    		   		   dateView[i]= new TextView(getApplicationContext());
		    		   		   dateView[i].setLayoutParams(fillwrapContent);
		    		   		   dateView[i].setTextSize(16);
		    		   		   dateView[i].setTextColor(Color.GRAY);
		    		   		   dateView[i].setGravity(Gravity.RIGHT);
		    		   		   dateView[i].setPadding(70, 0, 70, 50);
		    		   		   dateView[i].setTypeface(myFont);
		    		   		   dateView[i].setText("posté le " + date);
		    		   		   
		    		   		messageLayout[i].addView(msgView[i]);
		    		   		messageLayout[i].addView(dateView[i]);
		    		   		uCloudLayout.addView(messageLayout[i]);
		    		   		i++;
		    		   		// The id is read as a string and parsed; after the loop it holds the
		    		   		// id of the last row in cursor order.
		    		   		lastSaveId = Integer.parseInt(id) ;
		   		    
	    		  } //Fin du while 
		    	  
		    	  
	    			// Saved only when at least one row was drawn.
	    			SharedPreferences.Editor editor = uCloudPrefs.edit();
    				editor.putInt("Last_Cloud_Msg_Id", lastSaveId).commit();
    				
	    		
	    	} //Fin du if
	    	messagesCursor.close();

    		} // fin du moveToFirst
    		userCursor.close();

         }

}
