/*
 * A started service that handles a tap on an output widget: it posts a seconds value to the server
 * on a background thread and shows progress or error feedback on that widget. onStartCommand reads
 * the extras, starts a worker and stops the service at once. The worker claims the widget's id in
 * the static lockedIds, so taps on a widget whose post is still running are dropped. It then
 * posts, retrying once, shows feedback, re-arms the click PendingIntent with the seconds stored in
 * preferences, and releases the id.
 */
package com.lorvora.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class SensorOutputListener extends Service {
	public final static String TAG = "GSM_CONTROL";
	/**
	 * Ids of widgets with a post in progress; static so every start of the service and every
	 * worker sees the same list, guarded by the class monitor.
	 */
	private static ArrayList<Integer> lockedIds = new ArrayList<Integer>();
	
	@Override
	public IBinder onBind(Intent intent) {	
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		// A missing int extra reads as 0 and a missing string as null.
		Bundle b = intent.getExtras();
		final int seconds = b.getInt("seconds"); 
		final String deviceId = b.getString("dev_id");
		final String sensorId = b.getString("sensor_id");	
		final int appWidgetId = b.getInt("app_widget_id");
		Log.d(TAG, "Sensor id: " + sensorId);

		Thread thread =  new Thread(new Runnable(){
			public void run() {			
				try {
					// prevent from duplicating actions: the check and the claim are one step, so two
					// quick taps cannot both pass
					synchronized (SensorOutputListener.class) {
						// A tap on a widget that is already busy ends here and shows no feedback.
						if (isLocked(appWidgetId)) return;
						try {
							lock(appWidgetId);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}

					Log.d(TAG, "Output: " + appWidgetId + " is on");
					SharedPreferences preferences = getSharedPreferences("lorvora_widget_prefs", Context.MODE_PRIVATE);	
					RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(SensorOutputListener.this);			
					// Pushing the bare layout resets the widget to widget_layout's defaults. Every
					// later push reuses updateViews, so its actions pile up and each push carries
					// all the earlier changes.
					appWidgetManager.updateAppWidget(appWidgetId, updateViews);	
					// display progress icon
					updateViews.setInt(R.id.widget_progress, "setVisibility", View.VISIBLE);
					appWidgetManager.updateAppWidget(appWidgetId, updateViews);

					// post data to server, retry once on failure
					String value = String.valueOf(seconds);
					// The seconds extra is sent as decimal text, e.g. 30 becomes "30".
					boolean posted = NetworkAccess.postOutputValue(value, deviceId, sensorId, "/private/v1.5/set_out", getApplicationContext());
					if(!posted) {
						posted = NetworkAccess.postOutputValue(value, deviceId, sensorId, "/private/v1.5/set_out", getApplicationContext());
					}

					// posted is this worker's own result of the last attempt.
					if (posted) {
						// keep progress icon for a while, then hide it
						postFeedback(4000, appWidgetId, appWidgetManager, updateViews);	
					} else {
						// hide progress icon
						updateViews.setInt(R.id.widget_progress, "setVisibility",  View.INVISIBLE);
						// Both feedback paths sleep on this worker (4000 ms on success, 2000 ms
						// here) while the id is still held, so taps on the widget are dropped
						// until the feedback ends.
						postErrorFeedback(2000, appWidgetId, appWidgetManager, updateViews);	
						appWidgetManager.updateAppWidget(appWidgetId, updateViews);
					}	

					Intent i = new Intent(getApplicationContext(), SensorOutputListener.class);
					// The next tap's seconds come from seconds_<widget id> in preferences, or -2
					// if unset, not from this tap's extra, so a changed setting applies from the
					// following tap.
					i.putExtra("seconds" , preferences.getInt("seconds_" + appWidgetId,-2));
					i.putExtra("dev_id" , deviceId);
					i.putExtra("sensor_id" , sensorId);
					i.putExtra("app_widget_id" , appWidgetId);
					// Using the widget id as request code gives each widget its own PendingIntent.
					// FLAG_UPDATE_CURRENT puts the seconds just read into an existing one.
					PendingIntent myIntent = PendingIntent.getService(getApplicationContext(), appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
					updateViews.setOnClickPendingIntent(R.id.widget_click_area, myIntent);
					updateViews.setOnClickPendingIntent(R.id.widget_image, myIntent);
					appWidgetManager.updateAppWidget(appWidgetId, updateViews);
					// Releasing only after the click intent is set means the widget refuses taps
					// until it is re-armed.
					unlock(appWidgetId); 
				} catch (InvalidKeyException e) {
					e.printStackTrace();
					unlock(appWidgetId); 
					return;
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					unlock(appWidgetId); 
					return;
				} catch (InterruptedException e) {
					e.printStackTrace();
					unlock(appWidgetId); 
					return;
				} catch (Exception e) {
					e.printStackTrace();
					unlock(appWidgetId); 
					return;
				}
				Log.d(TAG, "postOutputValue");
			} 
		});  
		thread.start();
		// stopSelf does not stop the worker thread, which keeps running in the process after the
		// service stops.
		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}
	private void postFeedback(int feedbackTime, int id, AppWidgetManager appWidgetManager, RemoteViews updateViews) throws InterruptedException {
		// Sleeps first, so the progress icon stays visible for feedbackTime ms before it is
		// hidden.
		Thread.sleep(feedbackTime);
		updateViews.setInt(R.id.widget_progress, "setVisibility",  View.INVISIBLE);
		appWidgetManager.updateAppWidget(id, updateViews);
	}

	private void postErrorFeedback(int feedbackTime, int id, AppWidgetManager appWidgetManager, RemoteViews updateViews) throws InterruptedException {
		// Shows the fail image for feedbackTime ms, then puts back power_button.
		updateViews.setImageViewResource(R.id.widget_image, R.drawable.power_button_pressed_fail);
		appWidgetManager.updateAppWidget(id, updateViews);
		Thread.sleep(feedbackTime);
		updateViews.setImageViewResource(R.id.widget_image, R.drawable.power_button);
		appWidgetManager.updateAppWidget(id, updateViews);
	}

	private static synchronized boolean isLocked(int id) {	
		return lockedIds.contains(id);
	}

	/**
	 * Waits until id is released, then claims it. notifyAll in unlock wakes the waiters. These
	 * methods synchronize on the class, which all instances share, as they share lockedIds.
	 */
	private static synchronized void lock(int id) throws InterruptedException {
		while (lockedIds.contains(id)) {
			Log.d(TAG, "lock wait");
			SensorOutputListener.class.wait();
		}
		Log.d(TAG, "locked");
		lockedIds.add(id);
	}

	private static synchronized void unlock(int id) { 
		Log.d(TAG, "unlocked");
		// Integer.valueOf makes this call remove(Object), which removes the id by value; passing
		// the int would call remove(int) and treat it as an index.
		lockedIds.remove(Integer.valueOf(id));   
		SensorOutputListener.class.notifyAll();
	}
}
