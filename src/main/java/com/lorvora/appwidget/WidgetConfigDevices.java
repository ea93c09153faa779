/*
 * Lets the user pick a device for a widget and returns its sensor id as the activity result.
 * onCreate starts the Progress task, which fetches the device list off the main thread and appends
 * an entry for this phone. It then either returns at once when the phone is the only entry, or
 * fills the dev_list view and waits for a tap. Each result carries "device_id" and
 * "multiple_devices", the latter telling whether a choice was offered.
 */
package com.lorvora.appwidget;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetConfigDevices extends SherlockActivity 
{
	public static final String TAG = "GSM_CONTROL";
	
	private ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devices_config_layout);
		new Progress().execute("");
	}
	
	/**
	 * Builds the row for this phone in the same key shape as the fetched entries: a fixed
	 * sensor_id of "111", the my_phone label and the build model wrapped in parentheses, so the
	 * adapter shows it like any other device.
	 */
	private HashMap<String, String> addPhoneToDevices()
	{
		HashMap<String, String> phoneHashMap=new HashMap<String, String>();
		phoneHashMap.put("sensor_id", "111");
		phoneHashMap.put("name_dev", getResources().getString(R.string.my_phone));
		String model_dev = Build.MODEL;
		phoneHashMap.put("model_dev", "("+model_dev+")");
		return phoneHashMap;
	}
	
	private class Progress extends AsyncTask<String, Integer, Void> 
	{
		ProgressDialog dialog;
		ArrayList<HashMap<String, String>> mylist;
		
		@Override
		protected void onPreExecute() 
		{
			dialog = ProgressDialog.show(WidgetConfigDevices.this, "", getResources().getString(R.string.dev_loading), false);
	    	dialog.setCancelable(true);
	    	dialog.show();
	    	super.onPreExecute();
		}
		@Override
		protected Void doInBackground(String... params) 
		{
			try 
			{
				// If initDevicesList returns null, the add below throws and lands in the catch
				// like any network failure.
				mylist = NetworkAccess.initDevicesList(WidgetConfigDevices.this);
				mylist.add(addPhoneToDevices());
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				// publishProgress hands the error to onProgressUpdate on the UI thread for the
				// Toast; cancel(true) then makes AsyncTask call onCancelled instead of
				// onPostExecute, which still dismisses the dialog.
				publishProgress(1);
				cancel(true);
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			if (values[0]==1) 
				Toast.makeText(WidgetConfigDevices.this, 
						getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
			super.onProgressUpdate(values);
		}
		@Override
		protected void onCancelled() 
		{
			dialog.dismiss();
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			dialog.dismiss();
			
			if (mylist != null)
			{
				// The phone entry is always appended, so a size of 1 means the fetch gave no
				// devices; the phone's id is then returned with multiple_devices false.
				if (mylist.size() == 1)
				{
					String deviceID = mylist.get(0).get("sensor_id");
					Log.d(TAG, "ID: "+deviceID);
					Intent intent = new Intent();
					intent.putExtra("multiple_devices", false);
					intent.putExtra("device_id", deviceID);
					setResult(RESULT_OK, intent);
					finish();
				}
				
				listView = (ListView) findViewById(R.id.dev_list);
				
				// Each row maps name_dev to list_tv_id and model_dev to list_tv_model, so both
				// maps need those keys.
				ListAdapter adapter = new SimpleAdapter(
						WidgetConfigDevices.this, mylist, R.layout.list_element,
						new String[] { "name_dev", "model_dev" }, 
						new int[] { R.id.list_tv_id, R.id.list_tv_model });
				
				listView.setAdapter(adapter);
				
				listView.setTextFilterEnabled(true);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id)
					{
						// The entry is read from the adapter, since text filtering may have
						// narrowed its list below mylist.
						@SuppressWarnings("unchecked")
						String deviceID = ((HashMap<String, String>) parent.getItemAtPosition(position)).get("sensor_id");
						Log.d(TAG, "ID: "+deviceID);
						Intent intent = new Intent();
						intent.putExtra("multiple_devices", true);
						intent.putExtra("device_id", deviceID);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		}
	}
	
}
