package com.lorvora.appwidget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows the sensor web panel after putting the stored email and token into a cookie. With no
 * stored token it opens WebLogin first.
 */
public class SensorsWebView extends SherlockActivity {
	public static final String TAG = "GSM_CONTROL";
	
	private SharedPreferences prefs;
	private long expires;
	private boolean actStarted;
	
	private WebView webView;
	private ProgressBar progress;
	/**
	 * Lock count: 0 means free. Each token refresh under way counts one; lock() waits while it is
	 * above zero, and unlock() lowers it and wakes all waiters.
	 */
	private int lock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_layout);
		
		// Only the first CookieRunnable run loads the panel page. Later runs only replace the
		// cookie.
		actStarted = true;
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_CANCELED) {
			finish();
		} else {
			init();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void init() {
		prefs = getSharedPreferences("lorvora_widget_prefs", MODE_PRIVATE);
		if(!prefs.contains("token")) {
			startActivityForResult(new Intent(this, WebLogin.class), RESULT_CANCELED);
		} else { 
			// expires_token is an absolute time in epoch milliseconds, written by WebLogin. If it
			// is missing it parses as 0, which always counts as due for refresh.
			expires = Long.valueOf(prefs.getString("expires_token", "0"));
			// The refresh starts 300000 ms (5 minutes) before expiry, not only after it.
			if(System.currentTimeMillis() > expires - 300000) { //5min
				new Progress().execute("");
			}
			getSherlock().getActionBar().hide();
			progress = (ProgressBar) findViewById(R.id.web_progress);
			
			webView = (WebView) findViewById(R.id.sensor_web_view);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					progress.setVisibility(View.VISIBLE);
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {

					super.onPageFinished(view, url);
					progress.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

					super.onReceivedError(view, errorCode, description, failingUrl);
					progress.setVisibility(View.INVISIBLE);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					Log.d(TAG, url);
					// The same 5-minute check runs before every navigation inside the WebView.
					if(System.currentTimeMillis() > expires - 300000) {
						new Progress().execute("");
						new Thread(new CookieRunnable()).start();
					}
					return super.shouldOverrideUrlLoading(view, url);
				}
				
			});
			new Thread(new CookieRunnable()).start();
		}
	}

	/**
	 * This lock is not reentrant. Calling lock() again before unlock() waits forever, even on the
	 * same thread.
	 */
	private synchronized void lock() throws InterruptedException {
		while(lock > 0) {
			Log.d(TAG, "lock wait");
			wait();
		}
		Log.d(TAG, "locked");
		lock++;
	}
	
	/**
	 * Each call must match exactly one earlier lock().
	 */
	private synchronized void unlock() {
		Log.d(TAG, "unlocked");
		lock--;
		notifyAll();
	}
	
	/**
	 * Clears the session cookies, then sets the psuser cookie as the quoted "email$$$token" for
	 * the panel host. This runs off the UI thread, after any refresh under way has ended.
	 */
	private class CookieRunnable implements Runnable {

		@Override
		public void run() {

			try {
				lock();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Re-read the stored expiry so the next check uses the value saved after a refresh.
			expires = Long.valueOf(prefs.getString("expires_token", "0"));
			unlock();
			String email = prefs.getString("email", "");
			String token = prefs.getString("token", "");
			try {
				CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(webView.getContext());
				cookieSyncManager.startSync();
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				cookieManager.removeSessionCookie();
				// The pause gives the session-cookie removal time to finish before the new cookie
				// is set.
				SystemClock.sleep(1000);
				cookieManager.setCookie("https://panel.sensorhub.example", "psuser=\"" + email + "$$$" + token + "\";path=/");
				cookieSyncManager.sync();
				// If the network is down, the page is not loaded, but the flag is still cleared.
				if(actStarted) {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			         if (networkInfo != null && networkInfo.isConnected()) {
			             // WebView may only be called on the UI thread.
			             runOnUiThread(new Runnable() {
			             	public void run() {
			             		webView.loadUrl("https://panel.sensorhub.example/_android");
			             	}
			             });
			         }
					actStarted = false;
				}
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
	}

	/**
	 * Counts itself into the lock on the UI thread, without waiting there, and releases it only
	 * after the refresh returns or fails. Any lock() caller therefore waits for the refresh.
	 */
	private class Progress extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			synchronized (SensorsWebView.this) {
				lock++;
			}
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				NetworkAccess.refreshToken(SensorsWebView.this, "/private/v1.5/refresh_token");
			} finally {
				unlock();
			}
			return null;
		}
		
	}

}
