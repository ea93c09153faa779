/*
 * Collects an email and password, logs in against the remote service and keeps the returned
 * credentials for the widget. onCreate lays out the screen and initWidgets wires the buttons, the
 * keyboard handling and a layout listener; onClick either starts the Progress task for a login or
 * returns a demo result at once. Progress shares the email, password and response fields with the
 * activity: doInBackground fills response, and onPostExecute saves it to shared preferences and
 * finishes with RESULT_OK, or shows wrong_login and leaves the screen open for another try.
 */
package com.lorvora.appwidget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetConfigLogin extends SherlockActivity implements View.OnClickListener
{
	public static final String TAG = "GSM_CONTROL";
	private String email;
	private String password;
	private JSONObject response;
	private Button demoButton;
	private Button loginButton;
	private EditText emailField;
	private EditText passwordField;
	private TextView lorvoraDesc;
	private TextView lorvoraDesc2;
	private TextView dontHaveDevice;
	
	private View root;
	
	private void initWidgets()
	{
		demoButton = (Button) findViewById(R.id.demo_button);
		demoButton.setVisibility(View.VISIBLE);
		demoButton.setOnClickListener(this);
		
		lorvoraDesc = (TextView) findViewById(R.id.login_descr);
		lorvoraDesc2 = (TextView) findViewById(R.id.login_descr_2);
		dontHaveDevice = (TextView) findViewById(R.id.account_demo_tv);
		
		// Hide the descriptions and the demo widgets while the virtual keyboard is shown.
		// If it is not shown, reset the visibility of the hidden widgets.
		root = findViewById(R.id.main_login_layout);
		// The listener runs on every layout pass, so the visibility follows the keyboard as it
		// opens and closes.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
			public void onGlobalLayout()
			{
	            // The difference is the height the window gives up outside the login layout; with
	            // a 1280-pixel root view and an 800-pixel layout it is 480, above 150, so the
	            // extra widgets are hidden.
	            int heightDiff = root.getRootView().getHeight() - root.getHeight();
	            if (heightDiff > 150) // if more than 150 pixels, its probably a keyboard
	            {
	            	lorvoraDesc.setVisibility(View.INVISIBLE);
	            	lorvoraDesc2.setVisibility(View.INVISIBLE);
	            	demoButton.setVisibility(View.INVISIBLE);
	            	dontHaveDevice.setVisibility(View.INVISIBLE);
	            }
	            else
	            {
	            	lorvoraDesc.setVisibility(View.VISIBLE);
	            	lorvoraDesc2.setVisibility(View.VISIBLE);
	            	demoButton.setVisibility(View.VISIBLE);
	            	dontHaveDevice.setVisibility(View.VISIBLE);
	            }
			}
		});
		
		loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(this);
		
		// Attach to email edit text an OnKeyListener to skip to the next edit text (password) if "Next" (Enter) is pressed while email is selected.
		emailField = (EditText) findViewById(R.id.et_login);
		// The listener refers to passwordField, which is assigned further down; this works because
		// the listener only runs on a key event, after initWidgets has finished.
		emailField.setOnKeyListener(new View.OnKeyListener() 
		{
			@Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) 
		    {
		        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) 
		        {
		            passwordField.requestFocus();
		        }
		        // Returning false lets the EditText also handle the key in its usual way.
		        return false;
		    }
		});
		
		passwordField = (EditText) findViewById(R.id.et_password);
		passwordField.setOnKeyListener(new View.OnKeyListener() 
		{
			@Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) 
		    {
		        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) 
		        {
		        	// Close the virtual keyboard when the "Done" (Enter) is pressed
		        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		        }
		        return false;
		    }
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_config_layout);
		initWidgets();
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.login_button:
					email = emailField.getText().toString();
					password = passwordField.getText().toString();
					// Both fields must be non-empty before any network call is made; otherwise
					// only the type_login hint is shown.
					if (email.equals("")||password.equals(""))
					{
						Toast.makeText(this, getResources().getString(R.string.type_login), Toast.LENGTH_SHORT).show();
					}
					else
						new Progress().execute("");
				break;
				
			case R.id.demo_button:
					// The demo path stores no credentials and returns RESULT_OK with a "demo"
					// extra set to true.
					Intent intent = new Intent();
					intent.putExtra("demo", true);
					setResult(RESULT_OK, intent);
					finish();
					break;
			default:
				break;
		}
	}
	
	private class Progress extends AsyncTask<String, Void, Void>
	{
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() 
		{
			// setCancelable(true) lets the user dismiss the dialog with back; no cancel listener
			// is set, so the task keeps running.
			dialog = ProgressDialog.show(WidgetConfigLogin.this, "", getResources().getString(R.string.logging_in), false);
	    	dialog.setCancelable(true);
	    	dialog.show();
	    	super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... urls) 
		{
			try 
			{
				// Runs off the main thread; if it throws InvalidKeyException or
				// NoSuchAlgorithmException, the trace is printed and response is left as it was
				// for onPostExecute to read.
				response = NetworkAccess.getJSONObjectFromLogin(email, password, "/private/v1.5/login");
			} 
			catch (InvalidKeyException e) 
			{
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) 
			{
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onCancelled() 
		{
			// Called instead of onPostExecute when the task is cancelled, so the dialog is closed
			// on that path too.
			dialog.dismiss();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			if(response!=null)
			{
				try 
				{
					// Token, refresh code, expiry and email go to the private
					// "lorvora_widget_prefs" file. All values are stored as strings.
					SharedPreferences settings = getSharedPreferences("lorvora_widget_prefs", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("token", response.getString("token"));
					editor.putString("refresh_token", response.getString("code"));
					// expires is read as seconds and turned into an absolute time in milliseconds:
					// "3600" gives 3600 * 1000 = 3,600,000 added to currentTimeMillis. The 1000L
					// keeps the product in long arithmetic, so large values do not overflow int.
					long expiretime = Integer.parseInt(response.getString("expires"))*1000L + System.currentTimeMillis();
					editor.putString("expires_token", ""+expiretime);
					Log.d(TAG, ""+expiretime);
					editor.putString("email", email);
					// commit writes the values synchronously before the activity finishes.
					editor.commit();
				} 
				catch (JSONException e) 
				{
					// A reply without token, code or expires, such as an error object, is a
					// failed login: nothing was stored.
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrong_login), Toast.LENGTH_LONG).show();
					dialog.dismiss();
					return;
				}
				// Reached only after every value was stored; the result carries no extras.
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrong_login), Toast.LENGTH_LONG).show();
			}
			// Dismisses the dialog on both the success and the null-response paths; the JSON error
			// path dismisses it itself before returning.
			dialog.dismiss();
		}
	}
}
