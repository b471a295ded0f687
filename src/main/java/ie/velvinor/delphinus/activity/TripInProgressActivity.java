/*
 * Runs the screen shown while a trip is under way. It counts down to the trip's ETA, shows the
 * latest position report, and lets the user share the trip, log comments and photos, lower the
 * diving flag and end the trip. Position reports arrive as local trip_in_progress_report
 * broadcasts, sent by reportLastRegisteredPing on resume or by any other sender of that action,
 * and ReportBroadcastReceiver draws them. One activeTrip loaded from TripDAO feeds the countdown,
 * the SMS builders, journey log uploads and the stop flow, while the flag alpha state lives in
 * AppPreferences. Ending a trip goes through executeStopTripSteps, which may first send a
 * divers-up ping, and then completeStopTripSteps, which stops tracking and the server trip before
 * the SMS offer and the summary screen. Photo entries pair a camera intent with a file observer,
 * sensor listeners and a one-shot high-accuracy fix, all of which postComment hands to the upload
 * task.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.listeners.DelphinusSensorStateListener;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.task.RegisterOneTimePingTask;
import ie.velvinor.delphinus.task.SaveJourneyLogForUploadTask;
import ie.velvinor.delphinus.task.StopCurrentlyActiveOrPendingTripTask;
import ie.velvinor.delphinus.task.StopCurrentlyActiveOrPendingTripTask.StopSailPlanResults;
import ie.velvinor.delphinus.task.TripServicesHttpErrorHandler;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.ui.assistant.IAfterLastHelpDialogDisplayedCommand;
import ie.velvinor.delphinus.ui.assistant.Screen;
import ie.velvinor.delphinus.util.BatteryLevelUtil;
import ie.velvinor.delphinus.util.BitmapUtils;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.util.ServiceHelper;
import ie.velvinor.delphinus.view.ActionBarItemOnTapListener;
import ie.velvinor.delphinus.view.HighResImageContentProvider;
import ie.velvinor.delphinus.view.TypefacedButton;
import ie.velvinor.safetrx.domain.ReviewStatus;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;
import org.springframework.util.FileCopyUtils;

import safetrx.R;

/**
 * The lifecycle hooks share state: doCreate binds views and, when a user exists, calls initScreen;
 * onResume needs locationManager and activeTrip to be set; onPause undoes the receiver
 * registration, flashing, sensor listeners and countdown that onResume and the popup callbacks
 * start.
 */
public class TripInProgressActivity extends DelphinusRoboSherlockActivity implements Assistable,
        ActionBarItemOnTapListener, IPanPanModeView {

    private static final String TAG = "TripInProgressActivity";
    private static final String HELP_SCREEN_NAME = "tripInProgress";
    private TextView etaTimeHoursView;
    private TextView etaTimeMinutesTextView;
    private TextView etaDateTextView;
    private TextView timeSeperator;
    TextView txt_reportLatLong;
    TextView txt_reportDate;
    TextView txt_reportGPSSignalLevel;
    TextView txt_reportTime;
    TextView txt_boatName;
    ImageView img_reportAccuracyIndicator;
    ReportBroadcastReceiver reportReceiver;
    LocalBroadcastManager localBroadcastManager;
    private Handler timeElapsedFlashHandler;
    private CountDownTimer tripClockCountdownTimer;
    private AppAssistant assistant;
    private RelativeLayout rootLayout;
    private View helpBackground;
    private ScrollView scrollView;
    private TypefacedButton callForHelpButton;
    private Button diversDownButton;
    /**
     * Shared store for the flag alpha state, read by onResume and executeStopTripSteps and cleared
     * by diverUp and completeStopTripSteps; it is fetched when the activity object is built, with
     * this activity as the context.
     */
    private AppPreferences prefs = AppPreferences.getInstance(this);
    LocationManager locationManager;
    private TripDAO tripDAO;
    /**
     * Active or pending trip, loaded by initScreen, or by onResume when initScreen never ran. The
     * ETA countdown, the SMS texts, journey log uploads, the map link, back handling and the
     * summary extras all read from this one object.
     */
    private Trip activeTrip;
    /**
     * ETA date format built from the etaDateFormat resource in initScreen; initTimeViews formats
     * with it, so initScreen has to build it first.
     */
    private SimpleDateFormat formatter;
    private String emptyLogEntryTitle;
    private String emptyLogEntryMessage;
    private String accuracy;
    /**
     * Format string with two placeholders, filled by the receiver with the latitude and longitude
     * text returned by MapHelper.decimalToDDM.
     */
    private String latLong;
    /**
     * Text shown in place of the position while the newest ping still has pending status.
     */
    private String pendingMessage;
    private DelphinusSensorStateListener delphinusSensorStateListener;
    private SensorManager sensorManager;
    private ImageButton tagDoneImageButton;
    FrameLayout logbookPopupPanelLayout;
    private Button cancelPopupBtn;
    private Button sendCommentBtn;
    /**
     * Share link template filled, in order, with safetrxServerUrl, the trip id and the trip token,
     * both by shareTrip and by the start SMS builder.
     */
    private String shareUrlTemplate;
    private String safetrxServerUrl;
    EditText commentEditText;
    private TextView characterLimitCounterTextView;

    /**
     * Limits the comment to 140 characters and shows how many are left
     */
    private TextWatcher characterLimitWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Worked case: pasting text that brings the field to 145 characters cuts it to the
            // first 140, moves the cursor to the end and shows 0. The setText call fires this
            // method again with exactly 140 characters, which takes the else branch and shows 0
            // once more. At 100 characters the counter reads 40.
            int length;
            if (s.length() > 140) {
                commentEditText.setText(s.subSequence(0, 140));
                commentEditText.setSelection(140);
                length = 140;
            } else {
                length = s.length();
            }
            characterLimitCounterTextView.setText(String.valueOf(140 - length));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    private ToggleButton incidentToggleButton;
    private ToggleButton sightingToggleButton;
    private CompoundButton.OnCheckedChangeListener incidentOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking incident puts the incident badge on both the photo and comment views, then
            // unchecks sighting so only one tag is set. Sighting's listener is detached around
            // setChecked(false) because its unchecked branch would otherwise run and blank the
            // badge just set; it is attached again right after.
            if (isChecked) {
                incidentTypeTagImage.setImageResource(R.drawable.photo_incident_sm);
                commentIncidentTypeTagImage.setImageResource(R.drawable.photo_incident_sm);
                incidentTypeTagTextView.setText(R.string.tagIncident);
                commentIncidentTypeTagText.setText(R.string.tagIncident);

                sightingToggleButton.setOnCheckedChangeListener(null);
                sightingToggleButton.setChecked(false);
                sightingToggleButton.setOnCheckedChangeListener(sightingOnCheckedChangeListener);
            } else {
                // Unchecking clears both badges and labels. resetCommentView detaches this
                // listener before it unchecks the toggle, so its clearing does not pass through
                // here.
                incidentTypeTagImage.setImageDrawable(null);
                commentIncidentTypeTagImage.setImageDrawable(null);
                incidentTypeTagTextView.setText("");
                commentIncidentTypeTagText.setText("");
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener sightingOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Mirror of the incident listener: the sighting badge and label replace the current
            // tag, and the incident toggle is unchecked with its own listener detached, so its
            // clearing branch cannot erase the new badge.
            if (isChecked) {
                incidentTypeTagImage.setImageResource(R.drawable.photo_binoculars_sm);
                commentIncidentTypeTagImage.setImageResource(R.drawable.photo_binoculars_sm);
                incidentTypeTagTextView.setText(R.string.tagSighting);
                commentIncidentTypeTagText.setText(R.string.tagSighting);

                incidentToggleButton.setOnCheckedChangeListener(null);
                incidentToggleButton.setChecked(false);
                incidentToggleButton.setOnCheckedChangeListener(incidentOnCheckedChangeListener);
            } else {
                incidentTypeTagImage.setImageDrawable(null);
                commentIncidentTypeTagImage.setImageDrawable(null);
                incidentTypeTagTextView.setText("");
                commentIncidentTypeTagText.setText("");
            }
        }
    };
    private LinearLayout photoIncidentTypeTagLayout;
    private ImageView incidentTypeTagImage;
    private TextView incidentTypeTagTextView;
    private LinearLayout tagContainerLayout;
    private LinearLayout commentContainerLayout;
    private LinearLayout commentIncidentTypeTagLayout;
    private ImageView commentIncidentTypeTagImage;
    private TextView commentIncidentTypeTagText;
    /**
     * Path of the copied photo for the open journal entry. The copy task in onActivityResult sets
     * it; resetCommentView, hideLogbookPopup and a failed upload clear it; a non-null value lets
     * postComment accept an entry with no text.
     */
    private String capturedImageFilePath;
    ImageView addCommentPhotoImage;
    ProgressBar addCommentImageProgress;
    private RelativeLayout commentImageLayout;
    private ImageView largeImageView;
    private FrameLayout largeImageViewLayout;
    /**
     * True from the launch of the camera intent until its result arrives; onStop reads it so the
     * camera covering this screen does not stop the sensor listeners and file observer partway
     * through a capture.
     */
    private boolean photoCaptureInProgress;
    private LinearLayout weatherBtnLayout;
    /**
     * Observer over the app's files directory, created for each capture and stopped by
     * stopPhotoEventListeners.
     */
    private FileObserver photoEventFileObserver;
    /**
     * One-shot high-accuracy fix taken after the photo file is written; cleared when each capture
     * starts and handed to the upload task, still null if no fix has arrived yet.
     */
    private Location highAccuracyLocation;
    /**
     * Time stamp taken when the file observer sees a qualifying write; cleared together with
     * highAccuracyLocation at each capture start.
     */
    private String journeyLogMediaDateTime;
    /**
     * Created on first use and reused across photo captures; diverUp builds its own client
     * instead.
     */
    private SafeTrxLocationClient safeTrxLocationClient;
    private TextView sightingIncidentMessageTextView;
    private TextView dateLabel;
    private TextView timeLabel;
    private TextView locationLabel;
    private TextView accuracyLabel;
    /**
     * Compared in onResume with the value read from Settings.Secure.LOCATION_MODE on versions
     * after KitKat; any other value brings up the enable GPS dialog.
     */
    private int LOCATION_MODE_HIGH_ACCURACY = 3;

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    @Override
    public boolean onActionBarItemTap() {

        // When the logbook popup is open, an action bar tap clears and hides the enlarged photo
        // and fades the popup out.
        if (logbookPopupPanelLayout != null && logbookPopupPanelLayout.getVisibility() == View.VISIBLE) {
            largeImageView.setImageBitmap(null);
            largeImageViewLayout.setVisibility(View.INVISIBLE);
            hideLogbookPopup(null);
        }

        // The return value is the negation of panPanPresenter.isVisible(), whether or not a popup
        // was closed above.
        return !panPanPresenter.isVisible();
    }

    public void launchEmergencyCall(View view) {
        FlurryAgentUtils.logEvent(this, "EmergencyCallButton", ImmutableMap
                .<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", flurryEvent)
                .build());

        // The press is logged with the current screen's analytics name, then handed straight to
        // the pan-pan presenter with no confirmation here.
        panPanPresenter.launchEmergencyCallImmediately();
    }

    public void shareTrip(View view) {

        FlurryAgentUtils.logEvent(this, "ShareSailPlanTripInProgressButton", ImmutableMap.<String, String>builder().put("Action", "Pressed").put("CurrentScreen", getFlurryEvent()).build());

        // The trip is read fresh from the DAO with getActiveTrip, not from the activeTrip field,
        // and the method returns silently when there is none.
        Trip trip = tripDAO.getActiveTrip();

        if (trip == null) {
            return;
        }

        String token = trip.getTripToken();

        // With no trip token no link can be built, so no share sheet opens. The message template
        // then takes the user's full name, appName and the link, in that order.
        if (token != null) {
            String url = String.format(shareUrlTemplate, safetrxServerUrl, trip.getTripId(), token);
            username = DelphinusApplication.getInstance(this).getUser().getFullUserName();
            String message = String.format(shareTripMessage, username, appName, url);

            // A plain-text ACTION_SEND wrapped in a chooser with no title lets the user pick any
            // app that accepts text.
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            this.startActivity(Intent.createChooser(intent, null));
        }
    }

    /**
     * Binds every widget field; doCreate calls it first because initScreen, the listeners, the
     * countdown and the receiver all use these fields.
     */
    private void initializeView() {

        this.etaTimeHoursView = (TextView) findViewById(R.id.etaHoursTV);
        this.etaTimeMinutesTextView = (TextView) findViewById(R.id.etaMinutesTV);
        this.etaDateTextView = (TextView) findViewById(R.id.etaDateTV);
        this.timeSeperator = (TextView) findViewById(R.id.timeSeperator);
        this.txt_boatName = (TextView) findViewById(R.id.txt_boatName);
        this.txt_reportLatLong = (TextView) findViewById(R.id.txt_reportLatLong);
        this.txt_reportTime = (TextView) findViewById(R.id.txt_reportTime);
        this.txt_reportDate = (TextView) findViewById(R.id.txt_reportDate);
        this.txt_reportGPSSignalLevel = (TextView) findViewById(R.id.txt_reportGPSSignalLevel);
        this.img_reportAccuracyIndicator = (ImageView) findViewById(R.id.img_reportAccuracyIndicator);
        this.logbookPopupPanelLayout = (FrameLayout) findViewById(R.id.logbookPopupPanelLayout);
        this.commentEditText = (EditText) findViewById(R.id.commentEditText);
        this.addCommentPhotoImage = (ImageView) findViewById(R.id.addCommentPhotoImage);
        this.addCommentImageProgress = (ProgressBar) findViewById(R.id.addCommentImageProgress);
        this.helpBackground = findViewById(R.id.helpBackground);
        this.rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        this.scrollView = (ScrollView) findViewById(R.id.scrollViewContainer);
        this.largeImageView = (ImageView) findViewById(R.id.largeImageView);
        this.largeImageViewLayout = (FrameLayout) findViewById(R.id.largeImageViewLayout);
        this.commentImageLayout = (RelativeLayout) findViewById(R.id.commentImageLayout);
        this.characterLimitCounterTextView = (TextView) findViewById(R.id.characterLimitCounter);
        this.commentContainerLayout = (LinearLayout) findViewById(R.id.commentContainerLayout);
        this.tagContainerLayout = (LinearLayout) findViewById(R.id.tagContainer);
        this.tagDoneImageButton = (ImageButton) findViewById(R.id.tagImageBtn);
        this.incidentToggleButton = (ToggleButton) findViewById(R.id.incidentToggle);
        this.sightingToggleButton = (ToggleButton) findViewById(R.id.sightingToggle);
        this.photoIncidentTypeTagLayout = (LinearLayout) findViewById(R.id.photoIncidentTypeTagLayout);
        this.incidentTypeTagImage = (ImageView) findViewById(R.id.incidentTypeTagImage);
        this.incidentTypeTagTextView = (TextView) findViewById(R.id.incidentTypeTagText);
        this.commentIncidentTypeTagLayout = (LinearLayout) findViewById(R.id.commentIncidentTypeTagLayout);
        this.commentIncidentTypeTagImage = (ImageView) findViewById(R.id.commentIncidentTypeTagImage);
        this.commentIncidentTypeTagText = (TextView) findViewById(R.id.commentIncidentTypeTagText);
        this.sightingIncidentMessageTextView = (TextView) findViewById(R.id.sightingIncidentMessage);
        this.cancelPopupBtn = (Button) findViewById(R.id.cancelPopupBtn);
        this.sendCommentBtn = (Button) findViewById(R.id.sendCommentBtn);
        this.weatherBtnLayout = (LinearLayout) findViewById(R.id.weatherBtnLayout);
        this.callForHelpButton = (TypefacedButton) findViewById(R.id.callForHelpButton);
        this.diversDownButton = (Button) findViewById(R.id.diversDownButton);
        this.diversUpButton = (Button) findViewById(R.id.diversUpButton);
        this.timeLabel = (TextView) findViewById(R.id.txt_reportTimeLabel);
        this.dateLabel = (TextView) findViewById(R.id.txt_reportDateLabel);
        this.locationLabel = (TextView) findViewById(R.id.txt_reportLocationLabel);
        this.accuracyLabel = (TextView) findViewById(R.id.txt_reportAccuracyLabel);
    }

    /**
     * Loads once the strings later used by the receiver, postComment, shareTrip and the SMS
     * builders.
     */
    private void initializeResources() {
        this.emptyLogEntryTitle = this.getResources().getString(R.string.emptyLogEntryTitle);
        this.emptyLogEntryMessage = this.getResources().getString(R.string.emptyLogEntryMessage);
        this.accuracy = this.getResources().getString(R.string.accuracy);
        this.latLong = this.getResources().getString(R.string.latLong);
        this.pendingMessage = this.getResources().getString(R.string.pendingMessage);
        this.shareUrlTemplate = this.getResources().getString(R.string.shareTripUrl);
        this.safetrxServerUrl = this.getResources().getString(R.string.safetrxServerUrl);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.trip_in_progress);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {

        // Views and strings are bound before anything else because initScreen and the bold label
        // styling below use them.
        initializeView();
        initializeResources();

        tripDAO = TripDAO.getInstance(this);

        // Puts the pan-pan presenter in alert mode for this screen.
        panPanPresenter.setTripMode(PingStateDecorator.ALERT_MODE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // initScreen reads the user's features, so it runs only with a logged-in user. Without
        // one, reportReceiver and localBroadcastManager stay null, and the guards in onResume and
        // onPause skip the receiver calls.
        if (DelphinusApplication.getInstance(this).getUser() != null) {
            initScreen();
        }

        // The tracking service gets a start only when it is not already running, so reopening this
        // screen sends no second start.
        if(!ServiceHelper.isTrackingServiceRunning(this)){
            startService(new Intent(getApplicationContext(), TrackTripService.class));
        }

        flurryEvent = "SailPlanTripInProgressScreen";

        // The sensor manager must exist before a comment or photo registers sensor listeners.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // report labels in bold
        this.timeLabel.setTypeface(this.timeLabel.getTypeface(), Typeface.BOLD);
        this.dateLabel.setTypeface(this.dateLabel.getTypeface(), Typeface.BOLD);
        this.locationLabel.setTypeface(this.locationLabel.getTypeface(), Typeface.BOLD);
        this.accuracyLabel.setTypeface(this.accuracyLabel.getTypeface(), Typeface.BOLD);

    }

    /**
     * Loads the active or pending trip, fills the vessel name and ETA date, hides the weather and
     * emergency call buttons for users without those features, starts listening for position
     * reports and sets up help and the comment counter. It also runs from doOnRestoreInstanceState
     * and after a trip review returns result 2.
     */
    public void initScreen() {
        formatter = new SimpleDateFormat(this.getResources().getString(R.string.etaDateFormat));
        reportReceiver = new ReportBroadcastReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        activeTrip = tripDAO.getActiveOrPendingTrip();
        weatherPresenter.doOnCreate();
        initTimeViews(activeTrip);
        User user = DelphinusApplication.getInstance(this).getUser();
        // A null feature entry removes its button with GONE, so the layout closes the gap it
        // leaves.
        if (user.getFeatures().getWeather() == null) {
            weatherBtnLayout.setVisibility(View.GONE);
        }
        if (user.getFeatures().getEmergencyCall() == null) {
            callForHelpButton.setVisibility(View.GONE);
        }
        txt_boatName.setText(activeTrip.getVesselName());
        // Registration here covers the first display; onResume registers again and onPause
        // unregisters.
        localBroadcastManager.registerReceiver(reportReceiver, new IntentFilter("trip_in_progress_report"));
        // initAppAssistant either shows help or goes straight to the SMS offer, so the SMS dialog
        // waits until the help sequence ends.
        initAppAssistant();

        // Char limit counter
        commentEditText.setSelection(0);
        // The counter watcher is attached only here, so it is active only once initScreen has run.
        commentEditText.addTextChangedListener(characterLimitWatcher);

        // LinkMovementMethod makes links inside the sighting or incident message respond to taps.
        sightingIncidentMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // activeTrip is loaded here when initScreen never set it, such as when no user was present
        // at creation.
        if (activeTrip == null) {
            activeTrip = tripDAO.getActiveOrPendingTrip();
        }
        // The receiver is registered before reportLastRegisteredPing broadcasts below, so the last
        // stored ping reaches it.
        if (localBroadcastManager != null && reportReceiver != null) {
            localBroadcastManager.registerReceiver(reportReceiver, new IntentFilter("trip_in_progress_report"));
        }

        // Any timer from an earlier resume is cancelled so only one countdown ticks.
        if (tripClockCountdownTimer != null) {
            tripClockCountdownTimer.cancel();
        }

        final boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Up to KitKat only the GPS provider is checked. Later versions also require the location
        // mode to equal LOCATION_MODE_HIGH_ACCURACY, and getLocationMode returns 0 when the
        // setting cannot be read, which also brings up the dialog.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (!isGPSEnabled) {
                showEnableGpsDialog();
            }
        } else {
            if (!isGPSEnabled || getLocationMode(this) != LOCATION_MODE_HIGH_ACCURACY) {
                showEnableGpsDialog();
            }
        }

        // The countdown restarts from the stored ETA on every resume, so time spent paused is
        // accounted for. Example: with the ETA 90 minutes away the timer starts at 5,400,000 ms;
        // an ETA already passed clamps to 0, the clock reads 00 00, and flashing starts when the
        // timer finishes.
        Date today = new Date();
        Date target = activeTrip.getEtaDate();

        long difference = target.getTime() - today.getTime();
        if (difference < 0) {
            difference = 0;
        }

        // A 1000 ms interval sets the tick rate, which is also the blink rate of the separator in
        // onTick.
        this.tripClockCountdownTimer = new TripClockCountdownTimer(difference, 1000).start();
        reportLastRegisteredPing(activeTrip.getTripId());

        // DIVING trips get the divers down button; when flag alpha is already active, divers up
        // replaces it whatever the trip type.
        if (activeTrip.getType().equals("DIVING")) {
            this.diversDownButton.setVisibility(View.VISIBLE);
        }

        if (this.prefs.hasActiveFlagAlpha()) {
            this.diversUpButton.setVisibility(View.VISIBLE);
            this.diversDownButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the camera app is in front this activity stops, but the file observer and sensors
        // must keep running to record the capture, so they are stopped here only when no capture
        // is in progress; onActivityResult stops them otherwise.
        if (!photoCaptureInProgress) {
            stopPhotoEventListeners();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering here pairs with the registration in onResume, so reports are not drawn
        // while the screen is paused.
        if (localBroadcastManager != null && reportReceiver != null) {
            localBroadcastManager.unregisterReceiver(reportReceiver);
        }

        // If flashing had hidden the ETA block, it is made visible before the flash runnable is
        // removed, so the screen never comes back with the digits hidden.
        if (timeElapsedFlashHandler != null) {
            etaTimeHoursView.setVisibility(View.VISIBLE);
            timeSeperator.setVisibility(View.VISIBLE);
            etaTimeMinutesTextView.setVisibility(View.VISIBLE);
            etaDateTextView.setVisibility(View.VISIBLE);
            // timeElapsed stores a new handler each time it reposts itself, so this field always
            // holds the handler whose queued callback is still pending, and this removal reaches
            // it.
            timeElapsedFlashHandler.removeCallbacks(timeElapsed);
        }

        // Stops the sensor listeners started by addComment or a photo capture.
        if (delphinusSensorStateListener != null) {
            sensorManager.unregisterListener(delphinusSensorStateListener);
        }

        // The timer is cancelled here and rebuilt from the ETA in onResume.
        if (tripClockCountdownTimer != null) {
            tripClockCountdownTimer.cancel();
        }
    }

    @Override
    public void doOnRestoreInstanceState(Bundle state) {
        // Rebuilds screen state after a restore; like the doCreate path, it expects a logged-in
        // user because initScreen reads the user's features.
        initScreen();
    }

    private void initTimeViews(Trip trip) {
        // Only the ETA date is set here; the hours and minutes come from the countdown timer.
        etaDateTextView.setText(formatter.format(trip.getEtaDate()));
    }

    private void initAppAssistant() {
        // Help is shown the first time this screen needs it; otherwise the SMS offer appears at
        // once. When help is shown, the command set in initHelpScreen makes the SMS offer after
        // the last help dialog, so the two do not appear together.
        assistant = DelphinusApplication.getInstance(this).getAssistant();
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_NAME)) {
            initHelpScreen(true);
            assistant.show(HELP_SCREEN_NAME);
        } else {
            showEPOCSmsDialog();
        }
    }

    private void initHelpScreen(boolean pointToAsistantButton) {
        // pointToAsistantButton is true for the first automatic display and false when the user
        // asks for help through displayHelp. The three numbered sections come first, then a
        // closing section scrolled within scrollView whose last dialog triggers the SMS offer.
        Screen screen = assistant.newScreen(HELP_SCREEN_NAME, this, helpBackground, rootLayout, pointToAsistantButton);
        screen.addSectionWithStringAndImage(null, R.string.end_eta, R.drawable.number_1)
                .addSectionWithStringAndImage(null, R.string.end_review, R.drawable.number_2)
                .addSectionWithStringAndImage(null, R.string.end_endtrip, R.drawable.number_3);

        screen.addSectionWithStringAndImage(null, R.string.end_trip_in_progress, R.drawable.info_trip_in_progress, 6)
                .setScrollView(scrollView).setAfterLastHelpDialogDisplayedListener(new IAfterLastHelpDialogDisplayedCommand() {
                    @Override
                    public void doCommand() {
                        showEPOCSmsDialog();
                    }
                });
    }

    @Override
    protected void clearAppAssistant() {
        // The null check covers the case where initAppAssistant never ran because no user was
        // present.
        if (assistant != null) {
            assistant.removeScreen(HELP_SCREEN_NAME);
        }
    }

    @Override
    public void displayHelp() {
        // Repeated help requests while the help screen is up are ignored, so overlays do not
        // stack.
        if (!assistant.isScreenShowing(HELP_SCREEN_NAME)) {
            initHelpScreen(false);
            assistant.show(HELP_SCREEN_NAME);
        }
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return true;
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Flashes the time elapsed text view
     */
    private Runnable timeElapsed = new Runnable() {
        @Override
        public void run() {
            // Each run inverts the visibility of the whole ETA block, judged by the hours view,
            // giving 500 ms on and 500 ms off. It then reposts itself through a new handler stored
            // in timeElapsedFlashHandler, which is the handler onPause removes it from.
            if (etaTimeHoursView.getVisibility() == View.VISIBLE) {
                etaTimeHoursView.setVisibility(View.INVISIBLE);
                timeSeperator.setVisibility(View.INVISIBLE);
                etaTimeMinutesTextView.setVisibility(View.INVISIBLE);
                etaDateTextView.setVisibility(View.INVISIBLE);
            } else {
                etaTimeHoursView.setVisibility(View.VISIBLE);
                timeSeperator.setVisibility(View.VISIBLE);
                etaTimeMinutesTextView.setVisibility(View.VISIBLE);
                etaDateTextView.setVisibility(View.VISIBLE);
            }

            timeElapsedFlashHandler = new Handler();
            timeElapsedFlashHandler.postDelayed(this, 500);
        }
    };

    public void endTrip(View view) {
        // Ending a trip needs a data connection; without one only an explanatory dialog appears.
        if (isConnected()) {
            showEndTripDialog(R.string.endTripTitle, R.string.endTripConfirmation);

            // The review status trip count goes up as soon as the confirmation dialog opens,
            // before the user picks end or cancel.
            ReviewStatus status = AppPreferences.getInstance(this).getReviewStatus();
            status.incrementNumberOfTrips();
            AppPreferences.getInstance(this).setReviewStatus(status);
        } else {
            DelphinusActivity.showNetworkConnectionRequiredDialog(this, R.string.dataConnectionRequiredToStopTripMessage);
        }
    }

    public void raiseFlagAlpha(View view) {
        FlurryAgentUtils.logEvent(this, "DiversDownButton", ImmutableMap
                .<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", "SailPlanTripInProgressScreen")
                .build());

        // onResume reads prefs.hasActiveFlagAlpha when this screen returns, to decide which divers
        // button to show.
        Intent intent = new Intent(getApplicationContext(), FlagAlphaActivity.class);

        startActivity(intent);
    }

    public void reviewTrip(View view) {
        FlurryAgentUtils.logEvent(this, "EditTripButton", ImmutableMap
                .<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", "SailPlanTripInProgressScreen")
                .build());

        // Request code 1 is matched in onActivityResult, where result code 2 makes initScreen
        // reload the trip.
        Intent intent = new Intent(getApplicationContext(), TripReviewActivity.class);
        this.startActivityForResult(intent, 1);
    }

    public void showEPOCSmsDialog() {
        // The offer appears once per trip: yes and no both call markSmsAsOfferedOnTrip, which sets
        // smsOffered to yes, and that value makes this method return early afterwards. The dialog
        // cannot be cancelled, so the user has to choose.
        if ("yes".equals(activeTrip.getSmsOffered())) {
            return;
        }
        DialogInterface.OnClickListener yesOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FlurryAgentUtils.logEvent(TripInProgressActivity.this, "SendSMS", ImmutableMap
                        .<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", "SailPlanTripInProgressScreen")
                        .build());
                dialog.dismiss();
                markSmsAsOfferedOnTrip();
                // Yes opens the SMS app addressed to every active Ice contact, separated by
                // semicolons, with the trip details from createEPOCSmsMessage prefilled.
                String recipient = createEPOCToList();
                final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + createEPOCToList()));
                intent.putExtra("address", recipient);
                intent.putExtra("sms_body", createEPOCSmsMessage());
                intent.setData(Uri.parse("smsto:" + recipient));
                startActivity(intent);
            }
        };

        // No only records that the offer was made, so it is not asked again for this trip.
        DialogInterface.OnClickListener noOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                markSmsAsOfferedOnTrip();
                dialog.dismiss();
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(R.string.epocSmsMessage)
                .setTitle(R.string.epocSmsTitle)
                .setCancelable(false)
                .setNegativeButton(R.string.no, noOnClickListener)
                .setPositiveButton(R.string.yes, yesOnClickListener).create()
                .show();
    }

    /**
     * Lets the end-trip SMS dialog run the caller's next step whichever answer the user gives.
     */
    private interface IOnCloseEndTripSmsDialogListener {
        void onCloseDialog();
    }

    /**
     * The caller's step runs before the SMS intent starts, so with moveToNextScreen the summary
     * screen is launched and this activity finished first, and the messaging app opens on top. No
     * runs the same step with no SMS.
     */
    public void showEndTripSmsDialog(final IOnCloseEndTripSmsDialogListener listener) {

        DialogInterface.OnClickListener yesOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onCloseDialog();

                String recipient = createEPOCToList();
                final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + createEPOCToList()));
                intent.putExtra("address", recipient);
                intent.putExtra("sms_body", createEndTripSmsMessage());
                intent.setData(Uri.parse("smsto:" + recipient));
                startActivity(intent);
            }
        };

        DialogInterface.OnClickListener noOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onCloseDialog();
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(R.string.endTripSmsMessage)
                .setTitle(R.string.endTripSmsTitle)
                .setCancelable(false)
                .setNegativeButton(R.string.no, noOnClickListener)
                .setPositiveButton(R.string.yes, yesOnClickListener).create()
                .show();
    }

    private void markSmsAsOfferedOnTrip() {
        // The offered flag is saved in the background with no follow-up command; the in-memory
        // trip is updated there too, so showEPOCSmsDialog sees the change without reloading.
        new DelphinusRoboAsyncTask<Void>((Context) this, (PostActionCommand) null) {
            @Override
            public Void doCall() {
                if (activeTrip != null) {
                    activeTrip.setSmsOffered("yes");
                }
                // The DAO takes the trip's local _id as a long, parsed from its string form.
                tripDAO.markSmsAsOfferedOnTrip(Long.parseLong(activeTrip.get_id()));
                return null;
            }
        }.execute();
    }

    private String createEPOCToList() {
        User user = DelphinusApplication.getInstance(this).getUser();
        StringBuilder sb = new StringBuilder();
        // Example: Ice contacts 111 (active), 222 (inactive) and 333 (active) give 111;333. With
        // no active contact the result is empty.
        for (Ice ice : user.getIces()) {
            if (ice.isActive()) {
                sb.append(ice.getPhone() + ";");
            }
        }
        // drop the trailing separator
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    private String createEPOCSmsMessage() {

        final String template = getString(R.string.epocSmsBody);

        TripPoint waypoint = activeTrip.getWaypoint();

        MapHelper helper = new MapHelper(this);

        String waypointMessage = "";
        // With no waypoint the fragment stays empty, so the message carries no waypoint part.
        if (waypoint != null) {
            waypointMessage = String.format(getString(R.string
                    .epocSmsWaypointMessageFragment), helper.decimalToDDM(Double.parseDouble(waypoint.getLatitude()), true)
                    + ", " + helper.decimalToDDM(Double.parseDouble(waypoint.getLongitude()), false));
        }

        TripPoint start = activeTrip.getStartPoint();
        TripPoint end = activeTrip.getEndpoint();

        // Adult and child counts are stored as strings; each is parsed to choose the plural form
        // and also passed as that form's format argument, so a count of 3 picks the resource's
        // quantity form for 3 and fills it with 3.
        String adultSoulParameter = String.format(getResources().getQuantityString(R.plurals.adultPlurals, Integer.parseInt(activeTrip.getAdultSouls()), activeTrip
                .getAdultSouls()));
        String childSoulParameter = String.format(getResources().getQuantityString(R.plurals.childPlurals, Integer.parseInt(activeTrip.getChildSouls()), activeTrip
                .getChildSouls()));

        ETA eta = activeTrip.getEta();

        // The same share link as shareTrip, built from the active trip's id and token.
        String token = activeTrip.getTripToken();
        String url = String.format(shareUrlTemplate, safetrxServerUrl, activeTrip.getTripId(), token);
        // The ETA is parsed back from the trip's stored date-time and written as
        // day-month-two-digit-year followed by 24-hour time.
        String etaString = new SimpleDateFormat("dd-MM-yy HH:mm").format(DateTimeFormatter.parse(eta.getDateTime()));

        // The argument order has to match the epocSmsBody placeholders: share link, start
        // position, waypoint fragment, end position, vessel name, adults, children, localised
        // activity description and ETA.
        return String.format(template,
                url,
                helper.decimalToDDM(Double.parseDouble(start.getLatitude()), true) + ", "
                        + helper.decimalToDDM(Double.parseDouble(start.getLongitude()), false),
                waypointMessage,
                helper.decimalToDDM(Double.parseDouble(end.getLatitude()), true) + ", "
                        + helper.decimalToDDM(Double.parseDouble(end.getLongitude()), false),
                activeTrip.getVesselName(),
                adultSoulParameter,
                childSoulParameter,
                DelphinusApplication.getInstance(this).getLocalisedActivityDescriptionFor(getVesselTypeVesselReferenceId(activeTrip.getVesselReferenceId()), activeTrip.getType()),
                etaString);
    }

    private String getVesselTypeVesselReferenceId(String vesselReferenceId) {

        // Scans every vessel of the user and keeps the type of the last one whose reference id
        // matches; with no match it returns null, which then goes to the activity description
        // lookup.
        String vesselType = null;
        List<Vessel> vessels = DelphinusApplication.getInstance(this).getUser().getVessels();

        for (int i = 0; i < vessels.size(); i++) {
            Vessel vessel = vessels.get(i);
            if (vessel.getReferenceId().equals(vesselReferenceId)) {
                vesselType = vessel.getType();
            }
        }

        return vesselType;
    }

    private String createEndTripSmsMessage() {

        String template = getString(R.string.endTripSmsBody);

        // The formatEndTripSmsBody flag decides whether the template receives the app name and a
        // store link; when false the template is sent unchanged.
        if (getResources().getBoolean(R.bool.formatEndTripSmsBody)) {
            return String.format(template, getString(R.string.app_name), createPlayStoreLink());
        }
        return template;
    }

    private String createPlayStoreLink() {
        String link = getString(R.string.shortedPlayStoreLink);

        // An empty shortedPlayStoreLink resource falls back to a store details address built from
        // this package name.
        if (link == null || link.length() == 0) {
            link = "http://play.google.com/store/apps/details?id=" + getPackageName();
        }

        return link;
    }

    public void showEndTripDialog(int titleId, int messageId) {

        // The stop press is logged when the dialog opens; only the end trip button continues,
        // through executeStopTripSteps, while cancel just closes the dialog.
        FlurryAgentUtils.logEvent(this, "StopButton", ImmutableMap
                .<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", "SailPlanTripInProgressScreen")
                .build());

        DialogInterface.OnClickListener cancelOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener endTripOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                executeStopTripSteps();
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setTitle(titleId)
                .setNegativeButton(R.string.cancel, cancelOnClickListener)
                .setPositiveButton(R.string.endTrip, endTripOnClickListener).create()
                .show();
    }

    private void showDialog(String message, OnClickListener onClickListener) {
        if (!isFinishing()) {
            // Both overloads skip showing when the activity is finishing, so no dialog is attached
            // to a window on its way out; this form shows no title.
            showDialog(message, null, onClickListener);
        }
    }

    private void showDialog(String message, String title, OnClickListener onClickListener) {
        if (!isFinishing()) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setNeutralButton(R.string.OK, onClickListener)
                    .create();
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.show();

        }
    }

    private void executeStopTripSteps() {

        Bugfender.d(TAG, "Executing steps required to stop trip.");

        // While flag alpha is raised, a divers-up ping is sent first. The stop then continues from
        // CompleteStopTripCommand, whether the ping succeeds or fails.
        if (this.prefs.hasActiveFlagAlpha()) {
            diverUp(new CompleteStopTripCommand());
        } else {
            completeStopTripSteps();
        }
    }

    /**
     * Each of the three callbacks leads to completeStopTripSteps, so any result or error detail
     * from the ping is dropped.
     */
    private class CompleteStopTripCommand implements PostActionCommand<Void> {

        @Override
        public void executeAction(Void result) {
            completeStopTripSteps();
        }

        @Override
        public void onError(String errorMessage) {
            completeStopTripSteps();
        }

        @Override
        public void onError(HttpStatus status, String errorMessage) {
            completeStopTripSteps();
        }
    }

    private final void completeStopTripSteps() {

        // Local tracking stops and the flag alpha state clears before the server is contacted, so
        // the device stops reporting whatever the server answers.
        stopService(new Intent(this, TrackTripService.class));

        prefs.setFlagAlphaStatus(false);
        // A plain error still counts as ended and moves on to the summary; HTTP errors go to
        // TripServicesHttpErrorHandler, and move on only through its doOnConflictResolved
        // callback.
        PostActionCommand<StopSailPlanResults> command = new PostActionCommand<StopSailPlanResults>() {
            @Override
            public void onError(String responseMessage) {
                moveToNextScreen();
            }

            @Override
            public void onError(HttpStatus status, String responseMessage) {
                TripServicesHttpErrorHandler.onStopError(
                        new TripServicesHttpErrorHandler.IContinueOnTripConflictCallback() {
                            @Override
                            public void doOnConflictResolved() {
                                moveToNextScreen();
                            }
                        }, TripInProgressActivity.this, status, responseMessage);
            }

            @Override
            public void executeAction(StopSailPlanResults result) {
                // SUCCESS moves on, FAILURE keeps the user on this screen with an error dialog,
                // and OPERATOR shows a dialog whose OK opens the splash screen; any other code
                // does nothing.
                switch (result.getCode()) {
                    case SUCCESS:
                        moveToNextScreen();
                        break;
                    case FAILURE:
                        showFailureDialog();
                        break;
                    case OPERATOR:
                        showOperatorCloseTripDialog();
                        break;
                }
            }

            // Non-cancellable notice; OK only closes it, leaving the trip screen in place.
            private void showFailureDialog() {
                new AlertDialog.Builder(TripInProgressActivity.this)
                        .setMessage(R.string.failedToEndActiveTripMessage)
                        .setTitle(R.string.failedToEndActiveTripTitle)
                        .setCancelable(false)
                        .setNeutralButton(R.string.OK, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create()
                        .show();
            }

            // OK starts the splash screen and then marks the local trip closed if an active or
            // pending one remains; this activity is not finished here.
            private void showOperatorCloseTripDialog() {
                new AlertDialog.Builder(TripInProgressActivity.this)
                        .setMessage(R.string.operatorAlreadyClosedTripMessage)
                        .setTitle(R.string.failedToEndActiveTripTitle)
                        .setCancelable(false)
                        .setNeutralButton(R.string.OK, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getApplicationContext(), SplashscreenActivity.class);
                                startActivity(intent);
                                if (tripDAO.getActiveOrPendingTrip() != null) {
                                    tripDAO.markTripAsClosed();
                                }
                                dialog.dismiss();
                            }
                        }).create()
                        .show();
            }

            // Places the end-trip SMS offer between the server stop and the summary: the summary
            // starts only once that dialog closes.
            private void moveToNextScreen() {
                final IOnCloseEndTripSmsDialogListener listener = new IOnCloseEndTripSmsDialogListener() {
                    @Override
                    public void onCloseDialog() {
                        Intent intent = new Intent(TripInProgressActivity.this, TripSummaryActivity.class);
                        intent.putExtra("safetrx.TRACKING_MODE_EXTRA", "safetrx.SAFETRX_MODE");

                        // Summary extras: trip id, vessel name, start time, the current time as
                        // end time, start and end points as latitude-longitude string pairs, and
                        // the trip token.
                        intent.putExtra("TRIP_ID_EXTRA", activeTrip.getTripId());
                        intent.putExtra("ie.velvinor.delphinus.NAME_EXTRA", activeTrip.getVesselName());
                        intent.putExtra("safetrx.TRIP_START_TIME_EXTRA", activeTrip.getStartDateTime());
                        intent.putExtra("safetrx.TRIP_END_TIME_EXTRA", DateTimeFormatter.formatNow());

                        String[] startPoint = new String[] { activeTrip.getStartPoint().getLatitude(), activeTrip.getStartPoint().getLongitude() };
                        String[] endPoint = new String[] { activeTrip.getEndpoint().getLatitude(), activeTrip.getEndpoint().getLongitude() };

                        intent.putExtra("safetrx.START_POINT_EXTRA", startPoint);
                        intent.putExtra("safetrx.END_POINT_EXTRA", endPoint);

                        intent.putExtra("safetrx.TRIP_TOKEN_EXTRA", activeTrip.getTripToken());

                        startActivity(intent);
                        // finish removes this screen, so back from the summary does not return to
                        // the ended trip.
                        finish();
                    }
                };
                showEndTripSmsDialog(listener);
            }
        };
        // The user id comes from the application's current user. Preferences drop the stored trip
        // before the stop task is started, whatever its outcome.
        StopCurrentlyActiveOrPendingTripTask task = new StopCurrentlyActiveOrPendingTripTask(TripInProgressActivity.this, DelphinusApplication.getInstance(this).getUser().getUserId(), command, getString(R.string.endTripProgress));
        AppPreferences.getInstance(this).removeTrip();
        task.execute();
    }

    private class TripClockCountdownTimer extends CountDownTimer {

        /**
         * Counts down to the ETA, redrawing hours and minutes each tick and turning the clock red
         * in its last 15 minutes.
         */
        public TripClockCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

            // A zero duration means the ETA has passed; the digits are set to 00 here because a
            // timer started at zero finishes without calling onTick.
            if (millisInFuture == 0) {
                etaTimeHoursView.setText("00");
                etaTimeMinutesTextView.setText("00");
            }

            // The clock starts grey; onTick or onFinish turns it red later.
            tripEtaMinus15(false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The separator blinks by flipping visibility on each tick.
            if (timeSeperator.getVisibility() == View.VISIBLE) {
                timeSeperator.setVisibility(View.INVISIBLE);
            } else {
                timeSeperator.setVisibility(View.VISIBLE);
            }

            // 15 * 60 * 1000 is 900,000 ms; at 899,999 ms or less the clock turns red, and the
            // colour is set again on every tick after that.
            if (millisUntilFinished < (15 * 60 * 1000)) {
                tripEtaMinus15(true);
            }

            String mins;

            // Example: 5,430,000 ms gives 1 hour; 5,430,000 minus 3,600,000 leaves 1,830,000 ms,
            // or 30 whole minutes, shown as 01 and 30. Under an hour, 125,000 ms shows 00 and 02;
            // seconds are dropped, not rounded.
            long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
            if (hours > 0) {
                mins = Long.toString(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished - (hours * 60 * 60 * 1000)));
            } else {
                mins = Long.toString(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                hours = 0;
            }

            String hrs = formatTime(hours);
            mins = formatTime(Long.parseLong(mins));

            etaTimeHoursView.setText(hrs);
            etaTimeMinutesTextView.setText(mins);
        }

        private String formatTime(long value) {

            // Pads single digits with a leading zero: 7 becomes 07, while 12 stays 12.
            if (value < 10) {
                return "0" + Long.toString(value);
            }

            return Long.toString(value);
        }

        @Override
        public void onFinish() {
            // At zero the clock stays red and the whole ETA block flashes every 500 ms through
            // timeElapsed until onPause removes it.
            tripEtaMinus15(true);

            timeElapsedFlashHandler = new Handler();
            timeElapsedFlashHandler.postDelayed(timeElapsed, 500);

        }
    }

    private void tripEtaMinus15(boolean red) {
        // The four clock views change colour together: red when true, the grey text colour when
        // false.
        if (red) {
            etaTimeHoursView.setTextColor(Color.RED);
            etaTimeMinutesTextView.setTextColor(Color.RED);
            etaDateTextView.setTextColor(Color.RED);
            timeSeperator.setTextColor(Color.RED);
        } else {
            etaTimeHoursView.setTextColor(getResources().getColor(R.color.grey_text_color));
            timeSeperator.setTextColor(getResources().getColor(R.color.grey_text_color));
            etaTimeMinutesTextView.setTextColor(getResources().getColor(R.color.grey_text_color));
            etaDateTextView.setTextColor(getResources().getColor(R.color.grey_text_color));
        }
    }

    private void reportLastRegisteredPing(String tripId) {
        // Sends the newest stored ping for the trip as a local trip_in_progress_report broadcast,
        // the action ReportBroadcastReceiver handles, so the report panel fills on resume without
        // waiting for a new ping. With no stored ping nothing is sent and the panel keeps what it
        // showed.
        SinglePing lastPing = tripDAO.getLatestTripSinglePing(tripId);
        if (lastPing != null) {
            Intent intent = new Intent("trip_in_progress_report");
            // A pending ping sends only the REPORT_INTENT_PENDING flag; any other status sends
            // latitude, longitude, time and accuracy.
            if (!"pending".equals(lastPing.getStatus())) {
                SimpleDateFormat reportFormatter = new SimpleDateFormat(getString(R.string.reportDateFormat));
                intent.putExtra("lat", lastPing.getLatitude());
                intent.putExtra("long", lastPing.getLongitude());
                // a low battery notice replaces the time at 10% or less
                if (BatteryLevelUtil.getRealTimeBatteryLevel(getApplicationContext()) <= 10.0f) {
                    intent.putExtra("time", getString(R.string.batteryLowReport));
                } else {
                    // The ping's stored date-time is parsed and written with the reportDateFormat
                    // resource; the receiver splits this text at spaces and uses the first part as
                    // the time and the second as the date.
                    intent.putExtra("time", reportFormatter.format(DateTimeFormatter.parse(lastPing.getDateTime())));
                }
                intent.putExtra("accuracy", lastPing.getHorizontalAccuracy());
            } else {
                intent.putExtra("REPORT_INTENT_PENDING", true);
            }
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    public class ReportBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The pending case, in the else branch below, blanks the panel and hides the
            // indicator; everything here draws a real report.
            if (!intent.getBooleanExtra("REPORT_INTENT_PENDING", false)) {
                if (img_reportAccuracyIndicator.getVisibility() == View.INVISIBLE) {
                    img_reportAccuracyIndicator.setVisibility(View.VISIBLE);
                }
                // Critical battery shows the signal as off unless an emergency or assistance trip
                // is active; in those trips the position is still drawn.
                if (BatteryLevelUtil.isCritical(context) && !prefs.hasActiveEmergencyTrip()
                        && !prefs.hasActiveAssistanceTrip()) {
                    txt_reportGPSSignalLevel.setText(R.string.off);
                    img_reportAccuracyIndicator.setImageResource(R.drawable.signal_off);
                } else {
                    int accuracyValue;
                    try {
                        // Accuracy arrives as a string and is truncated to an int, so 12.9 becomes
                        // 12. A missing extra makes the parse calls throw NullPointerException and
                        // non-numeric text throws NumberFormatException; both leave accuracyValue
                        // at -1, and views set before the failure keep their new text.
                        accuracyValue = (int) Float.parseFloat(intent.getStringExtra("accuracy"));
                        MapHelper mapHelper = new MapHelper(TripInProgressActivity.this);
                        String formattedLatLong = String.format(latLong, mapHelper.decimalToDDM(Double.parseDouble(intent.getStringExtra("lat")), true), mapHelper.decimalToDDM(Double.parseDouble(intent.getStringExtra("long")), false));
                        txt_reportLatLong.setText(formattedLatLong);
                        if(intent.getStringExtra("time") != null){
                            // The time text is split at spaces: the first part goes to the time
                            // view and the second to the date view, with hyphens replaced by
                            // spaces.
                            String[] timeAndDate = intent.getStringExtra("time").split(" ");
                            String time = timeAndDate[0];
                            String date = timeAndDate[1];
                            txt_reportTime.setText(time);
                            txt_reportDate.setText(date.replace("-", " "));
                        }
                    } catch (NumberFormatException e) {
                        accuracyValue = -1;
                    } catch (NullPointerException e){
                        accuracyValue = -1;
                    }
                    // Bands: 0 to 50 very good, 51 to 250 OK, over 250 poor, and any negative
                    // value, including the -1 from a failed parse, off. Example: 50 is very good,
                    // 251 is poor.
                    if (accuracyValue > -1 && accuracyValue <= 50) {
                        txt_reportGPSSignalLevel.setText(R.string.veryGood);
                        txt_reportGPSSignalLevel.setTextColor(getResources().getColor(R.color.sailPlanVeryGood));
                        img_reportAccuracyIndicator.setImageResource(R.drawable.signal_verygood_dot);
                    } else if (accuracyValue > 50 && accuracyValue <= 250) {
                        txt_reportGPSSignalLevel.setText(R.string.OK);
                        txt_reportGPSSignalLevel.setTextColor(getResources().getColor(R.color.sailPlanOk));
                        img_reportAccuracyIndicator.setImageResource(R.drawable.signal_ok_dot);
                    } else if (accuracyValue > 250) {
                        txt_reportGPSSignalLevel.setText(R.string.poor);
                        txt_reportGPSSignalLevel.setTextColor(getResources().getColor(R.color.sailPlanPoor));
                        img_reportAccuracyIndicator.setImageResource(R.drawable.signal_poor_dot);
                    } else {
                        txt_reportGPSSignalLevel.setText(R.string.off);
                        img_reportAccuracyIndicator.setImageResource(R.drawable.signal_off_dot);
                    }
                }
            } else {
                // A pending report clears the time, date and signal text and hides the indicator
                // until a real report arrives.
                txt_reportLatLong.setText(pendingMessage);
                txt_reportTime.setText("");
                txt_reportDate.setText("");
                txt_reportGPSSignalLevel.setText("");
                img_reportAccuracyIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showEnableGpsDialog() {
        // OK opens the system location settings; there is no negative button, and the dialog comes
        // back on each resume while the check in onResume still fails.
        new AlertDialog.Builder(this)
                .setTitle(R.string.enable_gps)
                .setMessage(R.string.enable_gps_dialog)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enableLocationSettings();
                    }
                })
                .create()
                .show();
    }

    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }

    private int getLocationMode(Context context) {
        // Reads the secure LOCATION_MODE setting; when it is missing the stack trace is printed
        // and 0 is returned.
        int mode = 0;
        try {
            mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return mode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the trip review; result 2 runs initScreen again so the screen reloads the
        // trip.
        if (requestCode == 1 && resultCode == 2) {
            initScreen();
        } else if (requestCode == 11000 || requestCode == 11001) {
            stopPhotoEventListeners();
            photoCaptureInProgress = false;
            // On success the thumbnail slot shows a spinner and addComment(null) opens the popup.
            // addComment runs before the copy task starts because its resetCommentView clears
            // capturedImageFilePath, which the task then sets.
            if (resultCode == RESULT_OK) {
                addCommentPhotoImage.setVisibility(View.INVISIBLE);
                addCommentImageProgress.setVisibility(View.VISIBLE);
                commentImageLayout.setVisibility(View.VISIBLE);
                addComment(null);

                // A one-element array lets the task hand the copied path to the click listener
                // created in onPostExecute.
                final String[] filePath = new String[1];
                (new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object... params) {
                        // The capture is read from tripImage.jpg in the app's files directory and
                        // copied to a name prefixed with the current time in milliseconds, so each
                        // photo keeps a file of its own.
                        File sourceFile = new File(getFilesDir(), "tripImage.jpg");
                        File destFile = new File(getFilesDir(), System.currentTimeMillis() + "_tripImage.jpg");
                        try {
                            FileCopyUtils.copy(sourceFile, destFile);
                            capturedImageFilePath = destFile.getAbsolutePath();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // capturedImageFilePath is set only when the copy succeeds, while
                        // filePath[0] is set either way.
                        filePath[0] = destFile.getAbsolutePath();
                        // The thumbnail is decoded at the size of the addphoto placeholder so it
                        // fills the slot the placeholder used.
                        Bitmap viewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.addphoto);
                        return BitmapUtils.decodeSampledBitmapFromFile(destFile.getAbsolutePath(), viewBitmap.getWidth(), viewBitmap.getHeight());
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        addCommentPhotoImage.setImageBitmap((Bitmap) result);

                        addCommentImageProgress.setVisibility(View.GONE);
                        addCommentPhotoImage.setVisibility(View.VISIBLE);
                        commentEditText.setVisibility(View.VISIBLE);

                        // Tapping the thumbnail decodes the copy again at the popup's current size
                        // for the enlarged view; back or an action bar tap closes it.
                        addCommentPhotoImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Bitmap theBitmap = BitmapUtils.decodeSampledBitmapFromFile(filePath[0], logbookPopupPanelLayout.getWidth(), logbookPopupPanelLayout.getHeight());
                                largeImageView.setImageBitmap(theBitmap);
                                largeImageViewLayout.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                }).execute();
            }
        }
    }

    public void addPhoto(View view) {

        // Starts a fresh entry with a photo: the form is reset and the tag toggles are attached
        // again before the camera opens under request code 11000.
        resetCommentView();
        registerToggleListeners();

        startPhotoEventListeners(11000);
    }

    public void retakePhoto(View view) {
        // Retakes without resetting the form, under request code 11001; the new copy replaces
        // capturedImageFilePath once it arrives.
        startPhotoEventListeners(11001);
    }

    private void startPhotoEventListeners(int requestCode) {

        // The previous fix and media time are cleared so an entry never carries values from an
        // earlier capture.
        highAccuracyLocation = null;
        journeyLogMediaDateTime = null;

        registerSensorEventListener();

        // The camera writes its output to HighResImageContentProvider.CONTENT_URI.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, HighResImageContentProvider.CONTENT_URI);

        startPhotoEventFileObserver();

        // The flag is set before the camera launches, so onStop, which runs once the camera is in
        // front, leaves the observer and sensors running.
        photoCaptureInProgress = true;

        startActivityForResult(intent, requestCode);
    }

    private void stopPhotoEventListeners() {
        // Stops the sensor listeners and, if one was started, the file observer.
        unregisterSensorEventListener();

        if (photoEventFileObserver != null) {
            photoEventFileObserver.stopWatching();
        }
    }

    private void startPhotoEventFileObserver() {
        // Watches the app's files directory for files closed after writing. onEvent runs on the
        // observer's own thread; each qualifying event records the current time and asks for a
        // fresh fix, so when several arrive, the last one sets the media time.
        photoEventFileObserver = new FileObserver(getFilesDir().getPath(), FileObserver.CLOSE_WRITE) {

            @Override
            public void onEvent(int event, String file) {
                // every event except 32768 marks the photo as written
                if (32768 != event) {
                    journeyLogMediaDateTime = DateTimeFormatter.formatNow();
                    startOneTimeHighAccuracyLocationGathering();
                }
            }
        };
        photoEventFileObserver.startWatching();
    }

    private void startOneTimeHighAccuracyLocationGathering() {
        // One client is kept and reused. Once connected it asks for a single high-priority update
        // with zero intervals, stores the result in highAccuracyLocation for postComment, and
        // disconnects after that one fix.
        if (safeTrxLocationClient == null) {
            safeTrxLocationClient = new SafeTrxLocationClient(this);
        }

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
                        highAccuracyLocation = location;
                        safeTrxLocationClient.disconnect();
                    }
                });
            }
        });
    }

    @Override
    protected boolean doOnBackPressed() {
        // Back first closes the enlarged photo, then the logbook popup, each returning true; with
        // neither open it returns false only when the trip has no local _id, and true otherwise.
        boolean retValue = true;

        if (largeImageViewLayout.getVisibility() == View.VISIBLE) {
            largeImageViewLayout.setVisibility(View.GONE);
        } else if (logbookPopupPanelLayout.getVisibility() == View.VISIBLE) {
            hideLogbookPopup(null);
        } else if (activeTrip.get_id() == null) {
            retValue = false;
        }

        return retValue;
    }

    public void addComment(View view) {
        // Opens the logbook popup with a 500 ms fade-in after resetting the form and starting
        // sensors and tag toggles.
        FlurryAgentUtils.logEvent(this, "JourneyLogScreen", ImmutableMap
                .<String, String>builder()
                .put("Action", "Viewed")
                .build());

        resetCommentView();

        registerSensorEventListener();
        registerToggleListeners();

        // The cancel and send buttons are wired afresh on each open because resetCommentView
        // removes their listeners.
        this.cancelPopupBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideLogbookPopup(cancelPopupBtn);
            }
        });

        sendCommentBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                postComment(sendCommentBtn);
            }
        });

        if (view != null) {
            commentContainerLayout.setVisibility(View.GONE);
        }

        // fillAfter keeps the popup at full opacity once the fade ends.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setFillAfter(true);
        animation.setDuration(500);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // All visibility changes happen at the start of the animation, so the panel
                // appears along with the fade rather than after it.
                logbookPopupPanelLayout.setVisibility(View.VISIBLE);

                logbookPopupPanelLayout.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // do nothing. We don't want the event to bubble up.
                        return true;
                    }
                });

                commentEditText.setVisibility(View.VISIBLE);
                commentIncidentTypeTagLayout.setVisibility(View.VISIBLE);
                photoIncidentTypeTagLayout.setVisibility(View.VISIBLE);
                commentImageLayout.setVisibility(View.VISIBLE);
                addCommentPhotoImage.setVisibility(View.VISIBLE);
                // Until a photo is taken, tapping the placeholder starts a capture;
                // onActivityResult later replaces this listener with one that shows the enlarged
                // photo.
                addCommentPhotoImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addPhoto(null);
                    }
                });
                commentContainerLayout.setVisibility(View.VISIBLE);
                commentEditText.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        logbookPopupPanelLayout.startAnimation(animation);
    }

    private void registerToggleListeners() {
        // resetCommentView removes both listeners, so each path that reopens the form calls this
        // to restore them.
        incidentToggleButton.setOnCheckedChangeListener(incidentOnCheckedChangeListener);
        sightingToggleButton.setOnCheckedChangeListener(sightingOnCheckedChangeListener);
    }

    public void hideLogbookPopup(View view) {
        // The photo path and sensor listeners are dropped at once, while the form reset, which
        // also hides the panel, waits for the 500 ms fade-out to end.
        capturedImageFilePath = null;
        unregisterSensorEventListener();

        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setFillAfter(true);
        animation.setDuration(500);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                resetCommentView();
            }
        });
        logbookPopupPanelLayout.startAnimation(animation);
    }

    private void resetCommentView() {
        // Returns the popup to a blank, hidden state. The comment text itself is kept; only a
        // successful post clears it.
        capturedImageFilePath = null;
        addCommentPhotoImage.setImageResource(R.drawable.addphoto);
        addCommentPhotoImage.setOnClickListener(null);
        addCommentPhotoImage.setVisibility(View.GONE);
        commentEditText.setVisibility(View.GONE);

        tagDoneImageButton.setBackgroundResource(R.drawable.btn_report_this);

        logbookPopupPanelLayout.setOnTouchListener(null);
        logbookPopupPanelLayout.setVisibility(View.GONE);
        tagContainerLayout.setVisibility(View.GONE);
        commentContainerLayout.setVisibility(View.GONE);

        // Listeners are detached before unchecking so their branches do not run; the tag labels
        // and images are cleared directly below instead.
        sightingToggleButton.setOnCheckedChangeListener(null);
        incidentToggleButton.setOnCheckedChangeListener(null);
        sightingToggleButton.setChecked(false);
        incidentToggleButton.setChecked(false);

        commentIncidentTypeTagText.setText("");
        commentIncidentTypeTagImage.setImageDrawable(null);
        incidentTypeTagTextView.setText("");
        incidentTypeTagImage.setImageDrawable(null);

        commentIncidentTypeTagLayout.setVisibility(View.GONE);
        photoIncidentTypeTagLayout.setVisibility(View.GONE);

        cancelPopupBtn.setOnClickListener(null);
        sendCommentBtn.setOnClickListener(null);

        largeImageView.setImageBitmap(null);
        largeImageViewLayout.setVisibility(View.INVISIBLE);
    }

    public void postComment(View view) {
        // An entry needs text or a photo; otherwise the empty-entry dialog shows. The upload task
        // gets the text, the tag label from the comment badge (empty when no tag is chosen), the
        // photo path, trip id, the one-shot fix and the media time, either of which may still be
        // null.
        if (commentEditText.getText().length() > 0 || capturedImageFilePath != null) {
            new SaveJourneyLogForUploadTask(this, commentEditText.getText().toString(), commentIncidentTypeTagText.getText().toString(), capturedImageFilePath, activeTrip
                    .getTripId(), new PostActionCommand() {

                @Override
                public void executeAction(Object responseMessage) {
                    // The text is cleared only once the entry has been saved.
                    commentEditText.setText("");
                    hideLogbookPopup(null);
                    Toast.makeText(TripInProgressActivity.this, R.string.journeyLogToastMessage, Toast.LENGTH_LONG)
                            .show();
                }

                @Override
                public void onError(String responseMessage) {
                    // On either error the photo path is dropped while the text stays, so a new
                    // attempt sends text only unless another photo is taken.
                    capturedImageFilePath = null;
                    showDialog(getString(R.string.genericErrorMessage), new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

                @Override
                public void onError(HttpStatus status, String responseMessage) {
                    capturedImageFilePath = null;
                    showDialog(getString(R.string.genericErrorMessage), new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }, highAccuracyLocation, journeyLogMediaDateTime).execute();
        } else {
            showDialog(emptyLogEntryMessage, emptyLogEntryTitle, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    public void flipTagCommentView(View view) {
        // The tag panel being GONE decides the direction. Going to tags slides the comment panel
        // down and the tag panel up, and the done button shows btn_photo_done; going back reverses
        // the slides and restores btn_report_this.
        if (tagContainerLayout.getVisibility() == View.GONE) {
            Animation commentAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            commentAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The comment panel ends INVISIBLE, keeping its layout space, while the tag
                    // panel is removed with GONE when it is hidden.
                    commentContainerLayout.setVisibility(View.INVISIBLE);
                }
            });
            Animation tagAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            tagAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    tagContainerLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tagDoneImageButton.setBackgroundResource(R.drawable.btn_photo_done);
                }
            });

            commentContainerLayout.startAnimation(commentAnimation);
            tagContainerLayout.startAnimation(tagAnimation);

        } else {
            Animation tagAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            tagAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tagContainerLayout.setVisibility(View.GONE);
                }
            });
            Animation commentAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            commentAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    commentContainerLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tagDoneImageButton.setBackgroundResource(R.drawable.btn_report_this);
                }
            });

            tagContainerLayout.startAnimation(tagAnimation);
            commentContainerLayout.startAnimation(commentAnimation);
        }
    }

    /**
     * One listener instance is registered for humidity, temperature, pressure and rotation vector
     * at game rate, so a single unregisterListener call removes all four. getDefaultSensor returns
     * null for sensors the device lacks.
     */
    private void registerSensorEventListener() {

        // get environment and rotation sensors
        Sensor humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        Sensor temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        Sensor rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        // The listener is created once and reused for every later registration.
        if (this.delphinusSensorStateListener == null) {
            this.delphinusSensorStateListener = new DelphinusSensorStateListener();
        }

        // add listeners
        sensorManager.registerListener(delphinusSensorStateListener, humiditySensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(delphinusSensorStateListener, temperatureSensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(delphinusSensorStateListener, pressureSensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(delphinusSensorStateListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    private void unregisterSensorEventListener() {
        // Does nothing before the sensor manager or the listener exists.
        if (sensorManager != null && delphinusSensorStateListener != null) {
            sensorManager.unregisterListener(delphinusSensorStateListener);
        }
    }

    public void goToActiveTripMap(View view) {
        // Opens the live map for this trip's id.
        Intent intent = new Intent(this, ActiveTripMapActivity.class);
        intent.putExtra("TRIP_ID_EXTRA", activeTrip.getTripId());
        this.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both presenters are detached when the activity is destroyed.
        panPanPresenter.detach();
        weatherPresenter.detach();
    }

    /********
     * DIVERS CODE
     *********/

    private Button diversUpButton;

    public void showDiversUpConfirmationDialog(View view) {

        FlurryAgentUtils.logEvent(this, "DiversUpButton", ImmutableMap
                .<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", "SailPlanTripInProgressScreen")
                .build());

        // Asks before lowering flag alpha; the dialog cannot be cancelled, and yes runs diverUp
        // with no follow-up command.
        OnClickListener cancelOnClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        OnClickListener yesOnClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                diverUp();
                dialog.dismiss();
            }
        };

        Dialog wantToTerminateFlagAlpha = new AlertDialog.Builder(this)
                .setMessage(R.string.diversUpConfirmationMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, cancelOnClickListener)
                .setPositiveButton(R.string.yes, yesOnClickListener).create();

        wantToTerminateFlagAlpha.show();
    }

    public void diverUp() {
        // Lowers flag alpha with no follow-up command.
        diverUp(null);
    }

    public void diverUp(final PostActionCommand command) {

        // A fresh client on the application context is used for each call, apart from the one kept
        // for photo captures.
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
                        // On the single fix the client is detached and disconnected, then a
                        // one-time ping is registered with state LOWER_FLAG_ALPHA + ALERT_MODE;
                        // the given command, if any, receives that task's outcome, which is how
                        // executeStopTripSteps continues the stop.
                        safeTrxLocationClient.detach();
                        safeTrxLocationClient.disconnect();
                        new RegisterOneTimePingTask(getApplicationContext(), location, PingStateDecorator.LOWER_FLAG_ALPHA + PingStateDecorator.ALERT_MODE, command).execute();
                    }
                });
            }
        });

        // The stored flag and the button swap change at once, before the fix arrives, so the
        // screen shows divers down while the ping is still on its way.
        prefs.setFlagAlphaStatus(false);

        this.diversUpButton.setVisibility(View.GONE);
        this.diversDownButton.setVisibility(View.VISIBLE);
    }
}
