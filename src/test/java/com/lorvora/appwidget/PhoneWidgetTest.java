package com.lorvora.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneWidgetTest {

	private WidgetConfigActivity demo(int widgetId) {
		WidgetConfigActivity config = Phone.configure(widgetId);
		WidgetConfigLogin login = Phone.next(config);
		login.findViewById(R.id.demo_button).performClick();
		Phone.back(config, login);
		return config;
	}

	@Test
	public void demoTilesBecomeClockAndBatteryWidgets() {
		Phone.battery(4123, 305);
		int clockId = Phone.newWidget();
		WidgetConfigActivity config = demo(clockId);
		List<String> titles = Arrays.asList("Clock", "Battery voltage", "Battery temperature");
		for (int i = 0; i < 3; i++) {
			assertEquals(titles.get(i), Phone.text(Phone.tiles(config).get(i), R.id.custom_widget_tv));
		}
		Phone.tile(config, "Clock").performClick();

		View clock = Phone.widget(clockId);
		assertTrue(Phone.text(clock, R.id.widget_value_tv).matches("\\d\\d:\\d\\d"));
		assertEquals(Time.getDate(), Phone.text(clock, R.id.widget_name_tv));
		assertEquals(View.VISIBLE, clock.findViewById(R.id.widget_clock).getVisibility());
		assertTrue(Phone.app().getSharedPreferences("lorvora_widget_prefs", 0).getBoolean("is_clock_" + clockId, false));
		assertEquals(ClockService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

		int voltageId = Phone.newWidget();
		config = demo(voltageId);
		Phone.tile(config, "Battery voltage").performClick();
		View voltage = Phone.widget(voltageId);
		assertEquals("4.12", Phone.text(voltage, R.id.widget_value_tv));
		assertEquals("V", Phone.text(voltage, R.id.widget_unit_tv));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
	}
}
