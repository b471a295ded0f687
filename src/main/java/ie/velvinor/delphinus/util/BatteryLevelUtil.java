package ie.velvinor.delphinus.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery readings from the sticky ACTION_BATTERY_CHANGED broadcast. Levels are percentages from 0
 * to 100; -1 means the level is not known.
 */
public class BatteryLevelUtil {

    private static final float CRITICAL_LEVEL = 10f;

    /**
     * The level carried by an ACTION_BATTERY_CHANGED intent, as a percentage.
     */
    public static float getBatteryLevel(Intent batteryStatus) {
        if (batteryStatus == null) {
            return -1f;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1f;
        }
        return level * 100f / scale;
    }

    public static float getRealTimeBatteryLevel(Context context) {
        return getBatteryLevel(getBatteryStatus(context));
    }

    public static boolean isCharging(Context context) {
        Intent batteryStatus = getBatteryStatus(context);
        if (batteryStatus == null) {
            return false;
        }
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Not charging and at or below the critical level; an unknown level is not critical.
     */
    public static boolean isCritical(Context context) {
        float level = getRealTimeBatteryLevel(context);
        return !isCharging(context) && level >= 0 && level <= CRITICAL_LEVEL;
    }

    private static Intent getBatteryStatus(Context context) {
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
