package com.lorvora.appwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Refresh clock widget every minute on the minute mark. 
 * 
 */
public class ClockService extends Service {
	public final static String TAG = "GSM_CONTROL";
	
	/**
	 * Screen off stops the minute timer. Any other event, screen on included, redraws the clock at
	 * once.
	 */
	private class ScreenEventsReceiver extends BroadcastReceiver { 
		@Override
		public void onReceive(Context context, Intent intent) { 
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { 
				handler.removeCallbacks(handlerCallbacks);  
			} else { 
				// update time for any other event
				updateTime();
			} 
			
			// Screen on also restarts the timer, after the immediate redraw above.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) { 
				runTimer();
			}
		}
	}
	
    private BroadcastReceiver receiver = null;
	private Handler handler = new Handler();
	private Calendar calendar;
	
	
	/**
	 * Redraws only widgets whose is_clock_<id> preference is true. Other widgets are left
	 * untouched.
	 */
	private void updateTime() {
		SharedPreferences settings = getSharedPreferences("lorvora_widget_prefs", MODE_PRIVATE);
		RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);	
		Context context = getApplicationContext();
		ComponentName widget = new ComponentName(context, WidgetProvider.class);
		int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(widget);
	
		for (int key : appWidgetIds) {
			if (settings.getBoolean("is_clock_" + key, false)) {
				calendar = Calendar.getInstance();
				Log.d(TAG, "next clock iteration");
				String time= Time.showTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
				String d = Time.getWeekDay(this);
				String date = Time.getDate();
				
				updateViews.setTextViewText(R.id.widget_value_tv, time);
				updateViews.setTextViewText(R.id.widget_unit_tv, d); 
				updateViews.setTextViewText(R.id.widget_name_tv, date);
										
				// get blank image for clock widget from resources				
				Resources res = getResources();
				Drawable drawable = res.getDrawable(R.drawable.blank);
				Bitmap  bitmap = (( BitmapDrawable ) drawable ).getBitmap();
				updateViews.setImageViewBitmap(R.id.widget_image , bitmap); 
				
				updateViews.setInt(R.id.widget_clock, "setVisibility", View.VISIBLE);				
				appWidgetManager.updateAppWidget(key, updateViews);
			}
		}		
	}
	
	/**
	 * The delay comes from the last stored calendar and is not refreshed here. For example, at
	 * second 45 the delay is (60 - 45 + 1) * 1000 = 16000 ms, one second past the next minute.
	 * A redraw already scheduled is replaced, so there is only ever one timer.
	 */
	private void runTimer() {
		handler.removeCallbacks(handlerCallbacks);
		// run on the minute mark
		handler.postDelayed(handlerCallbacks, ((60 - calendar.get(Calendar.SECOND)) + 1) * 1000);
	}

	private Runnable handlerCallbacks=new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "handlerCallbacks run");
			updateTime();	
			runTimer();				
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() { 
		Log.d(TAG, "ClockService destroyed");
		// receiver stays null until onStartCommand registers one.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (handler != null) {
			handler.removeCallbacks(handlerCallbacks);
		}
		super.onDestroy(); 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This must be set before runTimer, which reads its SECOND field.
		calendar = Calendar.getInstance(TimeZone.getDefault());	
		
		runTimer();

		// Screen events pause and resume the timer. Time, date and timezone changes force an
		// immediate redraw. The receiver is registered once, on the first start.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		if (receiver == null) {
			receiver = new ScreenEventsReceiver();
			registerReceiver(receiver, filter);
		}
		
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;	
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
