/*
 * Tests the output widget end to end against the Python hub that Phone starts for each test. A
 * signed-in user picks the second device, taps the Heating tile and chooses an option on the
 * timing screen that opens. The first test checks the widget's labels for a picked number of
 * seconds and for deactivate, and checks that backing out of the timing screen leaves the
 * configure screen open. The second test taps the finished widget, watches the progress view and
 * the hub's value, then stops the hub to see the fail image.
 */
package com.lorvora.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.michaelnovakjr.numberpicker.NumberPickerDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OutputWidgetTest {

	@Rule
	public ExternalResource hub = Phone.hubStandIn();

	/**
	 * Signing in stores the email and token that the hub calls send, so each test starts from a
	 * finished login.
	 */
	@Before
	public void signIn() throws Exception {
		Phone.signIn(Robolectric.buildActivity(WidgetConfigLogin.class).setup().get());
	}

	/** Taps the Heating tile: the timing screen opens. */
	private WidgetOutputConfig timing(WidgetConfigActivity config) {
		Phone.tile(config, "Heating").performClick();
		return Phone.next(config);
	}

	private void choose(WidgetOutputConfig timing, int option) {
		// Position 0 opens the number picker, 1 gives the power button widget and 2 deactivates,
		// as the tests below use them.
		shadowOf((ListView) timing.findViewById(R.id.sensor_config_lv)).performItemClick(option);
	}

	@Test
	public void pickedSecondsOrDeactivateLabelTheOutputWidget() throws Exception {
		int picked = Phone.newWidget();
		WidgetConfigActivity config = Phone.configureDevice(picked, 1);
		WidgetOutputConfig cancelled = timing(config);
		// Back on the timing screen, then its result goes to config, which must stay open so the
		// user returns to the tiles.
		cancelled.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Phone.back(config, cancelled);
		assertFalse(config.isFinishing());

		WidgetOutputConfig seconds = timing(config);
		choose(seconds, 0);
		NumberPickerDialog dialog = (NumberPickerDialog) ShadowDialog.getLatestDialog();
		// 125 seconds must show as 2m+, two whole minutes plus a remainder.
		Phone.views(dialog.getWindow().getDecorView(), NumberPicker.class).get(0).setValue(125);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The timing screen may finish after the click returns, so the main looper is polled until
		// it does.
		Phone.await(seconds::isFinishing);
		Phone.back(config, seconds);
		View widget = Phone.widget(picked);
		assertEquals("turn on", Phone.text(widget, R.id.widget_value_tv));
		assertEquals("2m+", Phone.text(widget, R.id.widget_time_tv));
		assertEquals("Heating", Phone.text(widget, R.id.widget_name_tv));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

		int off = Phone.newWidget();
		config = Phone.configureDevice(off, 1);
		WidgetOutputConfig deactivate = timing(config);
		// Deactivate needs no picker: the widget reads turn off and shows no time.
		choose(deactivate, 2);
		Phone.back(config, deactivate);
		assertEquals("turn off", Phone.text(Phone.widget(off), R.id.widget_value_tv));
		assertEquals("", Phone.text(Phone.widget(off), R.id.widget_time_tv));
	}

	@Test
	public void tappedOutputWidgetSwitchesOnServerOrShowsFailImage() throws Exception {
		int id = Phone.newWidget();
		WidgetConfigActivity config = Phone.configureDevice(id, 1);
		WidgetOutputConfig timing = timing(config);
		choose(timing, 1);
		Phone.back(config, timing);
		assertEquals(R.drawable.widget_power_button, Phone.image(id));

		// The tap starts the switching service; progress must show while it works and hide
		// afterwards.
		Phone.tap(id);
		Phone.await(() -> Phone.widget(id).findViewById(R.id.widget_progress).getVisibility() == View.VISIBLE);
		// Reads the hub directly until the output reports 1, proving the switch reached the server
		// and not only the widget.
		Phone.await(() -> NetworkAccess.getSensorData("2002", "out1", Phone.app()) && "1".equals(WidgetProvider.value));
		Phone.await(() -> Phone.widget(id).findViewById(R.id.widget_progress).getVisibility() == View.INVISIBLE);

		// With the hub stopped the post fails, so the fail image must show and then give way to
		// the plain button.
		Phone.stopHub();
		Phone.tap(id);
		Phone.await(() -> Phone.image(id) == R.drawable.power_button_pressed_fail);
		Phone.await(() -> Phone.image(id) == R.drawable.power_button);
	}
}
