/*
 * When the application's user is non-null and has the performance feature, this IntentService
 * handler starts a ResubmitFailedTripPointsTask with the application context. Otherwise the intent
 * is dropped without any work.
 */
package ie.velvinor.delphinus.services;

import android.app.IntentService;
import android.content.Intent;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.task.ResubmitFailedTripPointsTask;

/**
 * Class that coordinates the resubmission of trip points that failed a previous submission
 */
public class ResubmitFailedTripPointsService extends IntentService {
    private static final String TAG = ResubmitFailedTripPointsService.class.getSimpleName();

    public ResubmitFailedTripPointsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The null check on getUser must come first, because getFeature is called on that same
        // result.
        if(DelphinusApplication.getInstance(this).getUser() != null && DelphinusApplication.getInstance(this).getUser().getFeature("safetrx.FEATURE_PERFORMANCE") != null) {
            new ResubmitFailedTripPointsTask(getApplicationContext()).execute();
        }
    }
}
