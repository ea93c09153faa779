/*
 * Stand-in for the number picker library's dialog, which no registry serves. Only what
 * WidgetOutputConfig calls: an alert dialog holding Android's NumberPicker set to the initial
 * value; OK (android.R.id.button1) reports the picked number, Cancel (button2) closes it.
 */
package com.michaelnovakjr.numberpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnNumberSetListener {
		void onNumberSet(int selectedNumber);
	}

	private final NumberPicker picker;
	private OnNumberSetListener listener;

	/** A theme of 0 or below keeps the default dialog theme. */
	public NumberPickerDialog(Context context, int theme, int initialValue) {
		super(context, Math.max(theme, 0));
		picker = new NumberPicker(context);
		// up to an hour, so the widget's minute labels can be reached
		picker.setMinValue(1);
		picker.setMaxValue(3600);
		picker.setValue(initialValue);
		setView(picker);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	public void setOnNumberSetListener(OnNumberSetListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		picker.clearFocus();
		listener.onNumberSet(picker.getValue());
	}
}
