package com.dravetra.upp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class NotifyActivity {	

		@SuppressLint("InlinedApi")
		 //Build notification method
		public void notifyNow(Context ctx,String title, String text,Integer small_icon,Integer big_icon)
		{
		    // The small and large icon arguments must be drawable resource ids; the large one is
		    // decoded into a Bitmap.
		    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		    Resources res = ctx.getResources();
		    Notification.Builder builder = new Notification.Builder(ctx);
		    
		    /*Pending intent for redirect to CloudActivity*/
		    PendingIntent sendToUcloud = PendingIntent.getActivity(ctx, 0, new Intent(ctx, CloudActivity.class), 0);

		    builder
		      /*Small icon*/
		      .setSmallIcon(small_icon)
		      /*Big icon*/
		      .setLargeIcon(BitmapFactory.decodeResource(res, big_icon))
		      /*Notif title*/
		      	.setTicker(title)
		      	  /*Set time*/
		        .setWhen(System.currentTimeMillis())
		         /*Remove notif on click*/
		        .setAutoCancel(true) 
		        /*Content title*/
		        .setContentTitle(title)
		        /*Settings of notifcation*/
		        .setDefaults(0)
		        /*Set priority*/
		        .setPriority(Notification.PRIORITY_HIGH)
		        /*Set led*/
		        .setLights(Color.BLUE, 500, 2500)
		        /*Set text content*/
		        .setContentText(text)
		        /*Specify the intent of the notification*/
		        .setContentIntent(sendToUcloud);

		    /*Big text to include lozng notifications */
		    Notification n = new Notification.BigTextStyle(builder)
		            .bigText(text)
		            .build();

		    /*Cancel the notification when clicked*/
		    n.flags |=Notification.FLAG_AUTO_CANCEL;
		    
		    // A fixed id of 1 makes each new notification replace the previous one instead of
		    // stacking.
		    int mNotificationId = 1;
		    
		    nm.notify(mNotificationId, n);

		}
}
