/*
 * Tests sensor widgets against the Python hub, with its data file, that Phone starts before each
 * test: sign-in, the device list, a device's grouped tiles, and the widget and preferences a
 * tapped tile leaves. The last two tests cover failures: a fake hub that answers every call with
 * an error object, a device without sensors, and a stopped hub, each checked through the toast it
 * shows. Every screen change goes through Phone.next, then Phone.back, because the app opens its
 * screens with startActivityForResult.
 */
package com.lorvora.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SensorWidgetTest {

	@Rule
	public ExternalResource hub = Phone.hubStandIn();

	@Test
	public void signInPickDeviceAndTapRoundedTemperatureTile() throws Exception {
		int id = Phone.newWidget();
		WidgetConfigActivity config = Phone.configure(id);
		// signIn waits for the login screen to finish; handing its result back makes config open
		// the device list.
		Phone.back(config, Phone.signIn(Phone.next(config)));

		WidgetConfigDevices devices = Phone.next(config);
		ListView list = (ListView) devices.findViewById(R.id.dev_list);
		Phone.await(() -> list.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (TextView name : Phone.views(list, TextView.class)) {
			names.add(name.getText().toString());
		}
		// Each device row gives two text views, the name and then the model in brackets; the phone
		// itself is listed with its Build.MODEL.
		assertEquals(Arrays.asList("Cellar hub", "(HUB-1)", "Home hub", "(HUB-8)", "My phone", "(" + android.os.Build.MODEL + ")"), names);
		// the user types to narrow the list, then taps the one device left
		list.setFilterText("Home");
		// Filtering is asynchronous, so the count is polled until one row is left.
		Phone.await(() -> list.getCount() == 1);
		shadowOf(list).performItemClick(0);
		Phone.back(config, devices);
		Phone.await(() -> !Phone.tiles(config).isEmpty());

		// headings, each over its tiles: bools, then °C, V, dBm, other units, outputs; the disabled sensor is left out
		assertEquals(Arrays.asList("Binary inputs", "Door=inactive", "Motion=inactive", "Inputs", "Hall=19.4", "Living room=21.5",
				"Supply=12.31", "Signal=-71", "Humidity=48", "Rain=-", "Outputs", "Heating=turn on", "Gate=turn on"), screen(config));

		// with several devices, back returns to the device list
		config.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		config.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(config.isFinishing());
		// Back clears the tiles and opens the device list again, which pickDevice then handles.
		assertEquals(0, Phone.tiles(config).size());
		Phone.pickDevice(config, 1);
		Phone.await(() -> !Phone.tiles(config).isEmpty());

		Phone.tile(config, "Living room").performClick();
		View widget = Phone.widget(id);
		assertEquals("21.5", Phone.text(widget, R.id.widget_value_tv));
		assertEquals("\u00B0C", Phone.text(widget, R.id.widget_unit_tv));
		// "Living room" has 11 characters, so the widget shows its first 9 plus "..".
		assertEquals("Living ro..", Phone.text(widget, R.id.widget_name_tv));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		SharedPreferences prefs = Phone.app().getSharedPreferences("lorvora_widget_prefs", 0);
		// Preferences are kept per widget id: the sensor id under the bare id, and the device, io
		// kind and last value under prefixed keys.
		assertEquals("t1", prefs.getString("" + id, ""));
		assertEquals("2002", prefs.getString("dev_id_" + id, ""));
		assertEquals("input", prefs.getString("io_" + id, ""));
		assertEquals("21.5", prefs.getString("value_" + id, ""));
	}

	/** The configure screen's headings and tiles (title=value), in screen order. */
	private static List<String> screen(WidgetConfigActivity config) {
		List<String> shown = new ArrayList<String>();
		// The scroll view's only child holds the headings and the tile groups in order.
		ViewGroup sections = (ViewGroup) ((ViewGroup) config.findViewById(R.id.main_scroll_view)).getChildAt(0);
		for (int i = 0; i < sections.getChildCount(); i++) {
			// A heading is a direct TextView child; the tiles are searched for beneath each child.
			if (sections.getChildAt(i) instanceof TextView) {
				shown.add(((TextView) sections.getChildAt(i)).getText().toString());
			}
			for (CustomSensorWidget tile : Phone.views(sections.getChildAt(i), CustomSensorWidget.class)) {
				shown.add(Phone.text(tile, R.id.custom_widget_tv) + "=" + Phone.text(tile, R.id.custom_widget_value_tv));
			}
		}
		return shown;
	}

	@Test
	public void tileWithoutReadingOrIconBecomesWidget() throws Exception {
		Phone.signIn(Robolectric.buildActivity(WidgetConfigLogin.class).setup().get());
		int id = Phone.newWidget();
		WidgetConfigActivity config = Phone.configureDevice(id, 1);
		Phone.tile(config, "Rain").performClick();
		// A sensor with no reading shows - and still ends the configure screen with RESULT_OK.
		assertEquals("-", Phone.text(Phone.widget(id), R.id.widget_value_tv));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
	}

	@Test
	public void loginScreenRefusesEmptyFieldsAndWrongPassword() throws Exception {
		WidgetConfigLogin login = Robolectric.buildActivity(WidgetConfigLogin.class).setup().get();
		Phone.type(login, "demo@example.com", "");
		// Empty fields are refused on the screen itself, before any call.
		assertEquals("Type your e-mail and password", ShadowToast.getTextOfLatestToast());
		// a hub that answers a wrong login with an error object
		HttpServer refusing = Phone.fakeHub(new CountDownLatch(0), "{\"error\": \"wrong login\"}");
		// The fake hub answers at once, since its latch starts at 0, with a 200 holding an error
		// object; the screen must still report a wrong login and stay open.
		Phone.type(login, "demo@example.com", "wrong");
		Phone.await(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		refusing.stop(0);
		// Back to the Python hub; the toast is reset so the next wait sees a new toast, not the
		// old one.
		System.setProperty("sensorhub.url", Phone.hubUrl);
		ShadowToast.reset();
		Phone.type(login, "demo@example.com", "wrong");
		Phone.await(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(false, login.isFinishing());
	}

	@Test
	public void deviceWithoutSensorsAndUnreachableServerShowToasts() throws Exception {
		Phone.signIn(Robolectric.buildActivity(WidgetConfigLogin.class).setup().get());
		WidgetConfigActivity config = Phone.configure(Phone.newWidget());
		// Position 0 is the first device on the list.
		Phone.pickDevice(config, 0);
		Phone.await(() -> "This device has no sensors".equals(ShadowToast.getTextOfLatestToast()));

		Phone.stopHub();
		// A fresh device list with the hub stopped cannot connect, so the load fails.
		Robolectric.buildActivity(WidgetConfigDevices.class).setup();
		Phone.await(() -> "Could not load the devices".equals(ShadowToast.getTextOfLatestToast()));
	}
}
