/*
 * Seekbar whose range is fixed at 0 to 100 by all three constructors, matching the fixed-interval
 * stops used by FixedIntervalLayout.
 */
package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class FixedIntervalSeekbar extends AppCompatSeekBar {

    public FixedIntervalSeekbar(Context context) {
        super(context);
        init();
    }
    public FixedIntervalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FixedIntervalSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The top stop, 100, must equal this maximum to be reachable.
        this.setMax(100);
    }
}
