/*
 * Walks the app as a user would under Robolectric and prints what each screen shows. A battery
 * reading is broadcast first, then a new widget's configure screen opens the screen it asks for,
 * and the launcher's web panel does the same. print walks each window's view tree depth first and
 * prints each visible text view's text, or its hint in brackets when the text is empty.
 */
package com.lorvora.appwidget;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README), not a test: Robolectric is the host, and this plays the phone's part only.
 * The battery is a sticky broadcast, the home screen hands a new widget id to the configure
 * screen, and the launcher opens the web panel. It prints the texts each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void start() {
		// 4123 millivolts and 305 tenths of a degree, later shown as 4.12 V and 30.5.
		Phone.battery(4123, 305);
		WidgetConfigActivity config = Phone.configure(Phone.newWidget());
		print(Phone.next(config));
		SensorsWebView panel = Robolectric.buildActivity(SensorsWebView.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		print(Phone.next(panel));
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view is skipped together with everything beneath it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
