/*
 * Changes sail-plan location tracking from one of three boolean extras, checked in order: disable
 * all, disable GPS, enable all. Each calls the matching SailPlanServiceOrchestrator method. The
 * static lastLocationStatus suppresses repeats, so asking again for the current status does
 * nothing. After a real change the service sends a local "locationStatusChanged" broadcast
 * carrying the new status.
 */
package ie.velvinor.delphinus.services;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.Bugfender;

public class ToggleLocationProvidersService extends IntentService {

    private static final String TAG = ToggleLocationProvidersService.class.getSimpleName();
    /**
     * Static for the life of the process and null at first, so the first request of any kind
     * always acts.
     */
    private static String lastLocationStatus;

    public ToggleLocationProvidersService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean updateStatus = false;
        // The disable-all branch never sets newLocationStatus and relies on this default.
        String newLocationStatus = "disable_all_loc_providers";

        Bugfender.d(TAG, "Toggling location providers.");

        SailPlanServiceOrchestrator spso = new SailPlanServiceOrchestrator(getApplicationContext());

        if (intent.getBooleanExtra("disable_all_loc_providers", false)) {

            if (!"disable_all_loc_providers".equals(lastLocationStatus)) {
                Bugfender.d(TAG, "Toggling location providers. Suspending all providers.");

                spso.suspend();

                updateStatus = true;
            }
        } else if (intent.getBooleanExtra("disable_gps_provider", false)) {

            if (!"disable_gps_provider".equals(lastLocationStatus)) {
                Bugfender.d(TAG, "Toggling location providers. Increasing MIN_DISTANCE.");
                // This status keeps requesting location but in battery-saving mode, where the
                // distance threshold is 2000 instead of 1000.
                newLocationStatus = "disable_gps_provider";

                spso.startBatterySavingTracking();

                updateStatus = true;
            }
        } else if (intent.getBooleanExtra("enable_all_loc_providers", false)) {
            newLocationStatus = "enable_all_loc_providers";

            if (!"enable_all_loc_providers".equals(lastLocationStatus)) {
                Bugfender.d(TAG, "Toggling location providers. Enabling all providers.");

                spso.restart();

                updateStatus = true;
            }
        }

        // With none of the three extras set, or a repeated status, no state changes and no
        // broadcast is sent.
        if (updateStatus) {
            Intent statusChangedIntent = new Intent("locationStatusChanged");
            statusChangedIntent.putExtra("locationStatus", newLocationStatus);
            lastLocationStatus = newLocationStatus;
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusChangedIntent);
        }
    }
}
