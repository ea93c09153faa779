/*
 * Drives a home-screen app widget provider that fills each widget instance from SharedPreferences
 * keys suffixed with its widget id. onUpdate reads each widget's "io" key. "input_phone" widgets
 * show the clock or the battery voltage or temperature on the calling thread. "input" and "output"
 * widgets are filled on new background threads that call NetworkAccess and fall back to state
 * saved through FileAccess. Those threads read and write the class's static fields, so each runs
 * between lock() and unlock(), a counter guarded by the class monitor. onReceive forces a full
 * refresh on any broadcast, and onDeleted clears per-widget flags and can stop the clock service.
 */
package com.lorvora.appwidget;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.math.BigDecimal;
import java.util.Calendar;

/*
 * Processes sensor updates
 */
public class WidgetProvider extends AppWidgetProvider {

  /**
   * Single log tag used by every log call in this class, including lock() and unlock().
   */
  public static final String TAG = "GSM_CONTROL";
  /**
   * Static state shared by all provider instances and worker threads; the input worker reads img,
   * value, units, name, time and imgPath right after NetworkAccess.getSensorData returns true, and
   * rewrites value when rounding.
   */
  public static Drawable img;
  public static String value = "";
  public static String units = "";
  public static String name = "";
  public static String time = "";
  public static String imgPath;
  /**
   * Decimal places for the input value; -1 skips rounding, so a value of "3.14159" with fixed 2 is
   * shown as "3.14".
   */
  public static int fixed;
  // Semaphore
  public static int lock = 0;

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "Received force update");
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    // Looks up every instance of this provider, not just the ones named in the intent, so every
    // widget is refreshed whatever broadcast arrived.
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
    onUpdate(context, appWidgetManager, appWidgetIds);
    // The base class still dispatches the standard widget actions to onUpdate, onDeleted and the
    // other callbacks, so an update broadcast runs onUpdate here and again through super.
    super.onReceive(context, intent);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    // Per-widget keys are "<flag>_<appWidgetId>".
    SharedPreferences prefs = context.getSharedPreferences("lorvora_widget_prefs",
        Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    Context c = context.getApplicationContext();
    ComponentName provider = new ComponentName(c, WidgetProvider.class);
    // Ids still registered with the host are counted below to decide whether any clock widget
    // remains.
    int[] registeredIds = AppWidgetManager.getInstance(c).getAppWidgetIds(
        provider);
    int clockCounter = 0;
    // Counts registered widgets whose "is_clock" flag is still true; the clock service is stopped
    // only when this count is zero.
    for (int appWidgetId : registeredIds) {

      if (prefs.getBoolean("is_clock" + "_" + appWidgetId, false)) {
        clockCounter++;
        Log.d(TAG, "Clock counter == " + clockCounter);
      }
    }
    // Only the ids being deleted have their flags reset to false, so a later lookup for a reused
    // id reads the type as unset.
    for (int appWidgetId : appWidgetIds) {

      if (prefs.getBoolean("is_clock" + "_" + appWidgetId, false)) {
        Log.d(TAG, "Clock widget deleted");
        editor.putBoolean("is_clock" + "_" + appWidgetId, false);
        // commit writes synchronously, so the flag is cleared before the next check or a later
        // onUpdate reads it.
        editor.commit();
        if (clockCounter == 0) {
          Intent clock = new Intent(context, ClockService.class);
          context.stopService(clock);
        }
      }
      if (prefs.getBoolean("is_voltage" + "_" + appWidgetId, false)) {
        Log.d(TAG, "Battery voltage widget deleted");
        editor.putBoolean("is_voltage" + "_" + appWidgetId, false);
        editor.commit();
      }
      if (prefs.getBoolean("is_temperature" + "_" + appWidgetId, false)) {
        Log.d(TAG, "Battery temperature widget deleted");
        editor.putBoolean("is_temperature" + "_" + appWidgetId, false);
        editor.commit();
      }

    }
    super.onDeleted(context, appWidgetIds);
  }

  @Override
  public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {

    Log.d(TAG, "onUpdate()");
    // Each id is handled on its own; ids whose "io" key is empty or unknown match no branch and
    // their views are left as they were.
    final int N = appWidgetIds.length;

    // Preform this loop procedure for each Widget that belongs to this provider
    for (int i = 0; i < N; i++) {
      final int appWidgetId = appWidgetIds[i];
      final SharedPreferences prefs = context.getSharedPreferences(
          "lorvora_widget_prefs", Context.MODE_PRIVATE);
      final String deviceId = prefs.getString("dev_id" + "_" + appWidgetId, "");
      // The sensor id is stored under the bare widget id, with no prefix.
      final String sensorId = prefs.getString("" + appWidgetId, "");
      String sensorIO = prefs.getString("io" + "_" + appWidgetId, "");
      Log.d(TAG, "Sensor ID: " + sensorId);

      // Phone widgets are built on the calling thread with one RemoteViews; if several type flags
      // are set, each block pushes the shared views in turn and the last push is what shows.
      if (sensorIO.equals("input_phone")) {

        final RemoteViews views = new RemoteViews(context.getPackageName(),
            R.layout.widget_layout);
        // Clock widget: time of day in the value field, the date in the name field, the weekday in
        // the unit field and a blank image, with the clock view made visible.
        if (prefs.getBoolean("is_clock" + "_" + appWidgetId, false)) {
          Calendar calendar = Calendar.getInstance();
          String time = Time.showTime(
              calendar.get(Calendar.HOUR_OF_DAY),
              calendar.get(Calendar.MINUTE));
          String day = Time.getWeekDay(context);
          Drawable img = context.getResources().getDrawable(R.drawable.blank);
          views.setTextViewText(R.id.widget_value_tv, time); // time
          views.setTextViewText(R.id.widget_name_tv, Time.getDate()); // date
          views.setTextViewText(R.id.widget_unit_tv, day);
          views.setInt(R.id.widget_clock, "setVisibility", View.VISIBLE);
          // The cast only works if the drawable resource decodes to a BitmapDrawable; other
          // drawable types would throw here.
          Bitmap bm = ((BitmapDrawable) img).getBitmap();
          views.setImageViewBitmap(R.id.widget_image, bm);

          // The clock service is restarted here whenever a refresh finds it missing, so a stopped
          // service comes back on the next update.
          if (!isClockServiceRunning(context)) {

            Log.d(TAG, "Clock service should be running, but it's not");
            Intent clockIntent = new Intent(context, ClockService.class);
            clockIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            clockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(clockIntent);
          }
          appWidgetManager.updateAppWidget(appWidgetId, views); // parameter is
                                                                // a view
        }

        if (prefs.getBoolean("is_voltage" + "_" + appWidgetId, false)) {

          Drawable img = context.getResources().getDrawable(R.drawable.volts);

          // Registering with a null receiver only returns the last sticky battery broadcast; no
          // receiver is left registered.
          Intent batteryIntent = context.getApplicationContext()
              .registerReceiver(null,
                  new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
          float volts = batteryIntent.getIntExtra(
              BatteryManager.EXTRA_VOLTAGE, 0);
          // The voltage extra is in millivolts; 4123 becomes 4.123, which the two-place HALF_UP
          // scale turns into 4.12 and then the string "4.12".
          volts = volts / 1000;
          BigDecimal bigDecimal = new BigDecimal(volts);
          bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
          String value = bigDecimal.floatValue() + "";
          Calendar calendar = Calendar.getInstance();
          String time = Time.showTime(
              calendar.get(Calendar.HOUR_OF_DAY),
              calendar.get(Calendar.MINUTE));
          views.setTextViewText(R.id.widget_value_tv, value);
          views.setTextViewText(R.id.widget_unit_tv, "V");
          views.setTextViewText(R.id.widget_name_tv, context.getResources()
              .getString(R.string.b_v));
          views.setTextViewText(R.id.widget_time_tv, time);
          Bitmap bm = ((BitmapDrawable) img).getBitmap();
          views.setImageViewBitmap(R.id.widget_image, bm);

          Intent updateWidget = new Intent(context, UpdatePhoneWidgets.class);
          updateWidget.putExtra("dev_id", deviceId);
          updateWidget.putExtra("sensor_id", sensorId);
          updateWidget.putExtra("app_widget_id", appWidgetId);
          updateWidget.putExtra("is_voltage", true);
          updateWidget.putExtra("name", sensorId);

          Log.d(TAG, "Name == " + context.getResources().getString(R.string.bat_volt));

          // Using the widget id as request code keeps one distinct PendingIntent per widget; with
          // flags 0 an existing match keeps its earlier extras.
          PendingIntent p = PendingIntent.getService(
              context.getApplicationContext(), appWidgetId, updateWidget, 0);
          views.setOnClickPendingIntent(R.id.widget_click_area, p);
          views.setOnClickPendingIntent(R.id.widget_image, p);

          appWidgetManager.updateAppWidget(appWidgetId, views); // parameter is
                                                                // a view
        }

        if (prefs.getBoolean("is_temperature" + "_" + appWidgetId, false)) {

          Drawable img = context.getResources().getDrawable(
              R.drawable.temperature);

          Intent batteryIntent = context.getApplicationContext()
              .registerReceiver(null,
                  new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
          float temperature = batteryIntent.getIntExtra(
              BatteryManager.EXTRA_TEMPERATURE, 0);
          // The temperature extra is in tenths of a degree Celsius, so 312 is shown as 31.2.
          temperature = temperature / 10;
          Calendar calendar = Calendar.getInstance();
          String time = Time.showTime(
              calendar.get(Calendar.HOUR_OF_DAY),
              calendar.get(Calendar.MINUTE));
          views.setTextViewText(R.id.widget_value_tv, temperature + "");
          views.setTextViewText(R.id.widget_unit_tv, "°C");
          views.setTextViewText(R.id.widget_name_tv, context.getResources()
              .getString(R.string.b_t));
          views.setTextViewText(R.id.widget_time_tv, time);
          Bitmap bm = ((BitmapDrawable) img).getBitmap();
          views.setImageViewBitmap(R.id.widget_image, bm);

          Intent updateWidget = new Intent(context, UpdatePhoneWidgets.class);
          updateWidget.putExtra("dev_id", deviceId);
          updateWidget.putExtra("sensor_id", sensorId);
          updateWidget.putExtra("app_widget_id", appWidgetId);
          updateWidget.putExtra("is_temperature", true);
          updateWidget.putExtra("name", sensorId);

          Log.d(TAG, "Name == " + context.getResources().getString(R.string.bat_temp));

          PendingIntent p = PendingIntent.getService(
              context.getApplicationContext(), appWidgetId, updateWidget, 0);
          views.setOnClickPendingIntent(R.id.widget_click_area, p);
          views.setOnClickPendingIntent(R.id.widget_image, p);

          appWidgetManager.updateAppWidget(appWidgetId, views); // parameter is
                                                                // a view
        }

      }

      // Network-backed input widgets are filled on a new thread per widget so the network call
      // runs off the calling thread.
      if (sensorIO.equals("input")) {

        Log.d(TAG, "SensorIO == input");
        new Thread(new Runnable() {

          @Override
          public void run() {

            try {
              // Held from the network call until the views are pushed, so no other holder of the
              // lock touches the shared static fields in between.
              lock();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            try {
              boolean widgetDataExtracted = NetworkAccess.getSensorData(
                  deviceId, sensorId, context);

              RemoteViews views = new RemoteViews(context.getPackageName(),
                  R.layout.widget_layout);

              if (widgetDataExtracted) {

                if (!"".equals(value)) {
                  Log.d(TAG, "Value is not null");
                  // The "-.--" placeholder is skipped because Float.parseFloat would throw on it.
                  if (fixed != -1 && !value.equals("-.--")) { // if fixed value is set - round the
                                        // value
                    // to the requested precision
                    float finalValue = Float.parseFloat(value); // make float
                                                                // value of
                                                                // current
                                                                // value
                    BigDecimal bigDecimal = new BigDecimal(finalValue); // make
                                                                        // new
                                                                        // bigdecimal
                                                                        // value
                    bigDecimal = bigDecimal.setScale(fixed, // fixed - number of
                                                            // numbers after coma
                        BigDecimal.ROUND_HALF_UP);
                    // Writes the rounded text back into the shared field, which is then displayed
                    // and saved below.
                    value = bigDecimal.floatValue() + ""; // value => formatted
                  }
                  views.setTextViewText(
                      R.id.widget_value_tv, value);
                }

                // NetworkAccess.oldData marks a stale reading, which is drawn in gray instead of
                // black.
                if (NetworkAccess.oldData) { // old timestamp? gray color : black
                                             // color
                  views.setTextColor(R.id.widget_value_tv, Color.GRAY);
                } else {
                  views.setTextColor(R.id.widget_value_tv, Color.BLACK);
                }
                views.setTextViewText(
                    R.id.widget_unit_tv, units);
                views.setTextViewText(
                    R.id.widget_name_tv, name);

                if (img != null) { // if there is an icon
                  Log.d(TAG, "Image is not null");
                  Bitmap bm = ((BitmapDrawable) img).getBitmap();
                  views.setImageViewBitmap(R.id.widget_image, bm);
                }
                views.setTextViewText(
                    R.id.widget_time_tv, time);

                // Saved so that a later failed fetch can restore the last good values through
                // getSavedWidgetInputState.
                FileAccess.saveWidgetInputState(context, appWidgetId,
                    value, units, name, time, imgPath);

              }

              else {
                // On a failed fetch the views are filled from the state saved for this widget id
                // instead of the static fields.
                FileAccess.getSavedWidgetInputState(context, views,
                    appWidgetId);
              }

              // Tapping the widget or its image starts UpdateService for this widget with the
              // device, sensor and name.
              Intent updateWidget = new Intent(context, UpdateService.class);
              updateWidget.putExtra("dev_id", deviceId);
              updateWidget.putExtra("sensor_id", sensorId);
              updateWidget.putExtra("app_widget_id", appWidgetId);
              updateWidget.putExtra("name", name);

              Log.d(TAG, "Name == " + name);

              PendingIntent p = PendingIntent.getService(
                  context.getApplicationContext(), appWidgetId, updateWidget, 0);
              views.setOnClickPendingIntent(R.id.widget_click_area, p);
              views.setOnClickPendingIntent(R.id.widget_image, p);

              appWidgetManager.updateAppWidget(appWidgetId, views);
            } finally {
              // Released also when the worker fails, so that later workers do not wait forever.
              unlock();
            }
          }
        }).start();

      }

      // Output widgets are also filled on their own thread per widget under the same lock, since
      // they read the shared name field.
      if (sensorIO.equals("output")) {

        new Thread(new Runnable() {

          @Override
          public void run() {

            try {
              lock();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            try {
              Log.d(TAG, "SensorIO == output");

              RemoteViews views = new RemoteViews(context.getPackageName(),
                  R.layout.widget_layout);
              // -2 is the default when no seconds are stored for this widget.
              int seconds = prefs.getInt("seconds_" + appWidgetId, -2);
              // -1 and every positive or missing value show the turn-on label; only 0 shows
              // turn-off.
              switch (seconds) {
              case -1:
                views.setTextViewText(R.id.widget_value_tv, context
                    .getResources().getString(R.string.turn_on));
                break;
              case 0:
                views.setTextViewText(R.id.widget_value_tv, context
                    .getResources().getString(R.string.turn_off));
                break;
              default:
                views.setTextViewText(R.id.widget_value_tv, context
                    .getResources().getString(R.string.turn_on));
                break;
              }
              String time = "";
              // Positive seconds become a duration label: 45 gives "45s", 60 still gives "60s",
              // and 125 counts steps at 60 and 120 to give "2m+".
              if (seconds > 0) {
                time += seconds + "s";
                if (seconds > 60) {
                  int minutes = 0;
                  for (int i = 60; i < seconds; i += 60) {
                    minutes++;
                  }
                  time = minutes + "m+";
                }
              }

              // On success the name comes from the shared static field and is saved per widget;
              // otherwise the saved name is restored.
              boolean widgetDataExtracted = NetworkAccess
                  .getOutputName(deviceId, sensorId, context);
              if (widgetDataExtracted) {
                views.setTextViewText(R.id.widget_name_tv,
                    name);
                FileAccess.saveWidgetOutputState(context,
                    appWidgetId, name);

              }

              else {
                FileAccess.getSavedWidgetOutputState(context,
                    views, appWidgetId);
              }

              // The power button image is set on every refresh whatever the fetch result.
              views.setImageViewResource(R.id.widget_image,
                  R.drawable.widget_power_button);
              views.setTextViewText(R.id.widget_time_tv, time);
              Intent updateWidget = new Intent(context,
                  SensorOutputListener.class);
              // The seconds value goes to SensorOutputListener with the device, sensor and widget
              // ids when the widget is tapped.
              updateWidget.putExtra("seconds",
                  prefs.getInt("seconds_" + appWidgetId, -2));
              updateWidget.putExtra("dev_id", deviceId);
              updateWidget.putExtra("sensor_id", sensorId);
              updateWidget.putExtra("app_widget_id", appWidgetId);
              // FLAG_UPDATE_CURRENT puts the seconds just read into an existing PendingIntent.
              PendingIntent p = PendingIntent.getService(
                  context.getApplicationContext(), appWidgetId, updateWidget,
                  PendingIntent.FLAG_UPDATE_CURRENT);
              views.setOnClickPendingIntent(R.id.widget_click_area, p);
              views.setOnClickPendingIntent(R.id.widget_image, p);

              Log.d(TAG, sensorId);
              appWidgetManager.updateAppWidget(appWidgetId, views);
            } finally {
              // Released also when the worker fails, so that later workers do not wait forever.
              unlock();
            }
          }
        }).start();

      }
    }
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  /**
   * Scans the services the system reports as running and compares class names with ClockService.
   */
  private boolean isClockServiceRunning(Context context) {
    ActivityManager manager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
    // Integer.MAX_VALUE asks for every running service, so a match anywhere in the list is found.
    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (ClockService.class.getName().equals(
          service.service.getClassName()))
        return true;
    }
    return false;
  }

  /**
   * Synchronized on the class, which every provider instance and UpdateService share: the caller
   * waits until no other holder is counted, then takes the lock.
   */
  static synchronized void lock() throws InterruptedException {
    // Waits in a loop on the class monitor, released by the notifyAll in unlock, and checks again
    // after each wake-up, since other waiters may take the lock first.
    while (lock > 0) {
      Log.d(TAG, "lock wait");
      WidgetProvider.class.wait();
    }
    Log.d(TAG, "locked");
    // Only reached when the count is not positive, so the count is raised to one holder.
    lock++;
  }

  static synchronized void unlock() {
    Log.d(TAG, "unlocked");
    // Lowers the count even when lock() was interrupted, since both workers reach unlock() through
    // finally.
    lock--;
    // Wakes every waiter; each one checks the count again, so only one goes ahead.
    WidgetProvider.class.notifyAll();
  }

}
