package com.lorvora.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {

	@Rule
	public ExternalResource hub = Phone.hubStandIn();

	@Before
	public void signIn() throws Exception {
		// Runs before every test, so the widgets built afterwards are made while signed in.
		Phone.signIn(Robolectric.buildActivity(WidgetConfigLogin.class).setup().get());
	}

	/** A new widget made from the tile with this title on the device at position. */
	private int widget(int position, String title) throws Exception {
		// The tile is looked up by title on the configuration screen opened for this widget at the
		// given device position.
		int id = Phone.newWidget();
		Phone.tile(Phone.configureDevice(id, position), title).performClick();
		return id;
	}

	private TextView value(int id) {
		return (TextView) Phone.widget(id).findViewById(R.id.widget_value_tv);
	}

	@Test
	public void updateBroadcastRedrawsEveryKindOfWidget() throws Exception {
		Phone.battery(4123, 305);
		int fresh = widget(1, "Living room");
		int old = widget(1, "Hall");
		int voltage = widget(2, "Battery voltage");
		int output = Phone.newWidget();
		WidgetConfigActivity config = Phone.configureDevice(output, 1);
		Phone.tile(config, "Gate").performClick();
		WidgetOutputConfig timing = Phone.next(config);
		// Picks the third timing entry (index 2) before returning to the configuration screen.
		shadowOf((ListView) timing.findViewById(R.id.sensor_config_lv)).performItemClick(2);
		Phone.back(config, timing);

		// "22.04" must be drawn as "22.0", one decimal; the tap test rounds 23.46 up to "23.5".
		Phone.report("2002", "t1", "22.04");
		Phone.battery(3987, 305);
		// each redraw starts from a blank widget, so only what the provider draws shows
		shadowOf(AppWidgetManager.getInstance(Phone.app())).setAlwaysRecreateViewsDuringUpdate(true);
		Phone.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		// Waits until both input widgets and the output widget have been redrawn, since the
		// broadcast is handled asynchronously.
		Phone.await(() -> "22.0".equals(value(fresh).getText().toString()) && "19.4".equals(value(old).getText().toString())
				&& "Gate".equals(Phone.text(Phone.widget(output), R.id.widget_name_tv)));
		assertEquals(Color.BLACK, value(fresh).getCurrentTextColor());
		// The "Hall" widget keeps 19.4 in grey, while the fresh one turns black.
		assertEquals(Color.GRAY, value(old).getCurrentTextColor());
		assertEquals("turn off", value(output).getText().toString());
		assertEquals("3.99", value(voltage).getText().toString());

		// with the server down, input widgets show their saved state, in the layout's colour, also when the icon file is gone
		for (File icon : new File(Environment.getExternalStorageDirectory(), "mnt/xmls").listFiles()) {
			// Deleting the icons makes the next redraw run without them.
			icon.delete();
		}
		Phone.stopHub();
		Phone.app().sendBroadcast(new Intent("com.lorvora.force_update"));
		// The old widget changes from grey to black while keeping its saved 19.4.
		Phone.await(() -> value(old).getCurrentTextColor() == Color.BLACK && "19.4".equals(value(old).getText().toString()));
	}

	/** Android hands each broadcast to a new provider. */
	private void refresh() {
		// Each refresh uses a new provider instance, so what the test reads afterwards (value,
		// name, lock) is read from the class.
		new WidgetProvider().onReceive(Phone.app(), new Intent("com.lorvora.force_update"));
	}

	@Test
	public void refreshesGoOnAfterBadReadingsAndOneAtATime() throws Exception {
		int id = widget(1, "Living room");
		Phone.report("2002", "t1", "-");
		refresh();
		// The provider records "-" rather than failing, and the refreshes that follow still run.
		Phone.await(() -> "-".equals(WidgetProvider.value));

		// a refresh that starts while another one's call is held waits for it, then runs
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer slow = Phone.fakeHub(answer, "{}");
		refresh();
		// One call has reached the held hub, so the first refresh is now stuck inside it.
		Phone.await(() -> Phone.fakeHubCalls == 1);
		System.setProperty("sensorhub.url", Phone.hubUrl);
		Phone.report("2002", "t1", "22.04");
		refresh();
		// The third refresh is blocked on WidgetProvider's lock, waiting for the held one.
		Phone.await(() -> Phone.waitingIn(WidgetProvider.class, "lock"));
		answer.countDown();
		// After the release, the queued refresh runs and draws the new reading.
		Phone.await(() -> "22.0".equals(value(id).getText().toString()));
		slow.stop(0);
	}

	@Test
	public void tapOnInputWidgetShowsTheNewReading() throws Exception {
		int id = widget(1, "Living room");
		Phone.report("2002", "t1", "23.46");
		Phone.tap(id);
		Phone.await(() -> "23.5".equals(value(id).getText().toString()));
		// "Living room" has 11 characters; the widget keeps the first 9 and adds "..".
		assertEquals("Living ro..", Phone.text(Phone.widget(id), R.id.widget_name_tv));
	}
}
