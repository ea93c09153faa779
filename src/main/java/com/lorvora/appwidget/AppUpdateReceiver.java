/*
 * Turns any broadcast it receives, without checking its action, into a new
 * "com.lorvora.force_update" broadcast that carries a boolean extra of the same name set to true.
 */
package com.lorvora.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppUpdateReceiver extends BroadcastReceiver {
	public final static String TAG = "GSM_CONTROL";
	
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "AppUpdateReceiver");
		
		// ask the widgets to refresh themselves
		Intent msgIntent = new Intent ("com.lorvora.force_update");
		msgIntent.putExtra("com.lorvora.force_update", true);
		context.sendBroadcast(msgIntent);
	}
}
