/*
 * Fills its parent's doOnReceive hook with a single call to
 * PerformanceTrackingServiceOrchestrator.disconnectOnFirstTimePing.
 */
package ie.velvinor.delphinus.receivers;

import android.content.Context;
import android.content.Intent;

import ie.velvinor.delphinus.services.PerformanceTrackingServiceOrchestrator;

public class TrackOnlyModeFirstTimeReceiver extends AbstractTrackOnlyModeLocationChangedReciever {

    @Override
    public void doOnReceive(Context context, Intent intent) {
        PerformanceTrackingServiceOrchestrator.disconnectOnFirstTimePing();
    }
}
