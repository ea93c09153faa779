/*
 * Refreshes a home-screen widget with the phone's own battery voltage or temperature instead of a
 * remote sensor reading. Each start command passes its intent to a new thread. That thread shows
 * the widget's progress indicator, reads the sticky battery broadcast, and fills in the value,
 * unit, name, time and icon. It also installs a tap action that starts this same service again.
 * The extras pick the branch: is_voltage wins over is_temperature, and with neither set the
 * progress indicator is only shown and then hidden.
 */
package com.lorvora.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.math.BigDecimal;
import java.util.Calendar;

public class UpdatePhoneWidgets extends Service {
	public static final String TAG = "GSM_CONTROL";
	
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
			    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(UpdatePhoneWidgets.this);
			    
			    
				Bundle extras = null;
				
				// A null start intent makes getExtras throw, and the thread then stops the service
				// without touching any widget.
				try {
					extras = intent.getExtras();
				} catch (NullPointerException e) {
					e.printStackTrace();
					stopSelf();
					return;
				}
							    
			    String deviceId = extras.getString("dev_id");
				String sensorId = extras.getString("sensor_id");
				int appWidgetId = extras.getInt("app_widget_id");
				Log.d(TAG, "Extras.Name == "+ extras.getString("name"));
				
				// This first push makes the spinner visible while the reading is built. The same
				// RemoteViews is pushed again at the end with the spinner hidden.
				updateViews.setInt(R.id.widget_progress, "setVisibility", View.VISIBLE);
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);
				
				Drawable img = null;
				
				if(extras.getBoolean("is_voltage")) {

					img = getResources().getDrawable(R.drawable.volts);
					// Registering a null receiver just returns the last sticky
					// ACTION_BATTERY_CHANGED intent, so no receiver is left registered.
					Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
					int volts = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,0);
					// EXTRA_VOLTAGE is in millivolts. For example, 4100 becomes 4.1f, setScale(2,
					// HALF_UP) gives 4.10, and floatValue turns it back into "4.1", so a trailing
					// zero is dropped.
					float voltage = volts/1000f;
					BigDecimal bd = new BigDecimal(voltage);
					bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
					String value = bd.floatValue()+"";
					Calendar cal = Calendar.getInstance();
					String time = Time.showTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
					updateViews.setTextViewText(R.id.widget_value_tv, value);
					updateViews.setTextViewText(R.id.widget_unit_tv, "V");
					updateViews.setTextViewText(R.id.widget_name_tv, getResources().getString(R.string.b_v));
					updateViews.setTextViewText(R.id.widget_time_tv, time);
					Bitmap bitmap = ((BitmapDrawable)img).getBitmap();
	
					updateViews.setImageViewBitmap(R.id.widget_image, bitmap);
					
					// The tap intent repeats this widget's extras with is_voltage set, so a tap
					// reruns this branch and refreshes the reading.
					Intent intentClick = new Intent(UpdatePhoneWidgets.this, UpdatePhoneWidgets.class);
				    intentClick.putExtra("dev_id", deviceId);
				    intentClick.putExtra("sensor_id", sensorId);
				    intentClick.putExtra("app_widget_id", appWidgetId);
				    intentClick.putExtra("is_voltage", true);
				    intentClick.putExtra("name", getResources().getString(R.string.bat_volt));
				    Log.d(TAG, "Name == "+ getResources().getString(R.string.bat_volt));
				    
					// Using the widget id as the request code keeps each widget's pending intent
					// apart. Android ignores extras when matching pending intents, and flag 0
					// would otherwise reuse an existing intent along with its old extras.
					PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), appWidgetId, intentClick, 0);
					updateViews.setOnClickPendingIntent(R.id.widget_click_area, pendingIntent);
					updateViews.setOnClickPendingIntent(R.id.widget_image, pendingIntent);
					
				} else if(extras.getBoolean("is_temperature")) {
					
					img = getResources().getDrawable(R.drawable.temperature);
					Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
					int tempr = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0);
					// EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 287 shows as "28.7"
					// with no further rounding.
					float temperature = tempr/10f;
					Calendar cal = Calendar.getInstance();
					String time = Time.showTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
					updateViews.setTextViewText(R.id.widget_value_tv, temperature+"");
					updateViews.setTextViewText(R.id.widget_unit_tv, "°C");
					updateViews.setTextViewText(R.id.widget_name_tv, getResources().getString(R.string.b_t));
					updateViews.setTextViewText(R.id.widget_time_tv, time);
					Bitmap bitmap = ((BitmapDrawable)img).getBitmap();
					
					updateViews.setImageViewBitmap(R.id.widget_image, bitmap);
					
					Intent intentClick = new Intent(UpdatePhoneWidgets.this, UpdatePhoneWidgets.class);
				    intentClick.putExtra("dev_id", deviceId);
				    intentClick.putExtra("sensor_id", sensorId);
				    intentClick.putExtra("app_widget_id", appWidgetId);
				    // Only is_temperature is set here, so a tap comes back to this branch and not
				    // to the voltage one.
				    intentClick.putExtra("is_temperature", true);
				    intentClick.putExtra("name", getResources().getString(R.string.bat_temp));
				    Log.d(TAG, "Name == "+ getResources().getString(R.string.bat_temp));
				    
					PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), appWidgetId, intentClick, 0);
					updateViews.setOnClickPendingIntent(R.id.widget_click_area, pendingIntent);
					updateViews.setOnClickPendingIntent(R.id.widget_image, pendingIntent);
				}		
				
				updateViews.setInt(R.id.widget_progress, "setVisibility", View.INVISIBLE);
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);
				// The service stays started until this call, which comes after the last widget
				// update.
				stopSelf();
				
			}
		}).start();
		
		// This returns at once; all widget work happens on the thread started above.
		return super.onStartCommand(intent, flags, startId);
	}	
}
