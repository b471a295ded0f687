/*
 * Shows how good the current location fix is as a label, a text colour and a dot drawn at the left
 * of the text, chosen from the fix's accuracy in metres. The view drops into a suspended state
 * when the battery is low. update picks one state on each call and setStrengthIndicator swaps the
 * dot. suspend can also be called on its own.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.util.BatteryLevelUtil;

import safetrx.R;

public class SignalStrengthTypedTextView extends TypefacedTextView {

	public SignalStrengthTypedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	/**
	 * A null location becomes the sentinel -1, which leads to the searching state. The bands are:
	 * up to 50 is very good, above 50 up to 250 is OK, and above 250 is poor, so an accuracy of
	 * 120 shows OK. Values below -1, or NaN, fail every test and fall through to the off branch.
	 */
	public void update(Location location) {
		float locationAccuracy = -1;
		if(location != null) {
			locationAccuracy = location.getAccuracy();
		}
		
		// Low-battery suspension is checked before accuracy. It applies only when the device is
		// not charging, the level is 10 or below, and neither an emergency trip nor an assistance
		// trip is active.
		if (!BatteryLevelUtil.isCharging(getContext()) && (BatteryLevelUtil.getRealTimeBatteryLevel(getContext()) <= 10) && (!AppPreferences.getInstance(getContext()).hasActiveEmergencyTrip() && !AppPreferences.getInstance(getContext()).hasActiveAssistanceTrip())) {
			suspend(null);
		} else if(locationAccuracy > -1 && locationAccuracy <= 50) {
			setText(R.string.veryGood);
			setTextColor(getResources().getColor(R.color.signal_very_good));
			setStrengthIndicator(R.drawable.signal_verygood_dot);

		} else if(locationAccuracy > 50 && locationAccuracy <= 250) {
			setText(R.string.OK);      
			setTextColor(getResources().getColor(R.color.signal_ok));
			setStrengthIndicator(R.drawable.signal_ok_dot);

		} else if(locationAccuracy > 250)  {
			setText(R.string.poor);      
			setTextColor(getResources().getColor(R.color.signal_poor));
			setStrengthIndicator(R.drawable.signal_poor_dot);

		} else if(locationAccuracy == -1) {
			// Searching removes the dot and keeps whatever text colour was last set.
			setText(R.string.searching);      
			setStrengthIndicator(-1);
		} else {
			setText(R.string.off);      
			setTextColor(getResources().getColor(R.color.signal_off));
			setStrengthIndicator(R.drawable.signal_off_dot);
		}
		
	}
	
	/**
	 * A drawableId of -1 passes null, which clears the left drawable; intrinsic bounds size the
	 * dot to its own dimensions.
	 */
	private void setStrengthIndicator(int drawableId) {
		Drawable d = null;
		if(drawableId != -1) {
			d = ResourcesCompat.getDrawable(getResources(), drawableId, null);
		}
		setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		
	}

	/**
	 * Shows the suspended label with the off dot and leaves the text colour as it was.
	 */
	public void suspend(String suspendReason) {
		setText(R.string.suspended);
		setStrengthIndicator(R.drawable.signal_off_dot);		
		
	}
}
