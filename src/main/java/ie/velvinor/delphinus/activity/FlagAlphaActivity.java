package ie.velvinor.delphinus.activity;

import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.location.LocationRequest;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.RegisterOneTimePingTask;

import safetrx.R;

/**
 * Raises the divers-down flag (flag Alpha) during a diving trip, opened from
 * TripInProgressActivity. Raising it sends one ping from the current position marked
 * RAISE_FLAG_ALPHA with the alert mode, and records the flag in the preferences, so the trip
 * screen shows divers-up on return and later pings carry FLAG_ALPHA_ACTIVE. Divers-up, which
 * lowers it, stays on the trip screen.
 */
public class FlagAlphaActivity extends DelphinusRoboSherlockActivity {

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_flag_alpha);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        this.flurryEvent = "FlagAlphaScreen";
    }

    public void raiseFlagAlpha(View view) {
        // Like divers-up: a client of its own on the application context takes one fix and is
        // then let go, so the ping still goes out after this screen has closed.
        final SafeTrxLocationClient safeTrxLocationClient = new SafeTrxLocationClient(getApplicationContext());

        safeTrxLocationClient.connect(new SafeTrxLocationClient.IOnConnectedAction() {

            @Override
            public void executeAction() {
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setInterval(0);
                locationRequest.setFastestInterval(0);
                locationRequest.setNumUpdates(1);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                safeTrxLocationClient.requestLocationUpdates(locationRequest, new com.google.android.gms.location.LocationListener() {

                    @Override
                    public void onLocationChanged(Location location) {
                        safeTrxLocationClient.detach();
                        safeTrxLocationClient.disconnect();
                        new RegisterOneTimePingTask(getApplicationContext(), location,
                                PingStateDecorator.RAISE_FLAG_ALPHA + PingStateDecorator.ALERT_MODE, (PostActionCommand) null).execute();
                    }
                });
            }
        });

        // The status switches at once, before the fix and the ping, as divers-up does.
        AppPreferences.getInstance(this).setFlagAlphaStatus(true);
        finish();
    }

    public void cancel(View view) {
        finish();
    }

    @Override
    protected void clearAppAssistant() {
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    @Override
    protected boolean doOnBackPressed() {
        return false;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return false;
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }
}
