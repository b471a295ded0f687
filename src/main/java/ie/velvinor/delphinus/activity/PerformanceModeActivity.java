/*
 * Runs the track-only trip screen. It collects the pre-trip choices (tracking interval, activity,
 * vessel, people on board, group or flotilla code), starts and stops trips through
 * PerformanceModePresenter, and then swaps the layout into its in-progress form. doCreate wires
 * the views and preferences into the presenter. onResume rebuilds the in-progress state from the
 * trip stored by TripDAO and registers local broadcast receivers, which onPause unregisters. Group
 * codes are validated or generated on background tasks through ServiceClient and kept in
 * AppPreferences as "code::expiry" text. Emergency and assistance starts reuse the normal start
 * path but skip the activity and vessel checks.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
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
import ie.velvinor.delphinus.services.PerformanceTrackingServiceOrchestrator;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.ui.assistant.IAfterLastHelpDialogDisplayedCommand;
import ie.velvinor.delphinus.ui.assistant.Screen;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.view.ActionBarItemOnTapListener;
import ie.velvinor.delphinus.view.PersistentChronometer;
import ie.velvinor.delphinus.view.SignalStrengthTypedTextView;
import ie.velvinor.delphinus.view.TypefacedButton;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.safetrx.activities.ManageVesselsWebActivity;
import ie.velvinor.safetrx.activities.SafeTrxActivity;
import ie.velvinor.safetrx.domain.Activity;
import ie.velvinor.safetrx.domain.ActivityDescription;
import ie.velvinor.safetrx.domain.ReviewStatus;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.model.FlotillaValidationResponse;
import ie.velvinor.safetrx.model.GroupShareCodeRequest;
import ie.velvinor.safetrx.model.GroupShareCodeResponse;
import ie.velvinor.safetrx.widget.ActivityTypeAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

/**
 * Serves as the view for PerformanceModePresenter and the pan-pan presenter, which call back
 * through the implemented interfaces. It also relies on the inherited panPanPresenter,
 * weatherPresenter and flurryEvent. flurryEvent is the screen name attached to every analytics
 * event logged here, and it is switched between "StartTrackingScreen" and "TrackInProgressScreen"
 * as the trip state changes.
 */
public class PerformanceModeActivity extends DelphinusRoboSherlockActivity implements Assistable,
        IPerformanceModeView, ActionBarItemOnTapListener, IPanPanModeView {

    private static final int IO_BUFFER_SIZE = 4 * 1024;
    /**
     * API level compared in start(): the background location permission check runs only when
     * Build.VERSION.SDK_INT is greater than this value.
     */
    private static final int Q_ANDROID_VERSION = 29;
    AppAssistant assistant;
    TripDAO tripDAO;
    ServiceClient serviceClient;
    /**
     * Trip id taken from a map deep link in doCreate. showMap adds it to the first map intent it
     * builds and then clears it, so later map taps do not repeat it.
     */
    private String emergencyTripAlertId = null;
    /**
     * A single request object shared by the group-share calls. doCreate sets its user id, a "1002"
     * error sets its share code before revalidating, and requestGroupShareEventCode sends it in
     * whatever state it is in.
     */
    final GroupShareCodeRequest request = new GroupShareCodeRequest();
    /**
     * Id given to the placeholder entry that setTripActivitySpinner puts at position 0. start()
     * refuses a normal trip while this entry is selected.
     */
    private static final String DEFAULT_ACTIVITY = "DEFAULT";
    AppPreferences prefs = AppPreferences.getInstance(this);
    /**
     * Set by displayHelp so that the help screen's closing command does not bring the mode warning
     * back when help was opened from the action bar.
     */
    private boolean fromActionBarTap = false;
    private User user;
    /**
     * Activity id stored by the last normal start. It is read once in initializeResources and used
     * by setTripActivitySpinner to preselect the matching entry.
     */
    private String savedActivity;

    private ImageButton mapBtn;
    private ImageButton weatherBtn;
    private ImageButton shareTrackBtn;
    private TextView adultCountTV;
    private TextView childCountTV;
    private Spinner vesselNameSP;
    private LinearLayout activityInProgress;
    private TypefacedTextView activityLabel;
    private TypefacedTextView vesselLabel;
    private List<Activity> activityList;
    private ImageButton activeAdultMinusButton;
    private ImageButton adultPlusBT;
    private ImageButton activeChildPlusBT;
    private ImageButton activeChildMinusButton;
    private Button startTrackOnlyModeBtn;
    private Locale currentLocale;
    private View helpBackground;
    private RelativeLayout rootLayout;
    private Button stopTrackOnlyModeBtn;
    private ScrollView groupShareLayout;

    private PersistentChronometer chronometer;
    private LinearLayout pobContainer;
    private String initialAdultCount;
    private String initialChildCount;
    private TextView setTrackingIntervalLabel;
    private SignalStrengthTypedTextView signalStrengthTV;
    private TypefacedTextView speed;
    private LinearLayout signalStrengthLayout;
    TypefacedButton callForHelpButton;

    LocationManager locationManager;

    private View modeWarningContainer;
    private TextView modeWarningMessage;

    private PerformanceModePresenter presenter;

    private BatteryLevelBroadcastReceiver batteryLevelBroadcastReceiver;
    private EmergencyTrackingReceiver emergencyTrackingBroadcastReceiver;
    private PingSpeedBroadcastReceiver pingSpeedBroadcastReceiver;
    private CheckActiveTripReceiver checkActiveTripReceiver;
    private PingTimeBroadcastReceiver pingTimeBroadcastReceiver;
    private LocalBroadcastManager broadcastManager;

    private static final String HELP_SCREEN_NAME = "performanceMode";
    private SafeTrxLocationClient safeTrxLocationClient;
    private SafeTrxLocationClient emergencyLocationClient;
    private LinearLayout flotillaContainer;
    private Button flotillaEventBtn;
    private RelativeLayout flotillaEventInfoContainer;
    private TextView flotillaInfoSummaryView;
    private ImageView flotillaInfoImageView;
    private TextView flotillaInfoTitleView;
    private TextView flotillaInfoDateTimeView;
    private LinearLayout flotillaLayoutTint;
    private EditText flotillaTextInput;
    /**
     * The group or flotilla code in use. checkFlotillaEventCode sets it from the text box, and
     * createGroupShareText sets it from stored code info. While it is non-null, the share button
     * opens the group code dialog instead of sharing the track.
     */
    private String flotillaEventCode;
    private LinearLayout flotillaEventCodeContainer;

    private String app_name;

    /**
     * Stops showEnableGpsDialog from stacking dialogs. initializeResources sets it to false, and
     * it becomes true as soon as a dialog is shown.
     */
    Boolean isGpsDialogShowing;
    private TextView groupShareEventTextView;
    private String groupShareCodeDisplay;
    private LinearLayout groupShareEventInfoContainer;
    private FlotillaValidationResponse.FlotillaValidationData flotillaData;
    private FlotillaValidationResponse flotillaInfo;
    private Boolean flotillaSuccess;
    private RelativeLayout privateGroupCodeDisplayLayout;
    private TextView privateGroupCode;
    private TextView privateGroupCodeExpiry;
    private Boolean groupShareSuccess;
    private GroupShareCodeResponse groupShareResponse;
    private String privateGroupShareUrl;
    private String sharePrivateCodeString;
    private String shareFlotillaCodeString;
    private String sharePrivateTripString;
    private ScrollView privateGroupCodeScrollView;
    private SeekBar slideToCancelSeekbar;
    private TextView slideToCancelTextView;
    private LinearLayout emergencyTrackingLayout;
    private TypefacedTextView emergencyTrackingPingTime;
    private ImageView greenTick;
    /**
     * Compared with the value read by getLocationMode. That method returns 0 when the setting
     * cannot be read, and 0 never matches this value, so the GPS dialog is shown in that case too.
     */
    private int LOCATION_MODE_HIGH_ACCURACY = 3;
    private TextView geoLineOne;
    private TextView geoLineTwo;
    private TextView emergencyTrackingHeading;
    private TextView emergencyTrackingSpeed;
    private String enterPob;
    private String enterGroupSize;
    private GroupShareCodeResponse.GroupShareData groupShareData;
    private String storedGroupShareCode;
    private SwitchCompat onBoardToggle;
    private LinearLayout onBoardVesselToggle;
    private LinearLayout tripActivityContainer;
    /**
     * True when the screen was opened with the group activity extra. While it is set, back from
     * the group panel returns to SafeTrxActivity. Confirming a code or closing the panel shows the
     * mode warning again, and confirming a code also clears the flag.
     */
    private boolean group_activity = false;
    private TypefacedTextView selectActivityLabel;
    private LinearLayout selectVesselContainer;
    private LinearLayout tripPropertiesContainer;
    /**
     * Request code for ManageVesselsWebActivity, launched from onBoardYesNo and checked in
     * onActivityResult.
     */
    public static final int ADD_VESSEL = 1002;
    /**
     * Selected position in the vessel spinner. onActivityResult sets it to -1 when adding a vessel
     * was cancelled, and then hands it to the presenter either way.
     */
    private int currentSelectedVesselIdx = 0;
    private Spinner activitySelected;
    private Button intervalThirtyMin;
    private Button intervalTenMin;
    private Button intervalFiveMin;
    private Button intervalContinuous;
    private LinearLayout innerBtnContainer;
    private LinearLayout chronometerContainer;
    private TextView batteryUsage;


    @Override
    public void displayHelp() {
        // Help opens only while the group share panel is hidden and the help screen is not already
        // showing. Repeated taps therefore do not build a second screen over the first.
        if (groupShareLayout.getVisibility() == ViewGroup.GONE && !assistant.isScreenShowing(HELP_SCREEN_NAME)) {
            // Read by the help screen's closing command in initHelpScreen, so the mode warning
            // stays hidden after help that was opened from the action bar.
            fromActionBarTap = true;
            processHelpLayout(false);
        }
    }

    @Override
    protected void clearAppAssistant() {
        if (null != assistant) {
            assistant.removeScreen(HELP_SCREEN_NAME);
        }
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return true;
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return true;
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_start_performance_mode);
    }

    /**
     * Binds every view field and must run before any of them is used; doCreate calls it first.
     * pobLabel, which is declared near the end of the class, is also bound here.
     */
    private void initializeView() {
        vesselNameSP = findViewById(R.id.vesselNameSP);
        chronometer = findViewById(R.id.chronometer);
        chronometerContainer = findViewById(R.id.chronometerContainer);
        signalStrengthTV = findViewById(R.id.signalStrengthTV);
        speed = findViewById(R.id.speed);
        helpBackground = findViewById(R.id.helpBackground);
        rootLayout = findViewById(R.id.rootLayout);
        mapBtn = findViewById(R.id.mapBtn);
        weatherBtn = findViewById(R.id.weatherBtn);
        shareTrackBtn = findViewById(R.id.shareTrackBtn);
        innerBtnContainer = findViewById(R.id.innerBtnContainer);
        tripActivityContainer = findViewById(R.id.tripActivityContainer);
        activityInProgress = findViewById(R.id.activityInProgress);
        startTrackOnlyModeBtn = findViewById(R.id.startTrackOnlyModeBtn);
        stopTrackOnlyModeBtn = findViewById(R.id.stopTrackOnlyModeBtn);
        pobContainer = findViewById(R.id.pobContainer);
        adultCountTV = findViewById(R.id.adultsTV);
        activeAdultMinusButton = findViewById(R.id.adultMinusBT);
        adultPlusBT = findViewById(R.id.adultPlusBT);
        childCountTV = findViewById(R.id.childrenTV);
        activeChildPlusBT = findViewById(R.id.childrenPlusBT);
        activeChildMinusButton = findViewById(R.id.childrenMinusBT);
        signalStrengthLayout = findViewById(R.id.signalStrengthLayout);
        setTrackingIntervalLabel = findViewById(R.id.setTrackingIntervalLabel);
        callForHelpButton = findViewById(R.id.callForHelpButton);
        modeWarningContainer = findViewById(R.id.modeWarningContainer);
        modeWarningMessage = findViewById(R.id.modeWarningMessage);
        flotillaContainer = findViewById(R.id.flotillaContainer);
        flotillaEventBtn = findViewById(R.id.flotillaEventBtn);
        flotillaEventInfoContainer = findViewById(R.id.flotillaEventInfoContainer);
        flotillaInfoSummaryView = findViewById(R.id.flotillaInfoSummaryView);
        flotillaInfoImageView = findViewById(R.id.flotillaInfoImageView);
        flotillaInfoTitleView = findViewById(R.id.flotillaInfoTitleView);
        flotillaInfoDateTimeView = findViewById(R.id.flotillaInfoDateTimeView);
        flotillaLayoutTint = findViewById(R.id.flotillaLayoutTint);
        groupShareLayout = findViewById(R.id.groupShareLayout);
        flotillaTextInput = findViewById(R.id.flotillaTextInput);
        groupShareEventInfoContainer = findViewById(R.id.groupShareEventInfoContainer);
        groupShareEventTextView = findViewById(R.id.groupShareEventTextView);
        flotillaEventCodeContainer = findViewById(R.id.flotillaEventCodeContainer);
        privateGroupCodeDisplayLayout = findViewById(R.id.privateGroupCodeDisplayLayout);
        privateGroupCode = findViewById(R.id.privateGroupCode);
        privateGroupCodeExpiry = findViewById(R.id.privateGroupCodeExpiry);
        slideToCancelSeekbar = findViewById(R.id.slideToCancelSeekbar);
        slideToCancelTextView = findViewById(R.id.slideToCancelTextView);
        emergencyTrackingLayout = findViewById(R.id.emergencyTrackingLayout);
        emergencyTrackingPingTime = findViewById(R.id.emergencyTrackingPingTime);
        greenTick = findViewById(R.id.greenTick);
        geoLineOne = findViewById(R.id.geoLineOne);
        geoLineTwo = findViewById(R.id.geoLineTwo);
        emergencyTrackingHeading = findViewById(R.id.emergencyTrackingHeading);
        emergencyTrackingSpeed = findViewById(R.id.emergencyTrackingSpeed);
        privateGroupCodeScrollView = findViewById(R.id.privateGroupCodeScrollView);
        onBoardToggle = findViewById(R.id.onBoardToggle);
        selectActivityLabel = findViewById(R.id.selectActivityLabel);
        activityLabel = findViewById(R.id.activityLabel);
        vesselLabel = findViewById(R.id.vesselLabel);
        tripPropertiesContainer = findViewById(R.id.tripPropertiesContainer);
        activitySelected = findViewById(R.id.activitySP);
        pobLabel = findViewById(R.id.pobLabel);
        onBoardVesselToggle = findViewById(R.id.onBoardVesselToggle);
        selectVesselContainer = findViewById(R.id.selectVesselContainer);
        intervalThirtyMin = findViewById(R.id.intervalThirtyMin);
        intervalTenMin = findViewById(R.id.intervalTenMin);
        intervalFiveMin = findViewById(R.id.intervalFiveMin);
        intervalContinuous = findViewById(R.id.intervalContinuous);
        batteryUsage = findViewById(R.id.batteryUsage);
    }

    /**
     * Caches localized strings that later serve as String.format patterns for the share messages
     * and the group code banner. It also reads the saved activity id that setTripActivitySpinner
     * needs later in doCreate.
     */
    private void initializeResources() {
        initialAdultCount = getResources().getString(R.string.defaultAdultCount);
        initialChildCount = getResources().getString(R.string.defaultChildCount);
        groupShareCodeDisplay = getResources().getString(R.string.groupShareCodeDisplay);
        sharePrivateCodeString = getResources().getString(R.string.sharePrivateCodeString);
        shareFlotillaCodeString = getResources().getString(R.string.shareFlotillaGroupCode);
        sharePrivateTripString = getResources().getString(R.string.sharePrivateTripString);
        app_name = getResources().getString(R.string.app_name);
        enterPob = getResources().getString(R.string.enterPOB);
        enterGroupSize = getResources().getString(R.string.enterGroupSize);

        currentLocale = getResources().getConfiguration().locale;
        // Starts false so the first call to showEnableGpsDialog can open its dialog.
        isGpsDialogShowing = false;
        savedActivity = prefs.getSavedActivity();

    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    public void doCreate(final Bundle savedInstanceState) {
        initializeView();
        initializeResources();

        // With a trip already running, the stored frequency is re-applied only to highlight its
        // button; setTrackingIntervalValue then returns early because the value is unchanged.
        // Without a trip, 33 is stored as the starting choice.
        if (DelphinusApplication.getInstance(this).hasActiveTrackOnlyTrip()) {
            setTrackingIntervalValue(prefs.getInt("safetrx.PREFS_TRACK_ONLY_FREQUENCY"), false);
        } else {
            setTrackingIntervalValue(33, false);
        }

        Intent intent = getIntent();
        // Launch extras are copied into preferences before the presenter exists. Later checks such
        // as hasActiveEmergencyTrip in onResume and doOnBackPressed read these preferences rather
        // than the intent.
        if (intent.hasExtra("safetrx.EXTRA_EMERGENCY_TRACKING")) {
            prefs.setEmergencyTrackingStatus(true);
        } else if (intent.hasExtra("safetrx.EXTRA_ASSISTANCE_TRACKING")) {
            prefs.setAssistanceTrackingStatus(true);
        }

        // The presenter is created before any presenter setter below. Those setters hand it the
        // views it updates directly during the trip.
        presenter = new PerformanceModePresenter(this, this);
        tripDAO = TripDAO.getInstance(this);
        serviceClient = ServiceClient.getInstance(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        batteryLevelBroadcastReceiver = new BatteryLevelBroadcastReceiver(this);
        pingSpeedBroadcastReceiver = new PingSpeedBroadcastReceiver(this);
        pingTimeBroadcastReceiver = new PingTimeBroadcastReceiver(this);
        checkActiveTripReceiver = new CheckActiveTripReceiver(this);
        panPanPresenter.setTripMode(PingStateDecorator.PERF_MODE);

        // The user is dereferenced here without a null check; ignoreNullUser returns false for
        // this screen. The call button is shown only when the user's features include an emergency
        // call.
        boolean hasEmergencyTracking = DelphinusApplication.getInstance(this).getUser().getFeatures().getEmergencyCall() != null;
        request.setUserId(DelphinusApplication.getInstance(this).getUser().getUserId());

        modeWarningMessage.setText(R.string.performanceModeWarningMessage);

        assistant = DelphinusApplication.getInstance(this).getAssistant();

        // The stored trip, or null, becomes the presenter's active trip. Later checks such as
        // showMap, initHelpScreen and doOnBackPressed use it to tell a running trip from a new
        // one.
        PerformanceTrip activeTrip = tripDAO.getPerformanceTrip();
        presenter.setActiveTrip(activeTrip);

        user = DelphinusApplication.getInstance(this).getUser();

        // The on-board toggle starts checked, and the presenter is told the same, so the vessel
        // path is the default until onBoardYesNo changes both.
        onBoardToggle.setChecked(true);
        presenter.setOnBoardVessel(true);

        presenter.setVesselNameSP(vesselNameSP);

        presenter.setAdultCountTV(adultCountTV);
        presenter.setAdultMinusBT(activeAdultMinusButton);
        presenter.setAdultPlusBT(adultPlusBT);
        presenter.setInitialAdultCount(initialAdultCount);
        presenter.setChildCountTV(childCountTV);
        presenter.setChildMinusBT(activeChildMinusButton);
        presenter.setChildPlusBT(activeChildPlusBT);
        presenter.setInitialChildCount(initialChildCount);
        presenter.setSetTrackingIntervalLabel(setTrackingIntervalLabel);
        presenter.setChronometer(chronometer);
        presenter.setStartButton(startTrackOnlyModeBtn);
        presenter.setStopButton(stopTrackOnlyModeBtn);
        if (hasEmergencyTracking) {
            callForHelpButton.setVisibility(View.VISIBLE);
        } else {
            callForHelpButton.setVisibility(View.GONE);
        }
        presenter.setShareTrackBtn(shareTrackBtn);
        presenter.setMapBtn(mapBtn);
        presenter.setSignalStrengthTV(signalStrengthTV);
        presenter.setSpeed(speed);
        presenter.setEmergencyTrackingPingTime(emergencyTrackingPingTime);
        presenter.setGreenTick(greenTick);
        presenter.setEmergencyTrackingLayout(emergencyTrackingLayout);
        // Fills the vessel spinner starting at index 0, the initial value of
        // currentSelectedVesselIdx.
        presenter.initVesselNameSpinner(null, currentSelectedVesselIdx, R.layout.spinner_item_trip);
        presenter.setOnBoardVesselToggle(onBoardVesselToggle);
        presenter.setSelectActivityLabel(selectActivityLabel);
        presenter.setSelectVesselContainer(selectVesselContainer);
        presenter.setServiceClient(serviceClient);
        presenter.setActivitySP(activitySelected);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        safeTrxLocationClient = new SafeTrxLocationClient(this);

        // A trip started without a vessel shows the default speedometer text instead of a speed.
        if (presenter.getActiveTrip() != null && !prefs.activeTripHasVessel()) {
            speed.setText(R.string.speedometerKmDefaultValue);
        }

        // Without the weather feature the button is hidden and the weather presenter is never
        // started, so no weather click listener is set anywhere in this class.
        if (hasWeatherFeature()) {
            presenter.setWeatherBtn(weatherBtn);
            weatherPresenter.doOnCreate();
        } else {
            weatherBtn.setVisibility(View.GONE);
        }

        // Force upper-case input in the flotilla event code
        InputFilter[] FilterArray = flotillaTextInput.getFilters();
        // The existing filters are copied and AllCaps is appended, keeping any length limit from
        // the layout. For example, one existing filter gives a new array of two with AllCaps at
        // index 1.
        InputFilter[] newFilterArray  = new InputFilter[FilterArray.length + 1];
        System.arraycopy(FilterArray, 0, newFilterArray, 0, FilterArray.length);
        newFilterArray[FilterArray.length] = new InputFilter.AllCaps();
        flotillaTextInput.setFilters(newFilterArray);

        // Restores the group code banner from stored "code::expiry" info. As a side effect,
        // createGroupShareText sets flotillaEventCode, which the check below depends on.
        if (prefs.getGroupCodeInfo() != null) {
            storedGroupShareCode = createGroupShareText(prefs.getGroupCodeInfo());
            groupShareEventTextView.setText(storedGroupShareCode);
            groupShareEventInfoContainer.setVisibility(View.VISIBLE);
        }

        // Non-null only when stored code info was restored just above. In that case the share
        // button shares the group code instead of the track.
        if (flotillaEventCode != null) {
            setShareClickListener();
        }

        // The text fades as the bar is dragged. Only a release at full progress leads to the
        // cancel confirmation; any other release snaps the bar back.
        SeekBar.OnSeekBarChangeListener slideToCancelBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            int slideProgress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                slideProgress = progress;
                // Progress 0–100 is mapped to alpha 0–255 and inverted. For example, progress 40
                // gives 0.4, round(102) gives 102, and the text alpha becomes 153.
                double alphaConversion = (double)slideProgress /100;
                int slideProgressAsAlpha = (int) Math.round(alphaConversion * 255);

                // invert alpha value
                int textViewAlpha = 255 - slideProgressAsAlpha;

                slideToCancelTextView.setTextColor(slideToCancelTextView.getTextColors().withAlpha(textViewAlpha));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A partial slide resets both the bar and the text colour to opaque white. Only
                // progress 100 opens showCancelAlertDialog, which resets the bar itself if the
                // user declines.
                if (seekBar.getProgress() < 100) {
                    seekBar.setProgress(0);
                    slideToCancelTextView.setTextColor(Color.parseColor("#FFFFFF"));
                } else {
                    showCancelAlertDialog();
                }
            }

        };
        slideToCancelSeekbar.setOnSeekBarChangeListener(slideToCancelBarChangeListener);


        // start(true) below logs the screen name, which onResume would only set later.
        flurryEvent = "StartTrackingScreen";
        // Emergency and assistance launches raise the interval to 66 and start at once with
        // start(true). That path skips the activity, vessel and saved-activity steps of a normal
        // start.
        if (intent.hasExtra("safetrx.EXTRA_EMERGENCY_TRACKING")) {
            modeWarningContainer.setVisibility(View.GONE);
            emergencyTrackingLayout.setVisibility(View.VISIBLE);
            slideToCancelSeekbar.setProgress(0);
            presenter.setIsEmergency(true);
            setTrackingIntervalValue(66, false);
            start(true);
        } else if (intent.hasExtra("safetrx.EXTRA_ASSISTANCE_TRACKING")) {
            modeWarningContainer.setVisibility(View.GONE);
            emergencyTrackingLayout.setVisibility(View.VISIBLE);
            slideToCancelSeekbar.setProgress(0);
            presenter.setIsAssistance(true);
            setTrackingIntervalValue(66, false);
            start(true);
        } else {
            presenter.setIsEmergency(false);
            presenter.setIsAssistance(false);
            modeWarningContainer.setVisibility(View.VISIBLE);
        }

        // Keeps the cancel panel visible when the activity is recreated during an emergency or
        // assistance trip that the launch intent no longer mentions.
        if (prefs.hasActiveEmergencyTrip() || prefs.hasActiveAssistanceTrip()) {
            emergencyTrackingLayout.setVisibility(View.VISIBLE);
            slideToCancelSeekbar.setProgress(0);
        }

        // open the group share panel when launched for a group activity
        if (intent.hasExtra("safetrx.EXTRA_GROUP_ACTIVITY")) {
            // Passing false opens the panel without logging a button-press event.
            showHidGroupShareView(false);
            group_activity = true;
            if (modeWarningContainer.getVisibility() == View.VISIBLE) {
                modeWarningContainer.setVisibility(View.GONE);
            }
        }

        // Runs after start(true) above. That order works because an emergency start never reads
        // activityList before its presenter callback.
        setTripActivitySpinner();

        if (getIntent().hasExtra("safetrx.EXTRA_DEEPLINK_MAP_EXTRA")) {
            // The trip id extra is optional. showMap still opens the map for the active trip
            // without it and does nothing if there is no active trip.
            if (getIntent().hasExtra("safetrx.EXTRA_DEEPLINK_MAP_TRIP_ID")) {
                emergencyTripAlertId = getIntent().getStringExtra("safetrx.EXTRA_DEEPLINK_MAP_TRIP_ID");
            }
            showMap();
        }
    }

    /**
     * Points the share button at sharing the group code directly, without the choice dialog. It is
     * used once a code is known or confirmed.
     */
    private void setShareClickListener() {
        shareTrackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePrivateGroupEventCode(v);
            }
        });
        shareTrackBtn.setBackgroundResource(R.drawable.share);
    }

    /**
     * Pulses the group code banner. Alpha runs 0→1 over 600 ms, then reverses, for 11 passes in
     * all (1 + 10 repeats), about 6.6 s after a 20 ms offset. Because the pass count is odd, the
     * banner ends fully visible.
     */
    private void animateGroupShareInfo() {

        AlphaAnimation blinkanimation= new AlphaAnimation(0, 1);

        blinkanimation.setDuration(600);
        blinkanimation.setStartOffset(20);
        blinkanimation.setRepeatMode(Animation.REVERSE);
        blinkanimation.setRepeatCount(10);
        groupShareEventInfoContainer.startAnimation(blinkanimation);
    }

    /**
     * Parses stored "code::expiry" info and returns the banner text. For example, "AB-12::5000"
     * sets flotillaEventCode to "AB-12" and formats 5000 as the expiry for the banner. Input
     * without "::" or with a non-numeric second part throws.
     */
    private String createGroupShareText(String groupShareCode) {
        String[] codeDetails = groupShareCode.split("::");
        String flotillaCode = codeDetails[0];
        String groupCodeData = DateTimeFormatter.flotillaDateTime((Long.valueOf(codeDetails[1])), currentLocale);
        flotillaEventCode = flotillaCode;
        return String.format(groupShareCodeDisplay, flotillaCode, groupCodeData);
    }

    /**
     * Puts flotillaEventCode back to the stored code after a failed validation, or to null if none
     * is stored. This relies on the side effect of createGroupShareText; its returned text is not
     * needed here.
     */
    private void restoreStoredEventCode() {
        flotillaEventCode = null;
        if (prefs.getGroupCodeInfo() != null) {
            createGroupShareText(prefs.getGroupCodeInfo());
        }
    }

    @Override
    protected void onResume() {
        PerformanceTrip activeTrip = tripDAO.getPerformanceTrip();

        boolean showMsg = false;

        User user = DelphinusApplication.getInstance(this).getUser();

        if (null != user) {

            presenter.setActiveTrip(activeTrip);

            // Only these two statuses count as a running trip. Any other status, or no trip, falls
            // to the start-screen branch.
            if (activeTrip != null && ("tracking".equals(activeTrip.getStatus())
                    || "suspended".equals(activeTrip.getStatus()))) {
                if (activeTrip != null) {

                    flurryEvent = "TrackInProgressScreen";

                    // During an emergency or assistance trip the vessel spinner and properties are
                    // left alone. Otherwise a trip without a vessel hides the trip properties.
                    if (!prefs.hasActiveEmergencyTrip() && !prefs.hasActiveAssistanceTrip()) {
                        if (prefs.activeTripHasVessel()) {
                            setSelectedVessel(activeTrip, user.getVessels());
                        } else {
                            tripPropertiesContainer.setVisibility(View.GONE);
                        }
                    }

                    boolean hasEmergencyCall = DelphinusApplication.getInstance(this).getUser().getFeatures().getEmergencyCall() != null;

                    mapBtn.setBackgroundResource(R.drawable.btn_location);
                    mapBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMap();
                        }
                    });

                    // Started for every running trip, not only emergency ones. Any previous
                    // emergency client is released first, so resuming repeatedly does not pile up
                    // location clients.
                    getEmergencyTrackingLocationUpdates();

                    // An emergency or assistance trip shows the cancel panel with the last
                    // submitted ping time and closes the pan-pan view.
                    if (prefs.hasActiveEmergencyTrip() || prefs.hasActiveAssistanceTrip()) {
                        emergencyTrackingLayout.setVisibility(View.VISIBLE);
                        setLastSubmittedPingTime();
                        slideToCancelSeekbar.setProgress(0);
                        if (panPanPresenter.isVisible()) {
                            panPanPresenter.close();
                        }

                        // Only raises the interval, never lowers it. For example, a stored 33
                        // becomes 66, while a stored 100 stays 100.
                        if (getTrackingIntervalValue() == 0 || getTrackingIntervalValue() == 33) {
                            setTrackingIntervalValue(66, false);
                        }

                    }

                    if (hasWeatherFeature()) {
                        weatherBtn.setBackgroundResource(R.drawable.btn_weather);

                        weatherBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showWeather(v);
                            }
                        });
                    }

                    // While a group code is known the share button opens the choice dialog;
                    // otherwise it shares the track.
                    shareTrackBtn.setBackgroundResource(R.drawable.share);
                    shareTrackBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (flotillaEventCode != null) {
                                showGroupCodeShareDialog();
                            } else {
                                shareTrack(v);
                            }

                        }
                    });

                    setTrackingIntervalLabel.setText(R.string.setTrackingIntervalActive);
                    // The stored chronometer base is passed on, so the timer keeps counting from
                    // the trip's original start after a resume.
                    presenter.startTrackingService(activeTrip.getChronoBase());
                    ShowHideTripInProgress();
                }
                showMsg = true;
            }
            else {
                setTrackingIntervalLabel.setText(R.string.setTrackingInterval);
                // The mode warning is not shown over an open flotilla event info panel.
                if (flotillaEventInfoContainer.getVisibility() != View.VISIBLE) {
                    modeWarningContainer.setVisibility(View.VISIBLE);
                }
                flurryEvent = "StartTrackingScreen";
            }

            // A final copy is needed because the inner class reads it after connecting. The signal
            // strength update is posted only when a trip is running.
            final boolean finalShowMsg = showMsg;
            safeTrxLocationClient.connect(new SafeTrxLocationClient.IOnConnectedAction() {
                @Override
                public void executeAction() {
                    if (finalShowMsg) {
                        runOnUiThread(new UpdateSignalStrengthRunnable(PerformanceModeActivity.this));
                    }
                }
            });
        }

        // Up to API 19 only the GPS provider is checked. Newer versions also require the location
        // mode read by getLocationMode to equal LOCATION_MODE_HIGH_ACCURACY.
        boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (Build.VERSION.SDK_INT <= 19) {
            if (!isGpsProviderEnabled) {
                showEnableGpsDialog();
            }
        } else {
            if (!isGpsProviderEnabled || getLocationMode(this) != LOCATION_MODE_HIGH_ACCURACY) {
                showEnableGpsDialog();
            }
        }
        presenter.initSoulCounters();
        // Each registration here has a matching unregister in onPause, so the receivers are live
        // only while the screen is in the foreground.
        registerBatteryWarningReceiver();
        registerPingTimeReceiver();
        registerPingSpeedReceiver();
        registerCheckForTripReceiver();
        animateGroupShareInfo();
        super.onResume();
    }

    /**
     * Switches the layout from start controls to in-progress controls, broadcasts that a trip
     * started, re-reads stored group code info and freezes the activity and vessel pickers. It
     * reads activityList and the spinners' current selections, so it expects
     * setTripActivitySpinner to have run.
     */
    private void ShowHideTripInProgress() {
        startTrackOnlyModeBtn.setVisibility(View.GONE);
        stopTrackOnlyModeBtn.setVisibility(View.VISIBLE);
        pobContainer.setVisibility(View.GONE);
        flotillaEventCodeContainer.setVisibility(View.GONE);
        chronometerContainer.setVisibility(View.VISIBLE);
        signalStrengthLayout.setVisibility(View.VISIBLE);
        modeWarningContainer.setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("safetrx.BROADCAST_TRIP_STARTED"));

        if (prefs.getGroupCodeInfo() != null) {
            storedGroupShareCode = createGroupShareText(prefs.getGroupCodeInfo());
            groupShareEventTextView.setText(storedGroupShareCode);
            groupShareEventInfoContainer.setVisibility(View.VISIBLE);
        }

        onBoardVesselToggle.setVisibility(View.GONE);
        selectActivityLabel.setVisibility(View.GONE);
        tripActivityContainer.setVisibility(View.GONE);

        // Any device language other than the app's default language falls back to "en" when
        // reading the activity description.
        String defaultLanguage = getResources().getString(R.string.defaultLanguage);
        String deviceLanguage = DelphinusApplication.getInstance(this).getLocale().getLanguage();

        if (!deviceLanguage.equals(defaultLanguage)) {
            deviceLanguage = "en";
        }

        // With a vessel the label reads "Activity: " followed by the vessel name. Without one it
        // shows only the activity, with no colon, and clears the vessel label.
        if (prefs.activeTripHasVessel()) {
            activityLabel.setText(String.format("%1$s: ", activityList.get(activitySelected.getSelectedItemPosition()).byLanguage(deviceLanguage)));
            vesselLabel.setText(((Vessel) vesselNameSP.getSelectedItem()).getName());
        } else {
            activityLabel.setText(activityList.get(activitySelected.getSelectedItemPosition()).byLanguage(deviceLanguage));
            vesselLabel.setText("");
        }
        activityInProgress.setVisibility(View.VISIBLE);

        selectVesselContainer.setVisibility(View.GONE);
        vesselNameSP.setEnabled(false);
        activitySelected.setEnabled(false);

        innerBtnContainer.setVisibility(View.VISIBLE);


        flurryEvent = "TrackInProgressScreen";
    }

    /**
     * Builds the help screen, hides the keyboard so it does not cover the help, then shows the
     * screen.
     */
    private void processHelpLayout(boolean enableScroll) {
        initHelpScreen(enableScroll);
        hideKeyboard();
        assistant.show(HELP_SCREEN_NAME);
    }

    /**
     * Creates a new help screen on each call. Its closing command shows the mode warning only when
     * no trip is stored and help was not opened from the action bar. The sections differ between
     * the start screen and a running trip.
     */
    private void initHelpScreen(boolean enableScroll) {

        Screen helpScreen = assistant.newScreen(HELP_SCREEN_NAME, this, helpBackground, rootLayout, enableScroll);

        helpScreen.setAfterLastHelpDialogDisplayedListener(new IAfterLastHelpDialogDisplayedCommand() {
            @Override
            public void doCommand() {
                if (tripDAO.getPerformanceTrip() == null && !fromActionBarTap) {
                    modeWarningContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        if (null == presenter.getActiveTrip()) {
            helpScreen.addSectionString(null, R.string.per_vessel)
                    .addSectionString(null, R.string.track_only_frequency);
        } else {
            helpScreen.addSectionString(null, R.string.track_only_frequency)
                    .addSectionWithStringAndImage(null, R.string.track_icon, R.drawable.info_trip_in_progress, 6);
        }
    }

    public void showFlotillaEventCodeToolTip(View view) {
        showToolTip(R.string.flotillaToolTipTitle, R.string.flotillaToolTip);
    }

    public void showGroupShareCodeToolTip(View view) {
        showToolTip(R.string.groupShareTipTitle, R.string.groupShareToolTip);
    }

    /**
     * Shows a dialog with a centred custom title and an OK button that cancels it. The message and
     * button are centred after show(), once the dialog's views exist.
     */
    public void showToolTip (int title, int message) {
        AlertDialog.Builder tipDialog = new AlertDialog.Builder(this);
        TextView tipTitle = new TextView(this);
        tipTitle.setText(title);
        tipTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tipTitle.setPadding(0, 20, 0, 20);
        tipTitle.setTextSize(20f);
        tipTitle.setTextColor(Color.WHITE);
        tipDialog.setCustomTitle(tipTitle);
        tipDialog.setMessage(message);
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);
        tipDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = tipDialog.create();
        dialog.show();

        TextView dialogMessage = dialog.findViewById(android.R.id.message);
        dialogMessage.setGravity(Gravity.CENTER);

        Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btn.getLayoutParams();
        params.gravity = Gravity.CENTER;
        btn.setLayoutParams(params);
    }

    /**
     * Maps a server error code or a local key ("empty", "connection") to a title and message and
     * shows them in a non-cancelable dialog. Codes not listed here, including "000" from
     * validateFlotillaEventCodeInput, use the unknown-error strings.
     */
    public void showFlotillaError(String errorCode) {
        boolean errorMessage = true;
        int title = 0;
        int message = 0;
        switch (errorCode) {
            case "empty": {
                title = R.string.emptyStringErrorTitle;
                message = R.string.emptyStringErrorMessage;
                break;
            }
            case "1101": {
                title = R.string.domainErrorTitle;
                message = R.string.domainUserErrorMessage;
                break;
            }
            case "1102": {
                title = R.string.invalidUserErrorTitle;
                message = R.string.invalidUserErrorMessage;
                break;
            }
            case "1003": {
                title = R.string.flotillaErrorEventNotOpenTitle;
                message = R.string.flotillaErrorEventNotOpenMessage;
                break;
            }
            case "connection": {
                title = R.string.connectionErrorTitle;
                message = R.string.connectionErrorMessage;
                break;
            }
            case "1004": {
                title = R.string.flotillaErrorEventExpiredTitle;
                message = R.string.flotillaErrorEventExpiredCodeMessage;
                break;
            }
            case "1103": {
                title = R.string.flotillaErrorIncorrectCodeTitle;
                message = R.string.flotillaErrorIncorrectCodeMessage;
                break;
            }
            case "1104": {
                title = R.string.privateGroupErrorEventExpiredTitle;
                message = R.string.privateGroupErrorEventExpiredMessage;
                break;
            }
            case "1105": {
                title = R.string.privateGroupErrorEventMaxTitle;
                message = R.string.privateGroupErrorEventMaxMessage;
                break;
            }
            // A "1002" from flotilla validation shows no dialog. The same entered code is sent
            // again as a private group code; flotillaEventCode still holds the entered code at
            // this point, before restoreStoredEventCode resets it.
            case "1002": {
                errorMessage = false;
                // retry the code as a private group share code
                request.setShareCode(flotillaEventCode);
                checkGroupShareEventCode(request);
                break;
            }
            default: {
                title = R.string.unknownErrorTitle;
                message = R.string.unknownErrorMessage;
            }
        }
        // Title and message are built as plain white TextViews on the application context and
        // placed as the custom title and body. The keyboard is hidden so it does not cover the
        // dialog.
        if (errorMessage) {
            TextView errorTitle = new TextView(getApplicationContext());
            TextView errorMessage2 = new TextView(getApplicationContext());
            errorTitle.setText(title);
            errorTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            errorTitle.setTextSize(20f);
            errorTitle.setTextColor(Color.WHITE);
            errorTitle.setPadding(0, 50, 0, 0);
            errorMessage2.setTextSize(16f);
            errorMessage2.setText(message);
            errorMessage2.setTextColor(Color.WHITE);
            errorMessage2.setGravity(Gravity.CENTER_HORIZONTAL);
            errorMessage2.setPadding(30, 50, 30, 0);

            AlertDialog.Builder invalidUserDialog = new AlertDialog.Builder(this);

            invalidUserDialog.setCustomTitle(errorTitle)
                    .setView(errorMessage2)
                    .setCancelable(false)
                    .setPositiveButton(R.string.okBtnLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = invalidUserDialog.create();
            alertDialog.show();
            hideKeyboard();
        }
    }

    /**
     * Handles a flotilla validation result. On success it stores the code with its end time,
     * updates the banner, starts the icon download, fills the event panel and swaps the group
     * panel for the event panel. On failure the error code goes to showFlotillaError. A null
     * response is ignored here; the caller reports it.
     */
    public void showFlotillaEventInfo(FlotillaValidationResponse response) {
        if (response != null) {
            flotillaInfo = response;
            flotillaSuccess = response.getSuccess();
            if (flotillaSuccess) {
                hideKeyboard();

                flotillaData = response.getData();
                String eventName = flotillaData.getEventName();
                String eventSummary = flotillaData.getEventSummary();
                String eventIconUrl = flotillaData.getEventIconUrl();
                String startDateTime = DateTimeFormatter.flotillaDateTime(flotillaData.getEventTimeStartUnix(), currentLocale);
                String endDateTime = DateTimeFormatter.flotillaDateTime(flotillaData.getEventTimeEndUnix(), currentLocale);

                // Stored as "code::endTime" with the flag false; the private group paths store
                // with true. createGroupShareText then parses this same string back.
                String codeInfo = flotillaEventCode + "::" + flotillaData.getEventTimeEndUnix();
                prefs.setGroupCodeInfo(codeInfo, false);

                String groupCodeData = createGroupShareText(codeInfo);
                groupShareEventInfoContainer.setVisibility(View.VISIBLE);
                groupShareEventTextView.setText(groupCodeData);

                // The icon path is joined to the flotillaBaseUrl string, and the download runs off
                // the UI thread.
                if (eventIconUrl != null) {
                    String flotillaImageUrl = getResources().getString(R.string.flotillaBaseUrl) + eventIconUrl;
                    getBitmapImageFromUrl(flotillaImageUrl);
                }
                flotillaInfoTitleView.setText(eventName);
                flotillaInfoDateTimeView.setText(startDateTime);
                flotillaInfoSummaryView.setText(eventSummary);

                flotillaEventInfoContainer.setVisibility(View.VISIBLE);
                flotillaLayoutTint.setVisibility(View.VISIBLE);
                groupShareLayout.setVisibility(View.GONE);
            } else {
                showFlotillaError(response.getErrorCode());
            }
        }
    }

    /**
     * Handles a private group code that was validated after a "1002" retry. On success it switches
     * the share button to the code, stores "code::expiry" with the flag true, opens the
     * confirmation dialog and keeps the share URL. The URL's presence later changes which share
     * message and trip-share path are used.
     */
    public void showPrivateGroupEventInfo(GroupShareCodeResponse response) {
        if (response != null) {
            groupShareResponse = response;
            groupShareSuccess = response.getSuccess();
            if (groupShareSuccess) {
                setShareClickListener();
                hideKeyboard();
                groupShareData = response.getData();
                String groupShareCode = groupShareData.getShareCode();
                String groupCodeExpires = getResources().getString(R.string.privateGroupCodeExpiry);
                String groupCodeDateTime = DateTimeFormatter.flotillaDateTime(groupShareData.getEventExpiresUnix(), currentLocale);
                String groupShareCodeUrl = groupShareData.getShareUrl();
                String expiryDateTime = DateTimeFormatter.flotillaDateTime(groupShareData.getEventExpiresUnix(), currentLocale);

                String codeInfo = groupShareCode + "::" + groupShareData.getEventExpiresUnix();
                prefs.setGroupCodeInfo(codeInfo, true);

                String groupCodeData = createGroupShareText(codeInfo);
                showEventInfoDialog(groupShareCode, String.format(getResources().getString(R.string.expires), expiryDateTime));
                groupShareEventInfoContainer.setVisibility(View.VISIBLE);
                groupShareEventTextView.setText(groupCodeData);
                privateGroupShareUrl = groupShareCodeUrl;
            } else {
                 showFlotillaError(response.getErrorCode());
            }
        }
    }

    /**
     * Handles a newly generated private group code. It stores the code the same way as
     * showPrivateGroupEventInfo, but shows the code and expiry in the on-screen layout rather than
     * a dialog. privateGroupOkBtn closes that layout.
     */
    public void checkGroupShareCodeResponse(GroupShareCodeResponse response) {
        if (response != null) {
            groupShareResponse = response;
            groupShareSuccess = response.getSuccess();
            if (groupShareSuccess) {
                hideKeyboard();
                groupShareData = response.getData();
                String groupShareCode = groupShareData.getShareCode();
                String groupCodeExpires = getResources().getString(R.string.privateGroupCodeExpiry);
                String groupCodeDateTime = DateTimeFormatter.flotillaDateTime(groupShareData.getEventExpiresUnix(), currentLocale);
                String groupShareCodeUrl = groupShareData.getShareUrl();

                String codeInfo = groupShareCode + "::" + groupShareData.getEventExpiresUnix();
                prefs.setGroupCodeInfo(codeInfo, true);

                String groupCodeData = createGroupShareText(codeInfo);
                groupShareEventTextView.setText(groupCodeData);
                groupShareEventInfoContainer.setVisibility(View.VISIBLE);

                groupShareLayout.setVisibility(View.GONE);
                privateGroupCodeDisplayLayout.setVisibility(View.VISIBLE);
                privateGroupCodeScrollView.setVisibility(View.VISIBLE);
                privateGroupCode.setText(groupShareCode);
                privateGroupCodeExpiry.setText(String.format("%s %s",groupCodeExpires, groupCodeDateTime));
                privateGroupShareUrl = groupShareCodeUrl;
            } else {
                showFlotillaError(response.getErrorCode());
            }
        }
    }

    /**
     * Downloads and decodes the event icon on a background thread. An IOException is logged and
     * leaves the image as it was.
     */
    private void getBitmapImageFromUrl(final String flotillaImageUrl) {
        // Downloads and decodes on a new thread. Only the final setImageBitmap is posted to the UI
        // thread, because views must be touched there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL url;
                InputStream inputStream = null;
                try {
                    url = new URL(flotillaImageUrl);
                    inputStream = (InputStream) url.getContent();
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            flotillaInfoImageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    Bugfender.e("FLOTILLA", e.getMessage());
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Bugfender.e("FLOTILLA", e.getMessage());
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Hides the event panel and its tint, then pulses the banner to point at the stored code.
     */
    public void dismissFlotillaEventInfo(View v) {
        flotillaEventInfoContainer.setVisibility(View.GONE);
        flotillaLayoutTint.setVisibility(View.GONE);
        animateGroupShareInfo();
    }

    /**
     * Registered only in onResume and unregistered directly in onPause. It listens for the
     * trip-in-progress report that carries battery information.
     */
    private void registerBatteryWarningReceiver() {
        broadcastManager.registerReceiver(batteryLevelBroadcastReceiver,
                new IntentFilter("trip_in_progress_report"));
    }

    @Override
    public void registerPingSpeedReceiver() {
        broadcastManager.registerReceiver(pingSpeedBroadcastReceiver,
                new IntentFilter("safetrx.PERF_PING_SPEED_ACTION"));
    }

    @Override
    public void unregisterPingSpeedReceiver() {
        broadcastManager.unregisterReceiver(pingSpeedBroadcastReceiver);
    }

    @Override
    public void registerPingTimeReceiver() {
        broadcastManager.registerReceiver(pingTimeBroadcastReceiver,
                new IntentFilter("safetrx.PERF_PING_TIME_ACTION"));
    }

    @Override
    public void unregisterPingTimeReceiver() {
        broadcastManager.unregisterReceiver(pingTimeBroadcastReceiver);
    }

    @Override
    public void registerEmergencyTrackingReceiver() {
        broadcastManager.registerReceiver(emergencyTrackingBroadcastReceiver,
                new IntentFilter("safetrx.START_EMERGENCY_TRACKING_ACTION"));
    }

    @Override
    public void unregisterEmergencyTrackingReceiver() {
        broadcastManager.unregisterReceiver(emergencyTrackingBroadcastReceiver);
    }

    @Override
    public void registerCheckForTripReceiver() {
        broadcastManager.registerReceiver(checkActiveTripReceiver,
                new IntentFilter("safetrx.CHECK_FOR_ACTIVE_TRIP"));
    }

    @Override
    public void unregisterCheckForTripReceiver() {
        broadcastManager.unregisterReceiver(checkActiveTripReceiver);
    }

    /**
     * Stops location work when the screen leaves the foreground: the signal client is detached and
     * disconnected, the emergency client is released, and the onResume receivers are unregistered.
     * onResume recreates the emergency client for a running trip.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != safeTrxLocationClient) {
            safeTrxLocationClient.detach();
            safeTrxLocationClient.disconnect();
        }
        releaseEmergencyLocationClient();
        if (null != broadcastManager) {
            broadcastManager.unregisterReceiver(batteryLevelBroadcastReceiver);
            unregisterPingSpeedReceiver();
            unregisterPingTimeReceiver();
            unregisterCheckForTripReceiver();
        }
    }

    /**
     * The signal client is detached and disconnected again, because destruction can follow without
     * a matching onPause disconnect having happened. The presenters are detached and the button
     * listeners cleared, so none of them refer to this activity afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != safeTrxLocationClient) {
            safeTrxLocationClient.detach();
            safeTrxLocationClient.disconnect();
        }
        presenter.detach();
        panPanPresenter.detach();
        weatherPresenter.detach();

        if (null != weatherBtn) {
            weatherBtn.setOnClickListener(null);
        }
        if (null != mapBtn) {
            mapBtn.setOnClickListener(null);
        }
    }

    /**
     * After the vessel screen returns, OK hides the warning and re-applies the on-board toggle,
     * and cancel sets the index to -1. Any other result keeps the old index. The index is then
     * passed to the presenter in every case.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ADD_VESSEL) {
            if (resultCode == RESULT_OK) {
                dismissModeWarning(null);
                onBoardYesNo();
            } else if (resultCode == RESULT_CANCELED) {
                currentSelectedVesselIdx = -1;
            }
            presenter.setSelectedVessel(currentSelectedVesselIdx, null);
        }
    }

    @Override
    protected boolean doOnBackPressed() {
        boolean consumed = false;
        if (View.VISIBLE == groupShareLayout.getVisibility()) {
            // When opened for a group activity, back from the group panel leaves the screen
            // instead of closing the panel.
            if (group_activity) {
                Intent intent = new Intent(this, SafeTrxActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                consumed = true;
            } else {
                groupShareLayout.setVisibility(View.GONE);
                if (flotillaEventCode != null) {
                    animateGroupShareInfo();
                }
                consumed = true;
            }
        } else if (View.VISIBLE == privateGroupCodeDisplayLayout.getVisibility()) {
            privateGroupCodeDisplayLayout.setVisibility(View.GONE);
            privateGroupCodeScrollView.setVisibility(View.GONE);
            if (flotillaEventCode != null) {
                animateGroupShareInfo();
            }
            consumed = true;
        } else if (prefs.hasActiveEmergencyTrip() || prefs.hasActiveAssistanceTrip()) {
            consumed = true;        // silently consume
        } else if (weatherPresenter.isVisible()) {
            weatherPresenter.close();
            consumed = true;
        } else if (panPanPresenter.isVisible()) {
            panPanPresenter.close();
            consumed = true;
        } else if (null == presenter.getActiveTrip() && DelphinusApplication.getInstance(this).useMenu()) {
            Intent intent = new Intent(this, SafeTrxActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void doOnRestoreInstanceState(final Bundle savedInstanceState) {
    }

    /**
     * Forwards battery reports to the presenter along with the signal client. The static nested
     * class holds the activity only through a WeakReference, so the receiver does not keep the
     * activity alive.
     */
    private static final class BatteryLevelBroadcastReceiver extends BroadcastReceiver {

        private WeakReference<PerformanceModeActivity> performanceModeActivityWeakReference;

        public BatteryLevelBroadcastReceiver(PerformanceModeActivity performanceModeActivity) {
            performanceModeActivityWeakReference = new WeakReference<>(performanceModeActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            performanceModeActivityWeakReference.get().presenter.handleBatteryLevelBroadcast(performanceModeActivityWeakReference.get().safeTrxLocationClient, intent);
        }
    }

    /**
     * Forwards emergency-tracking broadcasts to the presenter through a WeakReference, like the
     * other receivers here.
     */
    private static final class EmergencyTrackingReceiver extends BroadcastReceiver {

        private WeakReference<PerformanceModeActivity> performanceModeActivityWeakReference;

        public EmergencyTrackingReceiver(PerformanceModeActivity performanceModeActivity) {
            performanceModeActivityWeakReference = new WeakReference<>(performanceModeActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            performanceModeActivityWeakReference.get().presenter.handleEmergencyTrackingBroadcast(intent);
        }
    }

    /**
     * Forwards ping speed broadcasts to the presenter, which updates the speed view it was given
     * in doCreate.
     */
    private static final class PingSpeedBroadcastReceiver extends BroadcastReceiver {

        private WeakReference<PerformanceModeActivity> performanceModeActivityWeakReference;

        public PingSpeedBroadcastReceiver(PerformanceModeActivity performanceModeActivity) {
            performanceModeActivityWeakReference = new WeakReference<>(performanceModeActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            performanceModeActivityWeakReference.get().presenter.handlePingSpeedBroadcast(intent);
        }
    }

    /**
     * Forwards ping time broadcasts to the presenter, which updates the emergency ping time and
     * green tick views.
     */
    private static final class PingTimeBroadcastReceiver extends BroadcastReceiver {

        private WeakReference<PerformanceModeActivity> performanceModeActivityWeakReference;

        public PingTimeBroadcastReceiver(PerformanceModeActivity performanceModeActivity) {
            performanceModeActivityWeakReference = new WeakReference<>(performanceModeActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            performanceModeActivityWeakReference.get().presenter.handlePingTimeBroadcast(intent);
        }
    }

    /**
     * Forwards active-trip check broadcasts to the presenter.
     */
    private static final class CheckActiveTripReceiver extends BroadcastReceiver {

        private WeakReference<PerformanceModeActivity> performanceModeActivityWeakReference;

        public CheckActiveTripReceiver(PerformanceModeActivity performanceModeActivity) {
            performanceModeActivityWeakReference = new WeakReference<>(performanceModeActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            performanceModeActivityWeakReference.get().presenter.handleCheckForTripBroadcast(intent);
        }
    }

    /**
     * Posted to the UI thread after the signal client connects. It asks the presenter to refresh
     * the signal strength from that client.
     */
    private static final class UpdateSignalStrengthRunnable implements Runnable {

        private WeakReference<PerformanceModeActivity> performanceModeActivityWeakReference;

        public UpdateSignalStrengthRunnable(PerformanceModeActivity performanceModeActivity) {
            performanceModeActivityWeakReference = new WeakReference<>(performanceModeActivity);
        }

        @Override
        public void run() {
            performanceModeActivityWeakReference.get().presenter.updateSignalStrength(performanceModeActivityWeakReference.get().safeTrxLocationClient);
        }
    }

    /**
     * Only the index is kept; the vessel argument is not stored.
     */
    @Override
    public void setCurrentSelectedVesselIdx(final int idx, final Vessel selectedVessel) {
        currentSelectedVesselIdx = idx;
    }

    @Override
    public void showDialog(final int messageCode, final int titleCode, final DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageCode)
                .setTitle(titleCode)
                .setCancelable(false)
                .setNeutralButton(R.string.OK, clickListener)
                .create()
                .show();
    }

    /**
     * Confirms cancelling emergency or assistance tracking after a full slide. Either button
     * resets the slide bar, except after closeEmergencyTracking, which leaves the bar where it is.
     */
    public void showCancelAlertDialog () {
        AlertDialog.Builder cancelAlertDialog = new AlertDialog.Builder(this);
        cancelAlertDialog.setMessage(R.string.cancelAlertMessage)
                .setTitle(R.string.cancelAlertTitle)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // If a normal track-only trip was running before the emergency started,
                        // only emergency tracking is closed. Otherwise the whole trip is stopped
                        // through stop().
                        if (prefs.hasPreExistingTrackOnlyTrip()) {
                            presenter.closeEmergencyTracking();
                        } else {
                            stop();
                            slideToCancelSeekbar.setProgress(0);
                        }
                    }})
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        slideToCancelSeekbar.setProgress(0);
                    }
                })
                .create()
                .show();
    }

    /**
     * Shows a private group code and its expiry in a non-cancelable dialog. Its single button logs
     * the add event, closes the group panel, pulses the banner and, for a group activity launch,
     * clears the flag and shows the mode warning.
     */
    private void showEventInfoDialog(String groupShareCode, String expiry) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView groupCode = new TextView(getApplicationContext());
        TextView groupCodeExpiry = new TextView(getApplicationContext());
        TextView dialogTitle = new TextView(getApplicationContext());
        dialogTitle.setText(R.string.privateGroupCodeTitle);
        dialogTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogTitle.setTextSize(20f);
        dialogTitle.setTextColor(Color.WHITE);
        dialogTitle.setPadding(0, 80, 0, 0);

        groupCode.setTextSize(30f);
        groupCode.setText(groupShareCode);
        groupCode.setTextColor(Color.WHITE);
        groupCode.setGravity(Gravity.CENTER_HORIZONTAL);
        groupCodeExpiry.setTextSize(16f);
        groupCodeExpiry.setText(expiry);
        groupCodeExpiry.setTextColor(Color.WHITE);
        groupCodeExpiry.setGravity(Gravity.CENTER_HORIZONTAL);

        linearLayout.addView(groupCode);
        linearLayout.addView(groupCodeExpiry);

        AlertDialog.Builder eventInfoDialog = new AlertDialog.Builder(this);
        eventInfoDialog.setCustomTitle(dialogTitle)
                .setCancelable(false)
                .setPositiveButton(R.string.addGroupCodeToTOTrip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FlurryAgentUtils.logEvent(PerformanceModeActivity.this, "GroupCodeAddButton", ImmutableMap.<String, String>builder()
                                .put("Action", "Pressed")
                                .put("CurrentScreen", flurryEvent)
                                .build());
                        dialog.dismiss();
                        groupShareLayout.setVisibility(View.GONE);
                        animateGroupShareInfo();
                        if (group_activity) {
                            group_activity = false;
                            modeWarningContainer.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .setView(linearLayout);

        AlertDialog alertDialog = eventInfoDialog.create();
        alertDialog.show();
    }

    /**
     * Offers sharing the code or the trip, with a button that only closes the group panel. The two
     * text options get their listeners after create(), so each can dismiss the dialog once its
     * share intent has been started.
     */
    private void showGroupCodeShareDialog() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView dialogLabel = new TextView(getApplicationContext());
        TextView shareTextPart = new TextView(getApplicationContext());
        TextView shareGroupCode = new TextView(getApplicationContext());
        TextView shareGroupTrip = new TextView(getApplicationContext());
        dialogLabel.setText(R.string.groupCodeShareDialogLabel);
        dialogLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogLabel.setTextSize(20f);
        dialogLabel.setTextColor(Color.WHITE);
        dialogLabel.setPadding(0, 10, 0,0);

        shareTextPart.setTextSize(15f);
        shareTextPart.setText(R.string.groupCodeShareDialogChooseText);
        shareTextPart.setTextColor(Color.WHITE);
        shareTextPart.setGravity(Gravity.CENTER_HORIZONTAL);

        shareGroupCode.setTextSize(20f);
        shareGroupCode.setText(R.string.groupCodeShareDialogShareCode);
        shareGroupCode.setTextColor(Color.parseColor("#66a3ff"));
        shareGroupCode.setGravity(Gravity.CENTER_HORIZONTAL);
        shareGroupCode.setPadding(0, 50, 0,0);

        shareGroupTrip.setTextSize(20f);
        shareGroupTrip.setText(R.string.groupCodeShareDialogShareTrip);
        shareGroupTrip.setTextColor(Color.parseColor("#66a3ff"));
        shareGroupTrip.setGravity(Gravity.CENTER_HORIZONTAL);
        shareGroupTrip.setPadding(0, 20, 0,0);

        linearLayout.addView(shareTextPart);
        linearLayout.addView(shareGroupCode);
        linearLayout.addView(shareGroupTrip);

        AlertDialog.Builder groupCodeDialog = new AlertDialog.Builder(this);
        groupCodeDialog.setCustomTitle(dialogLabel)
                .setCancelable(false)
                .setPositiveButton(R.string.cancelBtnLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        groupShareLayout.setVisibility(View.GONE);
                        animateGroupShareInfo();
                    }})
                .setView(linearLayout);

        AlertDialog alertDialog = groupCodeDialog.create();
        shareGroupCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePrivateGroupEventCode(v);
                alertDialog.dismiss();
            }
        });
        shareGroupTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a private group share URL, as for a flotilla code, sharing the trip
                // falls back to the normal track share.
                if (privateGroupShareUrl != null ) {
                    sharePrivateGroupTrip(v);
                } else {
                    shareTrack(v);
                }
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void showHidGroupShareView(View view) {
        showHidGroupShareView(true);
    }

    /**
     * Toggles the group share panel. An analytics event is logged only when selfInitiated is true,
     * so the automatic open in doCreate is not counted as a tap. Hiding the panel during a group
     * activity launch shows the mode warning.
     */
    public void showHidGroupShareView(Boolean selfInitiated) {
        Boolean isFromTap = selfInitiated;
        if (isFromTap) {
            FlurryAgentUtils.logEvent(this, "GroupActivityButton", ImmutableMap.<String, String>builder()
                    .put("Action", "Pressed")
                    .put("CurrentScreen", flurryEvent)
                    .build());
        }
        if (groupShareLayout.getVisibility() == View.GONE) {
            groupShareLayout.setVisibility(View.VISIBLE);
        } else {
            groupShareLayout.setVisibility(View.GONE);
            if (group_activity) {
                modeWarningContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The four interval buttons store 0, 33, 66 and 100. setTrackingIntervalValue highlights
     * intervalThirtyMin, intervalTenMin, intervalFiveMin and intervalContinuous for them in that
     * order.
     */
    public void setTrackingIntervalThirty(View view) {
        setTrackingIntervalValue(0, true);
    }

    public void setTrackingIntervalTen(View view) {
        setTrackingIntervalValue(33, true);
    }

    public void setTrackingIntervalFive(View view) {
        setTrackingIntervalValue(66, true);
    }

    public void setTrackingIntervalContinuous(View view) {
        setTrackingIntervalValue(100, true);
    }

    private int getTrackingIntervalValue() {
        return prefs.getInt("safetrx.PREFS_TRACK_ONLY_FREQUENCY");
    }

    /**
     * Every call first turns all four buttons off, then highlights one and sets the battery usage
     * text. Any value other than 0, 33 or 66 highlights the continuous button. The preference is
     * written, and a running track-only trip is told to reschedule, only when the value actually
     * changes.
     */
    private void setTrackingIntervalValue(int trackingIntervalValue, boolean fromButtonPress) {
        intervalFiveMin.setBackground(getResources().getDrawable(R.drawable.track_only_btn_off_selector));
        intervalTenMin.setBackground(getResources().getDrawable(R.drawable.track_only_btn_off_selector));
        intervalThirtyMin.setBackground(getResources().getDrawable(R.drawable.track_only_btn_off_selector));
        intervalContinuous.setBackground(getResources().getDrawable(R.drawable.track_only_btn_off_selector));

        switch (trackingIntervalValue) {
            case 0:
                intervalThirtyMin.setBackground(getResources().getDrawable(R.drawable.track_only_btn_on_selector));
                batteryUsage.setText(getResources().getString(R.string.batteryUsageLow));
                break;
            case 33:
                intervalTenMin.setBackground(getResources().getDrawable(R.drawable.track_only_btn_on_selector));
                batteryUsage.setText(getResources().getString(R.string.batteryUsageMedium));
                break;
            case 66:
                intervalFiveMin.setBackground(getResources().getDrawable(R.drawable.track_only_btn_on_selector));
                batteryUsage.setText(getResources().getString(R.string.batteryUsageHigh));
                break;
            default:
                intervalContinuous.setBackground(getResources().getDrawable(R.drawable.track_only_btn_on_selector));
                batteryUsage.setText(getResources().getString(R.string.batteryUsageVeryHigh));
                break;
        }

        if (fromButtonPress) {
            FlurryAgentUtils.logEvent(this, "TrackingIntervalButton", ImmutableMap.<String, String>builder()
                    .put("Action", "Pressed")
                    .put("CurrentScreen", flurryEvent)
                    .build());
        }

        // An unchanged value stops here after the highlight is updated. For example, pressing the
        // same button twice does not reschedule the running trip a second time.
        if (prefs.getInt("safetrx.PREFS_TRACK_ONLY_FREQUENCY") == trackingIntervalValue) {
            return;
        }

        prefs.put("safetrx.PREFS_TRACK_ONLY_FREQUENCY", trackingIntervalValue);

        // A new value takes effect at once for a running track-only trip. Without a trip it is
        // only stored, for the next start.
        if (DelphinusApplication.getInstance(this).hasActiveTrackOnlyTrip()) {
            PerformanceTrackingServiceOrchestrator.updateInterval(this);
        }
    }

    /**
     * Validates the text box before any network call. Without a connection it shows the connection
     * error, an empty box shows "empty", and text outside letters, digits and hyphens shows the
     * unknown-error dialog. For example, "AB-12" is sent, while "AB 12" is rejected because of the
     * space.
     */
    public void validateFlotillaEventCodeInput(View view) {
        FlurryAgentUtils.logEvent(this, "GroupShareEnterButtonButton", ImmutableMap.<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", flurryEvent)
                .build());
        if (isConnected()) {
            String codeInput = flotillaTextInput.getText().toString();
            if (codeInput.equals("")) {
                showFlotillaError("empty");
            } else if (codeInput.matches("[A-Za-z0-9-]+")) {
                checkFlotillaEventCode();
            } else {
                showFlotillaError("000");
            }
        } else {
            showFlotillaError("connection");
        }
    }

    public void checkFlotillaEventCode() {
            // Trailing whitespace is removed and the code upper-cased before it is stored and
            // sent. For example, "ab-12 " becomes "AB-12".
            flotillaEventCode = flotillaTextInput.getText().toString().replaceFirst("\\s++$", "");
            flotillaEventCode = flotillaEventCode.toUpperCase();

            ProgressDialog progressDialog = getProgressDialog(R.string.validatingEventCode);

            new DelphinusRoboAsyncTask<FlotillaValidationResponse>(this, new PostActionCommand<FlotillaValidationResponse>() {

                @Override
                public void onError(String errorMessage) {
                    Bugfender.e("FLOTILLA", (errorMessage == null ? "Unknown error." : errorMessage));
                }

                @Override
                public void onError(HttpStatus status, String errorMessage) {
                    errorMessage = "Error occurred executing phone update: "
                            + (status != null ? status.value() + ", " + status.getReasonPhrase() + ", " + errorMessage : errorMessage);
                    Bugfender.e("FLOTILLA", errorMessage);
                }

                // The steps run in a fixed order. The result is shown first, and a failure with
                // "1002" captures the code in request before restoreStoredEventCode resets
                // flotillaEventCode. A null response gets the connection error. The presenter then
                // receives whichever code remains.
                @Override
                public void executeAction(final FlotillaValidationResponse response) {
                    showFlotillaEventInfo(response);
                    if (response == null) {
                        showFlotillaError("connection");
                    }
                    if (response == null || !response.getSuccess()) {
                        restoreStoredEventCode();
                    }
                    presenter.setEventCode(flotillaEventCode);
                }

            }, progressDialog) {
                @Override
                public FlotillaValidationResponse doCall() {
                    // Any exception from the call becomes a null result, which executeAction
                    // reports as a connection error.
                    try {
                        return serviceClient.validateFlotillaCode(flotillaEventCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
    }

    /**
     * Validates a private group code on a background task. A null result shows the connection
     * error and is then ignored by showPrivateGroupEventInfo. The presenter then gets
     * flotillaEventCode, which a successful result has already updated through
     * createGroupShareText.
     */
    public void checkGroupShareEventCode(GroupShareCodeRequest groupShareRequest) {

        ProgressDialog progressDialog = getProgressDialog(R.string.validatingEventCode);

        new DelphinusRoboAsyncTask<GroupShareCodeResponse>(this, new PostActionCommand<GroupShareCodeResponse>() {

            @Override
            public void onError(String errorMessage) {
                Bugfender.e("GROUP SHARE", (errorMessage == null ? "Unknown error." : errorMessage));
            }

            @Override
            public void onError(HttpStatus status, String errorMessage) {
                errorMessage = "Error occurred executing phone update: "
                        + (status != null ? status.value() + ", " + status.getReasonPhrase() + ", " + errorMessage : errorMessage);
                Bugfender.e("GROUP SHARE", errorMessage);
            }

            @Override
            public void executeAction(final GroupShareCodeResponse response) {
                if (response == null) {
                    showFlotillaError("connection");
                }
                showPrivateGroupEventInfo(response);
                presenter.setEventCode(flotillaEventCode);
            }

        }, progressDialog) {
            @Override
            public GroupShareCodeResponse doCall() {
                try {
                    return serviceClient.validatePrivateGroupCode(groupShareRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Shares the current code as plain text through the system chooser. The private-code message
     * is used when a private share URL is known, and the flotilla message otherwise.
     */
    public void sharePrivateGroupEventCode(View view) {
        FlurryAgentUtils.logEvent(this, "GroupCodeShareButton", ImmutableMap.<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", flurryEvent)
                .build());
        String message;
        if (privateGroupShareUrl != null) {
            message = String.format(sharePrivateCodeString, app_name, flotillaEventCode);
        } else {
            message = String.format(shareFlotillaCodeString, app_name, flotillaEventCode);
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * Shares the private group trip URL through the system chooser. It is reached only when
     * privateGroupShareUrl is non-null.
     */
    public void sharePrivateGroupTrip(View view) {
        FlurryAgentUtils.logEvent(this, "SharePerformanceTripInProgressButton", ImmutableMap.<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", flurryEvent)
                .build());
        String message;
        message = String.format(sharePrivateTripString, app_name, privateGroupShareUrl);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * Closes the generated-code layout. For a group activity launch it brings back the mode
     * warning and clears the flag, then switches the share button to the code and pulses the
     * banner.
     */
    public void privateGroupOkBtn(View view) {
        FlurryAgentUtils.logEvent(this, "GroupCodeAddButton", ImmutableMap.<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", flurryEvent)
                .build());
        privateGroupCodeDisplayLayout.setVisibility(View.GONE);
        privateGroupCodeScrollView.setVisibility(View.GONE);
        if (group_activity) {
            modeWarningContainer.setVisibility(View.VISIBLE);
            group_activity = false;
        }
        setShareClickListener();
        animateGroupShareInfo();
    }

    /**
     * Asks the server for a new private group code using the shared request, whose user id was set
     * in doCreate. Without a connection it shows the error and makes no call; a null response
     * shows the connection error and is then ignored.
     */
    public void requestGroupShareEventCode(View view) {
        FlurryAgentUtils.logEvent(this, "GenerateGroupShareCodeButton", ImmutableMap.<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", flurryEvent)
                .build());
        if (isConnected()) {
            ProgressDialog progressDialog = getProgressDialog(R.string.generatingPrivateGroupCode);

            new DelphinusRoboAsyncTask<GroupShareCodeResponse>(this, new PostActionCommand<GroupShareCodeResponse>() {

                @Override
                public void onError(String errorMessage) {
                    Bugfender.e("GROUP SHARE", (errorMessage == null ? "Unknown error." : errorMessage));
                }

                @Override
                public void onError(HttpStatus status, String errorMessage) {
                    errorMessage = "Error occurred executing phone update: "
                            + (status != null ? status.value() + ", " + status.getReasonPhrase() + ", " + errorMessage : errorMessage);
                    Bugfender.e("GROUP SHARE", errorMessage);
                }

                @Override
                public void executeAction(final GroupShareCodeResponse response) {
                    if (response == null) {
                        showFlotillaError("connection");
                    }
                    checkGroupShareCodeResponse(response);
                }

            }, progressDialog) {
                @Override
                public GroupShareCodeResponse doCall() {
                    try {
                        return serviceClient.generateGroupShareCode(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        } else {
            showFlotillaError("connection");
        }
    }

    /**
     * The dialog is created but not shown here; DelphinusRoboAsyncTask receives it with each task.
     */
    public ProgressDialog getProgressDialog(int message) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(message));
        return progressDialog;
    }

    @Override
    public boolean onActionBarItemTap() {
        if (presenter.proceedWithActionBarTap() && !panPanPresenter.isVisible()) {
            // Block the action bar tap while the mode warning is showing
            if (modeWarningContainer.getVisibility() == View.VISIBLE) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The speed view only supplies this window's token; any attached view in the activity
        // would do.
        imm.hideSoftInputFromWindow(speed.getWindowToken(), 0);
    }

    /**
     * Opens the live trip map only while a trip is active; otherwise the tap does nothing. The
     * deep-link alert id is sent once and cleared.
     */
    public void showMap() {
        if (presenter.getActiveTrip() != null) {
            Intent intent = new Intent(this, ActiveTripMapActivity.class);
            intent.putExtra("TRIP_ID_EXTRA", presenter.getActiveTrip().getTripId());
            if (emergencyTripAlertId != null) {
                intent.putExtra("EMERGENCY_ALERT_TRIP_ID_EXTRA", emergencyTripAlertId);
                emergencyTripAlertId = null;
            }
            intent.putExtra("safetrx.TRACKING_MODE_EXTRA", true);
            startActivity(intent);
        }
    }

    public void dismissModeWarning(View view) {
        if (modeWarningContainer.getVisibility() == View.VISIBLE) {
            modeWarningContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Selects the spinner entry whose vessel reference id matches the trip's. The same index i is
     * used for the user's vessel list and the spinner adapter, so both must list vessels in the
     * same order. Nothing happens while the spinner has no selection.
     */
    public void setSelectedVessel(PerformanceTrip activeTrip, List<Vessel> tempVesselList) {
        if (vesselNameSP.getSelectedItem() != null) { // only if Vessels exist (has been populated)
            for (int i = 0; i < tempVesselList.size(); i++) {
                if (tempVesselList.get(i).getReferenceId().equals(activeTrip.getVesselReferenceId())) {
                    setCurrentSelectedVesselIdx(i, (Vessel) vesselNameSP.getAdapter().getItem(i));
                    vesselNameSP.setSelection(i);
                    break;
                }
            }
        }
    }

    public void start(View view) {
        start(false);
    }

    /**
     * Checks run in order and the first failure shows its dialog and stops the start: GPS off,
     * location mode not high accuracy (API 21+), placeholder activity, no vessel on file while on
     * board, then missing background permission above API 29. An emergency start skips saving the
     * activity, the activity check and the vessel check.
     */
    public void start(Boolean isEmergency) {

        // A normal start remembers the chosen activity for the next visit and hands the current
        // group code to the presenter before checking anything.
        if (!isEmergency) {
            prefs.setSavedActivity(activityList.get(activitySelected.getSelectedItemPosition()).get_id());
            presenter.setEventCode(flotillaEventCode);
        }

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showEnableGpsDialog();
        } else if (Build.VERSION.SDK_INT >= 21 && getLocationMode(this) != LOCATION_MODE_HIGH_ACCURACY) {
            showEnableGpsDialog();
        } else if (!isEmergency && DEFAULT_ACTIVITY.equals(activityList.get(activitySelected.getSelectedItemPosition()).get_id())) {
            showActivitySelectRequiredDialog();
        } else if (onBoardToggle.isChecked() && (user.getVessels() == null || user.getVessels().size() == 0) && !isEmergency
                && getResources().getString(R.string.addVesselPrompt).equals(((Vessel) vesselNameSP.getSelectedItem()).getName())) { // forces user to add own vessel
            noVesselSelectedDialog();
        } else if (Build.VERSION.SDK_INT > Q_ANDROID_VERSION && !backgroundLocationPermissionGranted()) {
            showBackgroundPermissionDialog();
        } else {

            // Off board, the trip is stored as vessel-less and the speed shows its default. On
            // board, a normal start marks it as having a vessel; an emergency start leaves the
            // flag unchanged.
            if (!onBoardToggle.isChecked()) {
                prefs.setTrackMeTripVessel(false);
                speed.setText(R.string.speedometerKmDefaultValue);
            } else if (!isEmergency) {
                prefs.setTrackMeTripVessel(true);
            }


            FlurryAgentUtils.logEvent(PerformanceModeActivity.this, "StartButton", ImmutableMap.<String, String>builder()
                    .put("Action", "Pressed")
                    .put("CurrentScreen", flurryEvent)
                    .build());

            // Once the presenter reports the started trip, the map, weather and share buttons are
            // switched to their in-progress actions, as onResume does for a resumed trip, and the
            // layout changes to in-progress.
            presenter.start(new PerformanceModePresenter.IPerformanceModeViewCallback() {
                @Override
                public void doCallback(PerformanceTrip activeTrip) {
                    mapBtn.setBackgroundResource(R.drawable.btn_location);
                    mapBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMap();
                        }
                    });
                    if (hasWeatherFeature()) {
                        weatherBtn.setBackgroundResource(R.drawable.btn_weather);

                        weatherBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showWeather(v);
                            }
                        });
                    }

                    shareTrackBtn.setBackgroundResource(R.drawable.share);
                    shareTrackBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (flotillaEventCode != null) {
                                showGroupCodeShareDialog();
                            } else {
                                shareTrack(v);
                            }

                        }
                    });

                    // Emergency starts begin the live position panel. Normal starts record that a
                    // track-only trip exists, which showCancelAlertDialog checks later.
                    if (isEmergency) {
                        getEmergencyTrackingLocationUpdates();
                    } else {
                        prefs.setPreExistingTrackOnlyTrip(true);
                    }



                    ShowHideTripInProgress();
                }
            });
        }
    }

    public void launchEmergencyCall(View view) {
        FlurryAgentUtils.logEvent(PerformanceModeActivity.this, "EmergencyCallButton", ImmutableMap.<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", flurryEvent)
                .build());
        panPanPresenter.launchEmergencyCallImmediately();
    }

    public void stop(View view) {
        stop();
    }

    /**
     * Stopping needs a data connection; offline, only a dialog is shown and the trip keeps
     * running. A successful stop clears the pre-existing trip and warning flags, increments the
     * review trip count and clears stored group code info.
     */
    public void stop() {
        FlurryAgentUtils.logEvent(PerformanceModeActivity.this, "StopButton", ImmutableMap.<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", "TrackInProgressScreen")
                .build());
        if (isConnected()) {
            // A trip counts as emergency or assistance when its vessel name equals one of these
            // two strings; only those trips use stopEmergencyTracking.
            if (presenter.getActiveTrip().getVesselName().equals(getResources().getString(R.string.emergencyTrackingVesselName))
                || presenter.getActiveTrip().getVesselName().equals(getResources().getString(R.string.assistanceTrackingVesselName))) {
                presenter.stopEmergencyTracking();
            } else {
                presenter.stop();
            }
            prefs.setPreExistingTrackOnlyTrip(false);
            prefs.setENCWarningFlag(false);

            // The review status is read, incremented and written back, so each stop adds exactly
            // one trip.
            ReviewStatus reviewStatus = AppPreferences.getInstance(this).getReviewStatus();
            reviewStatus.incrementNumberOfTrips();
            AppPreferences.getInstance(this).setReviewStatus(reviewStatus);

            prefs.setGroupCodeInfo(null, false);
        } else {
            DelphinusActivity.showNetworkConnectionRequiredDialog(this, R.string.dataConnectionRequiredToStopTripMessage);
        }
    }

    /**
     * Opens a non-cancelable dialog that sends the user to location settings. The flag prevents a
     * second dialog while one is open.
     */
    private void showEnableGpsDialog() {
        if (!isGpsDialogShowing) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.enable_gps)
                    .setMessage(R.string.enable_gps_dialog)
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When no trip started but the emergency panel is showing, back
                            // handling runs first before location settings open.
                            if (presenter.getActiveTrip() == null && emergencyTrackingLayout.getVisibility() == View.VISIBLE) {
                                doOnBackPressed();
                            }
                            enableLocationSettings();
                            dialog.dismiss();
                        }
                    }).create().show();
            isGpsDialogShowing = true;
        }
    }

    /**
     * Explains the need for background location; only the settings button goes on to request the
     * permission.
     */
    private void showBackgroundPermissionDialog() {
        AlertDialog.Builder backgroundLocationDialog = new AlertDialog.Builder(this);
        backgroundLocationDialog.setMessage(R.string.backgroundPermissionMessage)
                .setTitle(R.string.backgroundPermissionTitle)
                .setCancelable(false)
                .setPositiveButton(R.string.editSettingsLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null) {
                            dialog.dismiss();
                            requestBackgroundLocationPermission();
                        }
                    }})
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .create()
                .show();
    }
    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }

    /**
     * Reads the system location mode, or returns 0 when the setting is missing.
     */
    private int getLocationMode(Context context) {

        int retVal = 0;

        try {
            retVal = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Shows the tick and time of the last submitted alert ping for the active trip; with no ping
     * time both stay as they were.
     */
    public void setLastSubmittedPingTime() {
        SinglePing ping = tripDAO.getAllSubmittedPerfAlertPings(presenter.getActiveTrip().getTripId());
        if (ping.getPingTime() != null) {
            greenTick.setVisibility(View.VISIBLE);
            emergencyTrackingPingTime.setVisibility(View.VISIBLE);
            String date = DateTimeFormatter.formatForEmergencyTracking(ping.getPingTime());
            emergencyTrackingPingTime.setText(date);
        }
    }

    /**
     * Replaces the emergency location client with a new one. Once it connects it requests
     * high-accuracy updates and writes position, heading and speed into the emergency panel. An
     * active emergency or assistance trip also gets its interval raised.
     */
    public void getEmergencyTrackingLocationUpdates() {
        final MapHelper mapHelper = new MapHelper(this);
        releaseEmergencyLocationClient();
        final SafeTrxLocationClient emergencySafetrxLocationClient = new SafeTrxLocationClient(this);
        emergencyLocationClient = emergencySafetrxLocationClient;
        emergencySafetrxLocationClient.connect(new SafeTrxLocationClient.IOnConnectedAction() {

            @Override
            public void executeAction() {
                LocationRequest locationRequest = LocationRequest.create();
                // Both the interval and the fastest interval are 30000 ms, so updates arrive about
                // every 30 s at most.
                locationRequest.setInterval(30000);
                locationRequest.setFastestInterval(30000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    emergencySafetrxLocationClient.requestLocationUpdates(
                        locationRequest,
                        new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {

                                // Latitude and longitude are shown in degrees and decimal minutes;
                                // the boolean tells the helper which axis it is formatting.
                                geoLineOne.setText(mapHelper.decimalToDDM(location.getLatitude(), true));
                                geoLineTwo.setText(mapHelper.decimalToDDM(location.getLongitude(), false));

                                // Zero heading or speed is shown as "- -" with its unit rather
                                // than as a zero value.
                                String heading = checkForZero(MapHelper.printHeading(String.valueOf(location.getBearing())));
                                String speed = checkForZero(mapHelper.printSpeedShortHand(String.valueOf(location.getSpeed())));

                                emergencyTrackingHeading.setText(heading);
                                emergencyTrackingSpeed.setText(speed);
                        }
                    });
            }
        });

        // Same rule as in onResume: 0 or 33 is raised to 66 during an emergency or assistance
        // trip, and higher values are kept.
        if ((prefs.hasActiveEmergencyTrip() || prefs.hasActiveAssistanceTrip())
                && (getTrackingIntervalValue() == 0 || getTrackingIntervalValue() == 33)) {
            setTrackingIntervalValue(66, false);
        }

    }

    /**
     * Detaches and disconnects the emergency client, then clears the field so the next call starts
     * clean.
     */
    private void releaseEmergencyLocationClient() {
        if (null != emergencyLocationClient) {
            emergencyLocationClient.detach();
            emergencyLocationClient.disconnect();
            emergencyLocationClient = null;
        }
    }

    /**
     * "0°" becomes "- - °". A first word of "0.0" or "0,0" keeps the unit after the space, so "0.0
     * kn" becomes "- - kn". Other strings come back unchanged.
     */
    private static String checkForZero(String s) {
        String[] parts = s.split(" ");
        if (s.equals("0°")) {
            s = "- - °";
        }
        if (parts[0].equals("0.0") || parts[0].equals("0,0")) {
            s = "- - " + parts[1];
        }
        return s;
    }

    /**
     * Builds the placeholder activity, with the default-language description and an "en" one, so
     * ShowHideTripInProgress can find text for either language.
     */
    private Activity setDefaultActivity() {

        Activity defaultActivity = new Activity();
        List<ActivityDescription> descriptionsList = new ArrayList<>();
        ActivityDescription descriptionFirst = new ActivityDescription();
        descriptionFirst.setLanguageCode(getResources().getString(R.string.defaultLanguage));
        descriptionFirst.setDescription(getResources().getString(R.string.tripActivityType));
        descriptionsList.add(descriptionFirst);
        ActivityDescription descriptionSecond = new ActivityDescription();
        descriptionSecond.setLanguageCode("en");
        descriptionSecond.setDescription("Activity Type");
        descriptionsList.add(descriptionSecond);
        defaultActivity.set_id(DEFAULT_ACTIVITY);
        defaultActivity.setDescriptions(descriptionsList);
        return defaultActivity;

    }

    /**
     * Fills the activity spinner from the activities for vessel type "NONE", with the placeholder
     * at position 0. It selects the entry matching the saved activity id, or position 0 when none
     * matches.
     */
    private void setTripActivitySpinner() {
        activityList = DelphinusApplication.getActivitiesForVesselType("NONE");

        // placeholder entry prompting the user to pick an activity
        if (!DEFAULT_ACTIVITY.equals(activityList.get(0).get_id())) {
            activityList.add(0, setDefaultActivity());
        }
        presenter.setActivityList(activityList);

        int currentItem = 0;
        Activity[] tripActivitys = new Activity[activityList.size()];

        for (int i = 0; i < activityList.size(); i++) {
            // The loop does not break, so with duplicate ids the last match is selected.
            if (activityList.get(i).get_id().equals(savedActivity)) {
                currentItem = i;
            }
        }

        ActivityTypeAdapter activityTypeAdapter = new ActivityTypeAdapter(this, R.layout.spinner_item_trip, activityList.toArray(tripActivitys));
        activitySelected.setAdapter(activityTypeAdapter);
        activityTypeAdapter.notifyDataSetChanged();

        activitySelected.setSelection(currentItem);

        // Logs a tap on the picker. Returning false lets the spinner handle the touch as usual.
        activitySelected.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    FlurryAgentUtils.logEvent(PerformanceModeActivity.this, "ActivityPickerButton", ImmutableMap.<String, String>builder()
                            .put("Action", "Pressed")
                            .put("CurrentScreen", flurryEvent)
                            .build());
                }
                return false;
            }
        });

    }

    private TypefacedTextView pobLabel;

    /**
     * Logs the toggle tap, then applies the toggle state.
     */
    public void onBoardYesNo(View view) {
        FlurryAgentUtils.logEvent(this, "OnBoardVesselButton", ImmutableMap.<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", flurryEvent)
                .build());
        onBoardYesNo();
    }

    /**
     * Applies the on-board toggle. Checked shows the trip properties and asks for people on board,
     * and opens the vessel screen for a result when the user has no vessel list. Unchecked hides
     * the properties and asks for group size. The presenter is updated in both cases.
     */
    public void onBoardYesNo() {
        if (onBoardToggle.isChecked()) {

            if (user.getVessels() == null) {
                Intent intent = new Intent(this, ManageVesselsWebActivity.class);
                startActivityForResult(intent, ADD_VESSEL);
            }
            tripPropertiesContainer.setVisibility(View.VISIBLE);
            pobLabel.setText(enterPob);
            presenter.setOnBoardVessel(true);
        } else {
            tripPropertiesContainer.setVisibility(View.GONE);
            pobLabel.setText(enterGroupSize);
            presenter.setOnBoardVessel(false);
        }
    }

    /**
     * Shown by start() while the placeholder activity is selected; it only dismisses.
     */
    public void showActivitySelectRequiredDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.activitySelectedRequiredTitle)
                .setMessage(R.string.activitySelectedRequiredMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Shown by start() when an on-board trip has no vessel to use; it only dismisses.
     */
    public void noVesselSelectedDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.noVesselSelectedTitle)
                .setMessage(R.string.noVesselSelectedMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
