/*
 * Lets location pings through at most about once every five minutes. The first ping is always
 * accepted, then only after 300000 − 5000 = 295000 ms have passed.
 */
package ie.velvinor.delphinus.receivers;

import android.content.Context;
import android.content.Intent;

public class TimeBasedLocationChangedReceiver extends LocationChangedReceiver {
	
	/**
	 * Static, so it is shared by every instance in the process; 0 means no ping yet.
	 */
	public static long lastPingTime = 0;
	
	@Override
	protected boolean doReceive(Context context, Intent intent) {						
		// Example: a ping at t = 1000000 ms blocks others until t = 1295000 ms.
		return lastPingTime == 0 || ((System.currentTimeMillis() - lastPingTime) >= (300000 - TIME_WINDOW_TOLERANCE));
	}
	
	@Override
	protected void markLastPingTime() {
		lastPingTime = System.currentTimeMillis();
	}
	
}
