/*
 * Builds up the integer state of a SinglePing as a sum of power-of-two flags. getInstance reads
 * the ping's battery level, falling back to a live reading, and adds a battery flag;
 * getPendingInstance skips that check. Callers chain decorate calls and finish with build, which
 * returns the same ping object, now changed in place.
 */
package ie.velvinor.delphinus.domain.decorators;

import android.content.Context;

import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.util.BatteryLevelUtil;

public class PingStateDecorator {
    
    /**
     * Each constant is a distinct power of two, so a state built from different flags, each added
     * once, keeps one bit per flag.
     */
    public static int ALERT_MODE = 1;
    public static int PERF_MODE = 2;
    private static int BATTERY_LOW = 4;
    private static int BATTERY_EXCEED_THRESHOLD = 8;
    public static int EMERGENCY_CALL = 16;
    public static int ASSISTANCE_CALL = 32;
    public static int LAND_CALL = 64;
    public static int FLAG_ALPHA_ACTIVE = 128;
    public static int LOWER_FLAG_ALPHA = 256;
    public static int RAISE_FLAG_ALPHA = 512;
    public static int EMERGENCY_TRACKING = 1024;
    public static int ASSISTANCE_TRACKING = 2048;
    public static int EMERGENCY_CANCEL = 4096;
    public static int ASSISTANCE_CANCEL = 8192;
    
    private final SinglePing ping;
    
    private PingStateDecorator(final SinglePing ping) {
        this.ping = ping;
    }
    
    public static PingStateDecorator getInstance(final Context context, final SinglePing ping) {
        float batteryLevel = 0;
        
        try {
            // Any parse failure, including a missing value, falls back to the device's current
            // battery level.
            batteryLevel = Float.parseFloat(ping.getBatteryLevel());
        }
        catch (Exception ex) {
            batteryLevel = BatteryLevelUtil.getRealTimeBatteryLevel(context);
        }
        
        final PingStateDecorator pingStateDecorator = new PingStateDecorator(ping);
        // Example: 25 gives BATTERY_LOW (4), 10 or below gives BATTERY_EXCEED_THRESHOLD (8), and
        // anything above 30 adds nothing.
        if (batteryLevel <= 30f && batteryLevel > 10f) {
            pingStateDecorator.decorate(BATTERY_LOW);
        }
        else if (batteryLevel <= 10f) {
            pingStateDecorator.decorate(BATTERY_EXCEED_THRESHOLD);
        }
        return pingStateDecorator;
    }
    
    public static PingStateDecorator getPendingInstance(SinglePing ping) {
        return new PingStateDecorator(ping);
    }
    
    public PingStateDecorator decorate(int state) {
        this.ping.setPingState(this.ping.getPingState() + state);
        return this;
    }
    
    public SinglePing build() {
        return this.ping;
    } 
}
