package kr.co.mellevan.mobileams.common;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import kr.co.mellevan.mobileams.R;

/**
 * A time picker dialog whose picker the caller can read when it sets its own buttons. Without a caller's OK button,
 * OK hands the shown picker's time to the listener.
 */
public class AMSTimePickerDialog extends TimePickerDialog {
	private TimePicker mTimePicker;
	private OnClickListener mPositiveListener;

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

	/** A caller's own OK button is kept: the platform's dialog routes OK to onClick. */
	@Override
	public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
		super.setButton(whichButton, text, listener);
		if (whichButton == BUTTON_POSITIVE && listener != this) {
			mPositiveListener = listener;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && mPositiveListener != null) {
			mPositiveListener.onClick(dialog, which);
		} else {
			updateTime(mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
			super.onClick(dialog, which);
		}
	}

	public TimePicker getTimePicker() {
		return mTimePicker;
	}
}
