/*
 * Drives a multi-page sail-plan wizard whose ViewFlipper children, indexed by the TRIP_*
 * constants, cover trip details, emergency contacts, start point, waypoint, end point, an optional
 * checklist and a final confirmation. A PageIndicator moves in step with the flipper. One Trip
 * object is restored from AppPreferences once the vessel spinner is ready, filled by populateTrip
 * and by map long presses, and written back to preferences as pages change. The location client
 * must connect before the screen initialises, and the start-point page waits for a location fix
 * before it places its markers. Starting the trip checks background-location permission,
 * connectivity and a liability dialog, then commits pending data, creates the trip on the server
 * and hands over to a tracking service and the in-progress screen.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.Feature;
import ie.velvinor.delphinus.domain.InvalidTripDetailsException;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.domain.VesselChecklist;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.task.CommitPendingTripDataTask;
import ie.velvinor.delphinus.task.CreateTripTask;
import ie.velvinor.delphinus.task.TripServicesHttpErrorHandler;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.ui.assistant.IAfterLastHelpDialogDisplayedCommand;
import ie.velvinor.delphinus.ui.assistant.Screen;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.util.SpannableUtils;
import ie.velvinor.delphinus.view.ActionBarItemOnTapListener;
import ie.velvinor.delphinus.view.PageIndicator;
import ie.velvinor.delphinus.view.TitledDatePickerDialog;
import ie.velvinor.delphinus.view.TitledTimePickerDialog;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.safetrx.activities.ManageContactActivity;
import ie.velvinor.safetrx.activities.ManageVesselsWebActivity;
import ie.velvinor.safetrx.activities.SafeTrxActivity;
import ie.velvinor.safetrx.domain.Activity;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.widget.ActivityTypeAdapter;
import ie.velvinor.safetrx.widget.SafeTrxMapLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

/**
 * Acts as the view for the SafeTrxModePresenter and ChecklistPresenter it builds in doCreate,
 * passing itself to both, and answers action-bar taps through onActionBarItemTap. It also
 * implements the map layout's ready listener, whose onMapReady only runs initMap. Fields that hold
 * views are filled once in initializeView, and most other state is reset by the lifecycle methods
 * below.
 */
public class TripCreationActivity extends DelphinusRoboSherlockMapActivity implements Assistable, ISafeTrxModeView,
    ActionBarItemOnTapListener, IChecklistView, SafeTrxMapLayout.SafetrxOnMapReadyListener {

    /**
     * Keys under which help screens are registered with, shown by and removed from the app
     * assistant. initAssistantForScreen compares against these exact String objects, so callers
     * must pass the constants themselves rather than equal strings built elsewhere.
     */
    private static final String HELP_SCREEN_TRIP_CREATION_DETAILS = "tripCreationDetails";
    private static final String HELP_SCREEN_TRIP_CREATION_MANAGE_ICES = "tripManageIces";
    private static final String HELP_SCREEN_TRIP_CREATION_EDIT_ICES = "tripIces";
    private static final String HELP_SCREEN_TRIP_CREATION_START_POINT = "tripCreationStartPoint";
    private static final String HELP_SCREEN_TRIP_CREATION_WAYPOINT = "tripCreationWaypoint";
    private static final String HELP_SCREEN_TRIP_CREATION_END_POINT = "tripCreationEndPoint";
    private static final String HELP_SCREEN_TRIP_CREATION_CONFIRMATION = "tripCreationConfirmation";
    private static final String HELP_SCREEN_TRIP_CREATION_CHECKLIST = "tripCreationChecklist";


    /**
     * Indices of the flipper's children, in layout order. The order matters: showNext and
     * showPrevious move by one child, and the code also compares ranges, such as "greater than
     * TRIP_DETAILS" for pages after the form and "less than TRIP_CHECKLIST" for the map pages.
     */
    private static final int TRIP_DETAILS = 0;
    private static final int TRIP_MANAGE_ICES = 1;
    private static final int TRIP_START_POINT = 2;
    private static final int TRIP_WAYPOINT = 3;
    private static final int TRIP_END_POINT = 4;
    private static final int TRIP_CHECKLIST = 5;
    private static final int TRIP_CONFIRMATION = 6;

    private PageIndicator pageIndicator;

    private Spinner vesselNameSP;
    private TextView timeTV;
    private TextView dateTV;
    private Button nextButton;
    private ViewFlipper flipper;
    private TextView adultCountTV;
    /**
     * Threshold for the background-location check in startTrip: the permission dialog is offered
     * only when Build.VERSION.SDK_INT is strictly greater than 29.
     */
    private static final int Q_ANDROID_VERSION = 29;
    private ImageButton adultMinusBT;
    private ImageButton adultPlusBT;
    private TextView childCountTV;
    private ImageButton childPlusBT;
    private ImageButton childMinusBT;
    private RelativeLayout rootLayout;
    private ScrollView detailScroller;
    private View helpBackground;

    private Spinner tripTypeSP;

    private TextView startPointCoordsTV;
    private TextView endPointCoordsTV;
    private TextView waypointCoordsTV;
    private Marker startPointMarker;
    private Marker endPointMarker;
    private Marker wayPointMarker;

    /**
     * LatLng copies of the three sail-plan points, kept next to the TripPoints held by trip.
     * Markers, map centring and the end-point-follows-start logic read these fields, and the
     * long-press handlers and populateFields keep them up to date.
     */
    private LatLng startPoint;
    private LatLng endPoint;
    private LatLng waypoint;

    /**
     * endPointSet stays false until the user long-presses on the end-point page. While it is false
     * and the end sits on the start, moving the start drags the end with it. waypointSet records
     * whether the waypoint remove button has already been faded in, so repeated long presses do
     * not animate it again.
     */
    private boolean endPointSet = false;
    private boolean waypointSet = false;

    private RelativeLayout pagerPanel;
    private Trip trip;

    private Animation outForwardAnimation;
    private Animation inForwardAnimation;
    private Animation inBackwardAnimation;
    private Animation outBackwardAnimation;

    /**
     * Records which animation pair is installed on the flipper: true for forward, false for
     * backward. Next and back swap the pairs only when the direction changes, so repeated steps
     * the same way reuse the installed animations.
     */
    private boolean forward = false;
    private String initialAdultCount;
    private String initialChildCount;
    private AppPreferences prefs;

    /**
     * The user's chosen ETA. populateFields creates it and seeds it, editETA and the date picker
     * change its time and date parts, and populateTrip checks it and copies it into the trip.
     */
    private Calendar eta;
    private SimpleDateFormat formatter;
    /**
     * True while any flip animation runs. disableFlipping and enableFlipping set it together with
     * the Next button's enabled state, and back presses are ignored while it is set.
     */
    private boolean flipping = false;
    private TextView longPressPrompt;

    private ChecklistPresenter checklistPresenter;

    private TextView vesselNameTV;
    private TextView startPointAddressTV;
    private TextView endPointAddressTV;
    private TextView waypointAddressTV;

    private String startingTripDialogMessage;
    private Button waypointRemoveBT;
    private AppAssistant assistant;
    private Handler locationTimeoutHandler;
    private ProgressDialog firstTimeLocationCaptureProgressDialog;
    private Dialog unableToCaptureLocationDialog;
    private String longPressStartMessage;
   private String longPressEndMessage;
   private LocationRequest mLocationRequest;
    private String longPressWayMessage;
    private ScrollView confirmationScrollView;
    private String welcomeTextTemplate;

    private View messageDialogView;
    private Dialog welcomeMessageAlertDialog;
    private int mapZoom;
    private Button continueButton;
    private String defaultZoomLevel;


    TypefacedTextView vesselName;
    TypefacedTextView tripETA;
    TypefacedTextView tripDate;
    TypefacedTextView adultNumber;
    TypefacedTextView childNumber;
    TypefacedTextView tripType;
    TypefacedTextView activityType;

    private SafeTrxLocationClient mLocationClient;
    /**
     * Set when help for the details page is opened from the action bar, so that the details help's
     * last-dialog callback skips the remaining-trips step and the mode warning.
     */
    private boolean fromActionBarTap = false;
    private CommitPendingTripDataTask commitPendingTripDataTask;
    private MapHelper mapHelper;
    SafeTrxModePresenter safeTrxModePresenter;
    private View encWarningContainer;
    private View modeWarningContainer;
    private TextView modeWarningMessage;
    private SafeTrxMapLayout safeTrxMapLayout;
    private boolean userHasWeatherFeature;
    private boolean userHasChecklistFeature;
    private View setSailContainer;
    private View nextContainer;
    /**
     * Vessel spinner position handed to the presenter when the spinner is built.
     * setCurrentSelectedVesselIdx stores the presenter's choice here, and a cancelled result for
     * request 1002 sets it to -1.
     */
    private int currentSelectedVesselIdx = 0;

    /**
     * Runs once the presenter has filled the vessel spinner. restoreTrip comes first so that trip
     * and eta exist before the counters, pickers and Next button are wired, because those
     * listeners read both fields. The Next listener is attached only here, so Next does nothing
     * before the trip has been loaded.
     */
    private ITripModeView.ITripModeViewCallback onVesselNameSetCallback = new ITripModeView.ITripModeViewCallback() {
        @Override
        public void doCallback() {
            restoreTrip(prefs);
            safeTrxModePresenter.initSoulCounters();
            initAnimations();
            initETATimePicker();
            initETADatePicker();
            initNextButton();
            // A launch that carries the NEW_USER_REGISTRATION extra skips the welcome/update
            // dialog and goes straight to the assistant without the remaining-trips step. Any
            // other launch first checks whether this version's welcome message has been
            // acknowledged.
            if (!getIntent().hasExtra("NEW_USER_REGISTRATION")) {
                showUserMessagesAndDialogs(true);
            } else {
                initAppAssistant(false);
            }
        }
    };

    /**
     * Looks up every view this screen uses. It must run before the presenters are created and
     * handed widgets in doCreate, because those setters receive whatever these fields hold at that
     * moment.
     */
    private void initializeView() {
        flipper = (ViewFlipper) findViewById(R.id.tripCreationFlipper);
        vesselNameSP = (Spinner) findViewById(R.id.vesselNameSP);
        timeTV = (TextView) findViewById(R.id.etaTimeTV);
        dateTV = (TextView) findViewById(R.id.etaDateTV);
        nextButton = (Button) findViewById(R.id.nextButton);
        nextContainer = findViewById(R.id.nextContainer);
        setSailContainer = findViewById(R.id.set_sail_container);

        pageIndicator = (PageIndicator) findViewById(R.id.pageIndicator);
        vesselNameTV = (TextView) findViewById(R.id.txt_vesselName);
        adultCountTV = (TextView) findViewById(R.id.adultsTV);
        adultMinusBT = (ImageButton) findViewById(R.id.adultMinusBT);
        adultPlusBT = (ImageButton) findViewById(R.id.adultPlusBT);
        childCountTV = (TextView) findViewById(R.id.childrenTV);
        childPlusBT = (ImageButton) findViewById(R.id.childrenPlusBT);
        childMinusBT = (ImageButton) findViewById(R.id.childrenMinusBT);
        rootLayout = (RelativeLayout) findViewById(R.id.viewContainer);
        pagerPanel = (RelativeLayout) findViewById(R.id.pagerPanel);
        detailScroller = (ScrollView) findViewById(R.id.detailScroller);
        helpBackground = findViewById(R.id.helpBackground);
        confirmationScrollView = (ScrollView) findViewById(R.id.confirmationScroller);
        longPressPrompt = (TextView) findViewById(R.id.longPressPrompt);
        encWarningContainer = findViewById(R.id.encWarningContainer);



        modeWarningContainer = findViewById(R.id.modeWarningContainer);
        modeWarningMessage = (TextView) findViewById(R.id.modeWarningMessage);

        safeTrxMapLayout = (SafeTrxMapLayout) findViewById(R.id.safetrxMap);
        tripTypeSP = (Spinner) findViewById(R.id.tripTypeSP);
        startPointCoordsTV = (TextView) findViewById(R.id.startPointCoordsTV);
        startPointAddressTV = (TextView) findViewById(R.id.startPointAddressTV);
        endPointCoordsTV = (TextView) findViewById(R.id.endPointCoordsTV);
        endPointAddressTV = (TextView) findViewById(R.id.endPointAddressTV);
        waypointCoordsTV = (TextView) findViewById(R.id.waypointCoordsTV);
        waypointAddressTV = (TextView) findViewById(R.id.waypointAddressTV);
        waypointRemoveBT = (Button) findViewById(R.id.waypointRemoveBT);
        vesselName = (TypefacedTextView) findViewById(R.id.vesselName);
        tripETA = (TypefacedTextView) findViewById(R.id.txt_eta);
        tripDate = (TypefacedTextView) findViewById(R.id.txt_date);
        adultNumber = (TypefacedTextView) findViewById(R.id.txt_adultCount);
        childNumber = (TypefacedTextView) findViewById(R.id.txt_childCount);
        tripType = (TypefacedTextView) findViewById(R.id.txt_tripType);
        activityType = (TypefacedTextView) findViewById(R.id.activityTypeLabel);

    }

    /**
     * Loads the strings and numbers used later: the long-press prompts per map page, the welcome
     * template, the map zoom and the initial soul counts, which are passed to the presenter in
     * doCreate.
     */
    private void initializeResources() {
        startingTripDialogMessage = getResources().getString(R.string.startingTripDialogMessage);
        longPressStartMessage = getResources().getString(R.string.longPressMapMessage);
        longPressWayMessage = getResources().getString(R.string.longPressWayMapMessage);
        longPressEndMessage = getResources().getString(R.string.longPressEndMapMessage);
        welcomeTextTemplate = getResources().getString(R.string.welcomeBodyMessage);
        mapZoom = getResources().getInteger(R.integer.inAppMapZoom);
        defaultZoomLevel = getResources().getString(R.string.defaultZoomLevel);
        initialAdultCount = getResources().getString(R.string.defaultAdultCount);
        initialChildCount = getResources().getString(R.string.defaultChildCount);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.trip_creation);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        // The order matters here: views and resources first, then the presenters that receive
        // those views, then the feature checks that may start the presenters, and only then the
        // location client and the presenter wiring.
        prefs = AppPreferences.getInstance(this);

        initializeView();
        initializeResources();

        // The same presenter is stored in the inherited mapTypePresenter field and in
        // safeTrxModePresenter, so the base class and this class talk to one instance.
        mapTypePresenter = safeTrxModePresenter = new SafeTrxModePresenter(this, this);
        checklistPresenter = new ChecklistPresenter(this, this);
        mapHelper = new MapHelper(this);

        // flurryEvent names the page currently on screen. Every button event logs it as
        // "CurrentScreen", and the page changes below keep it current.
        flurryEvent = "SailPlanSetup:CreateNewTripScreen";
        flurryParameters = ImmutableMap.<String, String>builder()
                .put("Action", "Viewed")
                .put("Depth", "0")
                .build();

        // check user here for weather feature, and call the presenter if weather is actually available
        Feature weatherFeature = DelphinusApplication.getInstance(this).getUser().getFeature("safetrx.FEATURE_WEATHER");
        // A feature counts as available when the user returns a non-null Feature for its key. The
        // flag is kept because later calls, such as setTrip*Point, setOverlayVisibility and the
        // Next handler, check it again.
        userHasWeatherFeature = weatherFeature != null;
        if(userHasWeatherFeature) {
            weatherPresenter.doOnCreate();
        }

        // initialise checklists
        Feature checkListFeature = DelphinusApplication.getInstance(this).getUser().getFeature("safetrx.FEATURE_CHECKLIST");
        userHasChecklistFeature = checkListFeature != null;
        if(userHasChecklistFeature) {
            checklistPresenter.doOnCreate();
        }

        initLocationServices();

        // The mode warning text is HTML with links. LinkMovementMethod makes those links respond
        // to taps, and the container is shown from the start until dismissModeWarning hides it.
        modeWarningMessage.setText(Html.fromHtml(getString(R.string.sailPlanModeWarningMessage)));
        modeWarningMessage.setMovementMethod(LinkMovementMethod.getInstance());
        modeWarningContainer.setVisibility(View.VISIBLE);



        // Hands the vessel spinner, the adult and child counters with their plus/minus buttons and
        // initial counts, the pager panel and the flipper to the presenter, which manages those
        // widgets from then on.
        safeTrxModePresenter.setVesselNameSP(vesselNameSP);

        safeTrxModePresenter.setAdultCountTV(adultCountTV);
        safeTrxModePresenter.setAdultMinusBT(adultMinusBT);
        safeTrxModePresenter.setAdultPlusBT(adultPlusBT);
        safeTrxModePresenter.setInitialAdultCount(initialAdultCount);

        safeTrxModePresenter.setChildCountTV(childCountTV);
        safeTrxModePresenter.setChildMinusBT(childMinusBT);
        safeTrxModePresenter.setChildPlusBT(childPlusBT);
        safeTrxModePresenter.setInitialChildCount(initialChildCount);

        safeTrxModePresenter.setPagerPanel(pagerPanel);
        safeTrxModePresenter.setMainViewFlipper(flipper);

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != firstTimeLocationCaptureProgressDialog && firstTimeLocationCaptureProgressDialog.isShowing()) {
            firstTimeLocationCaptureProgressDialog.dismiss();
            if (null != locationTimeoutHandler) {
                locationTimeoutHandler.removeCallbacksAndMessages(null);
            }
        }
        if (null != unableToCaptureLocationDialog && unableToCaptureLocationDialog.isShowing()) {
            unableToCaptureLocationDialog.dismiss();
        }

        if (null != safeTrxMapLayout) {
            safeTrxMapLayout.pause();
        }

    }

    @Override
    protected void onResume() {
        // Reconnects the location client and initialises the page that is showing, turns on the
        // map's my-location layer when the map exists, and resumes the map view.
        super.onResume();
        connectAndInitScreen();

        if (null != safeTrxMapLayout.getGoogleMap()) {
            safeTrxMapLayout.getGoogleMap().setMyLocationEnabled(true);
        }
        if (null != safeTrxMapLayout) {
            safeTrxMapLayout.resume();
        }
    }

    /**
     * Does nothing without a logged-in user. Otherwise it connects the location client and, once
     * connected, picks up on the UI thread from the page that is displayed. On the start-point
     * page it places the markers; on any later page it calls initialiseIces, which is empty; on
     * the details page it rebuilds the form through initScreen.
     */
    private void connectAndInitScreen() {
        if (null != DelphinusApplication.getInstance(this).getUser()) {
            mLocationClient.connect(new SafeTrxLocationClient.IOnConnectedAction() {
                @Override
                public void executeAction() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != flipper && flipper.getDisplayedChild() == TRIP_START_POINT) {
                                initialiseStartPoint();
                            } else if(null != flipper && flipper.getDisplayedChild() > TRIP_DETAILS ) {
                                initialiseIces();
                            } else {
                                initScreen();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        prefs.setFlagAlphaStatus(false);
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(!lm.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            // only ask to enable location settings if location is not already enabled
            showEnableGpsDialog();
        }

    }

    /**
     * Builds a high-accuracy request asking for updates every 5000 ms and accepting them as often
     * as every 1000 ms, then creates the client. The first-fix and map-centring code below build
     * their own single-update requests instead.
     */
    private void initLocationServices() {


        mLocationRequest = LocationRequest.create();

        //set for every 5 seconds
        mLocationRequest.setInterval(5000);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        //set fastest interval for an update
        mLocationRequest.setFastestInterval(1000);

        //instantiate our location client
        mLocationClient = new SafeTrxLocationClient(this);
    }

    @Override
    protected void onStop() {
        if (null != mLocationClient) mLocationClient.disconnect();
        super.onStop();
    }

    /**
     * The date formatter must exist before the spinner callback runs, because populateFields,
     * reached through restoreTrip, formats the ETA date with it right away.
     */
    private void initScreen() {
        formatter = new SimpleDateFormat(getResources().getString(R.string.etaDateFormat));
        safeTrxModePresenter.initVesselNameSpinner(onVesselNameSetCallback, currentSelectedVesselIdx, R.layout.spinner_item_trip);
    }

    private void initAppAssistant(boolean showToast) {

        prepareForLayout(showToast, true);
    }

    /**
     * Fetches the application's assistant before asking the presenter to show the creation view.
     * showAppAssistantIfNecessary and showChecklistHelp dereference the assistant field without a
     * null check.
     */
    private void prepareForLayout(boolean showToast, boolean fadeInPanels) {
        // start app assistant properly
        assistant = DelphinusApplication.getInstance(this).getAssistant();

        safeTrxModePresenter.showTripCreationView(showToast, fadeInPanels);
    }

    /**
     * Shows the welcome/update dialog when this version code has not been acknowledged. Its
     * continue button then calls prepareForLayout with fade-in off. Otherwise the assistant starts
     * at once with fade-in on.
     */
    private void showUserMessagesAndDialogs(boolean showToast) {
        final int version = getVersion();

        // display welcome messages if necessary
        if (!prefs.acknowledgedWelcomeForVersion(version)) {
            // continue initialising application assistant after message is acknowledged
            showUpdateMessageDialog(String.valueOf(version), showToast);

        } else {
            //if we've already displayed a welcome/update dialog, display the application assistant
            initAppAssistant(true);
        }
    }

    /**
     * Returns the installed package's versionCode, or 0 when the package lookup throws
     * NameNotFoundException. The result is used as the welcome-message id.
     */
    public int getVersion() {
        int v = 0;
        try {
            v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {
        connectAndInitScreen();
    }

    /**
     * Each of the four flip animations disables Next and sets flipping when it starts, and undoes
     * both when it ends. A page change therefore cannot overlap another from either the Next
     * button or the back key.
     */
    private void initAnimations() {
        inForwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipin_forward);
        inForwardAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                disableFlipping();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                enableFlipping();
            }
        });

        outForwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipout_forward);
        outForwardAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                disableFlipping();
            }



            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                enableFlipping();
            }
        });

        inBackwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipin_backward);
        inBackwardAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                disableFlipping();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                enableFlipping();
            }
        });

        outBackwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipout_backward);
        outBackwardAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                disableFlipping();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Only the backward out-animation updates flurryEvent for the page it lands on,
            // because the Next handler sets flurryEvent itself when moving forward. Arriving back
            // on the details page also hides the map view and re-enables the pan control that the
            // Next handler turned off.
            @Override
            public void onAnimationEnd(Animation animation) {
                switch (flipper.getDisplayedChild()) {
                case TRIP_DETAILS:
                    flurryEvent = "SailPlanSetup:CreateNewTripScreen";
                    safeTrxMapLayout.getMapView().setVisibility(View.INVISIBLE);
                    enablePanPan();
                    break;
                case TRIP_MANAGE_ICES:
                    flurryEvent = "SailPlanSetup:EmergencyContactScreen";
                    break;
                case TRIP_START_POINT:
                    flurryEvent = "SailPlanSetup:StartPointScreen";
                    break;
                case TRIP_WAYPOINT:
                    flurryEvent = "SailPlanSetup:WaypointScreen";
                    break;
                case TRIP_END_POINT:
                    flurryEvent = "SailPlanSetup:EndPointScreen";
                    break;
                case TRIP_CHECKLIST:
                    flurryEvent = "SailPlanSetup:CheckListScreen";
                    break;
                case TRIP_CONFIRMATION:
                    flurryEvent = "SailPlanSetup:StartTripScreen";
                    break;
                default:
                    break;
                }

                enableFlipping();
            }
        });
    }

    /**
     * Lets the user move between pages again. Called from every animation's end callback.
     */
    private void enableFlipping() {
        nextButton.setEnabled(true);
        flipping = false;
    }

    /**
     * Blocks page moves while an animation runs: Next is disabled and the back logic sees flipping
     * set.
     */
    private void disableFlipping() {
        nextButton.setEnabled(false);
        flipping = true;
    }

    /**
     * Opens a titled time picker seeded from eta's hour and minute. On confirmation only the hour
     * and minute of eta change, so a date picked earlier is kept, and the time label is refreshed.
     */
    public void editETA(View view) {
        FlurryAgentUtils.logEvent(this, "ETAPickerButton", ImmutableMap
                .<String, String>builder().put("Action", "Pressed")
                .put("CurrentScreen", flurryEvent).build());
        TitledTimePickerDialog timePicker = new TitledTimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        eta.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        eta.set(Calendar.MINUTE, minute);

                        timeTV.setText(DateTimeFormatter.formatTime(hourOfDay, minute));
                    }
                }, eta.get(Calendar.HOUR_OF_DAY), eta.get(Calendar.MINUTE), true, getResources().getString(
                        R.string.etaTimePrompt));
        timePicker.show();
    }

    /**
     * Tapping the time label opens the picker through editETA.
     */
    private void initETATimePicker() {

        timeTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editETA(v);
            }
        });
    }

    /**
     * Tapping the date label opens a titled date picker seeded from eta. A chosen date replaces
     * only year, month and day, keeping the picked time, and the label is reformatted with the ETA
     * date format.
     */
    private void initETADatePicker() {
        dateTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgentUtils.logEvent(TripCreationActivity.this, "ETAPickerButton", ImmutableMap.<String, String>builder().put("Action",
                        "Pressed").put("CurrentScreen", flurryEvent).build());
                TitledDatePickerDialog datePicker = new TitledDatePickerDialog(TripCreationActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                eta.set(year, monthOfYear, dayOfMonth);
                                dateTV.setText(formatter.format(eta.getTime()));
                            }
                        }, eta.get(Calendar.YEAR), eta.get(Calendar.MONTH), eta.get(Calendar.DAY_OF_MONTH),
                        getResources().getString(R.string.etaDatePrompt));
                // The lower bound is one second before the current time, so the picker does not
                // offer days that have already passed.
                datePicker.getDatePicker().setMinDate(new Date().getTime() - 1000);
                datePicker.show();
            }
        });
    }

    /**
     * Fills the activity spinner with the activities allowed for the given vessel type, so the
     * choices change whenever the presenter reports a new vessel. The touch listener logs a press
     * once, on ACTION_DOWN.
     */
    private void setTripActivitySpinner(String vesselType) {
        List<Activity> activities = DelphinusApplication.getActivitiesForVesselType(vesselType);
        Activity[] activityArray = new Activity[activities.size()];
        final ActivityTypeAdapter tripTypeAdapter = new ActivityTypeAdapter(this, R.layout.spinner_item_trip, activities.toArray(activityArray));
        tripTypeSP.setAdapter(tripTypeAdapter);
        tripTypeSP.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    FlurryAgentUtils.logEvent(TripCreationActivity.this, "ActivityPickerButton", ImmutableMap.<String, String>builder().put("Action",
                            "Pressed").put("CurrentScreen", flurryEvent).build());
                }
                // Returning false leaves the touch unconsumed, so the spinner still opens its
                // dropdown after the event is logged.
                return false;
            }
        });
        tripTypeAdapter.notifyDataSetChanged();

    }

    /**
     * Code for navigating through pages
     */
    private void initNextButton() {
        // Each press is logged, then the current page is validated and the flipper moves forward.
        // A failed check shows a dialog and leaves the page unchanged. An
        // InvalidTripDetailsException from populateTrip also stops the move and is shown through
        // displayError.
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgentUtils.logEvent(TripCreationActivity.this, "NextButton", ImmutableMap.<String, String>builder().put("Action",
                        "Pressed").put("CurrentScreen", flurryEvent).build());
                // populate trip object with values from form
                if (pageIndicator.hasNext()) {
                    try {
                        // The start-point page cannot be left until the trip holds a start point.
                        // The start point is normally set when the overlays first initialise, or
                        // by a long press.
                        if (flipper.getDisplayedChild() == TRIP_START_POINT && trip.getStartPoint() == null) {
                            showDialog(getString(R.string.startPointRequiredMessage),
                                    getString(R.string.startPointRequiredTitle), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            return;
                        }

                        // Do not continue while the ENC warning is displayed
                        if (flipper.getDisplayedChild() == TRIP_START_POINT &&
                                encWarningContainer.getVisibility() == View.VISIBLE) {
                            return;
                        }

                        // The end-point page needs a trip end point, which initEndPoint creates,
                        // at first on top of the start. This branch only shows the dialog; it does
                        // not return, but it also does not advance because the move is in the else
                        // branch.
                        if (flipper.getDisplayedChild() == TRIP_END_POINT && trip.getEndpoint() == null) {
                            showDialog(getString(R.string.endPointRequiredMessage),
                                    getString(R.string.endPointRequiredTitle), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            // Leaving the details page is when the form is checked and copied into
                            // the trip, so an invalid ETA, vessel or adult count throws here
                            // before any flip. The map becomes visible for the map pages and the
                            // pan control is turned off.
                            if (flipper.getDisplayedChild() == TRIP_DETAILS) {
                                populateTrip(trip);
                                safeTrxMapLayout.getMapView().
                                        setVisibility(View.VISIBLE); disablePanPan();
                            }
                            // The emergency-contact page stays put until the user has a valid
                            // emergency contact.
                            if (flipper.getDisplayedChild() == TRIP_MANAGE_ICES
                                    && !DelphinusApplication.getInstance(TripCreationActivity.this).getUser()
                                            .hasValidEmergencyContact()) {
                                showIceRequiredDialog();
                            } else {

                                // Installs the forward pair only when the last move went backward,
                                // and flips the flag so a later back press knows it must swap.
                                if (!forward) {
                                    forward = true;
                                    flipper.setInAnimation(inForwardAnimation);
                                    flipper.setOutAnimation(outForwardAnimation);
                                }

                                // Without the checklist feature the end-point page jumps straight
                                // to the confirmation child, skipping the checklist. The indicator
                                // then moves by one only, and manageActivityOnBackPressed mirrors
                                // this jump.
                                if (flipper.getDisplayedChild() == TRIP_END_POINT && !userHasChecklistFeature) {
                                    flipper.setDisplayedChild(TRIP_CONFIRMATION);
                                    pageIndicator.next();
                                } else if (flipper.getDisplayedChild() == TRIP_END_POINT && userHasChecklistFeature){
                                    pageIndicator.next();
                                    animatePagerPanel(false);
                                    flipper.showNext();
                                    FlurryAgentUtils.logEvent(TripCreationActivity.this, "SailPlanSetup:CheckListScreen", ImmutableMap.<String, String>builder().put(
                                            "Action", "Viewed").put("Depth", "6").build());
                                    flurryEvent = "SailPlanSetup:CheckListScreen";
                                    checklistPresenter.loadChecklists(trip.getVesselReferenceId(), trip.getVesselName());

                                }
                                else {
                                    flipper.showNext();
                                    pageIndicator.next();
                                }
                                // Logs the page now shown with its depth and records it as the
                                // current screen. The map pages also set the long-press prompt for
                                // the point that page edits.
                                switch (flipper.getDisplayedChild()) {
                                case TRIP_MANAGE_ICES:
                                    FlurryAgentUtils.logEvent(TripCreationActivity.this, "SailPlanSetup:EmergencyContactScreen",
                                            ImmutableMap.<String, String>builder()
                                                    .put("Action", "Viewed")
                                                    .put("Depth", "1").build());
                                    flurryEvent = "SailPlanSetup:EmergencyContactScreen";
                                    break;
                                case TRIP_START_POINT:
                                    FlurryAgentUtils.logEvent(TripCreationActivity.this, "SailPlanSetup:StartPointScreen",
                                            ImmutableMap.<String, String>builder()
                                                    .put("Action", "Viewed")
                                                    .put("Depth", "2").build());
                                    flurryEvent = "SailPlanSetup:StartPointScreen";
                                    initialiseStartPoint();
                                    break;
                                case TRIP_WAYPOINT:
                                    FlurryAgentUtils.logEvent(TripCreationActivity.this, "SailPlanSetup:WaypointScreen",
                                            ImmutableMap.<String, String>builder()
                                                    .put("Action", "Viewed")
                                                    .put("Depth", "3").build());
                                    flurryEvent = "SailPlanSetup:WaypointScreen";
                                    longPressPrompt.setText(longPressWayMessage);
                                    break;
                                case TRIP_END_POINT:
                                    FlurryAgentUtils.logEvent(TripCreationActivity.this, "SailPlanSetup:EndPointScreen",
                                            ImmutableMap.<String, String>builder()
                                                    .put("Action", "Viewed")
                                                    .put("Depth", "4").build());
                                    flurryEvent = "SailPlanSetup:EndPointScreen";
                                    longPressPrompt.setText(longPressEndMessage);
                                    break;
                                case TRIP_CONFIRMATION:
                                    FlurryAgentUtils.logEvent(TripCreationActivity.this, "SailPlanSetup:StartTripScreen",
                                            ImmutableMap.<String, String>builder()
                                                    .put("Action", "Viewed")
                                                    .put("Depth", "5").build());
                                    flurryEvent = "SailPlanSetup:StartTripScreen";
                                    break;
                                default:
                                    break;
                                }
                                // The start-point page is skipped here because
                                // initialiseStartPoint saves the trip and updates the map itself
                                // once the overlays are ready. Every other page except
                                // confirmation saves the trip and refreshes markers and map
                                // centre. Confirmation fills the summary instead.
                                if (flipper.getDisplayedChild() != TRIP_START_POINT) {

                                    if (flipper.getDisplayedChild() != TRIP_CONFIRMATION) {

                                        prefs.setTrip(trip);
                                        updateMap();

                                    } else {
                                        prepareToStartTrip();
                                    }
                                }
                            }
                        }
                    } catch (InvalidTripDetailsException e) {
                        displayError(e.getMessage(), e.getTitle());
                    }
                }
            }
        });
    }

    /**
     * Intentionally empty. When the client reconnects on any page past details other than the
     * start-point page, that page is left as it is.
     */
    private void initialiseIces() {
    }

    /**
     * The first time, the markers have not been created and depend on a location fix, so the
     * prompt, save and map update wait for the overlays-ready callback. Later visits run the same
     * steps at once.
     */
    private void initialiseStartPoint() {
        if(startPointMarker == null) {
            initOverlays(new IOverlaysReadyListener() {
                @Override
                public void doOnOverlaysReady() {
                    longPressPrompt.setText(longPressStartMessage);
                    longPressPrompt.setVisibility(View.VISIBLE);
                    prefs.setTrip(trip);
                    updateMap();
                }
            });
        } else {
            longPressPrompt.setText(longPressStartMessage);
            longPressPrompt.setVisibility(View.VISIBLE);
            prefs.setTrip(trip);
            updateMap();
        }
    }

    @Override
    protected void clearAppAssistant() {
        if (null != assistant) {
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_DETAILS);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_MANAGE_ICES);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_EDIT_ICES);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_START_POINT);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_WAYPOINT);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_END_POINT);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_CONFIRMATION);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_CHECKLIST);
        }
    }

    /**
     * Opens the web vessel screen on its checklist page for the vessel selected in the spinner.
     * Request code 10999 makes onActivityResult reload the checklists when it returns OK.
     */
    public void editChecklist(View view) {
        Intent intent = new Intent(this, ManageVesselsWebActivity.class);
        intent.putExtra("safetrx.EXTRA_CHECKLIST_PAGE", true);
        intent.putExtra("safetrx.EXTRA_VESSEL_ID",((Vessel)vesselNameSP.getSelectedItem()).getReferenceId());

        startActivityForResult(intent, 10999);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        initMap(googleMap);
    }

    @Override
    public void prepareToStartTrip() {
        MapHelper mapHelper = new MapHelper(this);
        safeTrxMapLayout.getMapView().setVisibility(View.INVISIBLE);
        enablePanPan();
        List<String> geoPoints = new ArrayList<String>();
        // Coordinates come from the TripPoint strings through Double.parseDouble. A missing start
        // or end adds an empty entry; a missing waypoint adds nothing, so the list holds two or
        // three items.
        TripPoint tp = trip.getStartPoint();
        if (null != tp) {
            geoPoints.add(startPointAddressTV.getText() + "\n" + mapHelper.decimalToDDM(
                    Double.parseDouble(tp.getLatitude()), true) + ", "
                    + mapHelper.decimalToDDM(Double.parseDouble(tp.getLongitude()), false));
        } else {
            geoPoints.add("");
        }
        tp = trip.getWaypoint();
        if (null != tp) {
            geoPoints.add(waypointAddressTV.getText() + "\n" + mapHelper.decimalToDDM(
                    Double.parseDouble(tp.getLatitude()), true) + ", "
                    + mapHelper.decimalToDDM(Double.parseDouble(tp.getLongitude()), false));
        }
        tp = trip.getEndpoint();
        if (null != tp) {
            geoPoints.add(endPointAddressTV.getText() + "\n" + mapHelper.decimalToDDM(
                    Double.parseDouble(tp.getLatitude()), true) + ", "
                    + mapHelper.decimalToDDM(Double.parseDouble(tp.getLongitude()), false));
        } else {
            geoPoints.add("");
        }

        // Fills the confirmation summary. The activity label is localised from the selected
        // vessel's type and the trip's activity id, and the date uses the same formatter as the
        // details page.
        vesselName.setText(trip.getVesselName());
        vesselNameTV.setText(trip.getVesselName());
        activityType.setText(String.format("%1$s:", getString(R.string.tripActivityType)));
        tripType.setText(DelphinusApplication.getInstance(this).getLocalisedActivityDescriptionFor(((Vessel)vesselNameSP.getSelectedItem()).getType(), trip.getType()));
        ETA eta = trip.getEta();
        tripDate.setText(formatter.format(trip.getEtaDate()));
        adultNumber.setText(trip.getAdultSouls());
        childNumber.setText(trip.getChildSouls());
        tripETA.setText(eta.getTime());
        // On confirmation the Next container is replaced by the Set Sail container.
        // manageActivityOnBackPressed swaps them back when leaving this page.
        nextContainer.setVisibility(View.GONE);
        setSailContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showConfirmation() {
        FlurryAgentUtils.logEvent(this, "NextButton", ImmutableMap.<String, String>builder().put("Action",
                "Pressed").put("CurrentScreen", flurryEvent).build());
        flurryEvent = "SailPlanSetup:StartTripScreen";
        flipper.showNext();
    }

    @Override
    public void showChecklistHelp(ToggleButton firstToggle, View skipView) {
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_CHECKLIST)) {
            initChecklistHelp(firstToggle, skipView);
            assistant.show(HELP_SCREEN_TRIP_CREATION_CHECKLIST);
        }

    }

    /**
     * Registers a one-section help screen for the checklist page. It is used both for the
     * first-time help and for the action-bar help on that page.
     */
    private void initChecklistHelp(ToggleButton firstToggle, View skipView) {
        assistant.newScreen(HELP_SCREEN_TRIP_CREATION_CHECKLIST, this,
                helpBackground, rootLayout, false)
                .addSectionWithStringAndImage(null, R.string.checklist, R.drawable.number_1);
    }

    @Override
    public void populateChecklist(VesselChecklist checklist) {
        //not required here
    }

    /**
     * Popup informing user that they cannot proceed until they've provided an
     * emergency contact
     */
    private void showIceRequiredDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.emergencyContactInstructionMessage)
                .setTitle(R.string.emergencyContactRequiredTitle)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    public void processLayoutConditions(boolean showToast, boolean fadeHelpPanels) {
        showAppAssistantIfNecessary(showToast, fadeHelpPanels);
    }

    @Override
    public void showPhoneNumberRequiredWarning() {
        new AlertDialog.Builder(this).setMessage(R.string.phoneVerificationErrorMessage)
                .setTitle(R.string.phoneVerificationErrorTitle)
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false).create().show();
    }

    /**
     * Shows the app assistant depending on the current application state
     */
    private void showAppAssistantIfNecessary(boolean showToast, boolean fadeTabs) {
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_DETAILS)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_DETAILS, fadeTabs);
        } else {
            if (flipper.getDisplayedChild() == TRIP_DETAILS) {
                if (showToast) {
                    showRemainingTripsToast();
                }
                modeWarningContainer.setVisibility(View.VISIBLE);

            }
        }
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_MANAGE_ICES)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_MANAGE_ICES, false);
        }
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_EDIT_ICES)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_EDIT_ICES, false);
        }
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_START_POINT)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_START_POINT, false);
        }
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_WAYPOINT)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_WAYPOINT, false);
        }
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_END_POINT)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_END_POINT, false);
        }
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_CONFIRMATION)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_CONFIRMATION, false);
        }
    }

    @Override
    public void displayHelp() {
        switch (flipper.getDisplayedChild()) {
        case TRIP_DETAILS:
            fromActionBarTap = true;
            showHelpScreen(HELP_SCREEN_TRIP_CREATION_DETAILS);
            break;
        case TRIP_MANAGE_ICES:
            showHelpScreen(HELP_SCREEN_TRIP_CREATION_MANAGE_ICES);
            break;
        case TRIP_START_POINT:
            showHelpScreen(HELP_SCREEN_TRIP_CREATION_START_POINT);
            break;
        case TRIP_WAYPOINT:
            showHelpScreen(HELP_SCREEN_TRIP_CREATION_WAYPOINT);
            break;
        case TRIP_END_POINT:
            showHelpScreen(HELP_SCREEN_TRIP_CREATION_END_POINT);
            break;
        case TRIP_CHECKLIST:
            if(checklistPresenter.hasChecklists()) {
                initChecklistHelp(checklistPresenter.getFirstToggle(), checklistPresenter.getSkipView());
                showHelpScreen(HELP_SCREEN_TRIP_CREATION_CHECKLIST);
            }
            break;
        case TRIP_CONFIRMATION:
            showHelpScreen(HELP_SCREEN_TRIP_CREATION_CONFIRMATION, true);
            break;
        }
    }

    private void showHelpScreen(String screenName) {
        showHelpScreen(screenName, false);
    }

    /**
     * Re-fetches the assistant, because this path can run before prepareForLayout has set it. A
     * screen that is already showing is left alone rather than built and shown twice.
     */
    private void showHelpScreen(String screenName, boolean immediate) {
        assistant = DelphinusApplication.getInstance(this).getAssistant();
        if (!assistant.isScreenShowing(screenName)) {
            initAssistantForScreen(screenName, false);
            assistant.show(screenName, immediate);
        }
    }

    /**
     * Chooses the help layout by reference comparison with the HELP_SCREEN_* constants, so only
     * those exact objects match. Details and confirmation help are limited to the area above the
     * pager panel and are given their page's scroll view. The map pages get numbered sections.
     */
    private void initAssistantForScreen(String helpScreen, boolean immediate) {

        if (helpScreen == HELP_SCREEN_TRIP_CREATION_DETAILS) {
            assistant.newScreen(HELP_SCREEN_TRIP_CREATION_DETAILS, this,
                    helpBackground, rootLayout, immediate)
                    .addSectionWithStringAndImage(null, R.string.sail_plan_per_vessel, R.drawable.per_vessel)
                    .addSectionWithStringAndImage(null, R.string.form_eta, R.drawable.form_eta)
                    .addSectionWithStringAndImage(null, R.string.form_people, R.drawable.form_people)
                    .addSectionWithStringAndImage(null, R.string.form_triptype, R.drawable.form_triptype)
                    .addSectionString(null, R.string.form_next)
                    .setLimit(pagerPanel).setScrollView(detailScroller)
                    .setAfterLastHelpDialogDisplayedListener(new IAfterLastHelpDialogDisplayedCommand() {
                        // Runs after the last details help dialog closes. When the help started on
                        // its own, rather than from the action bar, it continues with the steps
                        // that would have followed it: the remaining-trips step and showing the
                        // mode warning.
                        @Override
                        public void doCommand() {
                            if (!fromActionBarTap) {
                                showRemainingTripsToast();
                                modeWarningContainer.setVisibility(View.VISIBLE);

                            }
                        }
                    });
        } else if (helpScreen == HELP_SCREEN_TRIP_CREATION_MANAGE_ICES) {
            assistant.newScreen(helpScreen, this,
                    helpBackground, rootLayout, false)
                    .addSectionWithStringAndImage(null, R.string.ice_newcontact, R.drawable.number_1)
                    .addSectionWithStringAndImage(null, R.string.ice_name, R.drawable.number_2)
                    .addSectionWithStringAndImage(null, R.string.ice_number, R.drawable.number_3)
                    .addSectionWithStringAndImage(null, R.string.ice_next, R.drawable.number_4);
        } else if (helpScreen == HELP_SCREEN_TRIP_CREATION_START_POINT) {
            assistant.newScreen(helpScreen, this,
                    helpBackground, rootLayout, false)
                    .addSectionWithStringAndImage(null, R.string.map1_pin, R.drawable.number_1)
                    .addSectionWithStringAndImage(null, R.string.map1_next, R.drawable.number_2);

        } else if (helpScreen == HELP_SCREEN_TRIP_CREATION_WAYPOINT) {
            assistant.newScreen(helpScreen, this,
                    helpBackground, rootLayout, false)
                    .addSectionWithStringAndImage(null, R.string.map3_pin, R.drawable.number_1)
                    .addSectionWithStringAndImage(null, R.string.map3_remove, R.drawable.number_2)
                    .addSectionWithStringAndImage(null, R.string.map3_next, R.drawable.number_3);
        } else if (helpScreen == HELP_SCREEN_TRIP_CREATION_END_POINT) {
            assistant.newScreen(helpScreen, this,
                    helpBackground, rootLayout, false)
                    .addSectionWithStringAndImage(null, R.string.map2_pin, R.drawable.number_1)
                    .addSectionWithStringAndImage(null, R.string.map2_next, R.drawable.number_2, 3);

        } else if (helpScreen == HELP_SCREEN_TRIP_CREATION_CONFIRMATION) {
            assistant.newScreen(helpScreen, this,
                    helpBackground, rootLayout, false)
                    .addSectionWithStringAndImage(null, R.string.review_vessel, R.drawable.review_vessel)
                    .addSectionWithStringAndImage(null, R.string.review_eta, R.drawable.review_eta)
                    .addSectionWithStringAndImage(null, R.string.review_people, R.drawable.review_people)
                    .addSectionWithStringAndImage(null, R.string.review_triptype, R.drawable.review_triptype)
                    .addSectionString(null, R.string.review_next)
                    .setLimit(pagerPanel).setNonPrimaryScrollView(confirmationScrollView);
        }
    }

    /**
     * Drops the stored trip, finishes and relaunches this activity with its original intent.
     * Passing 0, 0 to overridePendingTransition suppresses the transition animation, so the form
     * appears to reset in place.
     */
    public void restart(View view) {
        prefs.removeTrip();
        finish();

        startActivity(getIntent());

        overridePendingTransition(0, 0);
    }


    /**
     * On SDK levels above 29 without background-location permission, only the explanation dialog
     * is shown and nothing else happens. Otherwise the trip gets the user id and a start time, and
     * the trip is offered only with a data connection.
     */
    public void startTrip(View view) {
        if (!backgroundLocationPermissionGranted() && Build.VERSION.SDK_INT > Q_ANDROID_VERSION){
            showBackgroundPermissionDialog();
        } else { // we have permissions or are running below Android 11...
            FlurryAgentUtils.logEvent(this, "SetSailButton", ImmutableMap.<String, String>builder().put("Action",
                    "Pressed").put("CurrentScreen", flurryEvent).build());

            // populate trip object with values from form
            trip.setUserId(DelphinusApplication.getInstance(this).getUser().getUserId());
            // The start time is stamped when Set Sail is pressed, before the disclaimer, so a slow
            // agreement does not change it.
            trip.setStartDateTime(DateTimeFormatter.formatNow());

            // With a connection the liability dialog comes next, and its OK button starts the
            // server calls. Without one, a dialog explains that data is needed.
            if (isConnected()) {
                DelphinusApplication.getInstance(this).getUser();
                showLiabilityDialog();
            } else {
                showNetworkConnectionRequiredDialog(this, R.string.dataConnectionRequiredToStartTripMessage);
            }

        }
    }

    /**
     * Not cancelable, so the user must choose. Edit settings dismisses the dialog and then
     * requests background location permission. Cancel only dismisses it. Set Sail must be pressed
     * again afterwards.
     */
    private void showBackgroundPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.backgroundPermissionMessage)
                .setTitle(R.string.backgroundPermissionTitle)
                .setCancelable(false)
                .setPositiveButton(R.string.editSettingsLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                            requestBackgroundLocationPermission();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Commits pending trip data first. All three outcomes (success, plain error, HTTP error)
     * continue to trip creation, so a failed commit never blocks a new trip. The task is kept in a
     * field so onDestroy can cancel it.
     */
    private void cleanAndCreateTrip() {
        commitPendingTripDataTask = new CommitPendingTripDataTask(getApplicationContext(), new PostActionCommand<Void>() {
            @Override
            public void executeAction(Void result) {
                executeCreateTripTask();
            }

            @Override
            public void onError(String errorMessage) {
                executeCreateTripTask();
            }

            @Override
            public void onError(HttpStatus status, String errorMessage) {
                executeCreateTripTask();
            }
        }, DelphinusApplication.getInstance(this).getUser());

        commitPendingTripDataTask.execute();


    }

    /**
     * Sends the trip to the server while showing the starting message. A plain error shows a
     * not-started dialog. An HTTP error goes to the shared handler, which may resolve a conflict
     * with an existing trip. Success continues with the returned trip id.
     */
    private void executeCreateTripTask() {
        new CreateTripTask(this, new PostActionCommand<CreateTripResponse>() {

            @Override
            public void onError(String errorMessage) {
                showDialog(getString(R.string.tripNotStartedErrorMessage), getString(R.string.tripNotStartedTitle),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

            @Override
            public void onError(HttpStatus status, String errorMessage) {
                // When the handler reports the conflict resolved, the whole commit-then-create
                // sequence runs again from cleanAndCreateTrip, not just the create call.
                TripServicesHttpErrorHandler.onStartError(new TripServicesHttpErrorHandler.IContinueOnTripConflictCallback() {
                    @Override
                    public void doOnConflictResolved() {
                        cleanAndCreateTrip();
                    }
                }, TripCreationActivity.this, status, errorMessage);
            }

            @Override
            public void executeAction(CreateTripResponse response) {
                executeStartTripSteps(response.getTripId());
            }
        }, trip, startingTripDialogMessage).execute();
    }

    /**
     * Starts the tracking service before opening the in-progress screen. FLAG_ACTIVITY_CLEAR_TOP
     * clears activities above an existing instance of that screen. The trip id is logged and this
     * screen finishes so back does not return to the form.
     */
    private void executeStartTripSteps(String tripId) {
        startService(new Intent(this, TrackTripService.class));

        Intent intent = new Intent(TripCreationActivity.this, TripInProgressActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        Bugfender.i(logTag, "Trip started with trip id " + tripId);
        finish();
    }

    /**
     * The disclaimer must be accepted: OK logs the agreement and starts commit-and-create, and
     * Cancel only closes the dialog, leaving the trip unstarted.
     */
    private void showLiabilityDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View messageDialogView = LayoutInflater.from(this).inflate(R.layout.liability_dialog, null);
        alertDialog.setView(messageDialogView);
        alertDialog.setTitle(getString(R.string.disclaimer));
        alertDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FlurryAgentUtils.logEvent(TripCreationActivity.this, "AgreeButton", ImmutableMap.<String, String>builder().put("Action",
                        "Pressed").put("CurrentScreen", flurryEvent).build());
                dialog.dismiss();
                cleanAndCreateTrip();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
        // The disclaimer view is logged as soon as the dialog is shown, whatever the user chooses.
        FlurryAgentUtils.logEvent(TripCreationActivity.this, "SailPlanSetup:DisclaimerScreen", ImmutableMap.<String, String>builder()
                .put("Action", "Viewed").put("Depth", "7").build());

    }

    /**
     * Initialise the map
     *
     * @param googleMap
     *            the map to be initialised
     */
    private void initMap(GoogleMap googleMap) {
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(getString(R.string.territoryLatitude)),
                Double.parseDouble(getString(R.string.territoryLongitude))), mapZoom));
        // attach a long press listener to the map
        googleMap.setOnMapLongClickListener(new SailPlanMapOnLongClickListener(this));
        // A stored value of MAP_TYPE_NONE is treated as hybrid. For example, stored NONE checks
        // the hybrid radio button, while stored MAP_TYPE_NORMAL checks the plain map radio button.
        // Any type other than hybrid checks the plain one.
        int mapType = AppPreferences.getInstance(this).getInt("safetrx.PREFS_SELECTED_MAP_TYPE");
        mapType = mapType == GoogleMap.MAP_TYPE_NONE ? GoogleMap.MAP_TYPE_HYBRID : mapType;
        if (mapType == GoogleMap.MAP_TYPE_HYBRID) {
            ((RadioButton)findViewById(R.id.sailPlanHybridMap)).setChecked(true);
        } else {
            ((RadioButton)findViewById(R.id.sailPlanMap)).setChecked(true);
        }

        // The info-window listener is stored in the inherited field and registered with the map
        // layout, which calls it on taps and on back.
        safetrxMapInfoWindowClickListener = new SailPlanOnInfoWindowClickListener(this);

        safeTrxMapLayout.setInfoWindowClickListener(safetrxMapInfoWindowClickListener);
    }

    /**
     * Skips the dialog while the activity is finishing, so no dialog is attached to a window that
     * is going away. Not cancelable: the OK handler passed in decides what happens.
     */
    private void showDialog(String message, String title, DialogInterface.OnClickListener onClickListener) {
        if(!isFinishing()) {
            new AlertDialog.Builder(this).setMessage(message).setTitle(title).setCancelable(false)
                    .setNeutralButton(R.string.OK, onClickListener).create().show();
        }
    }

    /**
     * Code for setting the location and address of start and end points
     */

    private void updateMap() {
        updateOverlays();
        updateMapCenter();
    }

    /**
     * Called on long press while on the start-point page, after the marker has been moved.
     */
    private void updateStartPoint (LatLng point) {

        // Decided before startPoint is overwritten. The end follows only while the user has not
        // placed it and it still equals the old start. For example, start and end both at (53.0,
        // -6.0) with endPointSet false means a new start at (53.1, -6.1) moves the end too, and it
        // keeps the combined start/end icon.
        boolean endPointFollows = !endPointSet && startPoint.equals(endPoint);

        startPoint = new LatLng (point.latitude,point.longitude);

        // move end point if it is still under the start point
        if (endPointFollows) {
            endPoint = new LatLng (point.latitude,point.longitude);
            endPointMarker.setPosition(point);
            endPointMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.start_end_point));
            endPointMarker.setSnippet("SAIL_PLAN_END_POINT");
        }
        setTripStartPoint(trip, startPoint);

    }

    /**
     * Placing the end point by hand sets endPointSet, which stops it from following later
     * start-point changes.
     */
    private void updateEndPoint(LatLng point) {
        endPoint = new LatLng (point.latitude,point.longitude);
        setTripEndPoint(trip,new double[] { point.latitude,point.longitude });
        endPointSet = true;
    }

    /**
     * Stores the waypoint and marks it set, so further long presses on the waypoint page do not
     * fade the remove button in again.
     */
    private void updateWaypoint(LatLng point) {
        waypoint = new LatLng (point.latitude,point.longitude);
        setTripWaypoint(trip,new double[] { point.latitude,point.longitude });
        waypointSet = true;
    }

    /**
     * Set the {@link ie.velvinor.delphinus.domain.TripPoint} containing the start point of the trip
     *
     * @param trip The currently active trip
     * @param start The starting location of the trip
     *
     */
    private void setTripStartPoint(Trip trip, LatLng start) {
        TripPoint startPoint = trip.getStartPoint();
        if(startPoint == null) {
            startPoint = new TripPoint();
        }
        startPoint.setLatLon(new double[] { start.latitude, start.longitude});

        trip.setStartPoint(startPoint);

        // The marker can still be null when this runs from initStartPoint on the first placement,
        // so the info window is opened only when it exists.
        if (userHasWeatherFeature && startPointMarker != null) {
            startPointMarker.showInfoWindow();
        }
    }

    /**
     * Set the {@link ie.velvinor.delphinus.domain.TripPoint} containing the end point of the trip
     *
     * @param trip The currently active trip
     * @param end The end location of the trip
     *
     */
    private void setTripEndPoint(Trip trip, double[] end) {
        // Same pattern as the start point: reuse or create the TripPoint, set its coordinates,
        // store it, and open the info window when weather applies.
        TripPoint endPoint;
        if (trip.getEndpoint() != null) {
            endPoint = trip.getEndpoint();
        } else {
            endPoint = new TripPoint();
        }
        endPoint.setLatLon(end);

        trip.setEndpoint(endPoint);

        if (userHasWeatherFeature && endPointMarker != null){
            endPointMarker.showInfoWindow();
        }
    }

    /**
     * Set the {@link ie.velvinor.delphinus.domain.TripPoint} containing the waypoint of the trip
     *
     * @param trip The currently active trip
     * @param way The way point of the trip
     *
     */
    private void setTripWaypoint(Trip trip, double[] way) {
        // Same reuse-or-create pattern for the waypoint. The trip accessors decide where the point
        // lands in the trip's waypoint list.
        TripPoint wayPoint;
        if (trip.getWaypoint() != null) {
            wayPoint = trip.getWaypoint();
        } else {
            wayPoint = new TripPoint();
        }
        wayPoint.setLatLon(way);

        trip.setWaypoint(wayPoint);

        if(userHasWeatherFeature && wayPointMarker != null) {
            wayPointMarker.showInfoWindow();
        }
    }

    /**
     * Uses the last known location when there is one and runs the ready callback at once.
     * Otherwise it shows a progress dialog, arms a 20000 ms timeout and asks for exactly one fresh
     * high-accuracy fix. Whichever comes first decides the outcome: the fix cancels the timeout,
     * and the timeout stops the client.
     */
    private void initOverlays(final IOverlaysReadyListener iOverlaysReadyListener) {
        //Check for available location fix
        Location location = mLocationClient.getLastLocation();

        if(location != null) {
            //Use location
            proceedWithOverlayInitialisation(location);
            iOverlaysReadyListener.doOnOverlaysReady();
        } else {
            //Wait for location fix
            firstTimeLocationCaptureProgressDialog = new ProgressDialog(this);
            firstTimeLocationCaptureProgressDialog.setMessage(getString(R.string.firstTimeLocationCaptureMessage));
            firstTimeLocationCaptureProgressDialog.show();

            locationTimeoutHandler = new Handler();
            // Fires when no fix arrives within 20 seconds. It detaches and disconnects the client
            // so a late fix cannot place markers, then offers the location settings.
            locationTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() { // no location fix arrived in time, so offer the location settings
                    mLocationClient.detach();
                    mLocationClient.disconnect();
                    firstTimeLocationCaptureProgressDialog.dismiss();
                    unableToCaptureLocationDialog = new AlertDialog.Builder(TripCreationActivity.this)
                            .setMessage(R.string.unableToCaptureFirstTimeLocationMessage).setCancelable(false)
                            .setPositiveButton(
                                    R.string.OK,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // OK resets the wizard through restart, which clears
                                            // the stored trip and relaunches, and then opens the
                                            // system location settings.
                                            dialog.dismiss();
                                            restart(null);
                                            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                            startActivity(intent);
                                        }
                                    })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {

                                    // No leaves the screen: with the app menu in use, the menu
                                    // activity is brought to the front first. Either way this
                                    // activity finishes.
                                    if (DelphinusApplication.getInstance(
                                            TripCreationActivity.this)
                                            .useMenu()) {
                                        // If there is a menu, bring it to the front
                                        Intent intent = new Intent(
                                                TripCreationActivity.this,
                                                SafeTrxActivity.class);
                                        intent.setFlags(
                                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        // if there is no menu, finish()
                                        finish();
                                    }
                                }
                            }).create();
                    unableToCaptureLocationDialog.show();
                }
            }, 20000);

            // The request interval and fastest interval are 0 with setNumUpdates(1), so the first
            // fix arrives as soon as possible and the request then ends on its own.
            mLocationClient.connect(new SafeTrxLocationClient.IOnConnectedAction() {
                @Override
                public void executeAction() {
                    LocationRequest request = LocationRequest.create();
                    request.setInterval(0);
                    //set fastest interval for an update
                    request.setFastestInterval(0);
                    request.setNumUpdates(1);
                    request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    mLocationClient.requestLocationUpdates(request,
                            new com.google.android.gms.location.LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    firstTimeLocationCaptureProgressDialog.dismiss();
                                    locationTimeoutHandler.removeCallbacksAndMessages(null);

                                    proceedWithOverlayInitialisation(location);
                                    iOverlaysReadyListener.doOnOverlaysReady();
                                }
                            });

                }
            });


        }

    }

    /**
     * Overwrites startPoint with the given fix before creating markers, so a new start marker is
     * placed at the device position. The camera moves to the start marker, and address and
     * coordinate labels are filled for each point that exists.
     */
    private void proceedWithOverlayInitialisation(Location location) {
        startPoint = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng startPointLatLng = initStartPoint(location);
        LatLng endPointLatLng = initEndPoint(location);
        LatLng waypointLatLng = initWaypoint();

        if (null != startPointLatLng) {
            safeTrxMapLayout.getGoogleMap().animateCamera(
                    CameraUpdateFactory.newLatLngZoom(startPointLatLng, mapZoom));
            displayGeoPointProperties(startPointLatLng, startPointAddressTV, startPointCoordsTV,
                    trip.getStartPoint());

        }
        if (null != endPointLatLng) {
            displayGeoPointProperties(endPointLatLng, endPointAddressTV, endPointCoordsTV, trip.getEndpoint());
        }
        if (null != waypointLatLng) {
            displayGeoPointProperties(waypointLatLng, waypointAddressTV, waypointCoordsTV, trip.getWaypoint());
        }
    }

    /**
     * startPoint has just been set from the fix, so the marker lands there. The trip's start point
     * is written only when the trip has none yet. A restored trip keeps its stored start, and
     * weather users get the info window.
     */
    private LatLng initStartPoint(Location location) {
        startPointMarker = initPointOnOverlay(startPoint, R.drawable.start_point, true, location);
        startPointMarker.setSnippet("SAIL_PLAN_START_POINT");

        if(null != startPointMarker && trip.getStartPoint() == null) {
            if(startPoint == null)
                startPoint = startPointMarker.getPosition();
            setTripStartPoint(trip, startPoint);
        } else if(userHasWeatherFeature && startPointMarker != null) {
            startPointMarker.showInfoWindow();
        }
        return startPointMarker.getPosition();
    }

    /**
     * When there is no end point yet, or it equals the start, the end is put on the start and
     * drawn with the combined start/end icon, falling back to the start marker's position.
     * Otherwise it is drawn at the restored end with the end icon. Both are created hidden, and
     * the trip's end point is written only when missing.
     */
    private LatLng initEndPoint(Location location) {
        if (null == endPoint || endPoint.equals(startPoint)) {
            endPoint = startPoint;
            endPointMarker = initPointOnOverlay(endPoint, R.drawable.start_end_point, false,
                    startPointMarker.getPosition());
        } else {
            endPointMarker = initPointOnOverlay(endPoint, R.drawable.end_point, false, location);
        }
        endPointMarker.setSnippet("SAIL_PLAN_END_POINT");
        if (null != endPointMarker && trip.getEndpoint() == null) {
            if (endPoint == null)
                endPoint = endPointMarker.getPosition();
            setTripEndPoint(trip, new double[]{endPoint.latitude, endPoint.longitude});
        }
        return endPointMarker.getPosition();
    }


    /**
     * Creates the waypoint marker only for a restored waypoint and only once. The marker starts
     * hidden, and updateOverlays shows it on the waypoint and end pages. The remove button is
     * fully opaque when a waypoint exists and transparent otherwise; the method returns null when
     * there is none.
     */
    private LatLng initWaypoint() {
        if (wayPointMarker == null && waypoint != null) {
            wayPointMarker = safeTrxMapLayout.getGoogleMap().addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.waypoint)).position(waypoint)
                    .anchor(0.55f, 0.77f));
            wayPointMarker.setSnippet("SAIL_PLAN_WAY_POINT");
        }
        if (null != waypoint && null != wayPointMarker) {
            wayPointMarker.setPosition(waypoint);
            wayPointMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.waypoint));
            wayPointMarker.setVisible(false);
            waypointRemoveBT.setAlpha(1);

            if (userHasWeatherFeature) {
                wayPointMarker.showInfoWindow();
            }

            return waypoint;
        } else {
            waypointRemoveBT.setAlpha(0);
        }
        return null;
    }

    /**
     * Convenience overload that turns the Location into the fallback LatLng.
     */
    private Marker initPointOnOverlay(final LatLng point, final int resource, final boolean isVisible, final Location location) {
        return initPointOnOverlay(point, resource, isVisible, new LatLng (location.getLatitude(), location.getLongitude()));
    }

    private Marker initPointOnOverlay(final LatLng point, final int resource, final boolean isVisible, final LatLng latLng) {
        // The stored point wins and the fallback is used only when the point is null. For example,
        // a null point with a fix at (52.1, -9.5) places the marker at the fix. The anchor values
        // line the icon's tip up with the coordinates.
        LatLng thePoint = point == null ? latLng : point;
        Marker myMarker = safeTrxMapLayout.getGoogleMap().addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
                .fromResource(resource)).position(thePoint)
                .visible(isVisible)
                .anchor(0.55f, 0.77f));

        return myMarker;
    }


    /**
     * Runs mapHelper.displayLatLonProperties on an AsyncTask thread, off the main thread, to fill
     * the address and coordinate labels and the matching TripPoint. A null point does nothing.
     */
    private void displayGeoPointProperties(final LatLng point, final TextView theAddressTV, final TextView theCoordsTV,
                                           final TripPoint theTripPoint) {
        if (point != null) {
            new AsyncTask<Integer, Integer, Integer>() {

                @Override
                protected Integer doInBackground(Integer... params) {
                    mapHelper.displayLatLonProperties(point, theAddressTV, theCoordsTV, theTripPoint);

                    return null;
                }
            }.execute();
        }
    }

    /**
     * Start page shows only the start marker, waypoint page adds the waypoint, end page shows all
     * three. Other pages leave visibility as it is.
     */
    private void updateOverlays() {

        if (flipper.getDisplayedChild() == TRIP_START_POINT) {

            setOverlayVisibility(true, false, false);
        } else if (flipper.getDisplayedChild() == TRIP_WAYPOINT) {

            setOverlayVisibility(true, true, false);
        } else if (flipper.getDisplayedChild() == TRIP_END_POINT) {

            setOverlayVisibility(true, true, true);
        }
    }

    /**
     * Centres immediately on the last known location. Otherwise it asks for a single update and
     * posts the centring to the UI thread, because map calls must run there.
     */
    private void updateMapCenter() {
        // get current location from location manager
        Location lastLocation = mLocationClient.getLastLocation();
        if(null == lastLocation) {
            LocationRequest request = LocationRequest.create();

            // a single update is enough to centre the map
            request.setNumUpdates(1);

            mLocationClient.requestLocationUpdates(request, new LocationListener() {
                @Override
                public void onLocationChanged(final Location myLocation) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            centreMapOnMe(mapZoom, myLocation);
                        }
                    });
                }
            });
        } else {
            centreMapOnMe(mapZoom, lastLocation);
        }
    }

    /**
     * Picks the point for the page: start or end on their pages. On the waypoint page it passes
     * the waypoint with the start point as second position when one exists, and the device
     * position otherwise. Other pages do nothing.
     */
    private void centreMapOnMe(float mapZoom, Location myLocation) {
        LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

        if (flipper.getDisplayedChild() == TRIP_START_POINT) {
            mapHelper.centerMapOnLatLon(safeTrxMapLayout.getGoogleMap(), startPoint, latLng, mapZoom);
        } else if (flipper.getDisplayedChild() == TRIP_END_POINT) {
            mapHelper.centerMapOnLatLon(safeTrxMapLayout.getGoogleMap(), endPoint, latLng, mapZoom);
        } else if (flipper.getDisplayedChild() == TRIP_WAYPOINT) {
            if (null != startPoint) {
                mapHelper.centerMapOnLatLon(safeTrxMapLayout.getGoogleMap(), waypoint, startPoint, mapZoom);

            } else {
                mapHelper.centerMapOnLatLon(safeTrxMapLayout.getGoogleMap(), waypoint, latLng, mapZoom);
            }
        }
    }

    /**
     * With the weather feature, info windows are opened in order start, waypoint, end. The maps
     * library keeps one info window open at a time, so the last one opened, the end point when
     * visible, is the one left showing. The waypoint marker is touched only when a waypoint
     * exists.
     */
    private void setOverlayVisibility(boolean showStart, boolean showWay, boolean showEnd) {
        startPointMarker.setVisible(showStart);
        if(userHasWeatherFeature && showStart && startPointMarker != null) {
            startPointMarker.showInfoWindow();
        }

        if (waypoint != null) {
            wayPointMarker.setVisible(showWay);
            if(userHasWeatherFeature && showWay && wayPointMarker != null) {
                wayPointMarker.showInfoWindow();
            }
        }
        endPointMarker.setVisible(showEnd);
        if(userHasWeatherFeature && showEnd && endPointMarker != null) {
            endPointMarker.showInfoWindow();
        }

    }

    /**
     * Hides the marker and clears the waypoint. If the trip lists any waypoints, the last one is
     * removed and the trip saved. The flag is reset so the next long press fades the button in
     * again, and both labels are cleared.
     */
    public void removeWaypoint(View v) {
        wayPointMarker.setVisible(false);
        waypoint = null;
        List<TripPoint> points = trip.getWaypoints();
        if (points.size() > 0) {
            points.remove(points.size()-1);
            prefs.setTrip(trip);
        }
        waypointSet = false;
        hideWaypointRemoveButtonPanel();
        waypointAddressTV.setText("");
        waypointCoordsTV.setText("");
    }

    /**
     * Sets full opacity at start and end so the button stays visible after the fade-in finishes.
     */
    private void showWaypointRemoveButtonPanel() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                waypointRemoveBT.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                waypointRemoveBT.setAlpha(1);
            }
        });
        waypointRemoveBT.startAnimation(animation);
    }

    /**
     * Sets alpha to 0 once the fade-out ends, so the button stays invisible after the animation
     * stops.
     */
    private void hideWaypointRemoveButtonPanel() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                waypointRemoveBT.setAlpha(0);
            }
        });
        waypointRemoveBT.startAnimation(animation);
    }

    /**
     * Loads the saved trip from preferences and copies it into the form and the point fields.
     */
    private void restoreTrip(AppPreferences prefs) {
        trip = prefs.getTrip();
        populateFields(trip);
    }

    /**
     * Selects the stored vessel and activity by display text, seeds the ETA, restores the soul
     * counts and rebuilds startPoint, endPoint and waypoint from the trip's stored coordinates.
     */
    private void populateFields(Trip trip) {


        selectSpinnerItem(vesselNameSP, trip.getVesselName());

        // The default ETA is 16 minutes from now, and a stored ETA replaces it only when it is
        // later. For example, at 10:00 the default is 10:16; a stored 09:30 is ignored, while a
        // stored 14:00 is used. The extra minute keeps the default past populateTrip's 15-minute
        // threshold.
        eta = Calendar.getInstance();
        // add 16 just to ensure next minute
        eta.add(Calendar.MINUTE, 16);
        if (trip.getEtaDate().after(eta.getTime())) {
            eta.setTime(trip.getEtaDate());
        }

        timeTV.setText(DateTimeFormatter.formatTime(eta.get(Calendar.HOUR_OF_DAY),
                eta.get(Calendar.MINUTE)));

        dateTV.setText(formatter.format(eta.getTime()));

        adultCountTV.setText(String.valueOf(trip.getAdultSouls()));
        childCountTV.setText(String.valueOf(trip.getChildSouls()));

        selectSpinnerItem(tripTypeSP, trip.getType());

        TripPoint initialPoint = trip.getStartPoint();
        if (null != initialPoint) {
            startPoint = new LatLng(Double.valueOf(initialPoint.getLatitude()), Double
                    .valueOf(initialPoint.getLongitude()));
        }


        // The end point is the last entry of the destination list, and the waypoint the last entry
        // of the waypoint list. An empty or null list leaves the field as it was.
        List<TripPoint> points = trip.getDestinationPoints();
        if (null != points && points.size() > 0) {
            TripPoint destId = points.get(points.size() - 1);

            endPoint = new LatLng(Double.valueOf(destId.getLatitude()), Double.valueOf(destId
                    .getLongitude()));
        }

        points = trip.getWaypoints();
        if (null != points && points.size() > 0) {
            TripPoint wayId = points.get(points.size() - 1);

            waypoint = new LatLng(Double.valueOf(wayId.getLatitude()), Double.valueOf(wayId
                    .getLongitude()));
        }
    }

    /**
     * Selects the first position whose item's toString equals the given text. A null or empty
     * text, or no match, leaves the current selection.
     */
    private void selectSpinnerItem(Spinner spinner, String item) {
        if (!TextUtils.isEmpty(item)) {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (item.equals(spinner.getItemAtPosition(i).toString())) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Checks the form and copies it into the trip, throwing InvalidTripDetailsException with a
     * title and message for the first failure. The ETA must be later than now plus 15 minutes. For
     * example, a screen opened at 10:00 with ETA 10:16 passes at 10:00:30 (limit 10:15:30) but
     * fails at 10:02 (limit 10:17).
     */
    private void populateTrip(Trip trip) throws InvalidTripDetailsException {
        Calendar dialogEta = Calendar.getInstance();
        // add 15 just to ensure next minute

        dialogEta.add(Calendar.MINUTE, 15);
        Date now = new Date();
        if (!eta.getTime().after(dialogEta.getTime())) {
            throw new InvalidTripDetailsException(getResources().getString(R.string.etaErrorMessage), getResources()
                    .getString(R.string.etaErrorTitle));
        }

        trip.setEta(eta.getTime());
        trip.setVesselName(((Vessel) vesselNameSP.getSelectedItem()).getName());
        List<Vessel> vessels = DelphinusApplication.getInstance(this).getUser().getVessels();
        // Positions below the vessel count are real vessels. The position equal to the count is
        // the extra "Select Vessel" entry and throws. The vessel name has already been copied
        // before this check.
        if (vesselNameSP.getSelectedItemPosition() < vessels.size()) {
            trip.setVesselReferenceId(((Vessel) vesselNameSP.getSelectedItem()).getReferenceId());
        } else if (vesselNameSP.getSelectedItemPosition() == vessels.size()) {
            // default 'Select Vessel' item selected
            throw new InvalidTripDetailsException(getResources().getString(R.string.selectAVesselErrorMessage),
                    getResources().getString(R.string.selectAVesselErrorTitle));
        }

        // A count of 0 throws. A digits-only value too large for an int, such as "99999999999",
        // makes Integer.valueOf throw NumberFormatException, and the count falls back to "1".
        String adultCount = adultCountTV.getText().toString();
        if(TextUtils.isDigitsOnly(adultCount)) {
            try {
                if (Integer.valueOf(adultCount) == 0) {
                    throw new InvalidTripDetailsException(getResources().getString(R.string.adultCountErrorMessage),
                            getResources().getString(R.string.adultCountErrorTitle));
                }
                trip.setAdultSouls(adultCount);
            } catch (NumberFormatException nfe) {
                trip.setAdultSouls("1");
            }
        }
        // The child count is copied only when it is non-empty and digits only. Otherwise the trip
        // keeps its previous value.
        String childCount = childCountTV.getText().toString();
        if(!TextUtils.isEmpty(childCount) && TextUtils.isDigitsOnly(childCount)) {
            try {
                trip.setChildSouls(childCount);
            } catch (NumberFormatException nfe) {
                trip.setChildSouls("0");
            }
        }

        // Stores the selected activity's id as the trip type, not its label.
        trip.setType(((Activity)tripTypeSP.getSelectedItem()).get_id());
    }

    /**
     * Error dialog for validation failures; the OK button has no listener and simply closes it.
     */
    private void displayError(String errorMsg, String errorTitle) {

        new AlertDialog.Builder(this)
                                      .setTitle(errorTitle)
                                      .setMessage(errorMsg)
                                      .setTitle(errorTitle)
                                      .setNeutralButton(R.string.OK, null)
                                      .create()
                                      .show();
    }

    @Override
    public boolean doOnBackPressed() {
        boolean returnValue = safeTrxMapLayout.doOnBackPressed();
        if (!returnValue) {
            if (weatherPresenter.isVisible()) {
                weatherPresenter.close();
            } else if(null != assistant && assistant.hideScreenIfNecessary(new Screen.IOnScreenHideCompleteListener() {
                @Override
                public void onHideComplete() {
                    //Wait until we've hidden the current help screen before we go back to previous page
                    manageActivityOnBackPressed();
                }
            })) {
                    return true;
            } else {
                manageActivityOnBackPressed();
            }
            returnValue = true;
        }
        return returnValue;
    }

    private void manageActivityOnBackPressed() {
        // Steps back only when there is a previous page and no flip animation is running. A press
        // during a flip animation is ignored. Otherwise control reaches the branch that leaves the activity.
        if (pageIndicator.hasPrevious() && !flipping) {
            try {
                // Leaving the details page saves its current form into preferences, so a
                // validation error shows a dialog and stops the step back.
                if (flipper.getDisplayedChild() == TRIP_DETAILS) {
                    populateTrip(trip);
                    prefs.setTrip(trip);
                }

                // Restores the Next button container that prepareToStartTrip swapped out for Set
                // Sail.
                if (flipper.getDisplayedChild() == TRIP_CONFIRMATION) {
                    nextContainer.setVisibility(View.VISIBLE);
                    setSailContainer.setVisibility(View.GONE);
                }

                // Installs the backward pair only when the last move was forward, so the
                // out-animation's end callback can update flurryEvent and the map state.
                if (forward) {
                    forward = false;
                    flipper.setInAnimation(inBackwardAnimation);
                    flipper.setOutAnimation(outBackwardAnimation);
                }

                // From confirmation with checklists, flip back to the checklist page without
                // moving the indicator, matching showConfirmation. Without checklists, jump to the
                // end-point child and step the indicator back once, mirroring the forward skip.
                if (flipper.getDisplayedChild() == TRIP_CONFIRMATION && userHasChecklistFeature) {
                    animatePagerPanel(false);
                    flipper.showPrevious();
                } else if (flipper.getDisplayedChild() == TRIP_CONFIRMATION && !userHasChecklistFeature) {
                    flipper.setDisplayedChild(TRIP_END_POINT);
                    pageIndicator.previous();
                } else if(flipper.getDisplayedChild() == TRIP_CHECKLIST) {
                    checklistPresenter.reset();
                    animatePagerPanel(true);
                    pageIndicator.previous();
                    flipper.showPrevious();
                } else {
                    pageIndicator.previous();
                    flipper.showPrevious();
                }

                // Restores the long-press prompt for the map page now shown.
                if (flipper.getDisplayedChild() == TRIP_START_POINT) {
                    longPressPrompt.setText(longPressStartMessage);
                } else if (flipper.getDisplayedChild() == TRIP_WAYPOINT) {
                    longPressPrompt.setText(longPressWayMessage);
                } else if (flipper.getDisplayedChild() == TRIP_END_POINT) {
                    longPressPrompt.setText(longPressEndMessage);
                }
                // Pages between details and checklist (emergency contacts and the three map pages)
                // need the map visible with pan turned off. Markers and centring are refreshed for
                // the page reached.
                if ((flipper.getDisplayedChild() > TRIP_DETAILS) && (flipper.getDisplayedChild() < TRIP_CHECKLIST)) {
                    if(safeTrxMapLayout.getMapView().getVisibility() != View.VISIBLE) {
                        safeTrxMapLayout.getMapView().setVisibility(View.VISIBLE);
                        disablePanPan();
                    }

                    updateMap();

                }

            } catch (InvalidTripDetailsException itde) {
                displayError(itde.getMessage(), itde.getTitle());
            }
        }
        // cannot go back any further. just exit this activity
        else if (!flipping) {
            // Reached from the first page or whenever there is no previous page. With the app menu
            // in use it is brought back to the front before this screen finishes.
            if (DelphinusApplication.getInstance(this).useMenu()) {
                Intent intent = new Intent(this, SafeTrxActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                // assume that we already have a trip set up. all we need to
                // do is carry on from where we left off
                safeTrxModePresenter.setSelectedVessel(0, onVesselNameSetCallback);
                showUserMessagesAndDialogs(false);
            } else if (resultCode == RESULT_CANCELED) {
                currentSelectedVesselIdx = -1;
            }
        } else if(requestCode == 10999) {
            if(resultCode == RESULT_OK) {
                checklistPresenter.loadChecklists(trip.getVesselReferenceId(), trip.getVesselName());
            }
        }



        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Offers to open the location settings. The dialog has only an OK button, and it stays
     * cancelable, so the user may also dismiss it.
     */
    private void showEnableGpsDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.enable_gps).setMessage(R.string.enable_gps_dialog)
        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                enableLocationSettings();
            }
        }).create().show();
    }

    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(
                "android.settings.LOCATION_SOURCE_SETTINGS");
        startActivity(settingsIntent);
    }

    private void showRemainingTripsToast() {
        DelphinusApplication.getInstance(this).getUser().getFeature("safetrx.FEATURE_SAILING");
    }

    /**
     * The dialog is built once and kept. Later calls just reshow it when it is hidden. It is not
     * cancelable, so only the continue button, which records the acknowledgement and continues the
     * layout, closes it.
     */
    private void showUpdateMessageDialog(final String messageId, final boolean showToast) {
        if (null == welcomeMessageAlertDialog) {
            welcomeMessageAlertDialog = new Dialog(this);
            welcomeMessageAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            welcomeMessageAlertDialog.setCancelable(false);
            welcomeMessageAlertDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.safetrx_bg));
            welcomeMessageAlertDialog.setContentView(R.layout.dynamic_message_dialog);
            TextView tv = (TextView)welcomeMessageAlertDialog.findViewById(R.id.welcomeBodyMessage);
            // The body is the welcome template filled with the inherited appName. Underlines are
            // then removed from the resulting Spannable text.
            tv.setText(String.format(welcomeTextTemplate, appName));
            SpannableUtils.removeUnderlines((Spannable)((TextView)welcomeMessageAlertDialog.findViewById(R.id.welcomeBodyMessage)).getText());
            continueButton = (Button) welcomeMessageAlertDialog.findViewById(R.id.continueBtn);
            welcomeMessageAlertDialog.show();
            continueButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    welcomeMessageAlertDialog.dismiss();
                    markMessageAsViewedInPrefs(messageId, showToast);
                }
            });
        } else if (!welcomeMessageAlertDialog.isShowing()) {
            welcomeMessageAlertDialog.show();
        }
    }

    /**
     * Stores the acknowledgement under "MESSAGE_" plus the id, for example "MESSAGE_42" for
     * version code 42. The layout then continues without fading in the panels.
     */
    private void markMessageAsViewedInPrefs(String messageId, boolean showToast) {
        prefs.setAcknowledgedWelcome("MESSAGE_" + messageId);
        prepareForLayout(showToast, false);
    }

    /**
     * Slides the pager panel by its own height, and the long-press prompt by its height plus the
     * panel's, so the two stay apart. For example, a 120 px panel and a 60 px prompt move down by
     * 120 and 180 when show is false, and up by the same amounts when it is true.
     */
    @Override
    public void animatePagerPanel(boolean show) {
        int height = pagerPanel.getHeight();
        int heightToMove = show ? -height : height;

        pagerPanel.animate().yBy(heightToMove);

        int longPressHeight = longPressPrompt.getHeight() + height;
        int longPressHeightToMove = show ? -longPressHeight : longPressHeight;

        longPressPrompt.animate().yBy(longPressHeightToMove);

    }

    /**
     * Called by the presenter when a vessel is chosen. It records the index and rebuilds the
     * activity list for that vessel's type.
     */
    @Override
    public void setCurrentSelectedVesselIdx(int currentSelectedVesselIdx, Vessel selectedVessel) {
        this.currentSelectedVesselIdx = currentSelectedVesselIdx;
        setTripActivitySpinner(selectedVessel.getType());
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return true;
    }

    @Override
    public boolean doOnNavigationItemSelected(int position, long id) {
        return false;
    }

    /**
     * On the three map pages, an ENC or mode warning on screen makes the tap return false without
     * involving the presenter. Every other case is decided by the presenter.
     */
    @Override
    public boolean onActionBarItemTap() {
        int currentScreen = flipper.getDisplayedChild();
        return (currentScreen == TRIP_START_POINT || currentScreen == TRIP_END_POINT || currentScreen == TRIP_WAYPOINT)
                &&(encWarningContainer.getVisibility() == View.VISIBLE || modeWarningContainer.getVisibility() == View.VISIBLE)
                ? false : safeTrxModePresenter.proceedWithActionBarTap();
    }

    /**
     * Hiding the ENC warning also unblocks the Next button on the start-point page.
     */
    public void dismissEncWarning(View view) {
        if(encWarningContainer.getVisibility() == View.VISIBLE) {
            encWarningContainer.setVisibility(View.GONE);
        }
    }

    public void dismissModeWarning(View view) {
        if(modeWarningContainer.getVisibility() == View.VISIBLE) {
            modeWarningContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels the pending-data task, detaches the presenters and location client, and clears
     * listeners, callbacks, animations and markers. Anonymous listeners hold a reference to this
     * activity, so removing them keeps longer-lived objects from holding on to it after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(null != commitPendingTripDataTask) {
            commitPendingTripDataTask.cancelTask();
        }
        safeTrxModePresenter.detach();
        weatherPresenter.detach();
        checklistPresenter.detach();
        if(null != mLocationClient) {
            mLocationClient.disconnect();
            mLocationClient.detach();
        }

        if(null != timeTV) {
            timeTV.setOnClickListener(null);
        }

        if(null != dateTV) {
            dateTV.setOnClickListener(null);
        }

        if(null != nextButton) {
            nextButton.setOnClickListener(null);
        }

        if(null != continueButton) {
            continueButton.setOnClickListener(null);
        }

        onVesselNameSetCallback = null;
        if(null != inForwardAnimation) {
            inForwardAnimation.setAnimationListener(null);
            inForwardAnimation = null;
        }

        if(null != inBackwardAnimation) {
            inBackwardAnimation.setAnimationListener(null);
            inBackwardAnimation = null;
        }

        if(null != outBackwardAnimation) {
            outBackwardAnimation.setAnimationListener(null);
            outBackwardAnimation = null;
        }

        if(null != outForwardAnimation) {
            outForwardAnimation.setAnimationListener(null);
            outForwardAnimation = null;
        }

        startPointMarker = null;
        endPointMarker = null;
        wayPointMarker = null;
    }

    /**
     * Opens the contact editor from the emergency-contact page after logging the press.
     */
    public void addNewContact(View view) {
        FlurryAgentUtils.logEvent(this, "AddNewContactButton", ImmutableMap.<String, String>builder().put("Action",
                "Pressed").put("CurrentScreen", flurryEvent).build());
        startActivity(new Intent(this, ManageContactActivity.class));
    }

    @Override
    public boolean disableDropPinOnLocation() {
        return true;
    }

    /**
     * Long-press handler for the map. It holds the activity only through a WeakReference and does
     * nothing once the activity is gone. The work is posted to the UI thread and chosen by the
     * page showing: start, waypoint or end. Other pages ignore long presses.
     */
    private static final class SailPlanMapOnLongClickListener implements GoogleMap.OnMapLongClickListener {
        private WeakReference<TripCreationActivity> tripCreationActivityWeakReference;
        public SailPlanMapOnLongClickListener(TripCreationActivity tripCreationActivity) {
            tripCreationActivityWeakReference = new WeakReference<TripCreationActivity>(tripCreationActivity);
        }
        @Override
        public void onMapLongClick(final LatLng point) {
            if(null != tripCreationActivityWeakReference.get()) {
                tripCreationActivityWeakReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tripCreationActivityWeakReference.get().flipper.getDisplayedChild() == TRIP_START_POINT) {
                            tripCreationActivityWeakReference.get().mapHelper.displayLatLonProperties(point,
                                    tripCreationActivityWeakReference.get().startPointAddressTV,
                                    tripCreationActivityWeakReference.get().startPointCoordsTV,
                                    tripCreationActivityWeakReference.get().trip.getStartPoint());

                            tripCreationActivityWeakReference.get().startPointMarker.setPosition(point);

                            tripCreationActivityWeakReference.get().updateStartPoint(point);

                        } else if (tripCreationActivityWeakReference.get().flipper.getDisplayedChild() == TRIP_WAYPOINT) {
                            // An existing waypoint is replaced by a fresh TripPoint before the
                            // labels are filled, so the new long press writes into a new point
                            // object.
                            if (tripCreationActivityWeakReference.get().trip.getWaypoint() != null) {
                                tripCreationActivityWeakReference.get().trip.setWaypoint(new TripPoint());
                            }
                            tripCreationActivityWeakReference.get().mapHelper.displayLatLonProperties(point,
                                    tripCreationActivityWeakReference.get().waypointAddressTV,
                                    tripCreationActivityWeakReference.get().waypointCoordsTV,
                                    tripCreationActivityWeakReference.get().trip.getWaypoint());

                            // The remove button fades in only on the first waypoint placement
                            // since the last removal. The marker is created lazily on first use,
                            // then shown and moved.
                            if (!tripCreationActivityWeakReference.get().waypointSet) {
                                tripCreationActivityWeakReference.get().showWaypointRemoveButtonPanel();
                            }
                            if (null == tripCreationActivityWeakReference.get().wayPointMarker) {
                                tripCreationActivityWeakReference.get().wayPointMarker = tripCreationActivityWeakReference.get().safeTrxMapLayout.getGoogleMap().addMarker(new MarkerOptions()
                                        .icon(BitmapDescriptorFactory
                                                .fromResource(R.drawable.waypoint))
                                        .position(point)
                                        .anchor(0.55f, 0.77f));
                            }
                            tripCreationActivityWeakReference.get().wayPointMarker.setVisible(true);
                            tripCreationActivityWeakReference.get().wayPointMarker.setPosition(point);

                            tripCreationActivityWeakReference.get().updateWaypoint(point);

                        } else if (tripCreationActivityWeakReference.get().flipper.getDisplayedChild() == TRIP_END_POINT) {
                            tripCreationActivityWeakReference.get().mapHelper.displayLatLonProperties(point,
                                    tripCreationActivityWeakReference.get().endPointAddressTV,
                                    tripCreationActivityWeakReference.get().endPointCoordsTV,
                                    tripCreationActivityWeakReference.get().trip.getEndpoint());

                            // A hand-placed end point switches from the combined start/end icon to
                            // the separate end icon, and updateEndPoint stops it from following
                            // the start.
                            tripCreationActivityWeakReference.get().endPointMarker.setIcon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.end_point));
                            tripCreationActivityWeakReference.get().endPointMarker.setPosition(point);

                            tripCreationActivityWeakReference.get().updateEndPoint(point);
                        }
                    }
                });
            }
        }
    }

    /**
     * Info-window taps enlarge the map view by hiding the toolbar, the visible point panel, the
     * long-press prompt and the map-type buttons. showOnBack brings them back. Only weak
     * references to the activity and to the hidden panel are held.
     */
    private static final class SailPlanOnInfoWindowClickListener implements SafeTrxMapLayout.SafetrxMapInfoWindowClickListener {

        private WeakReference<TripCreationActivity> tripCreationActivityWeakReference;
        private WeakReference<View> hiddenPointContainer;

        public SailPlanOnInfoWindowClickListener(TripCreationActivity tripCreationActivity) {
            tripCreationActivityWeakReference = new WeakReference<>(tripCreationActivity);
        }

        @Override
        public boolean onInfoWindowClick(Marker marker) {
            if(null != tripCreationActivityWeakReference.get()) {
                // Drops the previous hidden-panel reference before checking the panels again.
                if (null != hiddenPointContainer) {
                    hiddenPointContainer.clear();
                }
                tripCreationActivityWeakReference.get().findViewById(R.id.toolbarContainer).setVisibility(View.GONE);
                hideIfVisible(tripCreationActivityWeakReference.get().findViewById(R.id.tripStartPointContainer));
                hideIfVisible(tripCreationActivityWeakReference.get().findViewById(R.id.endPointMapLayout));
                hideIfVisible(tripCreationActivityWeakReference.get().findViewById(R.id.tripWayPointContainer));

                tripCreationActivityWeakReference.get().findViewById(R.id.longPressPrompt).setVisibility(View.GONE);
                tripCreationActivityWeakReference.get().findViewById(R.id.sailPlanMapTypeBtnContainer).setVisibility(View.GONE);
            }
            return false;
        }

        /**
         * Hides a visible panel and remembers it. The three panels are checked in order start,
         * end, waypoint, so if more than one were visible, only the last one hidden would be
         * restored by showOnBack.
         */
        private boolean hideIfVisible(View pointContainerView) {
            boolean shouldHideLongPressPanel = false;
            if (pointContainerView.getVisibility() == View.VISIBLE) {
                pointContainerView.setVisibility(View.GONE);
                shouldHideLongPressPanel = true;
                hiddenPointContainer = new WeakReference<View>(pointContainerView);
            }

            return shouldHideLongPressPanel;
        }

        @Override
        public void showOnBack() {
            if(null != tripCreationActivityWeakReference.get()) {
                tripCreationActivityWeakReference.get().findViewById(R.id.toolbarContainer).setVisibility(View.VISIBLE);
                tripCreationActivityWeakReference.get().findViewById(R.id.longPressPrompt).setVisibility(View.VISIBLE);
                tripCreationActivityWeakReference.get().findViewById(R.id.sailPlanMapTypeBtnContainer).setVisibility(View.VISIBLE);
            }
            if (null != hiddenPointContainer && null != hiddenPointContainer.get()) {
                hiddenPointContainer.get().setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Callback run once the start, end and waypoint markers exist, either at once or after the
     * first location fix.
     */
    private interface IOverlaysReadyListener {
        void doOnOverlaysReady();
    }

    /**
     * The map layout picks the map type from the button's id, so the radio button briefly takes
     * the id that layout expects (satellite for hybrid, otherwise the rightmost type). Its own id
     * is restored afterwards so later clicks and lookups still find it.
     */
    @Override
    public void switchMapType(View v) {
        if(null != safeTrxMapLayout) {
            int oldViewId = v.getId();

            if (v.getId() == R.id.sailPlanHybridMap) {
                // temporarily give the button the id the map layout expects
                v.setId(R.id.satTypeBtn);
            } else {
                v.setId(R.id.rightMostTypeBtn);
            }

            safeTrxMapLayout.switchMapType(v);

            v.setId(oldViewId);
        }
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }
}
