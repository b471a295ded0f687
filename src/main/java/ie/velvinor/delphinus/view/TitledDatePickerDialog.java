/*
 * A date picker dialog that takes a caller-supplied title and sets it straight after the standard
 * setup.
 */
package ie.velvinor.delphinus.view;

import android.app.DatePickerDialog;
import android.content.Context;

public class TitledDatePickerDialog extends DatePickerDialog {

	public TitledDatePickerDialog(Context context,
			OnDateSetListener listener, int year, int monthOfYear,
			int dayOfMonth, String dialogTitle) {
		super(context, listener, year, monthOfYear, dayOfMonth);
		setTitle(dialogTitle);
	}

}
