/*
 * Registers a performance or emergency trip and records it both on the server and in the local
 * database. The constructor fixes the vessel name from the emergency and assistance flags. doCall
 * builds a Trip from those inputs, the user profile and the push player id, then posts it through
 * serviceClient. Only a response carrying a trip id leads to a local PerformanceTrip row and a
 * repeating alarm aimed at TripExistanceChecker. Every outcome, including any thrown exception,
 * comes back as a PerformanceTripCreationResult.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.bugfender.sdk.Bugfender;
import com.onesignal.OneSignal;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.PushNotification;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripMode;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.receivers.TripExistanceChecker;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.DeviceDiagnostics;

import java.util.List;

import safetrx.R;

public class StartPerformanceTripTask extends DelphinusRoboAsyncTask<StartPerformanceTripTask.PerformanceTripCreationResult> {

    private static final String TAG = StartPerformanceTripTask.class.getSimpleName();
    /**
     * Passed unchanged into PerformanceTrip.newInstance, so the local trip keeps the chronometer
     * base the caller started from.
     */
    private final long chronoBase;
    private final String vesselName;
    private final String adultsOnBoard;
    private final String childrenOnBoard;
    private final String eventCode;
    /**
     * Filled in by doCall, not the constructor, so it holds the player id as it is when the task
     * runs.
     */
    private PushNotification pushNotification;
    /**
     * These three flags are unboxed in if conditions in both the constructor and doCall, so
     * callers must pass non-null values.
     */
    private Boolean isEmergency;
    private Boolean isAssistance;
    private Boolean onBoardVessel;
    /**
     * Fetched once here and used only by prepareTripExistanceAlarm.
     */
    private AlarmManager alarmManager;
    private final String tripType;
    private final Boolean isPrivateEvent;

    public StartPerformanceTripTask(Activity context, PostActionCommand command,
                                    String progressMsg, long chronoBase, String vesselName, String adultsOnBoard, String childrenOnBoard,
                                    String tripType, String eventCode, Boolean isEmergency, Boolean isAssistance,
                                    Boolean onBoardVessel, Boolean isPrivateEvent) {
        super(context);
        this.command = command;
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(progressMsg);
        this.chronoBase = chronoBase;
        this.isEmergency = isEmergency;
        this.isAssistance = isAssistance;
        this.onBoardVessel = onBoardVessel;

        // Emergency takes precedence over assistance: with both flags true the emergency resource
        // string is used, and in either case the caller's vesselName is discarded.
        if (isEmergency) {
            this.vesselName = getContext().getResources().getString(R.string.emergencyTrackingVesselName);
        } else if (isAssistance) {
            this.vesselName = getContext().getResources().getString(R.string.assistanceTrackingVesselName);
        } else {
            this.vesselName = vesselName;
        }

        this.adultsOnBoard = adultsOnBoard;
        this.childrenOnBoard = childrenOnBoard;
        this.eventCode = eventCode;
        this.tripType = tripType;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.isPrivateEvent = isPrivateEvent;
    }

    @Override
    public PerformanceTripCreationResult doCall() {

        // The player id is paired with the fixed label "oneSignal.android" and attached to the
        // trip sent to the server.
        String playerId = OneSignal.getDeviceState().getUserId();
        this.pushNotification = new PushNotification("oneSignal.android", playerId);

        // For non-emergency and non-assistance trips on board a vessel, the vessel name should relate to an
        // existing vessel the user has registered to his/her profile; no match leaves the reference id null
        String vesselRefId = "";
        // Outside this branch the reference id stays an empty string. Matching is by exact,
        // case-sensitive name equality, and the first vessel that matches wins.
        if (!isEmergency && !isAssistance && onBoardVessel) {
            vesselRefId = null;
            List<Vessel> userVessels = DelphinusApplication.getInstance(getContext()).getUser().getVessels();
            for (int i = 0; i < userVessels.size(); i++) {
                Vessel currentVessel = userVessels.get(i);
                if (currentVessel.getName().equals(vesselName)) {
                    vesselRefId = currentVessel.getReferenceId();
                    break;
                }
            }
        }

        // Retrieve all related data needed from application to save performance trip remotely and locally
        User user = DelphinusApplication.getInstance(getContext()).getUser();
        Trip tripToSave = new Trip();
        String clientVersion = DelphinusApplication.getVersionName();
        tripToSave.setClientVersion(clientVersion);
        tripToSave.setDiagnostics(DeviceDiagnostics.getInstance());

        // Assistance trips share the EMERGENCY mode and differ from emergency trips only by the
        // vessel name chosen in the constructor.
        if (isEmergency || isAssistance) {
            tripToSave.setMode(TripMode.EMERGENCY);
        } else {
            tripToSave.setMode(TripMode.PERFORMANCE);
        }

        // The start time is taken when the task runs, not when it was constructed.
        tripToSave.setStartDateTime(DateTimeFormatter.formatNow());
        tripToSave.setUserId(user.getUserId());
        tripToSave.setVesselName(vesselName);
        tripToSave.setVesselReferenceId(vesselRefId);
        tripToSave.setAdultSouls(adultsOnBoard);
        tripToSave.setChildSouls(childrenOnBoard);
        tripToSave.setEventCode(eventCode);
        tripToSave.setType(tripType);
        tripToSave.setPushNotification(this.pushNotification);
        tripToSave.setIsPrivateEvent(isPrivateEvent);

        // Any exception from the service call, the local insert or the alarm setup lands in the
        // catch below. In that case the result carries FAILURE together with the exception.
        try {
            // Save stub in remote service
            // call the service and get the response
            CreateTripResponse response = serviceClient.createTrip(tripToSave);

            // Save on local DB
            String userId = DelphinusApplication.getInstance(getContext()).getUser().getUserId();

            // Validate if response has a trip id, this is how we know the trip was created on the server
            if (response != null && !TextUtils.isEmpty(response.getTripId())) {
                // Create performance trip object for local DB
                PerformanceTrip performanceTrip = PerformanceTrip.newInstance(response.getTripId(), userId, vesselName,
                        vesselRefId, clientVersion, chronoBase, response.getToken());
                // The emergency numbers come from the server response rather than from local
                // settings.
                performanceTrip.setEmergencyNumbers(response.getEmergencyNumbers());

                // If the local DB storage is successful then proceed
                long tripAddedLocallyId = tripDAO.startPerformanceTrip(performanceTrip);
                // The local row id returned by the insert becomes the trip's string id, so callers
                // can address the stored row.
                performanceTrip.set_id(Long.toString(tripAddedLocallyId));

                // Prepare trip existance verifier
                prepareTripExistanceAlarm(user.getUserId());

                // This constructor reports SUCCESS because performanceTrip is non-null here.
                return new PerformanceTripCreationResult(performanceTrip);

            } else {
                // The response may itself be null, in which case the logged text ends in "null".
                Bugfender.d(TAG, "Error response when creating trip: " + response);
                return new PerformanceTripCreationResult(ResultCode.FAILURE);
            }
        } catch (Exception e) {
            // couldn't post to the service so return a failure result
            return new PerformanceTripCreationResult(ResultCode.FAILURE, e);
        }
    }

    /**
     * Every call builds an intent for the same receiver with request code 0, so it resolves to the
     * same PendingIntent. The cancel therefore clears any alarm set by an earlier trip before a
     * new one starts. The alarm first fires immediately and then repeats every 5 * 60 * 1000 =
     * 300000 ms, waking the device.
     */
    private void prepareTripExistanceAlarm(String userId) {
        Intent existanceIntent = new Intent(context, TripExistanceChecker.class);
        // This user id replaces any extra left over from a previous trip because
        // FLAG_UPDATE_CURRENT is passed.
        existanceIntent.putExtra("user_id", userId);
        // From Android S on, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // passed there. All versions pass FLAG_UPDATE_CURRENT so the extras are replaced.
        PendingIntent existancePendingIntent = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getBroadcast(context, 0, existanceIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
                PendingIntent.getBroadcast(context, 0, existanceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Always cancel previous alarm
        alarmManager.cancel(existancePendingIntent);

        // Set new alarm
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(), 5 * 60 * 1000,
                existancePendingIntent);
    }

    /**
     * Only the result class uses these values. SUCCESS is produced only by its single-trip
     * constructor.
     */
    public enum ResultCode {
        SUCCESS,
        FAILURE
    }

    /**
     * An immutable outcome of doCall. Exactly one of the three constructors sets the trip, and
     * only the third sets an exception, so a FAILURE without an exception means the server gave no
     * trip id.
     */
    public static class PerformanceTripCreationResult {

        private final PerformanceTrip performanceTrip;
        private final ResultCode resultCode;
        private final Exception exception;

        public PerformanceTripCreationResult(PerformanceTrip performanceTrip) {
            this.performanceTrip = performanceTrip;

            // A null trip yields FAILURE, so callers can rely on SUCCESS meaning
            // getPerformanceTrip is non-null.
            if (performanceTrip == null) {
                this.resultCode = ResultCode.FAILURE;
            } else {
                this.resultCode = ResultCode.SUCCESS;
            }

            this.exception = null;
        }

        public PerformanceTripCreationResult(ResultCode resultCode) {
            this.performanceTrip = null;
            this.resultCode = resultCode;
            this.exception = null;
        }

        /**
         * Used when an exception was caught, so callers can report its cause.
         */
        public PerformanceTripCreationResult(ResultCode resultCode, Exception exception) {
            this.performanceTrip = null;
            this.resultCode = resultCode;
            this.exception = exception;
        }

        public PerformanceTrip getPerformanceTrip() {
            return performanceTrip;
        }

        public ResultCode getResultCode() {
            return resultCode;
        }

        public Exception getException() {
            return exception;
        }

    }

}
