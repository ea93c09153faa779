/*
 * Tests the phone-only widgets reached through the demo button, with no hub involved: clock,
 * battery voltage and battery temperature. Each test broadcasts a battery reading first, because
 * those tiles and widgets read the sticky battery broadcast. demo opens the login screen from a
 * new widget's configure screen, taps demo and hands the result back, after which the configure
 * screen shows the phone tiles; phoneWidget then taps one tile to finish the widget. The tests
 * check the widgets' texts, the preference flags stored per widget id, and how ClockService
 * starts, redraws and stops.
 */
package com.lorvora.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;

@RunWith(RobolectricTestRunner.class)
public class PhoneWidgetTest {

	/** A new widget's configure screen after the demo button: the phone tiles. */
	private WidgetConfigActivity demo(int widgetId) {
		WidgetConfigActivity config = Phone.configure(widgetId);
		WidgetConfigLogin login = Phone.next(config);
		login.findViewById(R.id.demo_button).performClick();
		Phone.back(config, login);
		return config;
	}

	/** A new widget made from the phone tile with this title. */
	private int phoneWidget(String title) {
		int id = Phone.newWidget();
		Phone.tile(demo(id), title).performClick();
		return id;
	}

	@Test
	public void demoTilesBecomeClockAndBatteryWidgets() {
		// 4123 millivolts and 305 tenths of a degree, the reading the tiles and widgets show
		// below.
		Phone.battery(4123, 305);
		int clockId = Phone.newWidget();
		WidgetConfigActivity config = demo(clockId);
		List<String> titles = Arrays.asList("Clock", "Battery voltage", "Battery temperature");
		for (int i = 0; i < 3; i++) {
			assertEquals(titles.get(i), Phone.text(Phone.tiles(config).get(i), R.id.custom_widget_tv));
		}
		Phone.tile(config, "Clock").performClick();

		View clock = Phone.widget(clockId);
		// The value line holds the time as two-digit hours and minutes, and the name line holds
		// the date.
		assertTrue(Phone.text(clock, R.id.widget_value_tv).matches("\\d\\d:\\d\\d"));
		assertEquals(Time.getDate(), Phone.text(clock, R.id.widget_name_tv));
		assertEquals(View.VISIBLE, clock.findViewById(R.id.widget_clock).getVisibility());
		// The clock flag is stored under is_clock_ followed by the widget id.
		assertTrue(Phone.app().getSharedPreferences("lorvora_widget_prefs", 0).getBoolean("is_clock_" + clockId, false));
		assertEquals(ClockService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

		int voltageId = Phone.newWidget();
		config = demo(voltageId);
		Phone.tile(config, "Battery voltage").performClick();
		View voltage = Phone.widget(voltageId);
		// 4123 mV divided by 1000 gives 4.123, shown with two decimals as 4.12.
		assertEquals("4.12", Phone.text(voltage, R.id.widget_value_tv));
		assertEquals("V", Phone.text(voltage, R.id.widget_unit_tv));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
	}

	@Test
	public void tapOnBatteryWidgetsShowsNewVoltageAndTemperature() throws Exception {
		Phone.battery(4123, 305);
		int voltage = phoneWidget("Battery voltage");
		int temperature = phoneWidget("Battery temperature");
		// A new reading: 3987 mV shows as 3.99 and 312 tenths as 31.2, but only after each widget
		// is tapped.
		Phone.battery(3987, 312);
		Phone.tap(voltage);
		Phone.await(() -> "3.99".equals(Phone.text(Phone.widget(voltage), R.id.widget_value_tv)));
		Phone.tap(temperature);
		Phone.await(() -> "31.2".equals(Phone.text(Phone.widget(temperature), R.id.widget_value_tv)));
	}

	/** Whether the clock text shows a time; clears it, so the next check sees only a new redraw. */
	private static boolean redrawn(TextView time) {
		boolean drawn = time.getText().toString().matches("\\d\\d:\\d\\d");
		// Emptying the text means the next true result needs a fresh redraw, not the old text.
		time.setText("");
		return drawn;
	}

	@Test
	public void clockServiceRedrawsOnTimerAndScreenAndTimeEvents() throws Exception {
		Phone.battery(4123, 305);
		int id = phoneWidget("Clock");
		// Cleared so the next started service is the one the force_update broadcast starts.
		shadowOf(Phone.app()).clearStartedServices();
		Phone.app().sendBroadcast(new Intent("com.lorvora.force_update"));
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idle();
		Intent start = shadowOf(Phone.app()).getNextStartedService();
		assertEquals(ClockService.class.getName(), start.getComponent().getClassName());
		ServiceController<ClockService> service = Robolectric.buildService(ClockService.class, start).create().startCommand(0, 1);
		// a second start, as for another clock widget, adds no second timer or receiver
		MessageQueue queue = Looper.getMainLooper().getQueue();
		// Main-looper messages are counted before and after the second start to show that it posts
		// no second timer message.
		int queued = ((ShadowPausedMessageQueue) Shadow.extract(queue)).internalGetSize();
		service.startCommand(0, 2);
		assertEquals(queued, ((ShadowPausedMessageQueue) Shadow.extract(queue)).internalGetSize());
		int receivers = 0;
		for (ShadowApplication.Wrapper receiver : shadowOf(Phone.app()).getRegisteredReceivers()) {
			// Counts receivers whose classes are declared inside ClockService; exactly one must be
			// registered.
			receivers += receiver.getBroadcastReceiver().getClass().getEnclosingClass() == ClockService.class ? 1 : 0;
		}
		assertEquals(1, receivers);

		TextView time = (TextView) Phone.widget(id).findViewById(R.id.widget_value_tv);
		time.setText("");
		// 61 seconds of looper time passes one minute, so the minute timer fires at least once.
		main.idleFor(Duration.ofSeconds(61));
		assertTrue(redrawn(time));
		// With the screen off the timer stops, so the next 61 seconds bring no redraw.
		Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		main.idleFor(Duration.ofSeconds(61));
		assertFalse(redrawn(time));
		// Screen on redraws at once and restarts the timer, which the following 61 seconds prove.
		Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		main.idle();
		assertTrue(redrawn(time));
		main.idleFor(Duration.ofSeconds(61));
		assertTrue(redrawn(time));
		// A time change redraws at once, without waiting for the timer.
		Phone.app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		main.idle();
		assertTrue(redrawn(time));
	}

	@Test
	public void deletingWidgetsClearsFlagsAndTheLastClockStopsClockService() throws Exception {
		Phone.battery(4123, 305);
		int firstClock = phoneWidget("Clock");
		int lastClock = phoneWidget("Clock");
		int voltage = phoneWidget("Battery voltage");
		SharedPreferences prefs = Phone.app().getSharedPreferences("lorvora_widget_prefs", 0);

		// Deleting one of two clocks clears its flag but leaves ClockService running, so no
		// service has been stopped.
		Phone.delete(firstClock);
		assertFalse(prefs.getBoolean("is_clock_" + firstClock, true));
		assertNull(shadowOf(Phone.app()).getNextStoppedService());
		// The voltage flag is stored under is_voltage_ followed by the id.
		Phone.delete(voltage);
		assertFalse(prefs.getBoolean("is_voltage_" + voltage, true));
		// Only deleting the last clock stops ClockService.
		Phone.delete(lastClock);
		assertFalse(prefs.getBoolean("is_clock_" + lastClock, true));
		assertEquals(ClockService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void appUpdateRedrawsTheWidgets() throws Exception {
		Phone.battery(4123, 305);
		int temperature = phoneWidget("Battery temperature");
		// 318 tenths must appear as 31.8 after the redraw, replacing the reading shown when the
		// widget was created.
		Phone.battery(4123, 318);
		Phone.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("31.8", Phone.text(Phone.widget(temperature), R.id.widget_value_tv));
	}
}
