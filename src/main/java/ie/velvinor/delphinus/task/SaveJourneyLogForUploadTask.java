package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.util.BatteryLevelUtil;
import ie.velvinor.delphinus.util.PhotoHelper;

import java.util.UUID;

import safetrx.R;

/**
 * Task to save a journey log entry in the local DB
 * If a location is passed in, it will be used as the entry's location,
 * otherwise the system will request a new location to use
 */
public class SaveJourneyLogForUploadTask extends DelphinusRoboAsyncTask<Void> {

    private String TAG = this.getClass().getSimpleName();
    private final String tripId;
    private final String comment;
    private String filePath;
    private final String incidentType;
    private final Location location;
    private final String mediaDateTime;

    public SaveJourneyLogForUploadTask(Activity context, String comment, String incidentLabel, String filePath,
                                       String tripId, PostActionCommand command, Location location, String mediaDateTime) {
        super(context);
        this.comment = comment;
        this.filePath = filePath;
        this.tripId = tripId;
        this.incidentType = DelphinusApplication.translateTagTypeToEnglish(context, incidentLabel);
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(context.getString(R.string.simpleOneMomentPlease));
        this.command = command;
        this.location = location;
        this.mediaDateTime = mediaDateTime;
    }

    @Override
    public Void doCall() {
        // This will add the photo to the photo gallery when a file path is present
        if (filePath != null) { // check to see if photo is present
            try {
                // If adding the photo to the gallery fails, the error is only printed, and the
                // journey log entry is still saved below.
                PhotoHelper.getInstance().galleryAddPic(context, filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // One transaction id is created per run and used in both branches, so the entry carries it
        // whichever location is used.
        String transId = UUID.randomUUID().toString();
        int trackRecordInterval = DelphinusApplication.getInstance(context).getTrackModeRecordingInterval();

        // A location from the caller is used as it is, and the entry is written before doCall
        // returns.
        if(location != null) {
            SinglePhotoPing singlePing = new SinglePhotoPing(location, tripId, BatteryLevelUtil.getRealTimeBatteryLevel(context),
                    getNetworkName(), transId, getSignalStrength(), incidentType, DelphinusApplication.getVersionName(), mediaDateTime, trackRecordInterval);
            singlePing.setComment(comment);

            tripDAO.addJourneyLogEntry(singlePing, filePath);
        } else {
            // Get latest location
            final SafeTrxLocationClient safeTrxLocationClient = new SafeTrxLocationClient(context.getApplicationContext());

            // Without a location, the entry is written only in the location callback, after doCall
            // has already returned null. If no fix arrives within 20 seconds, the callback is
            // handed the last known location instead; without one, the client is only released.
            safeTrxLocationClient.connect(new SafeTrxLocationClient.IOnConnectedAction() {
                @Override
                public void executeAction() {
                    // Zero intervals and a single update ask for one high-accuracy fix as soon as
                    // possible. The request then ends.
                    LocationRequest request = LocationRequest.create()
                            .setInterval(0)
                            .setFastestInterval(0)
                            .setNumUpdates(1)
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    final LocationListener listener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // This location parameter hides the null field and holds the fresh
                            // fix, or the last known one after the wait.
                            Bugfender.i(TAG, "Received location change. Adding location information on photo ping.");
                            SinglePhotoPing singlePing = new SinglePhotoPing(location, tripId, BatteryLevelUtil.getRealTimeBatteryLevel(context),
                                    getNetworkName(), transId, getSignalStrength(), incidentType, DelphinusApplication.getVersionName(), mediaDateTime, trackRecordInterval);
                            singlePing.setComment(comment);

                            tripDAO.addJourneyLogEntry(singlePing, filePath);
                            // The client is detached and disconnected only after the entry is
                            // stored, so it stays connected until the one fix has been handled.
                            safeTrxLocationClient.detach();
                            safeTrxLocationClient.disconnect();
                        }
                    };
                    safeTrxLocationClient.requestLocationUpdates(request, listener);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!safeTrxLocationClient.hasLocationUpdatesRegistered()) {
                                return;
                            }
                            if (safeTrxLocationClient.getLastLocation() != null) {
                                listener.onLocationChanged(safeTrxLocationClient.getLastLocation());
                            } else {
                                safeTrxLocationClient.detach();
                                safeTrxLocationClient.disconnect();
                            }
                        }
                    }, 20000L);
                }
            });
        }

        return null;
    }

}
