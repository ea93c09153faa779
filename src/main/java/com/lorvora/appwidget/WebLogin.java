/*
 * Collects an email and password, checks that neither is empty, and sends them to the login
 * endpoint in a background task while a progress dialog is shown. onClick copies the field texts
 * into the email and password fields before starting the task. The task leaves its result in
 * response for onPostExecute, which runs on the UI thread. A response with all required fields is
 * written to preferences and ends the activity. A null response or a missing field shows the
 * wrong-login toast and keeps the screen open.
 */
package com.lorvora.appwidget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

/**
 * Login screen. On success it stores token, refresh_token, expires_token and email in
 * lorvora_widget_prefs, then finishes with RESULT_OK. SensorsWebView reads these keys.
 */
public class WebLogin extends SherlockActivity implements View.OnClickListener {
	
	public static final String TAG = "GSM_CONTROL";
	
	private View root;
	private JSONObject response;
	private TextView lorvoraDesc;
	private TextView lorvoraDesc2;
	private Button loginButton;
	private EditText emailField;
	private EditText passwordField;
	private String email;
	private String password;
	
	
	private void initWidgets() {
        lorvoraDesc = (TextView)findViewById(R.id.login_descr);
        lorvoraDesc2 = (TextView)findViewById(R.id.login_descr_2);
        root = findViewById(R.id.main_login_layout);

		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				 // hide the descriptions while the soft keyboard takes up the screen
				 int heightDiff = root.getRootView().getHeight() - root.getHeight();
				    if (heightDiff > 150) {
				        lorvoraDesc.setVisibility(View.INVISIBLE);
				        lorvoraDesc2.setVisibility(View.INVISIBLE);
				    } 
				    else
				    {
				        lorvoraDesc.setVisibility(View.VISIBLE);
				        lorvoraDesc2.setVisibility(View.VISIBLE);
				    }
			}
		});
		
		loginButton = (Button)findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        
        emailField = (EditText)findViewById(R.id.et_login);
        // Enter on the email field moves focus to the password field. The listener returns false,
        // so the key still reaches the field's own handling.
        emailField.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if((keyCode == KeyEvent.KEYCODE_ENTER)&&(event.getAction() == KeyEvent.ACTION_UP)) {
					passwordField.requestFocus();
				}
				return false;
			}
		});
        
        passwordField = (EditText)findViewById(R.id.et_password);
        passwordField.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on the password field only hides the soft keyboard; it does not start the
				// login.
				if((keyCode == KeyEvent.KEYCODE_ENTER)&&(event.getAction() == KeyEvent.ACTION_UP)) {
					InputMethodManager imm = (InputMethodManager)WebLogin.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
				}
				return false;
			}
		});
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_config_layout);
		initWidgets();
	}

	@Override
	public void onClick(View v) {
		
		email = emailField.getText().toString();
		password = passwordField.getText().toString();
		
        // If either field is empty, a hint toast is shown and no request is started.
        if(!email.equals("") && !password.equals("")) {
        	new Progress().execute("");
        } else {
			Toast.makeText(this, getResources().getString(R.string.type_login), Toast.LENGTH_SHORT).show();
		}
	}
	private class Progress extends AsyncTask<String, Void, Void> {

		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(WebLogin.this, "", getResources().getString(R.string.logging_in), false);
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(String... params) {
	
			try {
				// The login call runs off the UI thread, and onPostExecute reads its result from
				// the shared response field.
				response = NetworkAccess.getJSONObjectFromLogin(email, password, "/private/v1.5/login");
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(response != null) {
				try {
					SharedPreferences prefs = getSharedPreferences("lorvora_widget_prefs", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("token", response.getString("token"));
					// The server's code field is stored under refresh_token.
					editor.putString("refresh_token", response.getString("code"));
					// The server gives a lifetime in seconds, which is turned into an absolute
					// time: "3600" gives now plus 3,600,000 ms. It is stored as a decimal string
					// because SensorsWebView parses it with Long.valueOf.
					long expires = Integer.parseInt(response.getString("expires"))*1000L+System.currentTimeMillis();
					editor.putString("expires_token", expires+"");
					Log.d("GSM_CONTROL",response.getString("expires"));
					editor.putString("email", email);
					// commit writes synchronously on the UI thread, so the keys are in place
					// before RESULT_OK hands control back to SensorsWebView.
					editor.commit();
				} catch (JSONException e) {
					// If a JSON field is missing, nothing is committed and the login failed.
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrong_login), Toast.LENGTH_LONG).show();
					dialog.dismiss();
					return;
				}	
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrong_login), Toast.LENGTH_LONG).show();
			}
			// This closes the dialog on the null path and after success; the JSON-failure path
			// closes it itself before returning.
			dialog.dismiss();
		}
	}
}
