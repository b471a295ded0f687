package com.onesignal;

import android.content.Context;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import org.json.JSONObject;

/**
 * Plays the device's part in a push for tests. It hands the push to OneSignal where its FCM
 * receiver would (the receiver class itself needs androidx.legacy, which the build does not carry),
 * and then starts the notification work OneSignal schedules, as the system's job scheduler would
 * (Robolectric runs no scheduled jobs). OneSignal's own processing, display and handlers run from
 * there.
 */
public final class PushDelivery {

    private PushDelivery() {
    }

    /** A push as FCM delivers it: OneSignal's "custom" JSON ("i" the notification id, "a" the data), "title" and "alert". */
    public static void receive(Context context, Bundle fcmExtras) throws Exception {
        OneSignal.initWithContext(context);
        NotificationBundleProcessor.processBundleFromReceiver(context, fcmExtras, new NotificationBundleProcessor.ProcessBundleReceiverCallback() {
            @Override
            public void onBundleProcessed(NotificationBundleProcessor.ProcessedBundleResult result) {
            }
        });
        // OneSignal names the work after the notification id.
        String notificationId = new JSONObject(fcmExtras.getString("custom")).getString("i");
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (WorkInfo work : workManager.getWorkInfosForUniqueWork(notificationId).get()) {
                if (work.getState() == WorkInfo.State.ENQUEUED) {
                    workManager.startWork(work.getId().toString());
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("OneSignal scheduled no work for the push");
    }

    /**
     * Whether OneSignal counts the app as in focus. OneSignal marks it so when a screen resumes
     * after its initialisation has completed, which needs an app id and OneSignal's servers, neither
     * of which exists here; without it every push goes to the notification tray.
     */
    public static void inFocus(boolean inFocus) {
        OneSignal.setInForeground(inFocus);
    }
}
