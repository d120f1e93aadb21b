package kr.co.mellevan.mobileams.common;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import kr.co.mellevan.mobileams.R;

/**
 * A time picker dialog whose picker the caller can read when it sets its own buttons.
 */
public class AMSTimePickerDialog extends TimePickerDialog {
	private TimePicker mTimePicker;

	public AMSTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
			boolean is24HourView) {
		super(context, listener, hourOfDay, minute, is24HourView);
		View view = LayoutInflater.from(context).inflate(R.layout.time_picker_dialog, null);
		mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);
		mTimePicker.setIs24HourView(is24HourView);
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minute);
		setView(view);
	}

	public TimePicker getTimePicker() {
		return mTimePicker;
	}
}
