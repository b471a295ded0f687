/*
 * Drives a trip-recording screen: it checks the crew and vessel inputs, starts a trip through
 * StartPerformanceTripTask, then starts the chronometer, the TrackPerformanceTripService
 * background service and the view's broadcast receivers, and routes later ping speed, ping time,
 * battery, emergency and trip-check broadcasts into its widgets. Stopping goes either through a
 * confirmation dialog or through an emergency stop that first registers a final ping, and both end
 * in EndAndUploadPerformanceTripTask, whose result code picks the next screen. The view is held
 * only weakly and every widget arrives through a setter, so the owning activity must inject them
 * before start or stop runs. Shared state is activeTrip, the emergency and assistance flags and
 * the tracking flags in AppPreferences.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.TrackPerformanceTripService;
import ie.velvinor.delphinus.task.EndAndUploadPerformanceTripTask;
import ie.velvinor.delphinus.task.RegisterOneTimePingTask;
import ie.velvinor.delphinus.task.StartPerformanceTripTask;
import ie.velvinor.delphinus.task.TripServicesHttpErrorHandler;
import ie.velvinor.delphinus.util.BatteryLevelUtil;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.util.ServiceHelper;
import ie.velvinor.delphinus.view.PersistentChronometer;
import ie.velvinor.delphinus.view.SignalStrengthTypedTextView;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.safetrx.activities.SafeTrxActivity;
import ie.velvinor.safetrx.domain.Activity;

import java.lang.ref.WeakReference;
import java.util.List;

import org.springframework.http.HttpStatus;

import safetrx.R;

public class PerformanceModePresenter extends AbstractTripModePresenter  {
    /**
     * Set either by setActiveTrip or by a successful start. It is read by startTrackingService for
     * the suspended check, and by the no-GPS branch of captureLastPing and by operatorStopTrip for
     * its trip id, so those two paths need it to be non-null.
     */
    private PerformanceTrip activeTrip;
    private PersistentChronometer chronometer;
    /**
     * Lazily created by captureFirstTimeLocation and released in doDetach. captureLastPing uses
     * its own local client instead of this one.
     */
    private SafeTrxLocationClient safeTrxLocationClient;
    private User user;
    private SignalStrengthTypedTextView signalStrengthTV;
    private ServiceClient serviceClient;
    private AppPreferences prefs;
    private ImageButton emergencyCallBtn;
    private ImageButton mapBtn;
    private ImageButton weatherBtn;
    private ImageButton shareTrackBtn;
    private Button startButton;
    private Button stopButton;
    private LinearLayout selectVesselContainer;
    private LinearLayout vesselSelectContainer;
    private LinearLayout emergencyTrackingLayout;
    private LinearLayout onBoardVesselToggle;
    private TypefacedTextView selectActivityLabel;
    private TypefacedTextView emergencyTrackingPingTime;
    /**
     * Boxed Boolean starting at false. When false the trip is recorded under the user's full name
     * rather than a vessel.
     */
    private Boolean onBoardVessel = false;
    private String eventCode;
    /**
     * A preset vessel name that, when non-null, wins over the vessel spinner's selection in
     * startPerformanceRecording.
     */
    private String vesselName;
    /**
     * Emergency and assistance trips send an empty activity id and mark their pings with extra
     * tracking flags. Emergency wins when both flags are set.
     */
    private boolean isEmergency;
    private boolean isAssistance;
    private List<Activity> activityList;
    private TypefacedTextView speed;
    private LocationManager locationManager;
    private ImageView greenTick;
    private TextView setTrackingIntervalLabel;
    private TripDAO tripDAO;

    public void setSetTrackingIntervalLabel(TextView setTrackingIntervalLabel) {
        this.setTrackingIntervalLabel = setTrackingIntervalLabel;
    }

    /**
     * The view is stored only through a WeakReference, so the presenter does not keep the activity
     * alive. The user is read once here, so a later change of user is not seen by
     * startPerformanceRecording.
     */
    public PerformanceModePresenter(android.app.Activity activity, IPerformanceModeView view) {
        super(activity);
        this.tripModeView = new WeakReference<>(view);
        this.prefs = AppPreferences.getInstance(activity);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        this.tripDAO = TripDAO.getInstance(activity);
        this.user = DelphinusApplication.getInstance(activity).getUser();
    }

    /**
     * Needs setChronometer to have run first, because the chronometer's base is passed to the
     * start task. With an adult count of exactly "0" only an error dialog is shown and no task
     * starts.
     */
    public void startPerformanceRecording(IPerformanceModeViewCallback callback) {
        String adultCount = adultCountTV.getText().toString();
        if ("0".equals(adultCount)) {
            ((IPerformanceModeView) tripModeView.get()).showDialog(R.string.adultCountErrorMessage, R.string.adultCountErrorTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            String childCount = childCountTV.getText().toString();
            // The activity id is looked up by the spinner position in activityList, so the list
            // and the spinner must stay in the same order.
            String activityId = !isEmergency && !isAssistance  ? activityList.get(activitySP.getSelectedItemPosition()).get_id() : "";
            String onBoardMethodVesselName;
            // Name resolution: off-vessel trips use the user's full name. On-vessel trips use the
            // preset vesselName, else the selected spinner Vessel's name, else an empty string
            // when nothing is selected.
            if (!onBoardVessel) {
                onBoardMethodVesselName = user.getFullUserName();
            } else {
                if (vesselName != null) {
                    onBoardMethodVesselName = vesselName;
                } else {
                    onBoardMethodVesselName = vesselNameSP.getSelectedItem() != null ? ((Vessel) vesselNameSP.getSelectedItem()).getName() : "";
                }
            }

            // The task runs asynchronously and reports back through
            // StartPerformanceTripPostActionCommand, which sets activeTrip and starts tracking
            // only on SUCCESS.
            new StartPerformanceTripTask((android.app.Activity) tripModeView.get(),
                    new StartPerformanceTripPostActionCommand(this, callback, tripModeView.get()),
                    ((Context) tripModeView.get()).getString(R.string.startingTripDialogMessage),
                    chronometer.getBase(),
                    onBoardMethodVesselName,
                    adultCount,
                    childCount,
                    activityId,
                    eventCode,
                    isEmergency,
                    isAssistance,
                    onBoardVessel,
                    prefs.getIsPrivateEvent())
                    .execute();
        }
    }

    /**
     * startTime is wall-clock milliseconds (the start command passes System.currentTimeMillis()),
     * because the tick listener subtracts the base from System.currentTimeMillis().
     */
    public void startTrackingService(long startTime) {
        // start timer
        chronometer.setBase(startTime);
        chronometer.start();

        // A suspended trip on a device that is not charging only shows the suspended signal state
        // and starts no service. A null activeTrip falls through to the service start.
        if (activeTrip != null && "suspended".equals(activeTrip.getStatus()) && !BatteryLevelUtil.isCharging(((android.app.Activity) tripModeView.get()).getApplicationContext())) {
            signalStrengthTV.suspend(null);
        } else {
            // start background service to start tracking trip
            if (!ServiceHelper.isPerformanceTrackingServiceRunning(activity)) {
                Intent trackerIntent = new Intent(((android.app.Activity) tripModeView.get()).getApplicationContext(), TrackPerformanceTripService.class);
                trackerIntent.putExtra("safetrx.TRACKING_MODE_EXTRA", "safetrx.PERFORMANCE_MODE");
                ((android.app.Activity) tripModeView.get()).getApplicationContext().startService(trackerIntent);
            }
        }
        ((IPerformanceModeView) tripModeView.get()).registerPingSpeedReceiver();
        ((IPerformanceModeView) tripModeView.get()).registerPingTimeReceiver();
        ((IPerformanceModeView) tripModeView.get()).registerEmergencyTrackingReceiver();
        ((IPerformanceModeView) tripModeView.get()).registerCheckForTripReceiver();
    }

    /**
     * Takes one high-accuracy fix right after a trip starts and registers it as a one-off ping.
     * The client is disconnected inside the callback, so it is not left connected after the single
     * update.
     */
    private void captureFirstTimeLocation()  {
        if (safeTrxLocationClient == null) {
            safeTrxLocationClient= new SafeTrxLocationClient(activity);
        }
        safeTrxLocationClient.connect(new SafeTrxLocationClient.IOnConnectedAction() {
            @Override
            public void executeAction() {
                LocationRequest locationRequest = LocationRequest.create();
                // Zero intervals with numUpdates 1 ask for a single fix as soon as one is
                // available.
                locationRequest.setInterval(0);
                locationRequest.setFastestInterval(0);
                locationRequest.setNumUpdates(1);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                safeTrxLocationClient.requestLocationUpdates(locationRequest, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        safeTrxLocationClient.detach();
                        safeTrxLocationClient.disconnect();
                        // The segment value is added to PERF_MODE. For example, assistance gives
                        // PERF_MODE + ASSISTANCE_CALL + ASSISTANCE_TRACKING, and a trip with both
                        // flags set ends with the emergency pair instead.
                        int trackSegment = 0;
                        if (isAssistance) {
                            trackSegment = PingStateDecorator.ASSISTANCE_CALL + PingStateDecorator.ASSISTANCE_TRACKING;
                        }
                        // emergency takes precedence over assistance
                        if (isEmergency) {
                            trackSegment = PingStateDecorator.EMERGENCY_CALL + PingStateDecorator.EMERGENCY_TRACKING;
                        }
                        new RegisterOneTimePingTask(((Context) tripModeView.get()).getApplicationContext(), location, PingStateDecorator.PERF_MODE + trackSegment).execute();
                    }
                });
            }
        });
    }

    /**
     * Besides storing the view, this sets the font, installs a tick listener that redraws the
     * elapsed time, and shows the default placeholder text through the same span formatting.
     */
    public void setChronometer(PersistentChronometer chronometer) {
        this.chronometer = chronometer;
        // set up font
        Typeface font = DelphinusApplication.getInstance(activity)
                .getTypeface("fonts/Roboto-Light.ttf");
        chronometer.setTypeface(font);

        chronometer.setOnChronometerTickListener(new PersistentChronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(PersistentChronometer chronometer) {
                // Elapsed time is measured against the wall clock, not the chronometer's own
                // clock, so the base must be a System.currentTimeMillis() value.
                long elapsedMilliseconds = System.currentTimeMillis() - chronometer.getBase();
                String time = MapHelper.elapsedTimeMsToHHMMDOTSS(elapsedMilliseconds);
                processDashboardSpans(time, chronometer);
            }
        });
        // The default resource text must be at least three characters long, because
        // processDashboardSpans shrinks the last three.
        processDashboardSpans(activity.getResources().getString(R.string.chronometerDefaultDotValue), this.chronometer);
    }

    public void start(IPerformanceModeViewCallback callback) {
        startPerformanceRecording(callback);
    }

    public void stop() {
        showTripStopConfirmationDialog();
    }

    /**
     * With GPS on, the final ping comes from a fresh fix. With GPS off, it reuses the last stored
     * alert ping of activeTrip. Either way CompleteStopTripCommand then ends and uploads the trip.
     */
    public void stopEmergencyTracking() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            captureLastPing(new CompleteStopTripCommand(), true);
        } else {
            captureLastPing(new CompleteStopTripCommand(), false);
        }
    }

    /**
     * Hides the emergency banner at once and always asks for a fresh fix. Once the final ping
     * completes, only the tracking flags are cleared and the trip keeps running.
     */
    public void closeEmergencyTracking() {
        emergencyTrackingLayout.setVisibility(View.GONE);
        captureLastPing(new CloseEmergencyTrackingCommand(), true);
    }

    /**
     * Only the Stop button ends the trip. It disables the dashboard buttons before the upload so
     * they cannot be used while the trip closes. Cancel just dismisses the dialog.
     */
    public void showTripStopConfirmationDialog() {
        final ProgressDialog progressDialog = new ProgressDialog((Context) tripModeView.get());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(((Context) tripModeView.get())
                .getResources().getString(R.string.processTripData));
        new AlertDialog.Builder((Context) tripModeView.get())
                .setTitle(R.string.stopRecordingTitle)
                .setMessage(R.string.stopRecordingConfirmationMessage)
                .setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearEmergencyButtonListeners();
                        dialog.dismiss();
                        stopTrackingTask();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Shows a progress dialog, then runs the end-and-upload task. The result code decides the next
     * step: a summary or main screen on success, a network dialog on failure, a notice on empty
     * data, finish when already uploaded, and the operator dialog when the trip was closed
     * elsewhere.
     */
    private void stopTrackingTask() {
        final ProgressDialog endProgressDialog = new ProgressDialog(((Context) tripModeView.get()));
        endProgressDialog.setMessage(((Context) tripModeView.get()).getString(R.string.endTripProgress));
        endProgressDialog.show();
        // The anonymous command captures the presenter and the progress dialog until the task
        // reports back.
        new EndAndUploadPerformanceTripTask((android.app.Activity) tripModeView.get(), new PostActionCommand<EndAndUploadPerformanceTripTask.UploadResult>() {
            @Override
            public void onError(String message) {
                Bugfender.e("StoppingTrip", "Failure when trying to stop a trip " + message);
            }

            @Override
            public void onError(HttpStatus errorCode, String message) {
                Bugfender.e("StoppingTrip", "Failure when trying to stop a trip. Status code: " + errorCode + ", Response Body: " + message);
            }

            @Override
            public void executeAction(EndAndUploadPerformanceTripTask.UploadResult result) {
                // Only executeAction dismisses the progress dialog. The two onError overloads just
                // log.
                endProgressDialog.dismiss();

                switch (result.getCode()) {
                    case SUCCESS:
                        // alert main activity
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("safetrx.BROADCAST_TRIP_STOPPED"));

                        PerformanceTrip trip = result.getPerformanceTrip();

                        chronometer.stop();

                        NotificationManager notificationManager = (NotificationManager)
                                ((android.app.Activity) tripModeView.get()).getSystemService(Context.NOTIFICATION_SERVICE);
                        // Clears the battery notification, since no trip is being tracked any
                        // more.
                        notificationManager.cancel(R.id.battery_notification);

                        ((IPerformanceModeView) tripModeView.get()).unregisterPingSpeedReceiver();
                        ((IPerformanceModeView) tripModeView.get()).unregisterPingTimeReceiver();
                        ((IPerformanceModeView) tripModeView.get()).unregisterEmergencyTrackingReceiver();
                        ((IPerformanceModeView) tripModeView.get()).unregisterCheckForTripReceiver();

                        // The trip's vessel name tells the kinds apart. Emergency or assistance
                        // trips are recognised by their reserved vessel names and go straight to
                        // the main screen with both tracking flags cleared. Any other name opens
                        // TripSummaryActivity with the trip's id, times, token and
                        // fastest-interval indexes.
                        if (!trip.getVesselName().equals(activity.getResources().getString(R.string.emergencyTrackingVesselName)) &&
                                !trip.getVesselName().equals(activity.getResources().getString(R.string.assistanceTrackingVesselName))) {
                            Intent intent = new Intent(((Context) tripModeView.get()), TripSummaryActivity.class);
                            intent.putExtra("safetrx.TRACKING_MODE_EXTRA", "safetrx.PERFORMANCE_MODE");
                            intent.putExtra("TRIP_ID_EXTRA", trip.getTripId());
                            intent.putExtra("ie.velvinor.delphinus.NAME_EXTRA", trip.getVesselName());
                            intent.putExtra("safetrx.TRIP_START_TIME_EXTRA", trip.getStartDateTime());
                            intent.putExtra("safetrx.TRIP_END_TIME_EXTRA", trip.getEndDateTime());
                            intent.putExtra("safetrx.TRIP_FASTEST_ONE_MIN_EXTRA", trip.getFastestOneMinIndexes());
                            intent.putExtra("safetrx.TRIP_FASTEST_FIVE_MIN_EXTRA", trip.getFastestFiveMinIndexes());
                            intent.putExtra("safetrx.TRIP_TOKEN_EXTRA", trip.getTripToken());
                            ((android.app.Activity) tripModeView.get()).startActivity(intent);
                        } else {
                            prefs.setAssistanceTrackingStatus(false);
                            prefs.setEmergencyTrackingStatus(false);
                            Intent intent = new Intent(((Context) tripModeView.get()), SafeTrxActivity.class);
                            ((android.app.Activity) tripModeView.get()).startActivity(intent);
                        }

                        ((android.app.Activity) tripModeView.get()).finish();
                        break;
                    case FAILURE:
                        Bugfender.e("StoppingTrip", "Failure received when trying to stop a trip ");
                        // On FAILURE the trip is not ended locally and the screen stays open, so
                        // the user can try stopping again once connected.
                        DelphinusActivity.showNetworkConnectionRequiredDialog(((Context) tripModeView.get()),
                                R.string.dataConnectionRequiredToStopTripMessage
                                );
                        break;
                    case EMPTY:
                        new AlertDialog.Builder(((Context) tripModeView.get()))
                                .setMessage(R.string.insufficientTripDataMessage)
                                .setTitle(R.string.insufficientTripDataTitle)
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The next screen is opened only after the user
                                        // acknowledges the empty-data notice.
                                        moveToNexScreen();
                                    }
                                }).show();
                        break;
                    case ALREADY_UPLOADED:
                        ((android.app.Activity) tripModeView.get()).finish();
                        break;
                    // Closed by the operator or by the user elsewhere: the operator dialog ends
                    // the trip locally before the main screen opens.
                    case OPERATOR_CLOSED:
                        showOperatorStopTripDialog();
                        break;
                    case USER_CLOSED:
                        showOperatorStopTripDialog();
                        break;
                }
            }
        }).execute();
    }

    /**
     * mapBtn and setTrackingIntervalLabel are used without null checks, so they must be injected.
     * The other three buttons are optional. Each button gets its pressed-state background, and its
     * listener is removed.
     */
    private void clearEmergencyButtonListeners() {
        setTrackingIntervalLabel.setText(R.string.setTrackingInterval);
        if (emergencyCallBtn != null) {
            emergencyCallBtn.setBackgroundResource(R.drawable.alert_onpress);
            emergencyCallBtn.setOnClickListener(null);
        }
        mapBtn.setBackgroundResource(R.drawable.location_onpress);
        mapBtn.setOnClickListener(null);
        if (weatherBtn != null) {
            weatherBtn.setBackgroundResource(R.drawable.weatherbtn_onpress);
            weatherBtn.setOnClickListener(null);
        }
        if (shareTrackBtn != null) {
            shareTrackBtn.setBackgroundResource(R.drawable.share_onpress);
            shareTrackBtn.setOnClickListener(null);
        }
    }

    /**
     * With the menu in use, the main activity is brought forward. Otherwise a
     * PerformanceModeActivity is brought forward. FLAG_ACTIVITY_REORDER_TO_FRONT reuses an
     * instance already in the task rather than creating one, and the current activity is then
     * finished.
     */
    private void moveToNexScreen() {
        Intent intent;
        if (DelphinusApplication.getInstance(activity).useMenu()) {
            intent = new Intent((Context) tripModeView.get(), SafeTrxActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        else {
            intent = new Intent((Context) tripModeView.get(), PerformanceModeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        ((android.app.Activity) tripModeView.get()).startActivity(intent);
        ((android.app.Activity) tripModeView.get()).finish();
    }

    public void setSignalStrengthTV(SignalStrengthTypedTextView signalStrengthTV) {
        this.signalStrengthTV = signalStrengthTV;
    }

    /**
     * Shows the client's last known location at once. It then subscribes to 10-second
     * high-accuracy updates only when the client is already connected, so a disconnected client
     * leaves the indicator with just that one update.
     */
    public void updateSignalStrength(final SafeTrxLocationClient locationClient) {
        signalStrengthTV.update(locationClient.getLastLocation());
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setFastestInterval(10 * 1000);
        request.setInterval(10 * 1000);
        if (locationClient.isConnected()) {
            locationClient.requestLocationUpdates(request, new SignalStrengthLocationListener(signalStrengthTV));
        }
    }

    public void setActiveTrip(PerformanceTrip activeTrip) {
        this.activeTrip = activeTrip;
    }

    public PerformanceTrip getActiveTrip() {
        return activeTrip;
    }

    /**
     * The status is read from the "time" extra and compared with two resource strings. A normal
     * report resumes updates only if none are registered, which avoids a duplicate listener. A low
     * report stops updates and marks the signal view as suspended. Any other value only restarts
     * the chronometer.
     */
    public void handleBatteryLevelBroadcast(SafeTrxLocationClient locationClient, Intent batteryLevelIntent) {
        String batteryStatus = batteryLevelIntent.getStringExtra("time");
        chronometer.start();
        if (activity.getResources().getString(R.string.batteryNormalReport).equals(batteryStatus)) {
            // start retrieving location again
            if (!locationClient.hasLocationUpdatesRegistered()) {
                updateSignalStrength(locationClient);
            }
        } else if (activity.getResources().getString(R.string.batteryLowReport).equals(batteryStatus)) {
            // stop getting location updates
            locationClient.detach();
            signalStrengthTV.suspend(batteryStatus);
        }
    }

    public void setEmergencyTrackingPingTime(TypefacedTextView emergencyTrackingPingTime) {
        this.emergencyTrackingPingTime = emergencyTrackingPingTime;
    }

    public void setGreenTick(ImageView greenTick) {
        this.greenTick = greenTick;
    }

    public void setEmergencyTrackingLayout(LinearLayout emergencyTrackingLayout) {
        this.emergencyTrackingLayout = emergencyTrackingLayout;
    }

    public void setOnBoardVessel(Boolean onBoardVessel) {
        this.onBoardVessel = onBoardVessel;
    }

    /**
     * The ping time is reformatted for the emergency banner before it is shown. The time label and
     * the green tick both need to be injected, because neither is null-checked.
     */
    public void handlePingTimeBroadcast(Intent pingIntent) {
        String pingTime = pingIntent.getStringExtra("safetrx.PERF_PING_TIME_EXTRA");
        pingTime = DateTimeFormatter.formatForEmergencyTracking(pingTime);
        emergencyTrackingPingTime.setText(pingTime);
        emergencyTrackingPingTime.setVisibility(View.VISIBLE);
        greenTick.setVisibility(View.VISIBLE);
    }

    public void handleEmergencyTrackingBroadcast(Intent emergencyTrackingIntent) {
        emergencyTrackingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The intent's contents are not read: receiving this broadcast alone opens the operator stop
     * dialog.
     */
    public void handleCheckForTripBroadcast(Intent checkForTripIntent) {
        showOperatorStopTripDialog();
    }

    /**
     * Disconnects the first-fix client if one was created and drops the chronometer. Any later
     * call that uses the chronometer, such as startPerformanceRecording or a battery broadcast,
     * needs setChronometer to run again.
     */
    @Override
    protected void doDetach() {
        if (safeTrxLocationClient != null) {
            safeTrxLocationClient.detach();
            safeTrxLocationClient.disconnect();
        }
        chronometer = null;
    }

    public void setSpeed(TypefacedTextView speeedTv) {
        this.speed = speeedTv;
        // Passing null re-applies the view's current text, so injecting the view does not change
        // what it shows.
        processSpeedDashboardSpans(null, this.speed);
    }

    /**
     * A null value reuses the view's current text. The last three characters are drawn at half
     * size. For example, in an eight-character string the span covers indices 5 to 8. The value
     * must be at least three characters long, or setSpan gets a negative start.
     */
    private void processDashboardSpans(String value, TextView ttv) {
        if (value == null) {
            value = ttv.getText().toString();
        }
        SpannableString spannable = new SpannableString(value);
        spannable.setSpan(new RelativeSizeSpan(0.5f), value.length() - 3, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ttv.setText(spannable);
    }


    /**
     * Despite the shared naming with processDashboardSpans, this applies no span and sets the
     * plain text. A null value re-sets the current text.
     */
    private void processSpeedDashboardSpans(String value, TextView ttv) {
        if (value == null) {
            value = ttv.getText().toString();
        }
        ttv.setText(value);
    }


    /**
     * The speed text is formatted in knots, and the km/h text is derived from it before the
     * branch. The incoming text must therefore parse as a number once the unit suffixes are
     * stripped, even when the knots branch is taken. The vessel flag in preferences picks knots or
     * km/h, and the not-a-number and infinity placeholders are swapped for the default reading.
     */
    public void handlePingSpeedBroadcast(Intent pingIntent) {
        String speed = pingIntent.getStringExtra("safetrx.PERF_PING_SPEED_EXTRA");
        MapHelper helper = new MapHelper(activity);
        String speedString = helper.printSpeedShortHandLowercase(speed);
        String speedKMsString = convertKntsToKms(speedString);
        if (prefs.activeTripHasVessel()) {
            String speedometerNotANumber = activity.getResources().getString(R.string.speedometerNotANumber);
            String speedometerInfinity = activity.getResources().getString(R.string.speedometerInfinity);
            String speedometerDefault = activity.getResources().getString(R.string.speedometerDefault);
            if (speedString.equals(speedometerNotANumber) || speedString.equals(speedometerInfinity)) {
                processSpeedDashboardSpans(speedometerDefault, this.speed);
            } else {
                // Both outcomes of this suffix check set the same text, because
                // processSpeedDashboardSpans adds no spans.
                if (speedString.endsWith(activity.getString(R.string.ktsUnitLabel).toLowerCase())) {
                    processSpeedDashboardSpans(speedString, this.speed);
                } else {
                    this.speed.setText(speedString);
                }
            }
        } else {
            // No vessel - convert to kilometers, so far we have speed in knots
            String speedometerKMsNotANumber = activity.getResources().getString(R.string.speedometerKmNotANumber);
            String speedometerKMsInfinity = activity.getResources().getString(R.string.speedometerKmInfinity);
            String speedometerKMsDefault = activity.getResources().getString(R.string.speedometerKmDefault);
            if (speedKMsString.equals(speedometerKMsNotANumber) || speedKMsString.equals(speedometerKMsInfinity)) {
                processSpeedDashboardSpans(speedometerKMsDefault, this.speed);
            } else {
                if (speedKMsString.endsWith(activity.getString(R.string.kmPerHourUnitLabel).toLowerCase())) {
                    processSpeedDashboardSpans(speedKMsString, this.speed);
                } else {
                    this.speed.setText(speedKMsString);
                }
            }
        }
    }

    /**
     * Strips the listed unit suffixes and spaces, converts knots to m/s by dividing by 1.94384,
     * then to km/h by multiplying by 3.6, and rounds to one decimal. Example: "10 kts" gives 10,
     * then 5.1445, then 18.52, then 18.5, and the result is "18.5" plus a space and the km/h
     * label.
     */
    private String convertKntsToKms(String kmsText) {
        String value = kmsText.replace("kts","");
        value = value.replace("knob","");
        value = value.replace("knp","");
        // "kn" is removed after "kts", "knob" and "knp", so those longer suffixes are stripped
        // whole before the shorter one could split them.
        value = value.replace("kn","");
        value = value.replace("عقدة", "");
        value = value.replace(" ", "");
        double kmsValue = round(((Double.parseDouble(value)) / 1.94384) * 3.6, 1);
        return String.valueOf(kmsValue) + " " + activity.getResources().getString(R.string.kmPerHourUnitLabel);
    }

    /**
     * Scales by ten to the power of places, rounds half up with Math.round, then scales back.
     * Example with places 1: 2.345 becomes 23.45, rounds to 23, and returns 2.3.
     */
    private static double round(double value, int places) {
        int a = (int) Math.pow(10,places);
        double temp = a * value;
        return (double) Math.round(temp) / a;
    }

    public void setServiceClient(ServiceClient serviceClient) {
        this.serviceClient = serviceClient;
    }

    public ServiceClient getServiceClient() {
        return this.serviceClient;
    }

    public void setEmergencyCallBtn(ImageButton emergencyCallBtn) {
        this.emergencyCallBtn = emergencyCallBtn;
    }

    public void setWeatherBtn(ImageButton weatherBtn) {
        this.weatherBtn = weatherBtn;
    }

    public void setShareTrackBtn(ImageButton shareTrackBtn) {
        this.shareTrackBtn = shareTrackBtn;
    }

    public void setStartButton(Button startButton) {
        this.startButton = startButton;
    }

    public void setStopButton(Button stopButton) {
        this.stopButton = stopButton;
    }

    public void setMapBtn(ImageButton mapBtn) {
        this.mapBtn = mapBtn;
    }

    public void setOnBoardVesselToggle(LinearLayout onBoardVesselToggle) {
        this.onBoardVesselToggle = onBoardVesselToggle;
    }

    public void setSelectActivityLabel(TypefacedTextView selectActivityLabel) {
        this.selectActivityLabel = selectActivityLabel;
    }

    public void setSelectVesselContainer(LinearLayout selectVesselContainer) {
        this.selectVesselContainer = selectVesselContainer;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public void setVesselName(String vesselName) {
        this.vesselName = vesselName;
    }

    public void setIsEmergency(boolean isEmergency) {
        this.isEmergency = isEmergency;
    }

    public void setIsAssistance(boolean isAssistance) {this.isAssistance = isAssistance; }

    public void setActivityList(List<Activity> activityList) {
        this.activityList = activityList;
    }

    /**
     * Registers one final ping marked with PERF_MODE plus both tracking flags, and passes command
     * to the ping task so it runs when registration finishes. true takes a fresh one-shot fix from
     * a new client. false reuses the newest stored alert ping of activeTrip.
     */
    private void captureLastPing(final PostActionCommand command, Boolean useLocation)  {
        if (useLocation) {
            // A new client is made here rather than reusing the field, so doDetach does not
            // disconnect this final fix.
            final SafeTrxLocationClient safeTrxLocationClient= new SafeTrxLocationClient(((android.app.Activity) tripModeView.get()).getApplicationContext());
            safeTrxLocationClient.connect(new SafeTrxLocationClient.IOnConnectedAction() {
                @Override
                public void executeAction() {
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setInterval(0);
                    locationRequest.setFastestInterval(0);
                    locationRequest.setNumUpdates(1);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    safeTrxLocationClient.requestLocationUpdates(locationRequest, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            safeTrxLocationClient.detach();
                            safeTrxLocationClient.disconnect();
                            new RegisterOneTimePingTask((Context) tripModeView.get(), location, PingStateDecorator.PERF_MODE + PingStateDecorator.ASSISTANCE_TRACKING + PingStateDecorator.EMERGENCY_TRACKING, command).execute();
                        }
                    });
                }
            });
        } else {
            Location lastLocation = new Location("safetrx temp location");
            // Needs activeTrip. With no stored alert ping for it, the command runs without a
            // final ping.
            List<SinglePing> allPings = tripDAO.getAllPerfAlertPings(activeTrip.getTripId());
            if (allPings.isEmpty()) {
                command.executeAction(null);
                return;
            }
            // The newest ping is taken to be the last element of the list. Its coordinates are
            // stored as strings and parsed here, so a malformed value throws
            // NumberFormatException.
            SinglePing lastPing = allPings.get(allPings.size() - 1);
            double lat = Double.parseDouble(lastPing.getLatitude());
            double lng = Double.parseDouble(lastPing.getLongitude());
            lastLocation.setLatitude(lat);
            lastLocation.setLongitude(lng);
            new RegisterOneTimePingTask((Context) tripModeView.get(), lastLocation, PingStateDecorator.PERF_MODE + PingStateDecorator.ASSISTANCE_TRACKING + PingStateDecorator.EMERGENCY_TRACKING, command).execute();
        }
    }

    /**
     * Runs the end-and-upload once the final ping registration finishes. The stop also runs when
     * the ping fails, so the trip still ends.
     */
    private class CompleteStopTripCommand implements PostActionCommand<Void> {
        @Override
        public void executeAction(Void v) {
            stopTrackingTask();
        }

        @Override
        public void onError(String message) {
            stopTrackingTask();
        }

        @Override
        public void onError(HttpStatus errorCode, String message) {
            stopTrackingTask();
        }
    }

    /**
     * Both tracking flags are cleared once the final ping registration finishes, even when it
     * fails.
     */
    private class CloseEmergencyTrackingCommand implements PostActionCommand<Void> {
        @Override
        public void executeAction(Void v) {
            prefs.setAssistanceTrackingStatus(false);
            prefs.setEmergencyTrackingStatus(false);
        }

        @Override
        public void onError(String message) {
            executeAction(null);
        }

        @Override
        public void onError(HttpStatus errorCode, String message) {
            executeAction(null);
        }
    }

    /**
     * Static, and holds the view only weakly, so a registered location listener does not keep the
     * signal view alive.
     */
    private static final class SignalStrengthLocationListener
            implements LocationListener {

        private WeakReference<SignalStrengthTypedTextView> textViewWeakReference;
        public SignalStrengthLocationListener(SignalStrengthTypedTextView tv) {
            textViewWeakReference = new WeakReference<>(tv);
        }

        @Override
        public void onLocationChanged(Location location) {
            textViewWeakReference.get().update(location);
        }
    }

    /**
     * Ends the trip locally without an upload: it clears the stored trip, ends it in the database,
     * stops the tracking service, marks that no trip is running and clears both tracking flags. It
     * then opens the main screen but does not finish this one.
     */
    private void operatorStopTrip() {
        prefs.removeTrip();
        // tell the database we have stopped a trip
        tripDAO.endTrip(activeTrip.getTripId(), true);
        // shutdown background service that tracks location
        Intent trackerIntent = new Intent(activity, TrackPerformanceTripService.class);
        activity.stopService(trackerIntent);
        // mark that no trip is in progress
        tripDAO.stopPerformanceTrip();
        prefs.setEmergencyTrackingStatus(false);
        prefs.setAssistanceTrackingStatus(false);

        Intent backToMainScreenIntent = new Intent(((Context) tripModeView.get()), SafeTrxActivity.class);
        ((android.app.Activity) tripModeView.get()).startActivity(backToMainScreenIntent);
    }

    /**
     * The message depends on whether an emergency or assistance trip is active. The dialog cannot
     * be cancelled, so OK is its only way out and it always ends the trip.
     */
    private void showOperatorStopTripDialog() {
        String msg = ((prefs.hasActiveEmergencyTrip() || prefs.hasActiveAssistanceTrip()) ?
                ((Context) tripModeView.get()).getResources().getString(R.string.emergencyTrackOperatorHasEndedTripMessage) :
                ((Context) tripModeView.get()).getResources().getString(R.string.operatorHasEndedTripMessage));
        new AlertDialog.Builder((Context) tripModeView.get())
                .setTitle(R.string.stopRecordingTitle)
                .setCancelable(false)
                .setMessage(msg)
                .setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        operatorStopTrip();
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Called with the newly created trip once a start succeeds, after tracking has begun.
     */
    public static interface IPerformanceModeViewCallback {
        void doCallback(PerformanceTrip performanceTrip);
    }

    /**
     * Static, with weak references to the presenter and the view, so the start task's callback
     * does not keep either alive while the request is in flight.
     */
    private static final class StartPerformanceTripPostActionCommand
            implements PostActionCommand<StartPerformanceTripTask.PerformanceTripCreationResult> {

        private WeakReference<PerformanceModePresenter> performanceModePresenterWeakReference;
        private WeakReference<ITripModeView> iTripModeViewWeakReference;
        private IPerformanceModeViewCallback performanceModeCallback;

        public StartPerformanceTripPostActionCommand(PerformanceModePresenter performanceModePresenter,
                                                     IPerformanceModeViewCallback callback, ITripModeView view) {
            this.performanceModePresenterWeakReference = new WeakReference<>(performanceModePresenter);
            this.performanceModeCallback = callback;
            iTripModeViewWeakReference = new WeakReference<>(view);
        }

        @Override
        public void onError(String message) {
            showErrorDialog();
        }

        /**
         * HTTP errors go to TripServicesHttpErrorHandler. If it resolves a trip conflict,
         * recording restarts with the same callback, which reads the counts and selections from
         * the widgets again.
         */
        @Override
        public void onError(HttpStatus errorCode, String message) {
            TripServicesHttpErrorHandler.onStartError(new TripServicesHttpErrorHandler.IContinueOnTripConflictCallback() {
                @Override
                public void doOnConflictResolved() {
                    performanceModePresenterWeakReference.get().startPerformanceRecording(performanceModeCallback);
                }
            }, (Context) iTripModeViewWeakReference.get(), errorCode, message);

        }

        private void showErrorDialog() {
            ((IPerformanceModeView) iTripModeViewWeakReference.get()).showDialog(R.string.tripNotStartedErrorMessage,
                    R.string.tripNotStartedTitle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

        @Override
        public void executeAction(StartPerformanceTripTask.PerformanceTripCreationResult result) {
            switch (result.getResultCode()) {
                case SUCCESS:
                    // activeTrip must be set before startTrackingService runs, because that method
                    // checks the trip's status to decide whether to start the service.
                    performanceModePresenterWeakReference.get().activeTrip = result.getPerformanceTrip();
                    performanceModePresenterWeakReference.get().captureFirstTimeLocation();
                    // start timer
                    performanceModePresenterWeakReference.get().startTrackingService(System.currentTimeMillis());
                    // setTrackingIntervalLabel must be injected before a start succeeds, as it is
                    // used here without a null check.
                    performanceModePresenterWeakReference.get().setTrackingIntervalLabel.setText(R.string.setTrackingIntervalActive);
                    performanceModeCallback.doCallback(result.getPerformanceTrip());
                    break;
                case FAILURE:
                    // Failures only print any exception and show the not-started dialog. No
                    // tracking state changes.
                    if (result.getException() != null) {
                        result.getException().printStackTrace();
                    }
                    showErrorDialog();
                    break;
            }
        }
    }
}
