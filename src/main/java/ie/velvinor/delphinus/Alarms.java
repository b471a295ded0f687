/*
 * Schedules wake-up alarms relative to an estimated time of arrival and cancels them again. Each
 * of the five thresholds is an integer resource in milliseconds, added to the arrival time, or the
 * value THRESHOLD_DISABLED to skip it. setUpStatics must run before any scheduling or cancelling:
 * it fetches the AlarmManager and rebuilds one broadcast PendingIntent per enabled threshold, all
 * aimed at TimeElapsedReciever with a message string id as the "message" extra. All state lives in
 * static fields shared by startClock, cancelAlarm and restartAlarms.
 */
package ie.velvinor.delphinus;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ie.velvinor.delphinus.receivers.TimeElapsedReciever;

import java.util.Date;

import safetrx.R;

/**
 * Loads and controls alarms for thresholds in predicted time of arrival.
 */
public class Alarms {

    /**
     * Representation of a disabled threshold.
     */
    public static final int THRESHOLD_DISABLED = -9999;
    // When time's up
    private static PendingIntent warningPendingIntent;
    /**
     * Each PendingIntent field stays null until setUpStatics sees its threshold enabled, and
     * cancelAlarmIntent relies on that null to skip thresholds that were never built.
     */
    private static PendingIntent overduePendingIntent;
    private static PendingIntent expiredPendingIntent;
    private static PendingIntent repeatingPendingIntent;
    private static PendingIntent latePendingIntent;

    /**
     * Filled by setUpStatics; every set, setRepeating or cancel call goes through this field, so
     * it must run first.
     */
    private static AlarmManager manager;

    /**
     * Kept alongside the PendingIntents; each carries the string resource id of the message for
     * its threshold.
     */
    private static Intent warningIntent;
    private static Intent overdueIntent;
    private static Intent expiredIntent;
    private static Intent repeatingIntent;
    private static Intent lateIntent;

    /**
     * Set the clock
     *
     * @param context the enclosing activity
     * @param time    ETA
     */
    @SuppressLint("NewApi")
    public static void startClock(Context context, Date time) {
        // Millisecond wall-clock value of the arrival time; a null time throws here before
        // anything is scheduled.
        long msEta = time.getTime();
        // Rebuilds the PendingIntents first, so each manager call below gets a non-null intent
        // whenever its threshold is enabled.
        setUpStatics(context);

        // Each threshold is tested with the same helper used in setUpStatics, so a scheduled alarm
        // always has a matching PendingIntent.
        if (thresholdEnabled(context, R.integer.warningThreshold)) {
            // RTC_WAKEUP reads the trigger as wall-clock milliseconds and wakes the device. For
            // example, with msEta 1,000,000 and a threshold of 600,000, the alarm is due at
            // 1,600,000; a negative threshold fires before the arrival time.
            manager.set(
                AlarmManager.RTC_WAKEUP,
                msEta + context.getResources().getInteger(R.integer.warningThreshold),
                warningPendingIntent
            );
        }

        // Same pattern for the expired threshold, with its own request code so it does not replace
        // the warning alarm.
        if (thresholdEnabled(context, R.integer.etaExpiredThreshold)) {
            manager.set(
                AlarmManager.RTC_WAKEUP,
                msEta + context.getResources().getInteger(R.integer.etaExpiredThreshold),
                expiredPendingIntent
            );
        }

        // Late threshold, scheduled independently of the others.
        if (thresholdEnabled(context, R.integer.etaLateThreshold)) {
            manager.set(
                AlarmManager.RTC_WAKEUP,
                msEta + context.getResources().getInteger(R.integer.etaLateThreshold),
                latePendingIntent
            );
        }

        // Overdue threshold, scheduled independently of the others.
        if (thresholdEnabled(context, R.integer.etaOverdueThreshold)) {
            manager.set(
                AlarmManager.RTC_WAKEUP,
                msEta + context.getResources().getInteger(R.integer.etaOverdueThreshold),
                overduePendingIntent
            );
        }

        // Unlike the others, this one repeats.
        if (thresholdEnabled(context, R.integer.etaRepeatingThreshold)) {
            // First fires at msEta plus the threshold, then roughly every fifteen minutes until
            // the same PendingIntent is cancelled.
            manager.setRepeating (
                AlarmManager.RTC_WAKEUP,
                msEta + context.getResources().getInteger(R.integer.etaRepeatingThreshold),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                repeatingPendingIntent
            );
        }

    }

    /**
     * Whether threshold set is not disabled.
     */
    private static boolean thresholdEnabled(Context context, int resId) {
        // Only the exact sentinel -9999 counts as disabled; any other value, including zero (fire
        // at the arrival time itself), enables the threshold.
        return context.getResources().getInteger(resId) != THRESHOLD_DISABLED;
    }

	/**
	 * Load onetime fixed resources for use when setting or cancelling alarms.
	 * 
	 * @param context
	 *            the enclosing activity
	 */
    @SuppressLint("NewApi")
	private static void setUpStatics(Context context) {
        // Fetched again on every call, so the static field needs no separate initialisation.
        manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From Android 12 (API 31) a PendingIntent must state its mutability or creation throws,
        // so this branch adds FLAG_MUTABLE; the else branch builds identical intents without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (thresholdEnabled(context, R.integer.warningThreshold)) {
                warningIntent = new Intent(context, TimeElapsedReciever.class);
                warningIntent.putExtra("message", R.string.etaMessageWarning);
                // The request code is a distinct resource id per threshold, which keeps the five
                // PendingIntents apart even though their intents target the same receiver.
                // FLAG_UPDATE_CURRENT makes an existing match take the new extras.
                warningPendingIntent = PendingIntent.getBroadcast(context,
                        R.id.time_warning_notification, warningIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }

            if (thresholdEnabled(context, R.integer.etaExpiredThreshold)) {
                expiredIntent = new Intent(context, TimeElapsedReciever.class);
                expiredIntent.putExtra("message", R.string.etaExpired);
                expiredPendingIntent = PendingIntent.getBroadcast(context,
                        R.id.eta_expired_notification, expiredIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }

            if (thresholdEnabled(context, R.integer.etaLateThreshold)) {
                lateIntent = new Intent(context, TimeElapsedReciever.class);
                lateIntent.putExtra("message", R.string.etaMessageLate);
                latePendingIntent = PendingIntent.getBroadcast(context,
                        R.id.eta_late_notification, lateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }

            if (thresholdEnabled(context, R.integer.etaOverdueThreshold)) {
                overdueIntent = new Intent(context, TimeElapsedReciever.class);
                overdueIntent.putExtra("message", R.string.etaMessageOverdue);
                overduePendingIntent = PendingIntent.getBroadcast(context,
                        R.id.time_elapsed_notification, overdueIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }

            if (thresholdEnabled(context, R.integer.etaRepeatingThreshold)) {
                repeatingIntent = new Intent(context, TimeElapsedReciever.class);
                repeatingIntent.putExtra("message", R.string.etaRepeatingNotification);
                repeatingPendingIntent = PendingIntent.getBroadcast(context,
                        R.id.eta_repeating_notification, repeatingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }
        } else {
            // Pre-Android-12 path: same intents, request codes and extras as above.
            if (thresholdEnabled(context, R.integer.warningThreshold)) {
                warningIntent = new Intent(context, TimeElapsedReciever.class);
                warningIntent.putExtra("message", R.string.etaMessageWarning);
                warningPendingIntent = PendingIntent.getBroadcast(context,
                        R.id.time_warning_notification, warningIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (thresholdEnabled(context, R.integer.etaExpiredThreshold)) {
                expiredIntent = new Intent(context, TimeElapsedReciever.class);
                expiredIntent.putExtra("message", R.string.etaExpired);
                expiredPendingIntent = PendingIntent.getBroadcast(context,
                        R.id.eta_expired_notification, expiredIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (thresholdEnabled(context, R.integer.etaLateThreshold)) {
                lateIntent = new Intent(context, TimeElapsedReciever.class);
                lateIntent.putExtra("message", R.string.etaMessageLate);
                latePendingIntent = PendingIntent.getBroadcast(context,
                        R.id.eta_late_notification, lateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (thresholdEnabled(context, R.integer.etaOverdueThreshold)) {
                overdueIntent = new Intent(context, TimeElapsedReciever.class);
                overdueIntent.putExtra("message", R.string.etaMessageOverdue);
                overduePendingIntent = PendingIntent.getBroadcast(context,
                        R.id.time_elapsed_notification, overdueIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (thresholdEnabled(context, R.integer.etaRepeatingThreshold)) {
                repeatingIntent = new Intent(context, TimeElapsedReciever.class);
                repeatingIntent.putExtra("message", R.string.etaRepeatingNotification);
                repeatingPendingIntent = PendingIntent.getBroadcast(context,
                        R.id.eta_repeating_notification, repeatingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

        }
    }

    /**
     * Un-Set the clock
     * 
     * @param context
     *            the enclosing activity
     */
    public static void cancelAlarm(Context context) {
        // Rebuilding the PendingIntents lets cancel match alarms set earlier, even after a process
        // restart has cleared the static fields, because a PendingIntent with the same request
        // code and intent refers to the same system entry.
        setUpStatics(context);
        // Dismisses any notification shown under the same ids used as request codes, then removes
        // the pending alarms.
        NotificationManager nman = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nman.cancel(R.id.time_warning_notification);
        nman.cancel(R.id.time_elapsed_notification);
        nman.cancel(R.id.eta_repeating_notification);
        nman.cancel(R.id.eta_expired_notification);
        nman.cancel(R.id.eta_late_notification);
        // Thresholds that are currently disabled have no rebuilt PendingIntent here, so only
        // enabled ones are cancelled through the manager.
        cancelAlarmIntent(warningPendingIntent);
        cancelAlarmIntent(overduePendingIntent);
        cancelAlarmIntent(expiredPendingIntent);
        cancelAlarmIntent(repeatingPendingIntent);
        cancelAlarmIntent(latePendingIntent);

    }
    /**
     * Cancel the alarm intent.
     */
    private static void cancelAlarmIntent(PendingIntent pi) {
        // A null check covers thresholds that setUpStatics never built.
        if (pi != null) {
            manager.cancel(pi);
        }
    }

    /**
     * Set clock, timing from ETA
     * 
     * @param context
     *            the enclosing activity
     * @param eta
     *            {@link java.util.Date}
     */
    public static void restartAlarms(Context context, Date eta) {
        // Cancelling must come before scheduling; in the reverse order the new alarms would be
        // removed straight away.
        cancelAlarm(context);
        startClock(context, eta);
    }

}
