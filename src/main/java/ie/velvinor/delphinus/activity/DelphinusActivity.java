/*
 * Base activity that the app's screens extend; it wires a shared navigation drawer, action bar,
 * weather and emergency-call presenters, help overlays, location and photo sharing, and runtime
 * permission handling. onCreate calls the subclass's doSetContentView, then looks up the shared
 * views and builds the helpers that the button handlers below delegate to. onResume registers four
 * local broadcast receivers and onPause unregisters them, so they only deliver while the screen is
 * in the foreground. Actions that need a permission record what the user asked for before
 * requesting it; onRequestPermissionsResult dispatches on the request code and replays that action
 * once the permission is granted.
 */
package ie.velvinor.delphinus.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.internal.DelphinusActionBar;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.receivers.FlagAlphaReceiver;
import ie.velvinor.delphinus.services.IncidentPhotoUploadService;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.NullUserHelper;
import ie.velvinor.delphinus.view.HighResImageContentProvider;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;
import ie.velvinor.delphinus.weather.WeatherPresenterFactory;
import ie.velvinor.safetrx.SafeTrxNavigationDrawer;
import ie.velvinor.safetrx.activities.MessageCentreListActivity;
import ie.velvinor.safetrx.activities.WeatherWebActivity;
import ie.velvinor.safetrx.annotation.Nullable;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.model.DeeplinkNotificationBroadcast;
import ie.velvinor.safetrx.model.SafeTrxBroadcast;
import ie.velvinor.safetrx.model.SharePointRequest;
import ie.velvinor.safetrx.widget.SafeTrxMapLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

/**
 * Abstract base for the app's screens. Subclasses supply the layout, the menu, navigation, back
 * handling and the help screen through the abstract do* hooks; this class supplies the shared
 * buttons, dialogs, broadcasts and permission flow.
 */
@SuppressWarnings("deprecation")
public abstract class DelphinusActivity extends DelphinusRoboActionBarActivity implements IWeatherView {


    /**
     * Fallback help-screen key that initHelpScreen uses when a subclass neither handles the help
     * screen itself nor sets helpScreenName.
     */
    public static final String HELP_SCREEN_GENERIC = "HELP_SCREEN_GENERIC";


    /**
     * Drawer action code to run once fine-location permission is granted; -1 means nothing is
     * pending. Set by sailPlan, trackOnly, explorer and requestEmergencyCallPermission, and
     * consumed in onRequestPermissionsResult case 1.
     */
    private int pendingNavigationAction = -1;


    /**
     * Registered in onResume for the notification-count update action. Every delivery refreshes
     * the drawer badge, and a message dialog is shown only when the intent also carries a
     * SafeTrxBroadcast extra.
     */
    public BroadcastReceiver notificationCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                Bundle extras = intent.getExtras();
                SafeTrxBroadcast broadcast = (SafeTrxBroadcast) extras.get("safetrx.BROADCAST_MESSAGE");
                updateNavigationMenuBadge();
                if(broadcast != null){
                    displayBroadcastDialog(broadcast);
                }
            }
        }
    };

    /**
     * Registered in onResume for the smart-alert action; it shows the map deeplink dialog only
     * when the intent carries a DeeplinkNotificationBroadcast extra.
     */
    public BroadcastReceiver smartAlertNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                Bundle extras = intent.getExtras();
                DeeplinkNotificationBroadcast broadcast = (DeeplinkNotificationBroadcast) extras.get("safetrx.BROADCAST_SMART_ALERT_NOTIFICATION");
                if(broadcast != null){
                    displayDeeplinkBroadcastDialog(broadcast);
                }
            }
        }
    };

    /**
     * onPause dismisses this dialog if it is showing, so it does not outlive the foreground
     * screen.
     */
    private AlertDialog messageDialog;

    @Nullable
    protected View helpBackground;
    @Nullable
    protected ViewGroup viewContainer;
    @Nullable
    protected RelativeLayout rootLayout;
    @Nullable
    protected TypefacedTextView currentLocationValueText;

    /**
     * Key passed to the assistant for this screen's help overlay. Subclasses may set it;
     * initHelpScreen falls back to HELP_SCREEN_GENERIC when it is null.
     */
    protected String helpScreenName;
    protected DelphinusActionBar delphinusActionBar;
    /**
     * Detached and disconnected in both onPause and onDestroy.
     */
    private SafeTrxLocationClient safeTrxLocationClient;
    /**
     * Most recent fix, pushed in through setLastLocation. shareLocation does nothing while it is
     * null, and the incident photo upload attaches it as is, null included.
     */
    protected Location lastLocation;
    protected IWeatherPresenter weatherPresenter;
    protected PanPanPresenter panPanPresenter;
    protected DelphinusApplication delphinusApplication;
    protected AppAssistant assistant;
    protected SafeTrxNavigationDrawer safeTrxNavigationDrawer;
    protected String appName;
    String shareTripMessage, shareTripFromSummaryMessage, shareLocationMessage;
    private String shareUrlTemplate, shareLocationUrl, safetrxServerUrl;
    protected TripDAO tripDAO;
    String username;
    TextView navigationBadgeText;
    NavigationView navigationView;
    protected NullUserHelper nullUserHelper;
    private LocalBroadcastManager localBroadcastManager;
    private ConnectivityManager connectivityManager;
    /**
     * Number kept while CALL_PHONE permission is requested; onRequestPermissionsResult case 2
     * dials it and then clears it.
     */
    private String pendingCallNumber;
    public BroadcastReceiver flagAlphaBroadcastReceiver;
    /**
     * Label of the incident photo source last chosen, either the camera or the photo library
     * string.
     */
    private String incidentPhotoUserChoice;
    protected SafeTrxMapLayout.SafetrxMapInfoWindowClickListener safetrxMapInfoWindowClickListener;
    private String photoTripId;
    /**
     * Created lazily in the first onResume together with localBroadcastManager, then registered in
     * each onResume and unregistered in each onPause.
     */
    private BroadcastReceiver weatherServiceErrorBroadcastReceiver;
    private WebView dpWeatherWebView;


    /**
     * Must run after doSetContentView, because findViewById only finds views in the layout the
     * subclass has set. Views missing from a subclass layout stay null, which is why several of
     * these fields are marked Nullable and checked before use.
     */
    private void initializeView() {
        navigationBadgeText=  (TextView) findViewById(R.id.navigationCountTextPanel);
        navigationView = (NavigationView) findViewById(R.id.safetrxNavigationView);
        helpBackground =  findViewById(R.id.helpBackground);
        viewContainer =  (ViewGroup) findViewById(R.id.viewContainer);
        rootLayout= (RelativeLayout) findViewById(R.id.rootLayout);
        currentLocationValueText = (TypefacedTextView) findViewById(R.id.currentLocationValue);
        helpBackground =  findViewById(R.id.helpBackground);
        viewContainer =  (ViewGroup) findViewById(R.id.viewContainer);
        rootLayout= (RelativeLayout) findViewById(R.id.rootLayout);
        currentLocationValueText = (TypefacedTextView) findViewById(R.id.currentLocationValue);
    }

    /**
     * Loads the share message and URL templates once. shareTrack and shareLocation later fill them
     * with String.format, so their placeholders must match the argument order used there.
     */
    private void initializeResources() {
        shareLocationMessage = getResources().getString(R.string.shareLocationMessage);
        appName = getResources().getString(R.string.app_name);
        shareTripMessage = getResources().getString(R.string.shareTripMessage);
        shareTripFromSummaryMessage = getResources().getString(R.string.shareTripFromSummaryMessage);
        shareUrlTemplate = getResources().getString(R.string.shareTripUrl);
        shareLocationUrl = getResources().getString(R.string.shareLocationUrl);
        safetrxServerUrl = getResources().getString(R.string.safetrxServerUrl);
    }

    /**
     * Logs the press together with the current screen name, then lets the drawer run action code
     * 13.
     */
    public void logout(View view) {
        FlurryAgentUtils.logEvent(this, "LogOutButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", flurryEvent)
                        .build());
        safeTrxNavigationDrawer.doAction(this, 13);
    }

    /**
     * Logs the press, then lets the drawer run action code 0.
     */
    public void home(View view) {
        FlurryAgentUtils.logEvent(this, "HomeButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", flurryEvent)
                        .build());
        safeTrxNavigationDrawer.doAction(this, 0);
    }

    /**
     * Needs both fine and coarse location. When they are granted, the drawer runs action 1 only if
     * a network is available; otherwise the user sees a data-connection dialog. The event is
     * logged in both cases and any pending action is cleared.
     */
    public void sailPlan(View view) {
        if(locationPermissionGranted()) {
            if (isConnected()) {
                safeTrxNavigationDrawer.doAction(this, 1);
            } else {
                showNetworkConnectionRequiredDialog(this, R.string.dataConnectionRequiredToStartTripMessage);
            }
            FlurryAgentUtils.logEvent(this, "SailPlanButton",
                    ImmutableMap.<String, String>builder()
                            .put("Action", "Pressed")
                            .put("CurrentScreen", flurryEvent)
                            .build());
            setPendingNavigationAction(-1);
        }
        else{
            // Without permission, action 1 is stored so that onRequestPermissionsResult case 1 can
            // replay it. That replay checks only fine location, which is also the only permission
            // requested here.
            setPendingNavigationAction(1);
            requestFineLocationPermission();
        }
    }


    /**
     * Logs the press, then lets the drawer run action code 6.
     */
    public void weather(View view) {
        FlurryAgentUtils.logEvent(this, "LocalWeatherButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", flurryEvent)
                        .build());
        safeTrxNavigationDrawer.doAction(this, 6);
    }

    public void about(View view) {
        FlurryAgentUtils.logEvent(this, "AboutButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", flurryEvent)
                        .build());
        safeTrxNavigationDrawer.doAction(this, 12);
    }

    /**
     * Same permission-deferral pattern as sailPlan with action code 2, but with no connectivity
     * check.
     */
    public void trackOnly(View view) {
        if(locationPermissionGranted()) {
            FlurryAgentUtils.logEvent(this, "TrackOnlyButton",
                    ImmutableMap.<String, String>builder()
                            .put("Action", "Pressed")
                            .put("CurrentScreen", flurryEvent)
                            .build());
            safeTrxNavigationDrawer.doAction(this, 2);
            setPendingNavigationAction(-1);
        }
        else{
            setPendingNavigationAction(2);
            requestFineLocationPermission();
        }
    }


    /**
     * Same permission-deferral pattern with action code 5. The event is logged only when
     * permission is already granted.
     */
    public void explorer(View view) {
        if(locationPermissionGranted()) {
            FlurryAgentUtils.logEvent(this, "ExplorerButton",
                                      ImmutableMap.<String, String>builder()
                                              .put("Action", "Pressed")
                                              .put("CurrentScreen", flurryEvent)
                                              .build());
            safeTrxNavigationDrawer.doAction(this, 5);
            setPendingNavigationAction(-1);
        }
        else{
            setPendingNavigationAction(5);
            requestFineLocationPermission();
        }
    }

    /**
     * With CALL_PHONE granted, it launches the emergency call only if the emergency panel is not
     * already showing, so repeated taps do not stack launches. Otherwise it asks for permission
     * with request code 4, and case 4 of the permission callback repeats this same visibility
     * check.
     */
    public void emergencyCall(View view) {
        if(emergencyCallPermissionGranted()) {
            FlurryAgentUtils.logEvent(this, "EmergencyCallButton",
                    ImmutableMap.<String, String>builder()
                            .put("Action", "Pressed")
                            .put("CurrentScreen", flurryEvent)
                            .build());
            if (!panPanPresenter.isVisible()) {
                panPanPresenter.launchEmergencyCallImmediately();
            }
        }
        else{
            requestEmergencyCallPermission();
        }
    }

    /**
     * Closes the emergency panel and, when a map info-window listener is set, calls its
     * showOnBack, which is the same follow-up that the weather close and back handling perform.
     */
    public void closePanPan(View view) {
        if (panPanPresenter != null) {
            panPanPresenter.close();
            if(safetrxMapInfoWindowClickListener != null) {
                safetrxMapInfoWindowClickListener.showOnBack();
            }
        }
    }

    /**
     * Logs the press, then lets the drawer run action code 3.
     */
    public void myProfile(View view) {
        FlurryAgentUtils.logEvent(this, "MyProfileButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", flurryEvent)
                        .build());
        safeTrxNavigationDrawer.doAction(this, 3);
    }

    /**
     * Logs the press, then lets the drawer run action code 7.
     */
    public void nearbyInformation(View view) {
        FlurryAgentUtils.logEvent(this, "NearbyInformationButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", flurryEvent)
                        .build());
        safeTrxNavigationDrawer.doAction(this, 7);
    }

    /**
     * Logs the press, then lets the drawer run action code 9.
     */
    public void messageCentre(View view) {
        FlurryAgentUtils.logEvent(this, "MessageCenterButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", flurryEvent)
                        .build());
        safeTrxNavigationDrawer.doAction(this, 9);
    }


    /**
     * Logs the press, then lets the drawer run action code 8.
     */
    public void safetyInformation(View view) {
        FlurryAgentUtils.logEvent(this, "SafetyInformationButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", flurryEvent)
                        .build());
        safeTrxNavigationDrawer.doAction(this, 8);
    }

    /**
     * Subclasses must call setContentView here. onCreate invokes it before any view lookup.
     */
    public abstract void doSetContentView();

    /**
     * The order matters. The layout is set before initializeView, and the resources are loaded
     * before any share action can run. The action bar and the emergency panel are set up here and
     * again in every onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        doSetContentView();
        initializeView();
        initializeResources();
        weatherPresenter = WeatherPresenterFactory.newWeatherPresenter(this, this);
        flagAlphaBroadcastReceiver = new FlagAlphaReceiver(this);
        nullUserHelper = new NullUserHelper();
        panPanPresenter = new PanPanPresenter(this);
        delphinusActionBar = new DelphinusActionBar(this);
        safeTrxLocationClient = new SafeTrxLocationClient(this);
        delphinusApplication = DelphinusApplication.getInstance(this);
        assistant = delphinusApplication.getAssistant();
        safeTrxNavigationDrawer = new SafeTrxNavigationDrawer(this);
        tripDAO = TripDAO.getInstance(this);
        delphinusActionBar.setUp(this);
        panPanPresenter.setUp();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    /**
     * Undoes everything onResume registers. It also stops location updates so they do not run
     * while the screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(safeTrxLocationClient != null) {
            safeTrxLocationClient.detach();
            safeTrxLocationClient.disconnect();
        }
        if(messageDialog != null && messageDialog.isShowing()){
            messageDialog.dismiss();
        }
        if(localBroadcastManager != null) {
            if (weatherServiceErrorBroadcastReceiver != null) {
                localBroadcastManager.unregisterReceiver(weatherServiceErrorBroadcastReceiver);
            }
            if (flagAlphaBroadcastReceiver != null) {
                localBroadcastManager.unregisterReceiver(flagAlphaBroadcastReceiver);
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationCountReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smartAlertNotificationReceiver);

    }

    /**
     * Re-fetches the application singleton and re-runs the action bar and panel setup, then logs a
     * screen-view event. It uses flurryParameters when set, and otherwise a plain Action=Viewed
     * map.
     */
    @Override
    protected void onResume() {
        super.onResume();
        delphinusApplication = DelphinusApplication.getInstance(this);
        delphinusActionBar.setUp(this);
        panPanPresenter.setUp();
        FlurryAgentUtils.logEvent(this, flurryEvent, flurryParameters == null ? ImmutableMap.<String, String>builder().put("Action", "Viewed").build() : flurryParameters);

        // The manager and weather-error receiver are created only on the first resume; later
        // resumes reuse the same receiver instance, which keeps each register call here matched by
        // the unregister in onPause.
        if(localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            weatherServiceErrorBroadcastReceiver = new WeatherServiceErrorBroadcastReceiver(this);
        }
        localBroadcastManager.registerReceiver(weatherServiceErrorBroadcastReceiver, new IntentFilter("safetrx.ACTION_WEATHER_SERVICE_ERROR"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationCountReceiver, new IntentFilter("safetrx.BROADCAST_NOTIFICATION_COUNT_UPDATE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(smartAlertNotificationReceiver, new IntentFilter("safetrx.BROADCAST_SMART_ALERT_NETWORK"));
        localBroadcastManager.registerReceiver(flagAlphaBroadcastReceiver, new IntentFilter("safetrx.BROADCAST_NOTIFICATION_FLAG_ALPHA"));
        // Refreshes the badge on every resume, so a count that changed while the screen was paused
        // still shows.
        updateNavigationMenuBadge();
    }
    /**
     * Reads NOTIFICATION_COUNT from the default shared preferences, treating a missing value as 0.
     * A count of 0 hides the badge; for example, a stored 3 makes it visible with the text "3". It
     * assumes the layout contains the badge view.
     */
    public void updateNavigationMenuBadge(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int notificationCount = prefs.getInt("NOTIFICATION_COUNT", 0);
        if(notificationCount == 0){
            navigationBadgeText.setVisibility(View.GONE);
        }else{
            navigationBadgeText.setVisibility(View.VISIBLE);
            navigationBadgeText.setText(notificationCount + "");
        }
    }
    /**
     * Releases the location client, detaches both presenters and removes the drawer's receivers.
     * Each is null-checked in case onCreate did not get as far as creating it.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(safeTrxLocationClient != null) {
            safeTrxLocationClient.detach();
            safeTrxLocationClient.disconnect();
        }
        if(panPanPresenter != null) {
            panPanPresenter.detach();
        }
        if(weatherPresenter != null){
            weatherPresenter.detach();
        }
        if(safeTrxNavigationDrawer != null) {
            safeTrxNavigationDrawer.deregisterBroadcastReceivers();
            safeTrxNavigationDrawer.destroy();
        }
    }
    public void setPendingNavigationAction(int navigationAction){
        pendingNavigationAction = navigationAction;
    }
    public int getPendingNavigationAction(){
        return pendingNavigationAction;
    }
    /**
     * Subclass hooks. doCreate and doOnRestoreInstanceState are not called by the code of this
     * class.
     */
    public abstract boolean doOnNavigationItemSelected(int menuItem, long id);
    public abstract boolean doCreateOptionsMenu(Menu menu);
    public abstract void doCreate(Bundle savedInstanceState);

    /**
     * Closes the weather panel and calls showOnBack on the info-window listener, but only when a
     * weather presenter exists.
     */
    public void closeWeather(View view) {
        if(weatherPresenter != null){
            weatherPresenter.close();
            if(safetrxMapInfoWindowClickListener != null) {
                safetrxMapInfoWindowClickListener.showOnBack();
            }
        }
    }
    /**
     * The presenter is created lazily the first time weather is shown, then displayed. When
     * hasWeatherFeature is false nothing opens, yet the WeatherScreen view event is still logged.
     */
    @Override
    public void showWeather(View view) {
        if (hasWeatherFeature()) {
            if(!weatherPresenter.isCreated()) {
                weatherPresenter.doOnCreate();
            }
            weatherPresenter.show();
        }
        FlurryAgentUtils.logEvent(this, "WeatherScreen", ImmutableMap.<String, String>builder().put("Action", "Viewed").build());
    }
    /**
     * Opens the weather web screen as a separate activity.
     */
    private void showWeatherUrl(){
        Intent weatherActivity = new Intent(this, WeatherWebActivity.class);
        startActivity(weatherActivity);
    }
    /**
     * Shares a link to the active performance trip and does nothing when there is none. The URL
     * template is filled with the server URL, trip id and trip token, and the message template
     * with the user's full name, the app name and that URL. The text is handed to the system
     * chooser as plain text.
     */
    public void shareTrack(View view) {
        final Activity activity = this;
        FlurryAgentUtils.logEvent(activity, "SharePerformanceTripInProgressButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", getFlurryEvent())
                        .build());

        PerformanceTrip performanceTrip = tripDAO.getActivePerformanceTrip();
        if(performanceTrip != null){
            String tripToken = performanceTrip.getTripToken();
            String url = String.format(shareUrlTemplate, safetrxServerUrl, performanceTrip.getTripId(), tripToken);
            DelphinusApplication delphinusApplication = DelphinusApplication.getInstance(activity);
            username = delphinusApplication.getUser().getFullUserName();
            String msg = String.format(shareTripMessage, username, appName, url);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(shareIntent,null));
        }
    }

    /**
     * Requires both the location label view and a known lastLocation; if either is missing, the
     * tap is ignored. When offline, it shows a connection dialog instead. When online, it posts
     * the user's name, the fix time, the position as floats and the accuracy to the server, and
     * that request yields a share id.
     */
    public void shareLocation(View view) {

        final Activity activity = this;
        final Context context = this;
        if (currentLocationValueText != null && lastLocation != null) {
            if(isConnected()) {
                final SharePointRequest request = new SharePointRequest();
                request.setFirstName(DelphinusApplication.getInstance(activity).getUser().getFirstName());
                request.setLastName(DelphinusApplication.getInstance(activity).getUser().getLastName());
                request.setDateTime(DateTimeFormatter.formatDate(new Date(lastLocation.getTime())));
                request.setPosition(new float[]{(float) lastLocation.getLatitude(), (float) lastLocation.getLongitude()});
                // Accuracy is stored as a string on the request and parsed back to a float below,
                // where the message template formats it.
                request.setHorizontalAccuracy("" + lastLocation.getAccuracy());

                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage(getResources().getString(R.string.shareCurrentLocationProgressDialog));

                // doCall performs the server request and returns the share id; executeAction then
                // receives that id, and the progress dialog is passed to the task.
                new DelphinusRoboAsyncTask<String>(this, new PostActionCommand<String>() {
                    @Override
                    public void executeAction(String shareId) {
                        FlurryAgentUtils.logEvent(context, "SharePositionButton",
                                                  ImmutableMap.<String, String>builder()
                                                        .put("Action", "Pressed")
                                                        .put("CurrentScreen", getFlurryEvent())
                                                        .build());
                        // The share URL is built from the server URL and the returned id. The
                        // message combines the location text currently on screen, the formatted
                        // fix time, the accuracy and that URL.
                        final String url = String.format(shareLocationUrl, safetrxServerUrl, shareId);
                        final String location = currentLocationValueText.getText().toString();
                        final String dateTime = DateTimeFormatter.formatDate(new Date(lastLocation.getTime()));
                        final float accuracy = Float.valueOf(request.getHorizontalAccuracy());
                        final String msg = String.format(shareLocationMessage, location, dateTime, accuracy, url);

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        startActivity(Intent.createChooser(shareIntent, null));
                    }

                    @Override
                    public void onError(HttpStatus status, String message) {

                    }

                    @Override
                    public void onError(String message) {

                    }
                }, dialog) {
                    @Override
                    public String doCall() {
                        return serviceClient.getSharePoint(request);
                    }
                }.execute();
            }
            else{
                showNetworkConnectionRequiredDialog(this, R.string.connectionRequiredForFeature);
            }

        }
    }

    /**
     * Same flow as showWeather but centred on the given coordinates. The view event is logged even
     * when the weather feature is unavailable.
     */
    @Override
    public void showWeatherForLocation(LatLng latLng) {
        if (hasWeatherFeature() ) {
            if(!weatherPresenter.isCreated()) {
                weatherPresenter.doOnCreate();
            }
            weatherPresenter.show(latLng.latitude, latLng.longitude);
        }
        FlurryAgentUtils.logEvent(this, "WeatherScreen",
                                  ImmutableMap.<String, String>builder()
                                          .put("Action", "Viewed")
                                          .build());
    }

    /**
     * The weather feature needs two things: the user's feature set must include weather, and the
     * weather service URL resource must be non-empty. Either one missing hides weather.
     */
    protected boolean hasWeatherFeature() {
        return  DelphinusApplication.getInstance(this).getUser().getFeatures().getWeather() != null &&
                !TextUtils.isEmpty(getString(R.string.weatherServiceUrl));
    }
    /**
     * Closes the emergency panel before opening the neighbour-help page, so the panel is not left
     * open behind the browser.
     */
    public void neighbourHelpEmergencyScreen(View view) {
        closePanPan(view);
        neighbourHelpOnClick(view);
    }
    /**
     * Logs the press, then opens the configured neighbour-help URL with ACTION_VIEW.
     */
    public void neighbourHelpOnClick(View view) {
        FlurryAgentUtils.logEvent(this, "NeighbourHelpButtonHome",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", flurryEvent)
                        .build());
        Intent shareHelpUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.neighbourHelpUrl)));
        startActivity(shareHelpUrlIntent);
    }
    public void showIncidentPhotoDialog(View view) {
        showIncidentPhotoDialog();
    }
    /**
     * The chosen item is matched by comparing its label with the string resources. If the needed
     * permission is missing, the matching request is sent (code 7 for the camera, code 8 for the
     * library), and those permission-result cases resume the same choice. On API 33 and above the
     * library needs READ_MEDIA_IMAGES; below that it needs READ_EXTERNAL_STORAGE. The dialog is
     * not cancelable, so only an item or Cancel closes it.
     */
    private void showIncidentPhotoDialog() {
        final CharSequence[] items = {getString(R.string.camera), getString(R.string.photoLibrary)};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this).setCancelable(false);
        builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (items[item].equals(getString(R.string.camera))) {
                            if (permissionGranted(Manifest.permission.CAMERA)) {
                                useCameraForIncidentPhoto();
                            } else {
                                requestIncidentPhotoCameraPermissions();
                            }
                        } else if (items[item].equals(getString(R.string.photoLibrary))) {
                            if (Build.VERSION.SDK_INT >= 33) {
                                if (permissionGranted(Manifest.permission.READ_MEDIA_IMAGES)) {
                                    usePhotoLibraryForIncidentPhoto();
                                } else {
                                    requestIncidentPhotoLibraryPermissions();
                                }
                            } else {
                                if (permissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    usePhotoLibraryForIncidentPhoto();
                                } else {
                                    requestIncidentPhotoLibraryPermissions();
                                }
                            }
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).create().show();
    }
    /**
     * Request code 12000 is what onActivityResult uses to recognise a camera result.
     */
    private void useCameraForIncidentPhoto() {
        incidentPhotoUserChoice = getString(R.string.camera);
        sendCameraIntent(12000);
    }
    /**
     * Request code 12001 is what onActivityResult uses to recognise a library result that carries
     * a picked URI.
     */
    private void usePhotoLibraryForIncidentPhoto() {
        incidentPhotoUserChoice = getString(R.string.photoLibrary);
        sendPhotoLibraryIntent(12001);
    }
    /**
     * Builds an ACTION_PICK image intent. The library flow in this class uses photoLibraryIntent
     * instead.
     */
    protected Intent gallaryIntent() {
        Intent gallaryIntent = new Intent();
        gallaryIntent.setType("image/*");
        gallaryIntent.setAction(Intent.ACTION_PICK);
        return gallaryIntent;
    }

    /**
     * Builds an ACTION_GET_CONTENT intent for any image type; sendPhotoLibraryIntent wraps it in a
     * chooser.
     */
    protected Intent photoLibraryIntent() {
        Intent photoLibraryIntent = new Intent();
        photoLibraryIntent.setType("image/*");
        photoLibraryIntent.setAction(Intent.ACTION_GET_CONTENT);

        return photoLibraryIntent;
    }

    protected void sendPhotoLibraryIntent(int requestCode) {
        startActivityForResult(Intent.createChooser(photoLibraryIntent(), getString(R.string.photoSelection)), requestCode);
    }
    /**
     * Asks the camera app to write its output to HighResImageContentProvider.CONTENT_URI. Because
     * of this the result carries no file path, so onActivityResult passes null for a camera photo.
     */
    protected Intent cameraIntent() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, HighResImageContentProvider.CONTENT_URI);
        return camera;
    }
    protected void sendCameraIntent(int requestCode) {
        startActivityForResult(cameraIntent(), requestCode);
    }
    /**
     * A camera result (code 12000) goes to confirmation with a null path. A library result (code
     * 12001) resolves the returned URI to a file path first, and that resolution may also return
     * null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Skip when the user cancelled
        if (resultCode != 0) {
            if (requestCode == 12000) {
                showSendPhotoConfirmationDialog(this, null);
            } else if (requestCode == 12001) {
                Uri selectedPhotoUri = data.getData();
                String path = getRealPathFromURI(this, selectedPhotoUri);
                showSendPhotoConfirmationDialog(this, path);
            }
        } else {
            // On a cancelled result the activity's own result is also set to 0.
            setResult(0);
        }

    }
    /**
     * Builds the upload-service intent first, and the service starts only when the user taps OK.
     * The trip extra is chosen in order: the active trip's id, then the active performance trip's
     * id; with neither, the user id is attached instead. The location and the current time are
     * always added.
     */
    public void showSendPhotoConfirmationDialog(final Context context, String filePath) {
        final Intent uploadPhotoService = new Intent(context, IncidentPhotoUploadService.class);
        Trip activeTrip = tripDAO.getActiveTrip();
        String imageFilePath = getImageFilePath(filePath);

        if (activeTrip == null) {
            PerformanceTrip performanceTrip = tripDAO.getActivePerformanceTrip();
            if(performanceTrip != null) {
                uploadPhotoService.putExtra("TRIP_ID", performanceTrip.getTripId());
            }
            else {
                uploadPhotoService.putExtra("user_id", DelphinusApplication.getInstance(this).getUser().getUserId());
            }
        } else {
            uploadPhotoService.putExtra("TRIP_ID", activeTrip.getTripId());
        }
        uploadPhotoService.putExtra("location", lastLocation);
        uploadPhotoService.putExtra("DATE_TIME", DateTimeFormatter.formatNow());

        // getImageFilePath never returns null, so a FILE_PATH extra is always attached.
        if (imageFilePath != null) {
            uploadPhotoService.putExtra("FILE_PATH", imageFilePath);
        }
        new android.app.AlertDialog.Builder(context).setMessage(R.string.sendIncidentPhotoConfirmationMessage)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        }).setPositiveButton(R.string.okBtnLabel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startService(uploadPhotoService);
                dialog.dismiss();
            }
        }).create().show();
    }
    /**
     * A null path becomes tripImage.jpg in the app's files directory; this happens for camera
     * results and for library URIs that could not be resolved. Any other path is returned
     * unchanged.
     */
    private String getImageFilePath(String filePath) {
        if (filePath == null) {
            File photoPath = new File(getFilesDir(), "tripImage.jpg");
            return photoPath.getAbsolutePath();
        }
        return filePath;
    }
    /**
     * Static helper so any context can show the generic failure dialog; its single OK button only
     * dismisses it.
     */
    public static void showUnableToCompleteOperationDialog(Context context) {
        new android.app.AlertDialog.Builder(context).setMessage(R.string.unableToCompleteOperationMessage)
                .setTitle(R.string.unableToCompleteOperationTitle).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
    public static void unableToDeleteLastEmergencyContactDialog(Context context) {
        new android.app.AlertDialog.Builder(context).setMessage(R.string.unableToDeleteLastEmergencyContactMessage)
                .setTitle(R.string.unableToDeleteLastEmergencyContactTitle).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).create().show();
    }

    /**
     * Shows a non-cancelable dialog with the caller's message resource, so only the OK button
     * closes it.
     */
    public static void showNetworkConnectionRequiredDialog(Context context, int messageId) {
        new android.app.AlertDialog.Builder(context).setTitle(R.string.dataConnectionRequiredTitle)
                .setMessage(messageId).setCancelable(false)
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show().show();
    }
    /**
     * Turns web URLs in the broadcast text into links and sets LinkMovementMethod on the text view
     * so those links can be tapped. The View button opens the message centre with the broadcast's
     * id so that message can be located.
     */
    public void displayBroadcastDialog(final SafeTrxBroadcast broadcast) {
        TextView alertMessage = new TextView(this);
        SpannableString linkedText = new SpannableString(broadcast.getMessage().getMessage());
        Linkify.addLinks(linkedText, Linkify.WEB_URLS);
        alertMessage.setPadding(70,0,70,0);
        alertMessage.setTextColor(Color.WHITE);
        alertMessage.setText(linkedText);
        alertMessage.setMovementMethod(LinkMovementMethod.getInstance());
        new android.app.AlertDialog.Builder(this). setTitle(broadcast.getTitle())
                .setView(alertMessage).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent messageListIntent = new Intent(DelphinusActivity.this, MessageCentreListActivity.class);
                        messageListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        messageListIntent.putExtra("safetrx.EXTRA_MESSAGE_CENTRE_MESSAGE_ID", broadcast.get_id());
                        startActivity(messageListIntent);
                    }
                }).create().show();
    }

    /**
     * Unlike displayBroadcastDialog, the text is not linkified. View map opens
     * PerformanceModeActivity with the deeplink flag and the broadcast's trip id. The popup view
     * is logged as soon as the dialog is shown, whether or not the user acts on it.
     */
    public void displayDeeplinkBroadcastDialog(final DeeplinkNotificationBroadcast broadcast) {
        TextView alertMessage = new TextView(this);
        alertMessage.setPadding(70,0,70,0);
        alertMessage.setTextColor(Color.WHITE);
        alertMessage.setText(broadcast.getMessage().getMessage());
        alertMessage.setMovementMethod(LinkMovementMethod.getInstance());
        new android.app.AlertDialog.Builder(this). setTitle(broadcast.getTitle())
                .setView(alertMessage).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.view_map, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FlurryAgentUtils.logEvent(DelphinusActivity.this, "ViewMapAlertButton",
                        ImmutableMap.<String, String>builder()
                                .put("Action", "Pressed")
                                .put("CurrentScreen", flurryEvent)
                                .build());
                Intent deeplinkMapIntent = new Intent(DelphinusActivity.this, PerformanceModeActivity.class);
                deeplinkMapIntent.putExtra("safetrx.EXTRA_DEEPLINK_MAP_EXTRA", true);
                deeplinkMapIntent.putExtra("safetrx.EXTRA_DEEPLINK_MAP_TRIP_ID", broadcast.getTripId());
                deeplinkMapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(deeplinkMapIntent);
            }
        }).create().show();
        FlurryAgentUtils.logEvent(DelphinusActivity.this, "GroupAlertViewPopup", ImmutableMap.<String, String>builder().put("Action", "Viewed").build());

    }
    /**
     * Subclass back handler. Return true when the press was consumed, so that the default finish
     * is skipped.
     */
    protected abstract boolean doOnBackPressed();

    /**
     * Back presses are handled in a fixed order: close the drawer, else close the weather panel,
     * else close the emergency panel, else ask the subclass, else fall back to the default
     * behaviour. For example, with weather open, one press closes it, calls showOnBack on the
     * info-window listener and keeps the activity running.
     */
    @Override
    public void onBackPressed() {
        boolean onBackPressedHandled = safeTrxNavigationDrawer.closeIfNecessary();
        if (!onBackPressedHandled) {
            if(weatherPresenter.isVisible()){
                weatherPresenter.close();
                onBackPressedHandled = true;
                if(safetrxMapInfoWindowClickListener != null) {
                    safetrxMapInfoWindowClickListener.showOnBack();
                }
            }
            else {
                if (panPanPresenter.isVisible()) {
                    panPanPresenter.close();
                    onBackPressedHandled = true;
                    if (safetrxMapInfoWindowClickListener != null) {
                        safetrxMapInfoWindowClickListener.showOnBack();
                    }
                }
            }
            if(!onBackPressedHandled) {
                onBackPressedHandled = doOnBackPressed();
            }
        }

        if (!onBackPressedHandled) {
            super.onBackPressed();
        }
    }

    public abstract void doOnRestoreInstanceState(Bundle savedInstanceState);

    /**
     * Null-checked because the presenter exists only after onCreate.
     */
    protected void disablePanPan() {
        if(panPanPresenter != null) {
            panPanPresenter.disable();
        }
    }

    protected void enablePanPan() {
        if(panPanPresenter != null) {
            panPanPresenter.enable();
        }
    }

    /**
     * Shows the help overlay only when the layout has a help background plus a root layout or a
     * view container, and only if that help screen is not already showing.
     */
    public void displayHelp() {
        if((rootLayout != null || viewContainer != null) && helpBackground != null) {
            if(!assistant.isScreenShowing(helpScreenName)) {
                initHelpScreen(false);
                assistant.show(helpScreenName);
            }
        }
    }

    public void lockNavDrawer(){
        safeTrxNavigationDrawer.lock();
    }

    public void unlockNavDrawer(){
        safeTrxNavigationDrawer.unlock();
    }

    /**
     * First offers the subclass the chance to build its own help screen. If it does not, a help
     * screen is registered under helpScreenName, defaulting to HELP_SCREEN_GENERIC, with a single
     * feedback section. It is anchored on rootLayout when present and otherwise on viewContainer.
     */
    private void initHelpScreen(boolean finish){
        boolean handled = doInitialiseHelpScreen();
        if(!handled){
            if(helpScreenName == null){
                helpScreenName = HELP_SCREEN_GENERIC;
            }
            assistant.newScreen(helpScreenName,
                    this,
                    helpBackground,
                    rootLayout != null ? rootLayout : viewContainer,
                    finish)
                    .addSectionString(null, R.string.feedback);

        }
    }
    /**
     * Return true when the subclass has built the help screen itself, which makes initHelpScreen
     * skip the generic one.
     */
    protected abstract boolean doInitialiseHelpScreen();
    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;

    }
    /**
     * Returns false when there is no active network at all, as well as when the active network is
     * not connected.
     */
    protected boolean isConnected() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }
    public String getPendingCallNumber() {
        return pendingCallNumber;
    }
    public void setPendingCallNumber(String pendingCallNumber) {
        this.pendingCallNumber = pendingCallNumber;
    }
    /**
     * Holds the activity only weakly, so the registered receiver does not keep a destroyed screen
     * alive. When a weather-service error is broadcast, it calls showOnBack on the map info-window
     * listener if both the activity and the listener still exist.
     */
    private static final class WeatherServiceErrorBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<DelphinusActivity> delphinusActivityWeakReference;

        public WeatherServiceErrorBroadcastReceiver(DelphinusActivity activity) {
            this.delphinusActivityWeakReference = new WeakReference<DelphinusActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (delphinusActivityWeakReference.get() != null &&
                    delphinusActivityWeakReference.get().safetrxMapInfoWindowClickListener != null) {
                delphinusActivityWeakReference.get().safetrxMapInfoWindowClickListener.showOnBack();
            }
        }
    }
    /**
     * Both fine and coarse location must be granted for this to return true.
     */
    protected boolean locationPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    protected boolean backgroundLocationPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean imageMediaPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean readStatePermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Dispatches on the request codes used by the request methods below. Code 1 replays the stored
     * drawer action and clears it. Code 2 dials the stored number and clears it. Code 4 retries
     * the emergency call. Codes 7 and 8 resume the incident photo source the user chose. The
     * permission is re-checked here rather than read from grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:{

                break;
            }
            case 1:{
                if(permissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION) && getPendingNavigationAction() != -1){
                    safeTrxNavigationDrawer.doAction(this, getPendingNavigationAction());
                    setPendingNavigationAction(-1);
                }

                break;
            }
            case 2:{
                if(permissionGranted(Manifest.permission.CALL_PHONE) && getPendingCallNumber() != null){
                    panPanPresenter.makeCall(getPendingCallNumber());
                    setPendingCallNumber(null);
                }
                break;
            }
            case 3:{
                permissionGranted(android.Manifest.permission.CALL_PHONE);
                break;
            }
            case 4:{
                if(emergencyCallPermissionGranted()){
                    if(!panPanPresenter.isVisible()) {
                        panPanPresenter.launchEmergencyCallImmediately();
                    }
                }
                break;
            }
            case 7: {
                if (permissionGranted(Manifest.permission.CAMERA)) {
                    useCameraForIncidentPhoto();
                }
                break;
            }
            case 10:{
                permissionGranted(Manifest.permission.READ_PHONE_STATE);
                break;
            }
            case 8: {
                // Same permission as requested in requestIncidentPhotoLibraryPermissions
                String libraryPermission = Build.VERSION.SDK_INT >= 33
                        ? Manifest.permission.READ_MEDIA_IMAGES
                        : Manifest.permission.READ_EXTERNAL_STORAGE;
                if (permissionGranted(libraryPermission)) {
                    usePhotoLibraryForIncidentPhoto();
                }
                break;
            }

        }
    }
    /**
     * Requests the combined list from requiredPermissions under code 0, and the callback takes no
     * action for that code.
     */
    public void requestRequiredPermissions(){
        ActivityCompat.requestPermissions(this, requiredPermissions(), 0);
    }
    public void requestIncidentPhotoCameraPermissions(){ ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 7); }
    public void requestIncidentPhotoLibraryPermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 8);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 8);
        }
    }
    /**
     * Returns true as soon as any one required permission is found not granted.
     */
    public boolean requiredPermissionsMissing(){
        String[] required = requiredPermissions();
        boolean permissionMissing = false;
        for(String permission : required){
            if(!permissionGranted(permission)){
                permissionMissing = true;
                break;
            }
        }
        return permissionMissing;
    }
    /**
     * Appends four entries to the emergency-call list. For example, below API 33 the result is
     * CALL_PHONE, READ_PHONE_STATE, ACCESS_FINE_LOCATION, CAMERA, READ_EXTERNAL_STORAGE, which is
     * five entries.
     */
    private String[] requiredPermissions(){
        String[] emergencyPermissions = requiredEmergencyCallPermissions();
        emergencyPermissions = Arrays.copyOf(emergencyPermissions, emergencyPermissions.length + 4);

        emergencyPermissions[emergencyPermissions.length - 4] = android.Manifest.permission.READ_PHONE_STATE;
        emergencyPermissions[emergencyPermissions.length - 3] = android.Manifest.permission.ACCESS_FINE_LOCATION;
        emergencyPermissions[emergencyPermissions.length - 2] = Manifest.permission.CAMERA;
        emergencyPermissions[emergencyPermissions.length - 1] = Manifest.permission.READ_EXTERNAL_STORAGE;

        // On API 33 and above the array grows by one. READ_MEDIA_IMAGES then overwrites the slot
        // that held READ_EXTERNAL_STORAGE and POST_NOTIFICATIONS fills the new last slot, giving
        // six entries.
        if (Build.VERSION.SDK_INT >= 33) {
            emergencyPermissions = Arrays.copyOf(emergencyPermissions, emergencyPermissions.length + 1);
            emergencyPermissions[emergencyPermissions.length - 2] = Manifest.permission.READ_MEDIA_IMAGES;
            emergencyPermissions[emergencyPermissions.length - 1] = Manifest.permission.POST_NOTIFICATIONS;
        }
        return emergencyPermissions;
    }
    private String[] requiredEmergencyCallPermissions(){
        return new String[]{Manifest.permission.CALL_PHONE};
    }

    public void requestReadContactsPermission(){
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, 3);
    }

    public void requestFineLocationPermission(){
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    /**
     * Background location is not requested through a runtime dialog; this opens the app's system
     * settings page so the user can change it there, and no result callback follows.
     */
    public void requestBackgroundLocationPermission() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Stores the number first so that onRequestPermissionsResult case 2 can place the call once
     * CALL_PHONE is granted.
     */
    public void requestMakeCallPermission(String number){
        setPendingCallNumber(number);
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, 2);
    }

    public void requestCameraPermission(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 5);
    }

    public void requestPermissions(int requestCode, String[] permissions){
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }
    /**
     * Also sets pendingNavigationAction to 4 before requesting CALL_PHONE under code 4.
     */
    public void requestEmergencyCallPermission(){
        setPendingNavigationAction(4);
        ActivityCompat.requestPermissions(this, requiredEmergencyCallPermissions(), 4);

    }

    /**
     * ANDs every emergency permission together; an empty list would count as granted.
     */
    public boolean emergencyCallPermissionGranted(){
        String[] permissions = requiredEmergencyCallPermissions();
        boolean granted = true;
        for(String permission : permissions){
            granted &= permissionGranted(permission);
        }
        return granted;
    }

    public boolean permissionGranted(String permission){
        return (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Same AND over a caller-supplied array; an empty array returns true.
     */
    public boolean permissionGranted(String[] permissions){
        boolean granted = true;
        for(String permission : permissions){
            granted &= permissionGranted(permission);
        }
        return granted;
    }
    /**
     * For a document URI, the id after the colon is used to look up the DATA column in external
     * images. For example, a document id of image:42 queries for _ID 42. An id without a colon
     * returns null right away. A plain content URI is queried directly for DATA. Any other scheme,
     * or a query that finds no row, yields null, and the caller then falls back to the default
     * image path.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        String result = null;
        if (DocumentsContract.isDocumentUri(context, contentUri)) {
            String wholeID = DocumentsContract.getDocumentId(contentUri);

            // Split at colon, use second item in the array
            String[] idParts = wholeID.split(":");
            if (idParts.length < 2) {
                return null;
            }
            String id = idParts[1];

            String[] column = {MediaStore.Images.Media.DATA};

            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);

            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                result = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {

            if ("content".equalsIgnoreCase(contentUri.getScheme())) {
                String[] projection = {
                        MediaStore.Images.Media.DATA
                };

                Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    result = cursor.getString(column_index);
                }
                cursor.close();
            }
        }
        return result;
    }


}
