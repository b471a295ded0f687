/*
 * Accepts a location broadcast as a ping when no ping time is recorded yet, when at least 300,000
 * ms minus TIME_WINDOW_TOLERANCE have passed since the last one, or when the fix carries a speed.
 */
package ie.velvinor.delphinus.receivers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

public class DistanceBasedLocationChangedReceiver extends LocationChangedReceiver {

    public static long lastPingTime;

    @Override
    protected boolean doReceive(Context context, Intent intent) {
        Location location = (Location) intent.getExtras().get("location");
        return  (lastPingTime==0 || System.currentTimeMillis() - lastPingTime >= (300000 - TIME_WINDOW_TOLERANCE)
                || (location != null && location.hasSpeed()));
    }

    @Override
    protected void markLastPingTime() {
        // Stamps both receivers' lastPingTime, so the next time check of either one measures from
        // this ping.
        TimeBasedLocationChangedReceiver.lastPingTime = DistanceBasedLocationChangedReceiver.lastPingTime = System.currentTimeMillis();
    }
}
