package com.lorvora.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
		Phone.back(config, Phone.signIn(Phone.next(config)));

		WidgetConfigDevices devices = Phone.next(config);
		ListView list = (ListView) devices.findViewById(R.id.dev_list);
		Phone.await(() -> list.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (TextView name : Phone.views(list, TextView.class)) {
			names.add(name.getText().toString());
		}
		assertEquals(Arrays.asList("Cellar hub", "(HUB-1)", "Home hub", "(HUB-8)", "My phone", "(" + android.os.Build.MODEL + ")"), names);
		shadowOf(list).performItemClick(1);
		Phone.back(config, devices);
		Phone.await(() -> !Phone.tiles(config).isEmpty());

		// bools, then °C, V, dBm, other units, outputs; the disabled sensor is left out
		List<String> titles = new ArrayList<String>();
		for (CustomSensorWidget tile : Phone.tiles(config)) {
			titles.add(Phone.text(tile, R.id.custom_widget_tv) + "=" + Phone.text(tile, R.id.custom_widget_value_tv));
		}
		assertEquals(Arrays.asList("Door=inactive", "Motion=inactive", "Hall=19.4", "Living room=21.5", "Supply=12.31",
				"Signal=-71", "Humidity=48", "Rain=-.--", "Heating=turn on", "Gate=turn on"), titles);

		// with several devices, back returns to the device list
		config.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, Phone.tiles(config).size());
		Phone.pickDevice(config, 1);
		Phone.await(() -> !Phone.tiles(config).isEmpty());

		Phone.tile(config, "Living room").performClick();
		View widget = Phone.widget(id);
		assertEquals("21.5", Phone.text(widget, R.id.widget_value_tv));
		assertEquals("\u00B0C", Phone.text(widget, R.id.widget_unit_tv));
		assertEquals("Living ro..", Phone.text(widget, R.id.widget_name_tv));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		SharedPreferences prefs = Phone.app().getSharedPreferences("lorvora_widget_prefs", 0);
		assertEquals("t1", prefs.getString("" + id, ""));
		assertEquals("2002", prefs.getString("dev_id_" + id, ""));
		assertEquals("input", prefs.getString("io_" + id, ""));
		assertEquals("21.5", prefs.getString("value_" + id, ""));
	}

	@Test
	public void loginScreenRefusesEmptyFieldsAndWrongPassword() throws Exception {
		WidgetConfigLogin login = Robolectric.buildActivity(WidgetConfigLogin.class).setup().get();
		Phone.type(login, "demo@example.com", "");
		assertEquals("Type your e-mail and password", ShadowToast.getTextOfLatestToast());
		Phone.type(login, "demo@example.com", "wrong");
		Phone.await(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(false, login.isFinishing());
	}

	@Test
	public void deviceWithoutSensorsAndUnreachableServerShowToasts() throws Exception {
		Phone.signIn(Robolectric.buildActivity(WidgetConfigLogin.class).setup().get());
		WidgetConfigActivity config = Phone.configure(Phone.newWidget());
		Phone.pickDevice(config, 0);
		Phone.await(() -> "This device has no sensors".equals(ShadowToast.getTextOfLatestToast()));

		Phone.stopHub();
		Robolectric.buildActivity(WidgetConfigDevices.class).setup();
		Phone.await(() -> "Could not load the devices".equals(ShadowToast.getTextOfLatestToast()));
	}
}
