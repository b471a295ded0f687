/*
 * On each connectivity change, a connected active network logs a data-connected event and starts
 * ResubmitFailedTripPointsService to resend failed trip points. A network reported but neither
 * connected nor connecting logs a data-disconnected event.
 */
package ie.velvinor.delphinus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ie.velvinor.delphinus.logger.SafeTrxEventLogger;
import ie.velvinor.delphinus.services.ResubmitFailedTripPointsService;

public class ConnectivityChangedReceiver extends BroadcastReceiver {

    public static boolean isEnabled;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean isConnected = info != null && info.isConnected();
        if (isConnected) {
            SafeTrxEventLogger.logEvent(context, SafeTrxEventLogger.LoggableEventEnum.ON_DATA_CONNECTED);
            context.startService(new Intent(context, ResubmitFailedTripPointsService.class));
        } else if (info != null && !info.isConnectedOrConnecting() && !info.isConnected()) {
            SafeTrxEventLogger.logEvent(context, SafeTrxEventLogger.LoggableEventEnum.ON_DATA_DISCONNECTED);
        }
    }
}
