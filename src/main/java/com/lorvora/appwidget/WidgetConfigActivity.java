/*
 * Lets the user pick what a home-screen app widget shows, then draws that choice into the widget
 * and records it. onCreate first sets a cancelled result, then chains sub-screens through
 * startActivityForResult: a login screen when no token is stored, a device picker, and, for output
 * tiles, a duration screen. The activityStarted field tells onActivityResult which of these just
 * returned. A background task fetches the chosen device's sensors, orders and filters them into
 * sensorList, and lays them out as two-per-row tiles whose view ids are their positions in that
 * list; device id "111" gets three phone-based tiles instead. Tapping a tile fills a RemoteViews
 * for the widget, attaches a tap action that starts a service, stores per-widget keys in the
 * lorvora_widget_prefs preferences, and returns RESULT_OK with the widget id before finishing.
 */
package com.lorvora.appwidget;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements OnClickListener itself, so every tile built through createSensorView, placeholders
 * included, reports taps to onClick; placeholders are disabled so they stay silent.
 */
public class WidgetConfigActivity extends SherlockActivity implements OnClickListener {
	
	public static final String TAG = "GSM_CONTROL";
	/**
	 * Widget being configured. It stays 0 when the launching intent has no extras and becomes
	 * INVALID_APPWIDGET_ID when the extras lack the id. It suffixes every preference key and is
	 * the request code of each PendingIntent.
	 */
	private int mAppWidgetId;
	/**
	 * Which sub-screen is outstanding: 1 login, 2 device picker, 3 output duration screen. All are
	 * started with request code 0, so this field alone tells them apart and must be set right
	 * after each startActivityForResult.
	 */
	private int activityStarted;
	/**
	 * Output tile tapped in onClick, kept across the trip to WidgetOutputConfig so
	 * initializeOutputConfig can read its name, sensor id and IO tag.
	 */
	private CustomSensorWidget cswOutput;
	/**
	 * Sorted, enabled sensor maps written by Progress.doInBackground; each entry's index is the
	 * view id of its tile, which onClick uses to find the entry again.
	 */
	private ArrayList<HashMap<String, String>> sensorList;
	private ScrollView scrollView;
	private String deviceId;
	/**
	 * Set from the device picker's result; decides whether Back returns to the picker or closes.
	 */
	private boolean multipleDevices;
	
	/**
	 * The argument is ignored and replaced by a new row. A weight sum of 1.0 against the 0.5
	 * weight of each tile gives every row two half-width tiles, which is why a row holding one
	 * tile is padded with an invisible placeholder.
	 */
	private LinearLayout createLayoutForSensors (LinearLayout ll) {
		ll = new LinearLayout(this);
		LayoutParams llparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(llparams);
		ll.setWeightSum(1.0f);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		return ll;
	}
	
	/**
	 * The id argument becomes the view id onClick switches on: 1 to 4 for phone tiles, the
	 * sensorList index for device tiles.
	 */
	private CustomSensorWidget createSensorView(Drawable img, String value, String name, String unit, String time, String title, int id, String sensorId) {
		CustomSensorWidget csw = new CustomSensorWidget(this);
		csw.setValues(img, value, unit, name, time, title, sensorId);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.5f);
		csw.setLayoutParams(lp);
		csw.setId(id);
		csw.setOnClickListener(this);
		return csw;
	}
	
	/**
	 * Maps the display density bucket to a size of 36, 48, 72 or 96 for low, medium, high and
	 * extra-high, and persists it under "density". Any other bucket stores nothing and returns -1;
	 * onCreate ignores the return value, so the stored preference is the real output.
	 */
	private int getScreenDensity() {
		int density = -1;
		SharedPreferences prefs = getSharedPreferences("lorvora_widget_prefs", MODE_PRIVATE);
		Editor editor = prefs.edit();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
        switch(metrics.densityDpi){
        case DisplayMetrics.DENSITY_LOW:
            density = 36;
    		editor.putInt("density", 36);
    		editor.commit();
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            density = 48;
    		editor.putInt("density", 48);
    		editor.commit();
            break;
        case DisplayMetrics.DENSITY_HIGH:
            density = 72;
    		editor.putInt("density", 72);
    		editor.commit();
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            density = 96;
    		editor.putInt("density", 96);
    		editor.commit();
            break;
        }
        return density;
	}
	
	/**
	 * Completes configuration of an output tile once WidgetOutputConfig returns a duration. Zero
	 * labels the widget turn-off; -1 and any other value label it turn-on. The tap action starts
	 * SensorOutputListener with the seconds, device, sensor and widget id, and the same values are
	 * persisted under keys suffixed with the widget id.
	 */
	private void initializeOutputConfig(int seconds) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget_layout);
        String value = "";
        switch(seconds) {
        case -1:
        	value = getResources().getString(R.string.turn_on);
        	break;
        case 0:
        	value = getResources().getString(R.string.turn_off);
        	break;
        default:
        	value = getResources().getString(R.string.turn_on);
        	break;
        }
		views.setTextViewText(R.id.widget_value_tv, value);
        views.setImageViewResource(R.id.widget_image, R.drawable.widget_power_button);
        String secondsString = "";
        // Up to 60 seconds shows as e.g. 45s. Above that the loop counts the 60-second steps below
        // the total, so 61 to 120 give 1m+ and 121 to 180 give 2m+. Zero and -1 leave the label
        // empty.
        if(seconds>0) {
        	secondsString = seconds + "s";
        	if(seconds > 60) {
        		int minutes = 0;
        		for (int i = 60; i < seconds; i+=60) {
        			minutes++;
				}
        		secondsString = minutes + "m+";
        	}
        }
        views.setTextViewText(R.id.widget_time_tv, secondsString);
		views.setTextViewText(R.id.widget_name_tv, cswOutput.getName());
        Intent intent = new Intent(this, SensorOutputListener.class);
        intent.putExtra("seconds", seconds);
        intent.putExtra("dev_id", deviceId);
        intent.putExtra("sensor_id", cswOutput.getSensorId());
        intent.putExtra("app_widget_id", mAppWidgetId);
        // The widget id as request code gives each widget its own PendingIntent, since intents
        // differing only in extras would otherwise match the same one.
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), mAppWidgetId,intent,0);
        views.setOnClickPendingIntent(R.id.widget_click_area, pi);
        views.setOnClickPendingIntent(R.id.widget_image, pi);
        Log.d(TAG, cswOutput.getSensorId());
        appWidgetManager.updateAppWidget(mAppWidgetId, views);
        // Make sure we pass back the original appWidgetId
		SharedPreferences prefs = getSharedPreferences("lorvora_widget_prefs", MODE_PRIVATE);
		Editor editor = prefs.edit();
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// The bare widget-id key holds the sensor id; the others carry a prefix.
		editor.putString("dev_id_" + mAppWidgetId, deviceId);
		editor.putString("io_" + mAppWidgetId, cswOutput.getIO());
		editor.putString("" + mAppWidgetId, cswOutput.getSensorId());
        editor.putInt("seconds_" + mAppWidgetId, seconds);
		editor.commit();
		// Records the tile name for this widget alongside the preference keys.
		FileAccess.saveWidgetOutputState(this, mAppWidgetId, cswOutput.getName());
		setResult(RESULT_OK, resultValue);
		finish();
	}
	
	/**
	 * Reorders sensors into display groups so onPostExecute can emit each section title once,
	 * above all of its tiles.
	 */
	private ArrayList<HashMap<String, String>> sortSensors(ArrayList<HashMap<String, String>> sensorList) {
		int i;
		ArrayList<HashMap<String, String>> sortedInputList = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> sortedBoolList = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> sortedTempList = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> sortedVoltsList = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> sortedDbmList = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> sortedElseList = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> sortedOutputList = new ArrayList<HashMap<String, String>>();
		
		// An input qualifies only with no type, or type bool or float. Entries without
		// direction_sensor, or with any other direction or input type, are left out of the result.
		for(i = 0 ; i < sensorList.size() ; i++) {
			if(sensorList.get(i).containsKey("direction_sensor") && sensorList.get(i).get("direction_sensor").equals("input"))
				if(!sensorList.get(i).containsKey("type_sensor") || sensorList.get(i).get("type_sensor").equals("bool") || sensorList.get(i).get("type_sensor").equals("float"))
					sortedInputList.add(sensorList.get(i));
		}
		
		for(i = 0 ; i < sensorList.size() ; i++) {
			if(sensorList.get(i).containsKey("direction_sensor") && sensorList.get(i).get("direction_sensor").equals("output"))
				sortedOutputList.add(sensorList.get(i));
		}

		// The Celsius unit arrives as the HTML entity. An input with no unit_sensor key lands in
		// the bool group, whatever its type.
		for(i = 0 ; i < sortedInputList.size() ; i++)
			if(sortedInputList.get(i).containsKey("unit_sensor"))
				if(sortedInputList.get(i).get("unit_sensor").equals("&deg;C"))
					sortedTempList.add(sortedInputList.get(i));
				else if(sortedInputList.get(i).get("unit_sensor").equals("V"))
					sortedVoltsList.add(sortedInputList.get(i));
				else if(sortedInputList.get(i).get("unit_sensor").equals("dBm"))
					sortedDbmList.add(sortedInputList.get(i));
				else
					sortedElseList.add(sortedInputList.get(i));
			else
				sortedBoolList.add(sortedInputList.get(i));
		
		// Group order: no-unit inputs, Celsius, volts, dBm, other units, then outputs; each group
		// keeps the order of the incoming list.
		ArrayList<HashMap<String, String>> sortedList = new ArrayList<HashMap<String, String>>();
		
		for(i = 0 ; i < sortedBoolList.size() ; i++)
			sortedList.add(sortedBoolList.get(i));
		
		for(i = 0 ; i < sortedTempList.size() ; i++)
			sortedList.add(sortedTempList.get(i));
		
		for(i = 0 ; i < sortedVoltsList.size() ; i++)
			sortedList.add(sortedVoltsList.get(i));
		
		for(i = 0 ; i < sortedDbmList.size() ; i++)
			sortedList.add(sortedDbmList.get(i));
		
		for(i = 0 ; i < sortedElseList.size() ; i++)
			sortedList.add(sortedElseList.get(i));
		
		for(i = 0 ; i < sortedOutputList.size() ; i++)
			sortedList.add(sortedOutputList.get(i));
		
		Log.d(TAG,"Sorted list size: " + sortedList.size());
		
		return sortedList;
	}
	
	/**
	 * Keeps entries that have no enabled_sensor key or hold "1" or "true"; any other value, such
	 * as "0" or "false", drops the entry. Order is preserved, so running it after sortSensors
	 * keeps the grouping.
	 */
	private ArrayList<HashMap<String, String>> checkIfEnabled(ArrayList<HashMap<String, String>> sensorList) {
		int i;
		ArrayList<HashMap<String, String>> enabledList = new ArrayList<HashMap<String, String>>();
		
		for(i = 0 ; i < sensorList.size() ; i++) {
			if(sensorList.get(i).containsKey("enabled_sensor")) {
				if(sensorList.get(i).get("enabled_sensor").equals("1") || sensorList.get(i).get("enabled_sensor").equals("true"))
					enabledList.add(sensorList.get(i));
			}
			else {
				enabledList.add(sensorList.get(i));
			}
		}
		
		Log.d(TAG,"Enabled list size: " + enabledList.size());
		
		return enabledList;
	}
	
	/**
	 * Phone tile with id 1 and sensor id "1": current time as value, today's date as name and the
	 * weekday as unit, over a blank image. onClick treats id 1 as the clock.
	 */
	private CustomSensorWidget initClockWidget() {
		Calendar cal = Calendar.getInstance();
		String time = Time.showTime(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
		String weekday = Time.getWeekDay(this);
    	Drawable img = getResources().getDrawable(R.drawable.blank);
    	CustomSensorWidget csw = createSensorView(img, time, Time.getDate(), weekday, "", getResources().getString(R.string.clock), 1, "1");
        csw.setClockEnabled();
        csw.setDrawable(img);
        csw.setIO("input_phone");
        csw.setName(Time.getDate());
        return csw;
	}
	
	/**
	 * Phone tile with id 2 showing battery voltage from the last sticky broadcast;
	 * registerReceiver with a null receiver registers nothing and only returns the latest
	 * ACTION_BATTERY_CHANGED intent.
	 */
	private CustomSensorWidget initBatteryVoltWidget() {
		Drawable img = getResources().getDrawable(R.drawable.volts);
    	Context context = getApplicationContext();
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_VOLTAGE is in millivolts: 4187 becomes 4.187 and, rounded half-up to two places,
        // 4.19. A missing extra gives 0.0.
        float voltage = (float) batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)/1000;
		BigDecimal bd = new BigDecimal(voltage);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		voltage = bd.floatValue();
		String value = voltage + "";
		Calendar cal = Calendar.getInstance();
		String time = Time.showTime(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
		CustomSensorWidget csw = createSensorView(img, value, getResources().getString(R.string.b_v), "V", time, getResources().getString(R.string.bat_volt), 2, "2");
        csw.setDrawable(img);
        csw.setIO("input_phone");
        csw.setName("Bat. Volts");
        return csw;
	}

	/**
	 * Phone tile with id 3 showing battery temperature, read from the same sticky broadcast.
	 */
	private CustomSensorWidget initBatteryTempWidget() {
		Drawable img = getResources().getDrawable(R.drawable.temperature);
    	Context context = getApplicationContext();
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 shows as 31.2.
        float temperature = (float) batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)/10;
		Calendar cal = Calendar.getInstance();
		String time = Time.showTime(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
		CustomSensorWidget csw = createSensorView(img, temperature + "", getResources().getString(R.string.b_t), "\u00B0C", time, getResources().getString(R.string.bat_temp), 3, "3");
        csw.setDrawable(img);
        csw.setIO("input_phone");
        csw.setName("Bat. Temp.");
        return csw;
	}
	
	/**
	 * Two rows: clock and voltage, then temperature beside an invisible, disabled placeholder with
	 * id 4 that keeps the temperature tile at half width.
	 */
	private LinearLayout initPhoneWidgets() {
		LinearLayout ll = new LinearLayout(this);
		LayoutParams llparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ll.setLayoutParams(llparams);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bgLayout = null;
		bgLayout = createLayoutForSensors(bgLayout);
		bgLayout.addView(initClockWidget());
		bgLayout.addView(initBatteryVoltWidget());
		ll.addView(bgLayout);
		bgLayout = createLayoutForSensors(bgLayout);
		bgLayout.addView(initBatteryTempWidget());
		CustomSensorWidget cs = createSensorView(null, "", "", "", "", "", 4, "");
		cs.setVisibility(View.INVISIBLE);
		cs.setEnabled(false);
		bgLayout.addView(cs);
		ll.addView(bgLayout);
		return ll;
	}

	/**
	 * A direction other than input, bool or output yields an empty title view.
	 */
	private TextView createDirectionTitle(String direction) {
		TextView tv = new TextView(this);
		tv.setPadding(0,3,0,3);
		tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		if(direction.equals("input"))
			tv.setText(getResources().getString(R.string.inputs));
		else if(direction.equals("bool"))
			tv.setText(getResources().getString(R.string.bools));
		else if(direction.equals("output"))
			tv.setText(getResources().getString(R.string.outputs));
		return tv;
	}

	/**
	 * One-pixel gray divider placed under each section title.
	 */
	private View createLine() {
		View view = new View(this);
		view.setBackgroundColor(Color.GRAY);
		view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,1));
		view.setPadding(0,2,0,2);
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called for its side effect of storing the icon size in preferences.
		getScreenDensity();
		setContentView(R.layout.main_config_layout);
		scrollView = (ScrollView) findViewById(R.id.main_scroll_view);
		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		// A cancelled result set up front means leaving by any path other than a completed tile
		// choice tells the host not to add the widget.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, resultValue);
		SharedPreferences prefs = getSharedPreferences("lorvora_widget_prefs", MODE_PRIVATE);
		// Without a stored token the login screen comes first; otherwise the device picker opens
		// directly.
		if(!prefs.contains("token")) {
			startActivityForResult(new Intent(this, WidgetConfigLogin.class), 0);
			activityStarted = 1;
		}
		else {
			startActivityForResult(new Intent(this, WidgetConfigDevices.class), 0);
			activityStarted = 2;
		}
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling either the login or the device picker closes this screen with the cancelled
		// result.
		if(activityStarted == 1) {
			if(resultCode == RESULT_CANCELED) {
				finish();
			}
			else {
				// A demo flag from the login screen skips the device picker and shows only the
				// phone tiles.
				if(data != null && data.getExtras().getBoolean("demo")) {
					scrollView.addView(initPhoneWidgets());
				}
				else {
					startActivityForResult(new Intent(this, WidgetConfigDevices.class), 0);
					activityStarted = 2;
				}
			}
		}
		else if(activityStarted == 2) {
			if(resultCode == RESULT_CANCELED) {
				finish();
			}
			else {
				// The picker's device id feeds the sensor load and is later saved for the widget.
				multipleDevices = data.getBooleanExtra("multiple_devices", false);
				deviceId = data.getStringExtra("device_id");
				new Progress().execute(deviceId);
			}
		}
		else if(activityStarted == 3 && resultCode != RESULT_CANCELED) {
			String seconds = data.getStringExtra("seconds");
			initializeOutputConfig(Integer.parseInt(seconds));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	// With several devices, Back clears the tiles and returns to the device picker instead
        	// of closing; the key is consumed, so the default handling does not finish either.
        	if(multipleDevices) {
        		scrollView.removeAllViews();
    			startActivityForResult(new Intent(this, WidgetConfigDevices.class), 0);
    			activityStarted = 2;
    			return true;
        	} else {
        		// With a single device Back finishes here, and the event still reaches the default
        		// handler.
        		finish();
        	}
        }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Loads the tiles off the UI thread. It returns 1 for device id "111", which shows the phone
	 * tiles, and 2 after fetching, sorting and filtering the device's sensors into sensorList;
	 * onPostExecute reads that field on the UI thread.
	 */
	private class Progress extends AsyncTask<String, Void, Integer> {
		
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Non-cancelable dialog covering the fetch; dismissed first thing in onPostExecute.
            dialog = ProgressDialog.show(WidgetConfigActivity.this, "", getResources().getString(R.string.sensor_loading), false);
            dialog.show();
            super.onPreExecute();
        }

		@Override
		protected Integer doInBackground(String... params) {
			Log.d(TAG, "Params " + params[0]);
			if(params[0].equals("111")) {
				return 1;
			}
			else {
				sensorList = NetworkAccess.getSensors(params[0], WidgetConfigActivity.this);
				sensorList = sortSensors(sensorList);
				sensorList = checkIfEnabled(sensorList);
			}
			return 2;
		}
		
		@Override
		protected void onPostExecute(Integer i) {
			dialog.dismiss();
			
			if(i == 1) {
				scrollView.addView(initPhoneWidgets());
			}
			
			if(i == 2) {
				// The toast warns of an empty list, but the empty container is still added below.
				if(sensorList.size() == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_sensors), Toast.LENGTH_LONG).show();
				}
				LinearLayout bgLayout = null;
				LinearLayout ll = new LinearLayout(WidgetConfigActivity.this);
				LayoutParams llparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				ll.setLayoutParams(llparams);
				ll.setOrientation(LinearLayout.VERTICAL);
				boolean createdInputTitle = false;
				boolean createdOutputTitle = false;
				boolean createdSensorTitle = false;
				int layoutCount = 0;
				
				for (int j = 0; j < sensorList.size(); j++) {
					// Every entry here is an input or an output, since sortSensors drops the rest.
					if(sensorList.get(j).get("direction_sensor").equals("input")) {
						// Only entries typed bool get the bool title; no-unit inputs of other
						// types share the input section.
						if("bool".equals(sensorList.get(j).get("type_sensor"))) {
							Log.d(TAG, "It is bool");
							if(!createdInputTitle) {
								if(layoutCount != 0 && layoutCount % 2 != 0) {
									CustomSensorWidget cs = createSensorView(null, "", "", "", "", "", j+1, "");
									cs.setVisibility(View.INVISIBLE);
									cs.setEnabled(false);
									bgLayout.addView(cs);
									ll.addView(bgLayout);
									bgLayout = null;
									layoutCount = 0;
								}
								else if(layoutCount != 0) {
									ll.addView(bgLayout);
									bgLayout = null;
								}
								ll.addView(createDirectionTitle("bool"));
								ll.addView(createLine());
								createdInputTitle = true;
							}
						}
						else if(!createdSensorTitle) {
							if(layoutCount == 0 || layoutCount % 2 == 0) {
								if(bgLayout != null)
									ll.addView(bgLayout);
								bgLayout = createLayoutForSensors(bgLayout);
							}
							// A half row before the input title gets a placeholder so its tile
							// keeps half width.
							if(layoutCount != 0 && layoutCount % 2 != 0) {
								CustomSensorWidget cs = createSensorView(null, "", "", "", "", "", j+1, "");
								cs.setVisibility(View.INVISIBLE);
								cs.setEnabled(false);
								bgLayout.addView(cs);
								ll.addView(bgLayout);
								bgLayout = null;
								layoutCount = 0;
							}
							ll.addView(createDirectionTitle("input"));
							ll.addView(createLine());
							createdSensorTitle = true;
						}
						// Opens a new row when the current one is full or none exists, appending
						// the previous row first.
						if(layoutCount == 0 || layoutCount % 2 == 0) {
							if(bgLayout != null)
								ll.addView(bgLayout);
							bgLayout = createLayoutForSensors(bgLayout);
						}
						Drawable img = getResources().getDrawable(R.drawable.default_img);
						String imgPath = "";
						if(sensorList.get(j).containsKey("img_sensor")) {
							String url = sensorList.get(j).get("img_sensor");
							// The path is kept on the tile so onClick can pass it to
							// saveWidgetInputState.
							imgPath = FileAccess.createFilename(url, WidgetConfigActivity.this);
							// The default image stays when the icon file could not be fetched.
							Drawable icon = FileAccess.createDrawableFromFile(imgPath);
							if(icon != null)
								img = icon;
							Log.d(TAG, "img created");
						}
						// A dash marks a sensor without a reading.
						String value = "-";
						if(sensorList.get(j).containsKey("last_value_sensor")) {
							value = sensorList.get(j).get("last_value_sensor");
						}
						boolean isBool = false;
						// Only a single digit counts as a boolean reading, so "10" or "1.0" keeps
						// its raw text even for a bool sensor.
						if(value.matches("[0-9]"))
							isBool = true;
						boolean isNegated = false;
						if("bool".equals(sensorList.get(j).get("type_sensor")) && isBool) {
							String active = getResources().getString(R.string.active);
							String inactive = getResources().getString(R.string.inactive);
							// negated_sensor "1" or "true" flips the meaning: raw "1" shows
							// inactive and "0" active. Without the key, or with any other value, a
							// digit above 0 shows active.
							if(sensorList.get(j).containsKey("negated_sensor")) {
								if(sensorList.get(j).get("negated_sensor").equals("1") || sensorList.get(j).get("negated_sensor").equals("true")) {
									isNegated = true;
									if(Integer.parseInt(value)>0)
										value = inactive;
									else
										value = active;
								}
								else {
									if(Integer.parseInt(value)>0)
										value = active;
									else
										value = inactive;
								}
							}
							else {
								if(Integer.parseInt(value)>0)
									value = active;
								else
									value = inactive;
							}
						}
						// -1 means no rounding; onClick reads this back through getFixed.
						int fixed = -1;
						if(sensorList.get(j).containsKey("fixed_sensor")) {
							// The texts "-", "null" and "-.--" are left alone; others are parsed
							// and rounded half-up to fixed_sensor decimals. "21.46" with 1 becomes
							// 21.5, and "7.6" with 0 becomes "8.0" because the float is printed
							// back with a decimal.
							if(!value.equals("-") && !value.equals("null") && !value.equals("-.--")) {
								fixed = Integer.parseInt(sensorList.get(j).get("fixed_sensor"));
								float residualFloat = Float.parseFloat(value);
								BigDecimal residual = new BigDecimal(residualFloat);
								residual = residual.setScale(fixed, BigDecimal.ROUND_HALF_UP);
								value = residual.floatValue() + "";
							}
						}
						String units = "";
						if(sensorList.get(j).containsKey("unit_sensor")) {
							units = sensorList.get(j).get("unit_sensor");
							if(units.equals("&deg;C"))
								units = "\u00B0C";
						}
						// The label falls back to the sensor id. Names over 10 characters are cut
						// to 9 plus "..", so "Temperature1" becomes "Temperatu..", while the full
						// text goes to the tile title.
						String nameWidget = sensorList.get(j).get("id");
						String name = nameWidget;
						if(name.length() > 10) {
							name = name.substring(0,9) + "..";
						}
						if(sensorList.get(j).containsKey("name_sensor")) {
							nameWidget = sensorList.get(j).get("name_sensor");
							name = nameWidget;
							if(name.length() > 10) {
								name = name.substring(0,9) + "..";
							}
						}
						String time = sensorList.get(j).get("last_call_sensor");
						
			        	// Tile id j is this entry's index in sensorList.
			        	CustomSensorWidget csw = createSensorView(img, value, name, units, time, nameWidget, j, sensorList.get(j).get("id"));
			            csw.setDrawable(img);
			            csw.setIO("input");
			            csw.setName(name);
			            csw.setFixed(fixed);
			            csw.setImgPath(imgPath);
			            if(isNegated)
			            	csw.setNegated(true);
			            
			            bgLayout.addView(csw);
			            layoutCount++;
			            
			            // On the last entry the open row is appended, padded first if it holds one
			            // tile.
			            if(j == sensorList.size()-1 && layoutCount % 2 != 0) {
			            	CustomSensorWidget cs = createSensorView(img, "", "", "", "", "", j+1, "");
			            	cs.setVisibility(View.INVISIBLE);
			            	cs.setEnabled(false);
			            	bgLayout.addView(cs);
			            	ll.addView(bgLayout);
			            }
			            else if(j == sensorList.size()-1 && layoutCount % 2 == 0) {
			            	ll.addView(bgLayout);
			            }
					}
					else if(sensorList.get(j).get("direction_sensor").equals("output")) {
						if(!createdOutputTitle) {
							if(layoutCount != 0 && layoutCount % 2 != 0) {
								CustomSensorWidget cs = createSensorView(null, "", "", "", "", "", j+1, "");
								cs.setVisibility(View.INVISIBLE);
								cs.setEnabled(false);
								bgLayout.addView(cs);
								ll.addView(bgLayout);
								bgLayout = null;
								layoutCount = 0;
							}
							else if(layoutCount != 0) {
								ll.addView(bgLayout);
								bgLayout = null;
							}
							ll.addView(createDirectionTitle("output"));
							ll.addView(createLine());
							createdOutputTitle = true;
						}
						if(layoutCount == 0 || layoutCount % 2 == 0) {
							if(bgLayout != null)
								ll.addView(bgLayout);
							bgLayout = createLayoutForSensors(bgLayout);
						}
						// Output tiles show the power image, turn-on text and a fixed 3s label;
						// the real duration is chosen later in WidgetOutputConfig.
						Drawable img = getResources().getDrawable(R.drawable.power_button);
						String time = "3s";
						String nameWidget = sensorList.get(j).get("id");
						String name = nameWidget;
						if(name.length() > 10) {
							name = name.substring(0,9) + "..";
						}
						if(sensorList.get(j).containsKey("name_sensor")) {
							nameWidget = sensorList.get(j).get("name_sensor");
							name = nameWidget;
							if(name.length() > 10) {
								name = name.substring(0,9) + "..";
							}
						}
						String value = getResources().getString(R.string.turn_on);
			        	CustomSensorWidget csw = createSensorView(img, value, name, "", time, nameWidget, j, sensorList.get(j).get("id"));
			            csw.setIO("output");
			            csw.setName(name);
			            bgLayout.addView(csw);
			            layoutCount++;
			            
			            // Same closing of the last row as for inputs.
			            if(j == sensorList.size()-1 && layoutCount % 2 != 0) {
			            	CustomSensorWidget cs = createSensorView(img, "", "", "", "", "", j+1, "");
			            	cs.setVisibility(View.INVISIBLE);
			            	cs.setEnabled(false);
			            	bgLayout.addView(cs);
			            	ll.addView(bgLayout);
			            }
			            else if(j == sensorList.size()-1 && layoutCount % 2 == 0) {
			            	ll.addView(bgLayout);
			            }
					}
				}
				// The grid is added to the scroll view only once, after every entry is placed.
				scrollView.addView(ll);
			}
		}
	}

	@Override
	public void onClick(View v) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget_layout);
        // Read for every tile but used only on the device input path.
        int fixed = ((CustomSensorWidget) v).getFixed();
        
        if(((CustomSensorWidget) v).getIO().equals("input_phone")) {
    		String value = ((CustomSensorWidget) v).getValue();
    		views.setTextViewText(R.id.widget_value_tv, value);
			String name = ((CustomSensorWidget) v).getName();
			views.setTextViewText(R.id.widget_name_tv, name);
	        // The tile image is cast to BitmapDrawable, and its bitmap is sent to the widget.
	        Bitmap bitmap = ((BitmapDrawable)((CustomSensorWidget) v).getDrawable()).getBitmap();
	        views.setImageViewBitmap(R.id.widget_image, bitmap);
	        // Non-clock phone tiles show the current time; the clock shows the weekday instead.
	        if(((CustomSensorWidget) v).getId() != 1) {
				Calendar cal = Calendar.getInstance();
	        	views.setTextViewText(R.id.widget_time_tv, Time.showTime(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE)));
	        } else {
	        	// set weekday to be shown in widget_unit_tv and make it visible
	        	views.setTextViewText(R.id.widget_unit_tv, Time.getWeekDay(this));
	        	views.setInt(R.id.widget_clock, "setVisibility", View.VISIBLE);
	        }
	        if(((CustomSensorWidget) v).getId() == 2)
	        	views.setTextViewText(R.id.widget_unit_tv, "V");
	        if(((CustomSensorWidget) v).getId() == 3)
	        	views.setTextViewText(R.id.widget_unit_tv, "\u00B0C");
	        // Make sure we pass back the original appWidgetId
			SharedPreferences prefs = getSharedPreferences("lorvora_widget_prefs", MODE_PRIVATE);
			Editor editor = prefs.edit();
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			editor.putString("dev_id_" + mAppWidgetId, deviceId);
			editor.putString("io_" + mAppWidgetId, ((CustomSensorWidget) v).getIO());
			// For phone tiles the bare widget-id key holds the tile name rather than a sensor id.
			editor.putString("" + mAppWidgetId, name);
	        switch (((CustomSensorWidget) v).getId()) {
			case 1:
				// Clock: marks the widget and starts ClockService; no tap action is set for it.
				editor.putBoolean("is_clock_" + mAppWidgetId, true);
				Intent intentClock = new Intent(this, ClockService.class);
				intentClock.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentClock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(intentClock);
				break;
			case 2:
				// Voltage and temperature tiles get a tap action that starts UpdatePhoneWidgets
				// with an is_voltage or is_temperature flag and the tile name.
				editor.putBoolean("is_voltage_" + mAppWidgetId, true);
				Intent intentVolt = new Intent(this, UpdatePhoneWidgets.class);
		        intentVolt.putExtra("dev_id", deviceId);
		        intentVolt.putExtra("sensor_id", name);
		        intentVolt.putExtra("app_widget_id", mAppWidgetId);
		        intentVolt.putExtra("is_voltage", true);
		        intentVolt.putExtra("name", name);
		        Log.d(TAG, "Name == " + getResources().getString(R.string.bat_volt));
		        PendingIntent pVolt = PendingIntent.getService(getApplicationContext(), mAppWidgetId, intentVolt, 0);
				views.setOnClickPendingIntent(R.id.widget_click_area, pVolt);
				views.setOnClickPendingIntent(R.id.widget_image, pVolt);
				break;
			case 3:
				editor.putBoolean("is_temperature_" + mAppWidgetId, true);
				Intent intentTemp = new Intent(this, UpdatePhoneWidgets.class);
		        intentTemp.putExtra("dev_id", deviceId);
		        intentTemp.putExtra("sensor_id", name);
		        intentTemp.putExtra("app_widget_id", mAppWidgetId);
		        intentTemp.putExtra("is_temperature", true);
		        intentTemp.putExtra("name", name);
		        Log.d(TAG, "Name == " + getResources().getString(R.string.bat_temp));
		        PendingIntent p = PendingIntent.getService(getApplicationContext(), mAppWidgetId, intentTemp, 0);
				views.setOnClickPendingIntent(R.id.widget_click_area, p);
				views.setOnClickPendingIntent(R.id.widget_image, p);
				break;
			default:
				break;
			}
			// Pushed once the tap action above is set; the generic block below is not for phone tiles.
			appWidgetManager.updateAppWidget(mAppWidgetId, views);
			editor.commit();
			setResult(RESULT_OK, resultValue);
			finish();
			return;
    	}
		
		if(((CustomSensorWidget) v).getIO().equals("input")) {
			String value = sensorList.get(((CustomSensorWidget) v).getId()).get("last_value_sensor");
			// A sensor with no reading shows the dash of its tile.
			if(value == null)
				value = "-";
			
			// An empty unit with raw 0 or 1 shows inactive or active, swapped for negated tiles.
			// Other unitless values go through as text. Values with a unit are rounded to the
			// tile's fixed decimals when fixed is not -1.
			if(((CustomSensorWidget) v).getUnit().equals("") && !value.equals("0") && !value.equals("1")) {
				views.setTextViewText(R.id.widget_value_tv, value);
			}
			else if(((CustomSensorWidget) v).getUnit().equals("") && value.equals("0")) {
				if(((CustomSensorWidget) v).getNegated()) {
					views.setTextViewText(R.id.widget_value_tv, getResources().getString(R.string.active));
					value = getResources().getString(R.string.active);
				}
				else {
					views.setTextViewText(R.id.widget_value_tv, getResources().getString(R.string.inactive));
					value = getResources().getString(R.string.inactive);
				}
			}
			else if(((CustomSensorWidget) v).getUnit().equals("") && value.equals("1")) {
				if(((CustomSensorWidget) v).getNegated()) {
					views.setTextViewText(R.id.widget_value_tv, getResources().getString(R.string.inactive));
					value = getResources().getString(R.string.inactive);
				}
				else {
					views.setTextViewText(R.id.widget_value_tv, getResources().getString(R.string.active));
					value = getResources().getString(R.string.active);
				}
			}
			else {
				if(fixed != -1) {
					float residualFloat = Float.parseFloat(value);
					BigDecimal residual = new BigDecimal(residualFloat);
					residual = residual.setScale(fixed, BigDecimal.ROUND_HALF_UP);
					value = residual.floatValue() + "";
				}
				views.setTextViewText(R.id.widget_value_tv, value);
			}
			// Recomputes the label with the same 9-plus-".." truncation used for the tile.
			String name;
			if(sensorList.get(((CustomSensorWidget) v).getId()).containsKey("name_sensor")) {
				name = sensorList.get(((CustomSensorWidget) v).getId()).get("name_sensor");
				if(name.length() > 10) {
					name = name.substring(0, 9) + "..";
				}
				views.setTextViewText(R.id.widget_name_tv, name);
			}
			else {
				name = sensorList.get(((CustomSensorWidget) v).getId()).get("id");
				if(name.length() > 10) {
					name = name.substring(0, 9) + "..";
				}
				views.setTextViewText(R.id.widget_name_tv, name);
			}
			views.setTextViewText(R.id.widget_unit_tv, ((CustomSensorWidget) v).getUnit());
	        Bitmap bitmap = ((BitmapDrawable)((CustomSensorWidget) v).getDrawable()).getBitmap();
	        views.setImageViewBitmap(R.id.widget_image, bitmap);
	        views.setTextViewText(R.id.widget_time_tv, sensorList.get(((CustomSensorWidget) v).getId()).get("last_call_sensor"));
			// Tapping the widget later starts UpdateService for this sensor.
			Intent intent = new Intent(this, UpdateService.class);
	        intent.putExtra("dev_id", deviceId);
	        intent.putExtra("sensor_id", ((CustomSensorWidget) v).getSensorId());
	        intent.putExtra("app_widget_id", mAppWidgetId);
	        intent.putExtra("name", name);
	        PendingIntent pi = PendingIntent.getService(getApplicationContext(), mAppWidgetId,intent, 0);
			views.setOnClickPendingIntent(R.id.widget_click_area, pi);
			views.setOnClickPendingIntent(R.id.widget_image, pi);
	        // Persists what the widget now shows, including the resolved active or inactive text,
	        // unit, name, last call time and image path.
	        FileAccess.saveWidgetInputState(this, mAppWidgetId, value, ((CustomSensorWidget) v).getUnit(), name, sensorList.get(((CustomSensorWidget) v).getId()).get("last_call_sensor"), ((CustomSensorWidget) v).getImgPath());
		}
		
		// The output tile is kept for initializeOutputConfig, and activityStarted 3 routes the
		// duration result there.
		if(((CustomSensorWidget) v).getIO().equals("output")) {
			cswOutput = ((CustomSensorWidget) v);
			startActivityForResult(new Intent(this, WidgetOutputConfig.class), 0);
			activityStarted = 3;
		}
		else {
			appWidgetManager.updateAppWidget(mAppWidgetId, views);
			SharedPreferences prefs = getSharedPreferences("lorvora_widget_prefs", MODE_PRIVATE);
			Editor editor = prefs.edit();
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			editor.putString("dev_id_" + mAppWidgetId, deviceId);
			editor.putString("io_" + mAppWidgetId, ((CustomSensorWidget) v).getIO());
			editor.putString("" + mAppWidgetId, ((CustomSensorWidget) v).getSensorId());
			editor.commit();
			setResult(RESULT_OK, resultValue);
			finish();
		}
	}
}
