/*
 * A two-button bar that shows which trip mode is active and lets the user switch to the other
 * mode. setActiveMode checks the button for the given mode and makes it unclickable so it can't be
 * unchecked. It also arms the other button, so that checking it clears the first and asks the
 * presenter to start the matching activity with slide animations. The buttons are looked up on the
 * first setActiveMode call, which must come before enable or disable.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.AbstractTripModePresenter;
import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.TripCreationActivity;

import safetrx.R;

public class ModeSelectionToggleBar extends LinearLayout {

	public static final int CRUISING_MODE = 1;
	public static final int RACING_MODE = 2;
	private ToggleButton crusingToggleBtn;
	private ToggleButton racingToggleBtn;
	/**
	 * Must be set before the user can tap the armed button, because its listener calls the
	 * presenter.
	 */
	private AbstractTripModePresenter presenter;
	
	public ModeSelectionToggleBar(Context context) {
		super(context);
	}

	public ModeSelectionToggleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ModeSelectionToggleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void init() {
		crusingToggleBtn = (ToggleButton) findViewById(R.id.cruisingToggleBtn);
		crusingToggleBtn.setTypeface(DelphinusApplication.getInstance(getContext()).getTypeface("fonts/Roboto-Light.ttf"));

		racingToggleBtn = (ToggleButton) findViewById(R.id.racingToggleBtn);
		racingToggleBtn.setTypeface(DelphinusApplication.getInstance(getContext()).getTypeface("fonts/Roboto-Light.ttf"));
	}
	
	public void setPresenter(AbstractTripModePresenter presenter) {
		this.presenter = presenter;
	}

	public void setActiveMode(int mode) {
		if (crusingToggleBtn == null || racingToggleBtn == null) {
			init();
		}
		// Mode values other than the two constants, or a mode that is already checked, change
		// nothing. Example: RACING_MODE on a fresh bar checks racing and makes it unclickable, and
		// a later cruising tap starts TripCreationActivity.
		if (mode == CRUISING_MODE && !crusingToggleBtn.isChecked()) {
			racingToggleBtn.setChecked(false);
			crusingToggleBtn.setChecked(true);
			crusingToggleBtn.setClickable(false);
			// The listener is installed after the setChecked calls above, so this call's own
			// changes don't trigger a mode switch.
			racingToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						crusingToggleBtn.setChecked(false);
						presenter.startChosenMode(PerformanceModeActivity.class, R.anim.from_left, R.anim.from_right);
					}
				}
			});
		} else if (mode == RACING_MODE && !racingToggleBtn.isChecked()) {
			crusingToggleBtn.setChecked(false);
			racingToggleBtn.setChecked(true);
			racingToggleBtn.setClickable(false);
			crusingToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						racingToggleBtn.setChecked(false);
						presenter.startChosenMode(TripCreationActivity.class, R.anim.from_left_back, R.anim.from_right_back);
					}
				}
			});
		}
	}
	public void enable() {
		crusingToggleBtn.setEnabled(true);
		racingToggleBtn.setEnabled(true);
	}
	public void disable() {
		crusingToggleBtn.setEnabled(false);
		racingToggleBtn.setEnabled(false);
	}
	
	
}
