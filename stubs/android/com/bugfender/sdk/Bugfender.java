// Stand-in for com.bugfender.sdk.Bugfender (Bugfender remote logging SDK), which no registry here serves:
// log lines are handed on to android.util.Log; crashes and activity events are logged there too once enabled.
package com.bugfender.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class Bugfender {

    private static final String TAG = "Bugfender";

    private Bugfender() {
    }

    /** The app key names the remote log, which this stand-in does not have. */
    public static void init(Context context, String appKey, boolean printToLogcat) {
        Log.i(TAG, "init");
    }

    /** Logs an uncaught exception, then hands it to the handler that was in place. */
    public static void enableCrashReporting() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e(TAG, "Crash in thread " + thread.getName(), throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /** Logs each activity's lifecycle steps. */
    public static void enableUIEventLogging(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(TAG, activity.getClass().getSimpleName() + " created");
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, activity.getClass().getSimpleName() + " resumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, activity.getClass().getSimpleName() + " paused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, activity.getClass().getSimpleName() + " destroyed");
            }
        });
    }

    /** The real SDK then uploads logcat; here the log lines are in logcat already. */
    public static void enableLogcatLogging() {
    }

    public static void d(String tag, String text) {
        Log.d(tag, String.valueOf(text));
    }

    public static void i(String tag, String text) {
        Log.i(tag, String.valueOf(text));
    }

    public static void w(String tag, String text) {
        Log.w(tag, String.valueOf(text));
    }

    public static void e(String tag, String text) {
        Log.e(tag, String.valueOf(text));
    }
}
