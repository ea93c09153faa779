/*
 * Drives the sensor panel activity through sign-in and checks that its WebView loads the panel's
 * _android address with a psuser cookie that holds the email and the token saved in
 * lorvora_widget_prefs. It then writes an expiry of "0" and relaunches the panel, expecting a new
 * token, a later expiry and the output name "Gate". Finally, with a fake hub holding its answer,
 * it checks that launching the panel and tapping a link do not wait for the refresh.
 */
package com.lorvora.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPanelTest {

	/**
	 * As an ExternalResource, the hub rule's setup and teardown run around each test.
	 */
	@Rule
	public ExternalResource hub = Phone.hubStandIn();

	@Test
	public void panelSignsInSetsCookieAndRefreshesExpiredToken() throws Exception {
		SensorsWebView panel = Robolectric.buildActivity(SensorsWebView.class).setup().get();
		// The activity from next(panel) is signed in first, and only then handed back to the
		// panel.
		Phone.back(panel, Phone.signIn(Phone.next(panel)));
		WebView web = (WebView) panel.findViewById(R.id.sensor_web_view);
		Phone.await(() -> "https://panel.sensorhub.example/_android".equals(shadowOf(web).getLastLoadedUrl()));
		SharedPreferences prefs = Phone.app().getSharedPreferences("lorvora_widget_prefs", 0);
		String token = prefs.getString("token", "");
		// The cookie value is quoted and joins the email and token with "$$$", so a new token
		// would no longer match.
		assertTrue(CookieManager.getInstance().getCookie("https://panel.sensorhub.example")
				.contains("psuser=\"demo@example.com$$$" + token + "\""));

		// commit() writes synchronously, so the relaunch below already sees this expiry; "0" lies
		// before any currentTimeMillis().
		prefs.edit().putString("expires_token", "0").commit();
		Robolectric.buildActivity(SensorsWebView.class).setup();
		Phone.await(() -> !token.equals(prefs.getString("token", "")));
		// The new expiry must lie more than 3,000,000 ms (50 minutes) ahead.
		assertTrue(Long.parseLong(prefs.getString("expires_token", "0")) > System.currentTimeMillis() + 3000000);
		assertTrue(NetworkAccess.getOutputName("2002", "out2", Phone.app()));
		assertEquals("Gate", WidgetProvider.name);

		// a slow refresh keeps neither the opening panel nor a tapped link waiting
		prefs.edit().putString("expires_token", "0").commit();
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer slow = Phone.fakeHub(answer, "{}");
		long start = System.currentTimeMillis();
		WebView again = (WebView) Robolectric.buildActivity(SensorsWebView.class).setup().get().findViewById(R.id.sensor_web_view);
		shadowOf(again).getWebViewClient().shouldOverrideUrlLoading(again, "https://panel.sensorhub.example/sensors");
		// The hub is still holding its answer here, so finishing within 5000 ms shows that neither
		// setup() nor the link tap blocked on it.
		assertTrue(System.currentTimeMillis() - start < 5000);
		answer.countDown();
		// Once the held call is released, the panel still ends on the _android page.
		Phone.await(() -> "https://panel.sensorhub.example/_android".equals(shadowOf(again).getLastLoadedUrl()));
		slow.stop(0);
	}
}
