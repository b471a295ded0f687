package ie.velvinor.delphinus.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A chronometer whose base is wall-clock time (System.currentTimeMillis()) rather than time since
 * boot, so a base stored with a trip stays valid after the activity, the process or the device
 * restarts. The base is also kept in the view's saved state. Until the base is set it is the time
 * the view was made. While started and shown it ticks once a second: it shows the elapsed time and
 * then tells the tick listener, which may replace that text.
 */
public class PersistentChronometer extends TextView {

    private static final String STATE_SUPER = "super";
    private static final String STATE_BASE = "base";

    public interface OnChronometerTickListener {
        void onChronometerTick(PersistentChronometer chronometer);
    }

    private long base;
    private boolean visible;
    private boolean started;
    private boolean running;
    private OnChronometerTickListener onChronometerTickListener;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (running) {
                updateText(System.currentTimeMillis());
                dispatchChronometerTick();
                postDelayed(tickRunnable, 1000);
            }
        }
    };

    public PersistentChronometer(Context context) {
        this(context, null);
    }

    public PersistentChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        base = System.currentTimeMillis();
    }

    public void setBase(long base) {
        this.base = base;
        updateText(System.currentTimeMillis());
        dispatchChronometerTick();
    }

    public long getBase() {
        return base;
    }

    public void setOnChronometerTickListener(OnChronometerTickListener listener) {
        onChronometerTickListener = listener;
    }

    public void start() {
        started = true;
        updateRunning();
    }

    public void stop() {
        started = false;
        updateRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        visible = false;
        updateRunning();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        updateRunning();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateRunning();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        state.putLong(STATE_BASE, base);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            base = bundle.getLong(STATE_BASE, base);
            super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    private void updateRunning() {
        boolean shouldRun = visible && started && isShown();
        if (shouldRun != running) {
            running = shouldRun;
            if (running) {
                updateText(System.currentTimeMillis());
                dispatchChronometerTick();
                postDelayed(tickRunnable, 1000);
            } else {
                removeCallbacks(tickRunnable);
            }
        }
    }

    private void updateText(long now) {
        long seconds = Math.max(0, (now - base) / 1000);
        setText(DateUtils.formatElapsedTime(seconds));
    }

    private void dispatchChronometerTick() {
        if (onChronometerTickListener != null) {
            onChronometerTickListener.onChronometerTick(this);
        }
    }
}
