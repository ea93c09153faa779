/*
 * Test helper that acts as everything around the app: the home screen through Robolectric's
 * AppWidgetManager shadow, the battery broadcast, the user's typing and taps, and the hub server.
 * startHub runs a Python stub whose first output line is its port and points the app's
 * sensorhub.url property at it, while fakeHub serves one fixed JSON answer from an in-process
 * HttpServer. The activity helpers follow startActivityForResult: next starts the child a parent
 * asked for, and back hands the child's result to the parent, so tests call them in that order.
 * await idles the main looper between checks so that work the app's threads post there gets run.
 */
package com.lorvora.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Plays the phone around the app in tests: home screen, battery, the user's taps, the hub server. */
final class Phone {
	/**
	 * Shared by startHub, stopHub and the rule, so one hub process is tracked at a time.
	 */
	static Process hub;
	/**
	 * Kept so a test can point the app back at the Python hub after a fake hub.
	 */
	static String hubUrl;
	/** Calls the last fake hub has taken. */
	static volatile int fakeHubCalls;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts stubs/hub_server.py on a free port and points the app at it. */
	static void startHub() throws IOException {
		// Port argument 0 lets the system choose a free port; stderr is merged into stdout, so the
		// first line read must be the port the stub prints.
		hub = new ProcessBuilder("python3", "stubs/hub_server.py", "stubs/hub_data.json", "0").redirectErrorStream(true).start();
		// Blocks until the stub prints its first line.
		String port = new BufferedReader(new InputStreamReader(hub.getInputStream())).readLine();
		hubUrl = "http://127.0.0.1:" + port;
		// Set process-wide, so every later NetworkAccess call in this JVM goes to this hub.
		System.setProperty("sensorhub.url", hubUrl);
	}

	/** Points the app at a hub that holds every call until answer opens, then answers it with json. */
	static HttpServer fakeHub(CountDownLatch answer, String json) throws IOException {
		// Port 0 lets the system choose a free port, read back below for the property.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fakeHubCalls = 0;
		// One handler for every path, so sign-in and data calls all get the same JSON.
		server.createContext("/", exchange -> {
			fakeHubCalls++;
			try {
				// Each call is held until the latch reaches zero; a latch made with count 0
				// answers at once.
				answer.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(200, json.length());
			exchange.getResponseBody().write(json.getBytes());
			exchange.close();
		});
		server.start();
		// Overrides the hub address for the rest of the test; to use the Python hub again, a test
		// sets the property back to hubUrl.
		System.setProperty("sensorhub.url", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	/** Whether a thread waits inside the method of type, as on a held lock. */
	static boolean waitingIn(Class<?> type, String method) {
		// Only threads in the WAITING state count, so a thread BLOCKED on a synchronized monitor
		// or in TIMED_WAITING is not found.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey().getState() != Thread.State.WAITING) {
				continue;
			}
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().equals(type.getName()) && frame.getMethodName().equals(method)) {
					return true;
				}
			}
		}
		return false;
	}

	static void stopHub() throws InterruptedException {
		// destroy, then waitFor, so the process has ended before the test goes on and the next app
		// call fails to connect.
		hub.destroy();
		hub.waitFor();
	}

	/** Runs a fresh hub stand-in around each test. */
	static ExternalResource hubStandIn() {
		return new ExternalResource() {
			@Override
			protected void before() throws IOException {
				startHub();
			}

			@Override
			protected void after() {
				// Only destroys, without waiting; on a hub a test already stopped, destroy has no
				// further effect.
				hub.destroy();
			}
		};
	}

	/** The device's part: it reports a new reading to the hub. */
	static void report(String deviceId, String sensorId, String value) throws IOException {
		// Reads the property at call time, so it reports to whichever hub the app is pointed at.
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("sensorhub.url") + "/device/report").openConnection();
		connection.setDoOutput(true);
		// Values are sent unencoded, so they must be plain form-safe text.
		connection.getOutputStream().write(("dev_id=" + deviceId + "&sensor_id=" + sensorId + "&value=" + value).getBytes());
		assertEquals(200, connection.getResponseCode());
	}

	static void battery(int millivolts, int tenthsOfDegree) {
		// Sticky, so a receiver registered later for ACTION_BATTERY_CHANGED still gets the last
		// reading at once; each call replaces it.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree));
	}

	static int newWidget() {
		// Creates a widget with the provider's layout on the shadow home screen and returns its
		// new id.
		return shadowOf(AppWidgetManager.getInstance(app())).createWidget(WidgetProvider.class, R.layout.widget_layout);
	}

	/** The home screen removes the widget, then tells its provider. */
	static void delete(int id) {
		// The shadow keeps widgets in its private widgetInfos map; removing the entry before the
		// broadcast means the provider's delete handler sees the widget already gone.
		ReflectionHelpers.<Map<Integer, ?>>getField(shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos").remove(id);
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED, null, app(), WidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The broadcast is queued on the main looper; idling runs the provider's handler before
		// the test checks preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View widget(int id) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps the widget, then runs the service its click intent starts, as Android would. */
	@SuppressWarnings("unchecked")
	static void tap(int widgetId) throws ClassNotFoundException {
		// Cleared first, so the next started service is the one this tap starts.
		shadowOf(app()).clearStartedServices();
		widget(widgetId).findViewById(R.id.widget_click_area).performClick();
		Intent intent = shadowOf(app()).getNextStartedService();
		// Robolectric only records startService, so the helper builds the named service with the
		// same intent and runs onStartCommand with flags 0 and start id 1.
		Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
	}

	/** The drawable resource the widget's image shows; 0 while another thread redraws it. */
	static int image(int widgetId) {
		Drawable drawable = ((ImageView) widget(widgetId).findViewById(R.id.widget_image)).getDrawable();
		// getCreatedFromResId gives the resource id the drawable was loaded from.
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds with a 10 ms sleep each, about 10 seconds plus idling time, before the
		// test fails.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Starts the activity that parent asked for with startActivityForResult. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity parent) {
		// Takes the oldest request not yet taken, so each call moves on to the next one; with none
		// left it is null and reading .intent throws.
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		try {
			// Builds the named class with that same intent, so the child sees the extras the
			// parent set.
			return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands the finished child's result back to the parent. */
	static void back(Activity parent, Activity child) {
		ShadowActivity shadow = shadowOf(child);
		// child.getIntent() is the intent the parent started, which the shadow matches to the
		// pending request to find its request code.
		shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	/** Signs in on the login screen; waits until it has finished. */
	static Activity signIn(Activity login) throws InterruptedException {
		type(login, "demo@example.com", "demo-password");
		// Polls until the login screen finishes, which it does after a successful sign-in.
		await(login::isFinishing);
		return login;
	}

	/** Picks the device at position on the device list that config started. */
	static void pickDevice(WidgetConfigActivity config, int position) throws InterruptedException {
		WidgetConfigDevices devices = next(config);
		ListView list = (ListView) devices.findViewById(R.id.dev_list);
		// The adapter is set only once the device list has arrived.
		await(() -> list.getAdapter() != null);
		shadowOf(list).performItemClick(position);
		back(config, devices);
	}

	/** A new widget's configure screen, once signed in, showing the tiles of the device at position. */
	static WidgetConfigActivity configureDevice(int widgetId, int position) throws InterruptedException {
		WidgetConfigActivity config = configure(widgetId);
		pickDevice(config, position);
		// Tiles appear only after the device's sensors have loaded.
		await(() -> !tiles(config).isEmpty());
		return config;
	}

	static void type(Activity activity, String email, String password) {
		((EditText) activity.findViewById(R.id.et_login)).setText(email);
		((EditText) activity.findViewById(R.id.et_password)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
	}

	/** The configure screen the home screen starts for a new widget. */
	static WidgetConfigActivity configure(int widgetId) {
		return Robolectric.buildActivity(WidgetConfigActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
	}

	/** The visible views of a type under root, in screen order. */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> views = new ArrayList<T>();
		// A matching view is added without looking into its children, so nested matches are not
		// collected.
		if (root.getVisibility() != View.VISIBLE) {
			return views;
		} else if (type.isInstance(root)) {
			views.add(type.cast(root));
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return views;
	}

	static List<CustomSensorWidget> tiles(Activity activity) {
		// Only tiles inside the main scroll view count, in screen order, so index 0 is the first
		// tile shown.
		return views(activity.findViewById(R.id.main_scroll_view), CustomSensorWidget.class);
	}

	static CustomSensorWidget tile(Activity activity, String title) {
		for (CustomSensorWidget tile : tiles(activity)) {
			// Titles must match exactly; the first tile with that title wins.
			if (text(tile, R.id.custom_widget_tv).equals(title)) {
				return tile;
			}
		}
		throw new AssertionError("no tile " + title);
	}
}
