/*
 * A toggle button that can send a switch-off through a confirmation dialog. When a presenter is
 * attached, an uncheck request is handed to it with a callback, and the button stays checked
 * unless that callback runs. Checking on, or any request while no presenter is attached, applies
 * at once.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class ConfirmationRequiredToggleButton extends ToggleButton {

	public interface IAttachedPresenter {
		void showConfirmationDialog(IOnToggleOffConfirmed iOnToggleOffConfirmed);
	}
	
	public interface IOnToggleOffConfirmed {
		void onConfirm();
	}
	
	private IAttachedPresenter attachedPresenter;

    public ConfirmationRequiredToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ConfirmationRequiredToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmationRequiredToggleButton(Context context) {
        super(context);
    }

    @Override
    public void setChecked(final boolean checked) {
        if (!checked && attachedPresenter != null)
        {
            attachedPresenter.showConfirmationDialog(new IOnToggleOffConfirmed() {
                @Override
                public void onConfirm() {
                	ConfirmationRequiredToggleButton.super.setChecked(checked);
                }
            });
        }
        else {
            super.setChecked(checked);
        }
    }
    
    /**
     * Passing true for skipConfirmation lets callers uncheck the button directly, without a
     * dialog.
     */
    public void setChecked(final boolean checked, boolean skipConfirmation) {
    	if (!checked && attachedPresenter != null && !skipConfirmation)
        {
            attachedPresenter.showConfirmationDialog(new IOnToggleOffConfirmed() {
                @Override
                public void onConfirm() {
                	ConfirmationRequiredToggleButton.super.setChecked(checked);
                }
            });
        }
        else {
            super.setChecked(checked);
        }
    }

    public void setAttachedPresenter(IAttachedPresenter attachedPresenter) {
        this.attachedPresenter = attachedPresenter;
    }

}
