package ie.velvinor.delphinus.activity;

import android.app.ProgressDialog;

/**
 * The summary screen of a finished trip, as the trip summary presenters drive it.
 */
public interface ITripSummaryView {

    ProgressDialog getProgressDialog(int message);

    void goToTripCreationScreen();

    void handleError();

    void handleNothingToShare();

    void showAnalyticsHelpIfRequired();

    void showNoPingsMessage();

    /**
     * Closes the screen; the implementing activity's own finish() serves.
     */
    void finish();
}
