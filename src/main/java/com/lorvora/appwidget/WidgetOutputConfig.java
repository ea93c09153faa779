/*
 * Asks how an output should be switched and returns the answer as a "seconds" string extra. The
 * first list row opens a NumberPickerDialog whose value comes back through onNumberSet, the second
 * returns "-1" to activate indefinitely and the third returns "0" to deactivate. Back returns
 * RESULT_CANCELED.
 */
package com.lorvora.appwidget;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.michaelnovakjr.numberpicker.NumberPickerDialog;

public class WidgetOutputConfig extends SherlockActivity implements NumberPickerDialog.OnNumberSetListener
{
	public static final String TAG = "GSM_CONTROL";
	
	private ListView listView;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.output_config_layout);
		
		listView = (ListView) findViewById(R.id.sensor_config_lv);
		
		String[] values = new String[] 
				{ 
					getResources().getString(R.string.pick_seconds),
					getResources().getString(R.string.activate_indefinitely), 
					getResources().getString(R.string.deactivate) 
				};

		ArrayAdapter<String> adapter;
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice,
				android.R.id.text1, values);

		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {

				Intent intent;
				// position follows the order of the values array, so reordering the strings
				// changes which action each row runs.
				switch (position) 
				{
				case 0:
					createPickerDialog();
					break;
				case 1:
					intent = new Intent();
					intent.putExtra("seconds", "-1");
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 2:
					intent = new Intent();
					intent.putExtra("seconds", "0");
					setResult(RESULT_OK, intent);
					finish();
					break;
				default:
					break;
				}
				
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The result is set to RESULT_CANCELED before super handles the key, so the caller gets no
		// seconds extra.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	private void createPickerDialog()
	{
		NumberPickerDialog pick = new NumberPickerDialog(this, 
				-1, 3);
		pick.setTitle(getString(R.string.pick_sec));
		// The listener is this activity, so a confirmed value ends in onNumberSet.
		pick.setOnNumberSetListener(this);
		pick.show();
		// Reset the NumberPicker's button's properties if its below API 14
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// button1 and button2 are the dialog's positive and negative buttons; they are looked
			// up after show() so that the dialog's views exist.
			Button b = (Button)pick.findViewById(android.R.id.button1);
			b.setGravity(Gravity.CENTER);
			b.setBackgroundResource(R.drawable.btn_default_holo_light);
			b = (Button)pick.findViewById(android.R.id.button2);
			b.setGravity(Gravity.CENTER);
			b.setBackgroundResource(R.drawable.btn_default_holo_light);
		}
	}
	
	public void onNumberSet(int selectedNumber) 
	{
		Log.d(TAG, "Number: "+selectedNumber);
		Intent intent = new Intent();
		// The number is sent as a string, like the "-1" and "0" of the list rows, so all three
		// paths share one extra type.
		intent.putExtra("seconds", selectedNumber+"");
		setResult(RESULT_OK, intent);
		finish();
	}
	
}
