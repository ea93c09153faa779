/*
 * Refreshes one sensor widget from the network when a widget start or a tap delivers its device,
 * sensor and widget ids. For each start, a new thread takes WidgetProvider's lock, shows the
 * progress indicator and asks NetworkAccess for the sensor data. On success it shows and saves the
 * reading from WidgetProvider's static fields; on failure it restores the widget's last saved
 * state through FileAccess. It then installs a tap action that restarts this service, hides the
 * indicator and releases the lock in a finally block before stopping the service.
 */
package com.lorvora.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.math.BigDecimal;

public class UpdateService extends Service {
	public static final String TAG = "GSM_CONTROL";
	/**
	 * Shared by all widgets; each start sets it from the tap intent's "name" extra, under
	 * WidgetProvider's lock.
	 */
	public static String name;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
			    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(UpdateService.this);
			    
			    Log.d(TAG, "Update service");
				Bundle extras = null;
				
				// A null start intent makes getExtras throw, and the thread then stops before
				// taking the lock.
				try {
					extras = intent.getExtras();
				} catch (NullPointerException e) {
					e.printStackTrace();
					stopSelf();
					return;
				}
							    
				try {
					// The reading and name pass through shared static fields, so the worker holds the
					// lock that WidgetProvider's workers take for them.
					WidgetProvider.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Everything after the lock sits inside this try, so unlock runs even if a step
				// throws and other workers are not left waiting.
				try {
				    String deviceId = extras.getString("dev_id");
					String sensorId = extras.getString("sensor_id");
					int appWidgetId = extras.getInt("app_widget_id");
					name = extras.getString("name");
					Log.d(TAG, "Extras.Name == "+ name);
				
					updateViews.setInt(R.id.widget_progress, "setVisibility", View.VISIBLE);
					appWidgetManager.updateAppWidget(appWidgetId, updateViews);
				
					boolean widgetDataExtracted = NetworkAccess.getSensorData(deviceId, sensorId, getApplicationContext());
				
					if(widgetDataExtracted) {
						Log.d(TAG, "Units: "+WidgetProvider.units);
						if(!"".equals(WidgetProvider.value)) {
							if(WidgetProvider.fixed != -1 && !WidgetProvider.value.equals("-.--")) {
								// With fixed set to 1, the value "21.37" is parsed, rounded half
								// up to 21.4 and stored back as "21.4", so the saved state holds
								// the rounded text as well.
								float val = Float.parseFloat(WidgetProvider.value);
								BigDecimal bd = new BigDecimal(val);
								bd = bd.setScale(WidgetProvider.fixed, BigDecimal.ROUND_HALF_UP);
								WidgetProvider.value = ""+bd.floatValue();
							}
							updateViews.setTextViewText(R.id.widget_value_tv, WidgetProvider.value);
						}
					
						// The color is set on every success, so a widget that was gray turns black
						// again once fresh data arrives.
						if(NetworkAccess.oldData) {
							updateViews.setTextColor(R.id.widget_value_tv, Color.GRAY);
						} else {
							updateViews.setTextColor(R.id.widget_value_tv, Color.BLACK);
						}
					
						updateViews.setTextViewText(R.id.widget_unit_tv, WidgetProvider.units);
						// An empty name leaves the name text as the freshly inflated layout has
						// it.
						if(!name.equals("")) 
							updateViews.setTextViewText(R.id.widget_name_tv, name);
					
						if(WidgetProvider.img != null) {
							Log.d(TAG, "Image is not null");
							Bitmap bitmap = ((BitmapDrawable)WidgetProvider.img).getBitmap();
							updateViews.setImageViewBitmap(R.id.widget_image, bitmap);
						}
					
						// State is saved only after a successful fetch, so the else branch can
						// fall back to the last good reading.
						FileAccess.saveWidgetInputState(UpdateService.this, appWidgetId, WidgetProvider.value, WidgetProvider.units, name, WidgetProvider.time, "");
						updateViews.setTextViewText(R.id.widget_time_tv, WidgetProvider.time);
				
					}  else {
					    	FileAccess.getSavedWidgetInputState(UpdateService.this, updateViews, appWidgetId);

					}
				
					Intent intentClick = new Intent(getApplicationContext(), UpdateService.class);
					intentClick.putExtra("dev_id", deviceId);
					intentClick.putExtra("sensor_id", sensorId);
					intentClick.putExtra("app_widget_id", appWidgetId);
					// The tap intent carries the same name, so the label survives repeated taps.
					intentClick.putExtra("name", name);

					PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), appWidgetId, intentClick, 0);
					updateViews.setOnClickPendingIntent(R.id.widget_click_area, pendingIntent);
					updateViews.setOnClickPendingIntent(R.id.widget_image, pendingIntent);
				
					updateViews.setInt(R.id.widget_progress, "setVisibility", View.INVISIBLE);
					appWidgetManager.updateAppWidget(appWidgetId, updateViews);
				} finally {
					WidgetProvider.unlock();
				}
				stopSelf();
				
			}
		}).start();
		
		return super.onStartCommand(intent, flags, startId);
	}	
}
