/*
 * Fetches a user's study-plan alerts and schedules each one as a wake-up alarm. The alarm's
 * broadcast returns to a receiver registered in onCreate, which posts a notification that opens
 * WebViewActivity at the alert's link. onCreate must run first to set up the preferences, the
 * receiver and AlarmManager. Each onStart cancels the previous batch of alarms, using the count
 * stored in preferences, then fetches and schedules the new batch.
 */
package com.dorrilor.studyplanalerts;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class MyService extends Service {

	public MyService() {
	}
	
	BroadcastReceiver br ;
	AlarmManager am;
	PendingIntent pi;
	SharedPreferences sharedpreferences;
	
	public static final String MyPREFERENCES = "MyPrefs" ;
	public static final String alarmsSetKey = "alarmsSetKey";
	public static final String alarmsCountKey = "alarmsCountKey";
	
	private NotificationManager mNotificationManager;
	private int notificationID = 100;
	
	final public static String hostname = "www.alertserver.example";
	final public static String hostname_ip = "www.alertserver.example";
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		
		sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		
		br = new BroadcastReceiver() {
	           @Override
	           public void onReceive(Context c, Intent i) {
	    		   		// Broadcasts without a message extra are ignored; the alarm intents built
	    		   		// in onStart carry message, url and submsg.
	    		   		if(!i.hasExtra("message")) return;
	                displayNotification(i.getExtras().getString("message"), i.getExtras().getString("submsg"), i.getExtras().getString("url"));
	           }
	    };
		// Only senders that hold this permission can deliver broadcasts to the receiver.
		registerReceiver(br, new IntentFilter("com.dorrilor.studyplanalerts"), "com.dorrilor.studyplanalerts.permission.ALERT", null);
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		
	}
	
	
	/**
	 * The username is appended in onStart, URL-encoded.
	 */
	private String alertsUrl = "http://" + hostname_ip + "/main/study_plans/study_plan_alerts.php?mode=all";
	private HandleJSON alertsJSON;
	@Override
	public void onStart(Intent intent, int startId) {
		if(intent == null ) return;
		
			String username = intent.getStringExtra("username");
		
			Intent cancelIntent = new Intent("com.dorrilor.studyplanalerts");
			pi = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// PendingIntent matching ignores extras, so this bare intent matches the alarms set
			// below that have the same request code; for example, a stored count of 3 cancels code
			// 0 here and codes 1 and 2 in the loop.
			am.cancel(pi);
			// the alarms set before have request codes 0 to their count less one
			for(int i = 1; i < sharedpreferences.getInt(alarmsCountKey, 0); i++)
				am.cancel(PendingIntent.getBroadcast(this, i, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			alertsJSON = new HandleJSON(alertsUrl+"&username="+Uri.encode(username));
			alertsJSON.fetchJSON();
			// wait for the fetch thread to finish
			while(alertsJSON.fetchRunning);
			
			// Reached only after the fetch thread has cleared fetchRunning, so the list is
			// complete, or partial if parsing failed.
			ArrayList<SLAlert> alerts = alertsJSON.getAlerts();
			
			if(alerts.size() == 0) {
				
				// When nothing was fetched, the service stops and the stored count keeps its old
				// value, so the next start cancels those codes again.
				stopService(intent);
				SharedPreferences.Editor editor = sharedpreferences.edit();

				editor.putString(alarmsSetKey, "false");
				
				
				
				editor.commit();
				
			}
			else{
				SharedPreferences.Editor editor = sharedpreferences.edit();

				editor.putString(alarmsSetKey, "true");
				editor.putInt(alarmsCountKey, alerts.size());
				
				
				
				editor.commit();
			}
			
			Toast.makeText(this, alertsJSON.getAlertsStatus(), Toast.LENGTH_LONG).show();
			for(int i = 0; i < alerts.size(); i++)
			{
				SLAlert alert = alerts.get(i);
				// Routine alerts get no alarm, but the index i is still used as the request code,
				// so the codes match list positions and the stored count.
				if (alert.getAlarmType().contains("routine")) continue;
				Intent alarmIntent = new Intent("com.dorrilor.studyplanalerts");
				alarmIntent.putExtra("message", alert.getMessage());
				alarmIntent.putExtra("url", alert.getUrl());
				alarmIntent.putExtra("submsg", alert.getSubMsg());
			    
				PendingIntent alarmPi = PendingIntent.getBroadcast(this, i, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				am.set(AlarmManager.RTC_WAKEUP, alert.getDate().getTimeInMillis(), alarmPi);
				
			}
			
			
	}
	
	protected void displayNotification(String alertMsg, String subMsg, String url) {
		Log.i("Start", "notification");

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);
		
		mBuilder.setContentTitle(alertMsg);
		mBuilder.setContentText(subMsg);
		mBuilder.setTicker(alertMsg);
		mBuilder.setSmallIcon(R.drawable.noti_icon);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);
		mBuilder.setAutoCancel(true);

		/**
		 * Creates an explicit intent for an Activity in your app
		 */
		Intent notificationIntent = new Intent(this, WebViewActivity.class);
		notificationIntent.putExtra("url", url);
		// Each tap intent gets its own clock-based request code, so FLAG_UPDATE_CURRENT does not
		// overwrite the url of an earlier pending intent; the fixed notificationID means a new
		// alert replaces the one shown.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		/**
		 * pass the Notification object to the system
		 */
		mNotificationManager.notify(notificationID, mBuilder.build());

		
	}

	@Override
	public void onDestroy() {
		// Cancels the alarm with request code 0.
		am.cancel(pi);	
		unregisterReceiver(br);
	}
}
