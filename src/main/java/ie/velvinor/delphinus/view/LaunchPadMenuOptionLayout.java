/*
 * Adds nothing to RelativeLayout; its three constructors forward their arguments unchanged,
 * including the ones layout inflation uses for XML attributes.
 */
package ie.velvinor.delphinus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LaunchPadMenuOptionLayout extends RelativeLayout {

	public LaunchPadMenuOptionLayout(Context context) {
		super(context);
	}

	public LaunchPadMenuOptionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LaunchPadMenuOptionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
