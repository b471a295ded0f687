/*
 * Tracking-interval picker: a seekbar that snaps to four stops, 0, 33, 66 and 100, plus a label
 * showing the matching battery-usage level. When the finger is lifted, the bar snaps to the
 * nearest stop. That stop is then handled by onProgressChanged, which ignores values off the stops
 * or equal to the stored preference, saves new ones, and updates the running tracking interval if
 * a track-only trip is active. On creation, the bar shows the stored value while such a trip is
 * active, and the default otherwise.
 */
package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.PerformanceTrackingServiceOrchestrator;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class FixedIntervalLayout extends LinearLayout {
    /**
     * Must be one of the four stops, or the label and the saved preference will not match.
     */
    public static final int DEFAULT_FREQUENCY = 33;

    private FixedIntervalSeekbar fixedIntervalSeekbar;
    private TextView batteryUsage;

    /**
     * batteryUsageLabel is a format string with one argument; the four level labels are each
     * formatted once here.
     */
    private String batteryUsageLabel;
    private String batteryUsageVeryHigh;
    private String batteryUsageHigh;
    private String batteryUsageMedium;
    private String batteryUsageLow;
    private AppPreferences appPreferences;


    public FixedIntervalLayout(Context context) {
        super(context);
        init(context);
    }

    public FixedIntervalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FixedIntervalLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(final Context context) {

        LayoutInflater.from(context).inflate(R.layout.fixed_interval_layout, this, true);
        appPreferences = AppPreferences.getInstance(getContext());

        batteryUsageLabel = context.getResources().getString(R.string.batteryUsageLabel);

        batteryUsageVeryHigh = String.format(batteryUsageLabel, context.getResources().getString(R.string.batteryUsageVeryHigh));
        batteryUsageHigh = String.format(batteryUsageLabel, context.getResources().getString(R.string.batteryUsageHigh));
        batteryUsageMedium = String.format(batteryUsageLabel, context.getResources().getString(R.string.batteryUsageMedium));
        batteryUsageLow = String.format(batteryUsageLabel, context.getResources().getString(R.string.batteryUsageLow));

        fixedIntervalSeekbar = (FixedIntervalSeekbar) findViewById(R.id.fixedIntervalSeekbar);
        batteryUsage = (TextView) findViewById(R.id.batteryUsage);

        fixedIntervalSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, values between stops are ignored, so only a snapped stop is
                // saved.
                if (!validInterval(progress)) {
                    return;
                }
                // Skips unchanged values, so the interval is not saved or updated again.
                if (appPreferences.getInt("safetrx.PREFS_TRACK_ONLY_FREQUENCY") == progress) {
                    return;
                }

                setBatteryUsageBasedOnFrequency(progress);

                appPreferences.put("safetrx.PREFS_TRACK_ONLY_FREQUENCY", progress);

                // The running service is only told about the new interval while a track-only trip
                // is active.
                if (DelphinusApplication.getInstance(getContext()).hasActiveTrackOnlyTrip()) {
                    PerformanceTrackingServiceOrchestrator.updateInterval(getContext());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Assumes the context is a DelphinusActivity; any other context makes this cast
                // throw.
                FlurryAgentUtils.logEvent(context, "TrackingIntervalButton",
                        ImmutableMap.<String, String>builder()
                                .put("Action", "Pressed")
                                .put("CurrentScreen", ((DelphinusActivity) context).getFlurryEvent())
                                .build());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snapping calls setProgress, which fires onProgressChanged again with a valid
                // stop.
                seekBar.setProgress(nearestFixedInterval(seekBar.getProgress()));
            }

            // The cut-offs fall roughly midway between stops. Since progress is an int, 16 becomes
            // 0, 17 to 49 become 33, 50 to 82 become 66, and 83 and above become 100.
            private int nearestFixedInterval(int progress) {
                if (progress < 16.5) {
                    return 0;
                } else if (progress >= 16.5 && progress < 50) {
                    return 33;
                } else if (progress >= 50 && progress <= 82.5) {
                    return 66;
                } else {
                    return 100;
                }
            }

            private boolean validInterval(int progress) {
                return (progress == 0 || progress == 33 || progress == 66 || progress == 100);
            }
        });

        // The listener is already attached, so if setProgress changes the value it runs
        // onProgressChanged. That can save the default value when no trip is active.
        if (DelphinusApplication.getInstance(getContext()).hasActiveTrackOnlyTrip()) {
            int frequency = appPreferences.getInt("safetrx.PREFS_TRACK_ONLY_FREQUENCY");
            fixedIntervalSeekbar.setProgress(frequency);
            setBatteryUsageBasedOnFrequency(frequency);
        } else {
            fixedIntervalSeekbar.setProgress(DEFAULT_FREQUENCY);
            setBatteryUsageBasedOnFrequency(DEFAULT_FREQUENCY);
        }
    }

    // Shows the battery usage label matching one of the fixed tracking intervals
    private void setBatteryUsageBasedOnFrequency(int frequency) {
        // A value that is not a stop leaves the label text unchanged.
        if (frequency == 0) {
            batteryUsage.setText(batteryUsageLow);
        } else if (frequency == 33) {
            batteryUsage.setText(batteryUsageMedium);
        } else if (frequency == 66) {
            batteryUsage.setText(batteryUsageHigh);
        } else if (frequency == 100) {
            batteryUsage.setText(batteryUsageVeryHigh);
        }
    }
}
