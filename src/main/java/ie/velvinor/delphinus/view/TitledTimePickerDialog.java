/*
 * A time picker dialog that takes a caller-supplied title and sets it after construction. Its
 * time-change callback only passes through to the standard behaviour.
 */
package ie.velvinor.delphinus.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public class TitledTimePickerDialog extends TimePickerDialog {

	public TitledTimePickerDialog(Context context,
			OnTimeSetListener listener, int hourOfDay, int minute,
			boolean is24HourView, String dialogTitle) {
		super(context, listener, hourOfDay, minute, is24HourView);
		setTitle(dialogTitle);
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hour, int minute) {
	    super.onTimeChanged(view, hour, minute);
	}
}
