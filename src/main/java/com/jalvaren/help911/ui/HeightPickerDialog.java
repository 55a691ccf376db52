/*
 * A dialog with feet and inch NumberPickers that hands the chosen values to the listener only when
 * Set is pressed. Cancel just closes it.
 */
package com.jalvaren.help911.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.jalvaren.help911.core.R;

/**
 * Lets the user pick a height in feet and inches. Without a known height it starts at 5 ft 6 in.
 */
public class HeightPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface HeightSelectionListener {
		void onHeightSet(int feet, int inches);
	}

	private final HeightSelectionListener listener;
	private final NumberPicker feetPicker;
	private final NumberPicker inchPicker;

	public HeightPickerDialog(Context context, HeightSelectionListener listener, Integer feet, Integer inches) {
		super(context);
		this.listener = listener;
		View view = LayoutInflater.from(context).inflate(R.layout.height_picker, null);
		feetPicker = (NumberPicker) view.findViewById(R.id.feetpicker);
		feetPicker.setMinValue(1);
		// Feet run from 1 to 8 and inches from 0 to 11, so a height of 6 ft 12 in can never be
		// picked; it shows as 7 ft 0 in.
		feetPicker.setMaxValue(8);
		feetPicker.setValue(feet != null ? feet : 5);
		inchPicker = (NumberPicker) view.findViewById(R.id.inchpicker);
		inchPicker.setMinValue(0);
		inchPicker.setMaxValue(11);
		inchPicker.setValue(inches != null ? inches : 6);
		setView(view);
		setTitle(R.string.pick_your_height);
		setButton(BUTTON_POSITIVE, context.getString(R.string.btn_set), this);
		// With a null listener, Cancel dismisses the dialog and never calls onHeightSet.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.btn_cancel), (OnClickListener) null);
	}

	/**
	 * Registered only for the positive button, so this runs just for Set.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Clearing focus commits a value typed into a picker's text field, so getValue returns
		// that value and not the previous one.
		feetPicker.clearFocus();
		inchPicker.clearFocus();
		listener.onHeightSet(feetPicker.getValue(), inchPicker.getValue());
	}
}
