/*
 * Adds four register and unregister pairs, one per receiver the screen holds for ping speed, ping
 * time, emergency tracking and trip checks, plus a dialog built from message and title codes.
 */
package ie.velvinor.delphinus.activity;

import android.content.DialogInterface;

/**
 * The track-only (performance) trip screen, as PerformanceModePresenter drives it.
 */
public interface IPerformanceModeView extends ITripModeView {

    void registerPingSpeedReceiver();

    void unregisterPingSpeedReceiver();

    void registerPingTimeReceiver();

    void unregisterPingTimeReceiver();

    void registerEmergencyTrackingReceiver();

    void unregisterEmergencyTrackingReceiver();

    void registerCheckForTripReceiver();

    void unregisterCheckForTripReceiver();

    void showDialog(int messageCode, int titleCode, DialogInterface.OnClickListener clickListener);
}
