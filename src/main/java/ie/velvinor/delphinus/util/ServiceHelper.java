/*
 * Answers questions about the app's runtime state by querying the ActivityManager. It checks
 * whether either of two tracking services is among the running services, matched by fully
 * qualified class name, and whether the app's own process is in the foreground.
 */
package ie.velvinor.delphinus.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceHelper {

	public static boolean isTrackingServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Passing Integer.MAX_VALUE puts no practical cap on how many running services are
		// returned to scan.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("ie.velvinor.delphinus.services.TrackTripService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isPerformanceTrackingServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("ie.velvinor.delphinus.services.TrackPerformanceTripService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isAppInTheForeground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = manager.getRunningAppProcesses();
		if(runningAppProcessInfo == null){
            return false;
        }
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo service : runningAppProcessInfo) {
            // A process counts only if its name equals the package name and it has foreground
            // importance.
            if(service.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && service.processName.equals(packageName)){
                return true;
            }
        }
		return false;
	}
}
