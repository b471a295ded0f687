/*
 * Builds and runs a side navigation drawer shared by the app's activities. It looks up the
 * drawer's option views in the host activity, ties each one to an integer action code, and in
 * doAction turns a tapped code into a screen change, a dialog or an external link. The constructor
 * registers three local broadcast receivers. Two swap between the normal and trip-in-progress
 * option groups, and one recomputes which options the user's features allow. setUp must run with
 * the host activity before any method that touches views. deregisterBroadcastReceivers and then
 * destroy undo the setup.
 */
package ie.velvinor.safetrx;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.activity.DonateActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.TripCreationActivity;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.Features;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.task.StopCurrentlyActiveOrPendingTripTask;
import ie.velvinor.delphinus.weather.IWeatherView;
import ie.velvinor.safetrx.activities.AboutActivity;
import ie.velvinor.safetrx.activities.AppAndLinksActivity;
import ie.velvinor.safetrx.activities.ExplorerActivity;
import ie.velvinor.safetrx.activities.MessageCentreListActivity;
import ie.velvinor.safetrx.activities.NearbyInformationActivity;
import ie.velvinor.safetrx.activities.ProfileActivity;
import ie.velvinor.safetrx.activities.SafeTrxActivity;
import ie.velvinor.safetrx.activities.SafetyInformationActivity;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.model.AppAndLinks;

import java.lang.ref.WeakReference;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

public class SafeTrxNavigationDrawer {

    /**
     * Action codes passed to doAction, and stored by an activity through
     * setPendingNavigationAction while it waits for location permission. They are compared only
     * with ==, so each value must stay distinct. The value -1, which doAction uses to clear a
     * pending action, must stay free.
     */
    public static final int ACTION_HOME = 0;
    public static final int ACTION_SAIL_PLAN = 1;
    public static final int ACTION_TRACK_ONLY = 2;
    public static final int ACTION_MY_PROFILE = 3;
    public static final int ACTION_EMERGENCY_CALL = 4;
    public static final int ACTION_EXPLORER = 5;
    public static final int ACTION_WEATHER = 6;
    public static final int ACTION_NEARBY_INFO = 7;
    public static final int ACTION_SAFETY_INFO = 8;
    public static final int ACTION_MESSAGE_CENTRE = 9;
    public static final int ACTION_DONATE = 10;
    public static final int ACTION_APPS_AND_INFO = 11;
    public static final int ACTION_ABOUT = 12;
    public static final int ACTION_LOGOUT = 13;
    public static final int ACTION_TRIP_IN_PROGRESS = 14;
    public static final int ACTION_BACK = 15;
    public static final int ACTION_NEIGHBOUR_HELP = 16;
    public static final int ACTION_GROUP_ACTIVITY = 17;
    /**
     * Group shown in place of groups one and two while a trip is active; updateOnStartTrip and
     * updateOnStopTrip toggle it.
     */
    private View navGroupTripInProgress;

    /**
     * Context given to the constructor. It backs the broadcast registrations, the application
     * lookups and the ACTION_BACK launch. Dialogs and most screen starts use the activity passed
     * to setUp or doAction instead.
     */
    private Context context;
    private View donateNavOption;
    private View emergencyCallNavOption;
    private View emergencyCallNavOptionGroup;
    private View neighbourHelpNavOption;
    private View neighbourHelpNavOptionGroup;

    private View homeNavOption;
    private View trackOnlyNavOption;
    private View groupActivityNavOption;
    private View sailPlanNavOption;
    private View explorerNavOption;
    private View weatherNavOption;
    private View nearbyInfoNavOption;
    private View safetyInfoNavOption;
    private View messageCentreNavOption;
    private View tripInProgressNavOption;
    private View profileNavOption;
    private View appAndLinksNavOption;
    private View aboutNavOption;
    private View logoutNavOption;
    private View tripInProgressEmergencyCallNavOption;

    /**
     * Groups one and two are hidden as a whole during a trip. Their dividers follow the feature
     * flags in setFeatureVisibility.
     */
    private LinearLayout navGroupOne;
    private LinearLayout navGroupTwo;
    private View navGroupTwoDividerOne;
    private View navGroupTwoDividerTwo;
    private View navGroupTwoDividerThree;

    private LinearLayout navGroupThree;
    private View navGroupThreeDividerOne;
    private View navGroupThreeDividerTwo;
    private View navGroupThreeDividerThree;

    private LinearLayout navGroupFour;
    private View navGroupFourDividerOne;
    private View navGroupFourDividerTwo;
    private View navGroupFourDividerThree;

    private DrawerLayout drawerLayout;
    private ScrollView navigationScrollView;

    /**
     * Created in setUp and null until then, so onOptionsItemSelected and onPostCreate need setUp
     * to have run first.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The receiver instances are kept so that deregisterBroadcastReceivers can unregister exactly
     * the objects that were registered.
     */
    private StartTripBroadcastReceiver startTripBroadcastReceiver;
    private StopTripBroadcastReceiver stopTripBroadcastReceiver;

    private TripDAO tripDAO;
    private AccountUpdatedBroadcastReceiver accountUpdatedBroadcastReceiver;

    /**
     * Read from resources in initializeResources and used only by the logout flow in doAction.
     */
    private String loggingOutMessage;
    private String closingActiveTripOnLogoutMessage;
    /**
     * Parsed from a raw JSON resource in setUp. If it is null or its list is absent or empty, the
     * apps-and-links option is hidden.
     */
    private AppAndLinks appAndLinks;
    private String donateUrl;
    /**
     * Read from a boolean resource. When true, the donate action opens donateUrl with ACTION_VIEW;
     * otherwise it starts DonateActivity.
     */
    private boolean basicDonateView;

    /**
     * Registers the receivers at once, before any view exists. A trip or account broadcast that
     * arrives before setUp reaches update methods whose view fields are still null.
     */
    public SafeTrxNavigationDrawer(Context context) {
        this.tripDAO = TripDAO.getInstance(context);
        this.context = context;
        registerBroadcastReceivers();
    }

    /**
     * Every later visibility or listener call relies on these lookups, so the host layout must
     * contain all of these ids.
     */
    private void initializeView(Activity activity) {

        navGroupTripInProgress = activity.findViewById(R.id.navGroupTripInProgress);

        emergencyCallNavOption = activity.findViewById(R.id.emergencyCallNavOption);
        emergencyCallNavOptionGroup = activity.findViewById(R.id.emergencyCallNavOptionGroup);

        neighbourHelpNavOption = activity.findViewById(R.id.neighbourHelpNavOption);
        neighbourHelpNavOptionGroup = activity.findViewById(R.id.neighbourHelpNavOptionGroup);

        trackOnlyNavOption = activity.findViewById(R.id.trackOnlyNavOption);
        groupActivityNavOption = activity.findViewById(R.id.groupActivityNavOption);
        sailPlanNavOption = activity.findViewById(R.id.sailPlanNavOption);
        explorerNavOption = activity.findViewById(R.id.explorerNavOption);
        weatherNavOption = activity.findViewById(R.id.weatherNavOption);
        nearbyInfoNavOption = activity.findViewById(R.id.nearbyInfoNavOption);
        safetyInfoNavOption = activity.findViewById(R.id.safetyInfoNavOption);
        messageCentreNavOption = activity.findViewById(R.id.messageCentreNavOption);
        donateNavOption = activity.findViewById(R.id.donateNavOption);

        tripInProgressNavOption = activity.findViewById(R.id.tripInProgressNavOption);
        homeNavOption = activity.findViewById(R.id.homeNavOption);
        profileNavOption = activity.findViewById(R.id.profileNavOption);
        appAndLinksNavOption = activity.findViewById(R.id.appAndLinksNavOption);
        aboutNavOption = activity.findViewById(R.id.aboutNavOption);
        logoutNavOption = activity.findViewById(R.id.logoutNavOption);
        tripInProgressEmergencyCallNavOption = activity.findViewById(R.id.tripInProgressEmergencyCallNavOption);

        // These casts require the group ids to be LinearLayouts, and the drawer and scroll ids
        // below to be a DrawerLayout and a ScrollView.
        navGroupOne = (LinearLayout) activity.findViewById(R.id.navGroupOne);
        navGroupTwo = (LinearLayout) activity.findViewById(R.id.navGroupTwo);
        navGroupTwoDividerOne = activity.findViewById(R.id.navGroupTwoDividerOne);
        navGroupTwoDividerTwo = activity.findViewById(R.id.navGroupTwoDividerTwo);
        navGroupTwoDividerThree = activity.findViewById(R.id.navGroupTwoDividerThree);

        navGroupThree = (LinearLayout) activity.findViewById(R.id.navGroupThree);
        navGroupThreeDividerOne = activity.findViewById(R.id.navGroupThreeDividerOne);
        navGroupThreeDividerTwo = activity.findViewById(R.id.navGroupThreeDividerTwo);
        navGroupThreeDividerThree = activity.findViewById(R.id.navGroupThreeDividerThree);

        navGroupFour = (LinearLayout) activity.findViewById(R.id.navGroupFour);
        navGroupFourDividerOne = activity.findViewById(R.id.navGroupFourDividerOne);
        navGroupFourDividerTwo = activity.findViewById(R.id.navGroupFourDividerTwo);
        navGroupFourDividerThree = activity.findViewById(R.id.navGroupFourDividerThree);

        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        navigationScrollView = (ScrollView) activity.findViewById(R.id.navigationScrollView);
    }

    /**
     * Reads the donate mode, the two logout messages and the donate URL once per setUp, from the
     * activity's resources.
     */
    private void initializeResources(Activity activity) {
        basicDonateView = activity.getResources().getBoolean(R.bool.basicDonateView);
        loggingOutMessage = activity.getResources().getString(R.string.loggingOutMessage);
        closingActiveTripOnLogoutMessage = activity.getResources().getString(R.string.closingActiveTripOnLogoutMessage);
        donateUrl = activity.getResources().getString(R.string.donateUrl);
    }

    /**
     * Subscribes to three local broadcast actions: trip started, trip stopped and account updated.
     * Each receiver holds this drawer only through a weak reference.
     */
    public void registerBroadcastReceivers() {
        startTripBroadcastReceiver = new StartTripBroadcastReceiver(this);
        stopTripBroadcastReceiver = new StopTripBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(startTripBroadcastReceiver,
                new IntentFilter("safetrx.BROADCAST_TRIP_STARTED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(stopTripBroadcastReceiver,
                new IntentFilter("safetrx.BROADCAST_TRIP_STOPPED"));

        accountUpdatedBroadcastReceiver = new AccountUpdatedBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(accountUpdatedBroadcastReceiver,
                new IntentFilter("safetrx.BROADCAST_ACCOUNT_UPDATED"));
    }

    /**
     * Order matters here. Views are looked up before listeners and visibility are applied, and
     * appAndLinks is parsed before setFeatureVisibility reads it.
     */
    public void setUp(final DelphinusActivity context) {
        initializeView(context);
        initializeResources(context);
        initialiseOnClickListenersForNavOptions(context);

        // Reads the raw resource as a string and maps it onto AppAndLinks with Gson.
        this.appAndLinks = new Gson().fromJson(DelphinusApplication.resourceToString(context, R.raw.app_and_links), AppAndLinks.class);

        setFeatureVisibility();

        // The toggle links the action bar's drawer indicator to drawerLayout. Only opening adds
        // behaviour: it logs a screen-view event and a button event that carries the host's
        // current screen from getFlurryEvent.
        mDrawerToggle = new ActionBarDrawerToggle(context, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                FlurryAgentUtils.logViewedActionEvent(context, "BurgerMenuScreen");
                FlurryAgentUtils.logEvent(context, "BurgerMenuButton", ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", context.getFlurryEvent())
                        .build());
            }
        };

        // As a drawer listener, the toggle tracks slide and open state.
        // setDrawerIndicatorEnabled(true) shows the drawer icon rather than an up arrow.
        drawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        // Applies the trip layout at once if a trip is already active. LocalBroadcastManager does
        // not replay an earlier trip-started broadcast to a receiver registered later.
        if (DelphinusApplication.getInstance(context).hasActiveTrip()) {
            updateOnStartTrip();
        }
    }

    /**
     * Shows or hides each option from the user's Features, treating a null feature as disabled,
     * and pairs most options with a neighbouring divider. It runs from setUp and again on every
     * account-updated broadcast, so each branch sets both states instead of only hiding.
     */
    private void setFeatureVisibility() {
        Features features = DelphinusApplication.getInstance(context).getUser().getFeatures();
        // Only the whole emergency-call group is toggled here. The neighbour-help and
        // group-activity options are never hidden by this method.
        if (features.getEmergencyCall() == null) {
            emergencyCallNavOptionGroup.setVisibility(View.GONE);
        } else {
            emergencyCallNavOptionGroup.setVisibility(View.VISIBLE);
        }

        if (features.getExplorer() == null) {
            explorerNavOption.setVisibility(View.GONE);
            navGroupTwoDividerThree.setVisibility(View.GONE);
        } else {
            explorerNavOption.setVisibility(View.VISIBLE);
            navGroupTwoDividerThree.setVisibility(View.VISIBLE);
        }

        if (features.getSailing() == null) {
            sailPlanNavOption.setVisibility(View.GONE);
            navGroupTwoDividerTwo.setVisibility(View.GONE);
        } else {
            sailPlanNavOption.setVisibility(View.VISIBLE);
            navGroupTwoDividerTwo.setVisibility(View.VISIBLE);
        }

        // Divider one of group two changes only when performance is null, and is then shown only
        // if sailing and explorer are also null. Example: all three null makes it visible;
        // performance null with sailing set hides it. When performance is present, the divider
        // keeps whatever state it had before.
        if (features.getPerformance() == null) {
            trackOnlyNavOption.setVisibility(View.GONE);
            if (features.getSailing() == null && features.getExplorer() == null) {
                navGroupTwoDividerOne.setVisibility(View.VISIBLE);
            } else {
                navGroupTwoDividerOne.setVisibility(View.GONE);
            }

        } else {
            trackOnlyNavOption.setVisibility(View.VISIBLE);
        }

        if (features.getMessageCentre() == null) {
            messageCentreNavOption.setVisibility(View.GONE);
            navGroupThreeDividerThree.setVisibility(View.GONE);
        } else {
            messageCentreNavOption.setVisibility(View.VISIBLE);
            navGroupThreeDividerThree.setVisibility(View.VISIBLE);
        }

        if (features.getSafetyInformation() == null) {
            safetyInfoNavOption.setVisibility(View.GONE);
            navGroupThreeDividerTwo.setVisibility(View.GONE);
        } else {
            safetyInfoNavOption.setVisibility(View.VISIBLE);
            navGroupThreeDividerTwo.setVisibility(View.VISIBLE);
        }

        if (features.getNearbyInformation() == null) {
            nearbyInfoNavOption.setVisibility(View.GONE);
            navGroupThreeDividerOne.setVisibility(View.GONE);
        } else {
            nearbyInfoNavOption.setVisibility(View.VISIBLE);
            navGroupThreeDividerOne.setVisibility(View.VISIBLE);
        }

        // This check sets the same divider as the nearby-information check and runs after it, so
        // weather alone decides that divider's final state. For example, nearby set and weather
        // null leaves the divider hidden.
        if (features.getWeather() == null) {
            weatherNavOption.setVisibility(View.GONE);
            navGroupThreeDividerOne.setVisibility(View.GONE);
        } else {
            weatherNavOption.setVisibility(View.VISIBLE);
            navGroupThreeDividerOne.setVisibility(View.VISIBLE);
        }

        // The donate option depends on the SMS-donate feature, whichever donate mode
        // basicDonateView later picks.
        if (features.getSmsDonate() == null) {
            donateNavOption.setVisibility(View.GONE);
            navGroupFourDividerOne.setVisibility(View.GONE);
        } else {
            donateNavOption.setVisibility(View.VISIBLE);
            navGroupFourDividerOne.setVisibility(View.VISIBLE);
        }

        // The null checks cover a failed resource parse and a JSON object with no list. Only a
        // non-empty list shows the option.
        if (appAndLinks == null || appAndLinks.getList() == null || appAndLinks.getList().isEmpty()) {
            appAndLinksNavOption.setVisibility(View.GONE);
            navGroupFourDividerTwo.setVisibility(View.GONE);
        } else {
            appAndLinksNavOption.setVisibility(View.VISIBLE);
            navGroupFourDividerTwo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds each option view to its action code and an analytics button name.
     */
    private void initialiseOnClickListenersForNavOptions(final DelphinusActivity activity) {
        tripInProgressNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_TRIP_IN_PROGRESS, activity, "TripInProgressButton"));
        homeNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_HOME, activity, "HomeButton"));
        profileNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_MY_PROFILE, activity, "MyProfileButton"));
        emergencyCallNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_EMERGENCY_CALL, activity, "EmergencyCallButton"));
        neighbourHelpNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_NEIGHBOUR_HELP, activity, "NeighbourHelpMenuItem"));

        trackOnlyNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_TRACK_ONLY, activity, "TrackOnlyButton"));
        groupActivityNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_GROUP_ACTIVITY, activity, "GroupActivityButton"));
        sailPlanNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_SAIL_PLAN, activity, "SailPlanButton"));
        explorerNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_EXPLORER, activity, "ExplorerButton"));
        weatherNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_WEATHER, activity, "LocalWeatherButton"));
        nearbyInfoNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_NEARBY_INFO, activity, "NearbyInformationButton"));
        safetyInfoNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_SAFETY_INFO, activity, "SafetyInformationButton"));
        messageCentreNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_MESSAGE_CENTRE, activity, "MessageCenterButton"));
        donateNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_DONATE, activity, "DonateButton"));

        appAndLinksNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_APPS_AND_INFO, activity, "AppAndLinksButton"));
        aboutNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_ABOUT, activity, "AboutButton"));
        logoutNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_LOGOUT, activity, "LogOutButton"));

        // The in-trip emergency option reuses the same code and button name as the normal one, so
        // both taps are handled and logged the same way.
        tripInProgressEmergencyCallNavOption.setOnClickListener(createOnClickListenerForAction(ACTION_EMERGENCY_CALL, activity, "EmergencyCallButton"));
    }

    /**
     * Each listener keeps only weak references to this drawer and to the activity, so a view that
     * outlives them does not hold them in memory.
     */
    private View.OnClickListener createOnClickListenerForAction(int action, DelphinusActivity activity, String flurryBtn) {
        return new LaunchPadActionOnClickListener(this, activity, action, flurryBtn);
    }

    /**
     * Ends the session in a fixed order: clear stored preferences, start the login screen, then
     * send the local logout broadcast to any other receivers. Every outcome of the trip-stopping
     * task in doAction leads here.
     */
    private void goToLoginScreen(Context context) {
        AppPreferences.getInstance(context).clearOnLogout();

        Intent loginScreenIntent = new Intent(context.getApplicationContext(), LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing login screen in the
        // same task instead of stacking another copy.
        loginScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(loginScreenIntent);

        // A bare action-only intent, sent through LocalBroadcastManager, so it reaches only
        // receivers inside this process.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("safetrx.ACTION_LOGOUT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * Confirmation dialog in which the neutral OK button runs the caller's listener and cancel
     * only dismisses.
     */
    private void showDialog(String message, DialogInterface.OnClickListener onClickListener, Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton(R.string.OK, onClickListener)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Returns true when the toggle consumed the item, which is how the action-bar drawer icon
     * opens and closes the drawer. Any other item is left to the caller.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Syncs the indicator icon with the drawer's current open state. It needs mDrawerToggle, so
     * setUp must have run first.
     */
    public void onPostCreate() {
        mDrawerToggle.syncState();
    }

    /**
     * Central dispatcher for every option tap. It closes the drawer and the activity's panels,
     * then handles the action while tracking two flags: whether a new screen was started, and
     * whether the user is already on the target screen. The check at the end uses both flags to
     * decide whether the current activity finishes.
     */
    public void doAction(final DelphinusActivity activity, int action) {
        boolean startedActivity = false;
        boolean alreadyOnActivity = false;

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        }
        // These calls run for every action, including ones that start nothing, so any tap
        // dismisses open closePanPan and weather panels.
        activity.closePanPan(null);
        activity.closeWeather(null);

        if (action == ACTION_TRIP_IN_PROGRESS) {
            // A track-only trip is shown in PerformanceModeActivity and any other active trip in
            // TripInProgressActivity. Tapping while already on the matching screen starts nothing.
            if (DelphinusApplication.getInstance(context).hasActiveTrackOnlyTrip()) {
                if (!(activity instanceof PerformanceModeActivity)) {
                    activity.startActivity(createReorderToFrontActivity(activity, PerformanceModeActivity.class));
                    startedActivity = true;
                }
            } else {
                if (!(activity instanceof TripInProgressActivity)) {
                    activity.startActivity(createReorderToFrontActivity(activity, TripInProgressActivity.class));
                    startedActivity = true;
                }
            }
        } else if (action == ACTION_SAIL_PLAN) {
            // Location-gated actions share one pattern. With permission they navigate. Without it
            // they store their own code as the activity's pending action and request permission,
            // so the code is kept while the request runs.
            if (activity.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (activity instanceof TripCreationActivity) {
                    alreadyOnActivity = true;
                } else {
                    activity.startActivity(createReorderToFrontActivity(activity, TripCreationActivity.class));
                    startedActivity = true;
                }
            } else {
                activity.setPendingNavigationAction(ACTION_SAIL_PLAN);
                activity.requestFineLocationPermission();
            }
        } else if (action == ACTION_WEATHER) {
            // Weather opens a panel on the current activity rather than a new screen, and only on
            // activities that implement IWeatherView.
            if (activity instanceof IWeatherView) {
                activity.showWeather(null);
            }
        } else if (action == ACTION_HOME) {
            if (activity instanceof SafeTrxActivity) {
                alreadyOnActivity = true;
            } else {
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing home screen in the task and finishes
                // everything above it.
                Intent intent = new Intent(activity, SafeTrxActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                startedActivity = true;
            }
        } else if (action == ACTION_LOGOUT) {
            // Logout has two stages. First a yes/no confirmation; then, if a trip is active or
            // pending, a second dialog before that trip is stopped. This branch sets neither flag,
            // and logout is excluded from the closing check, so the current activity stays open
            // here.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.logout)
                    .setMessage(R.string.logoutConfirmationMessage)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // The tracking service is stopped as soon as yes is tapped, before the
                            // trip check or the second dialog.
                            Intent trackTripServiceIntent = new Intent(activity, TrackTripService.class);
                            activity.stopService(trackTripServiceIntent);

                            // Read now, while the user is still set, and captured as final for the
                            // stop task that runs after the second dialog.
                            final String userId = DelphinusApplication.getInstance(context).getUser().getUserId();
                            // With no active or pending trip, the second dialog is skipped and the
                            // session ends straight away.
                            if (tripDAO.getActiveOrPendingTrip() != null) {

                                showDialog(closingActiveTripOnLogoutMessage, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Runs the stop task with the user id and
                                        // loggingOutMessage. All three callbacks, both error forms
                                        // and success, go to the login screen, so logout completes
                                        // whether or not the stop succeeds.
                                        new StopCurrentlyActiveOrPendingTripTask(activity, userId, new PostActionCommand<StopCurrentlyActiveOrPendingTripTask.StopSailPlanResults>() {
                                            @Override
                                            public void onError(String errorMessage) {
                                                goToLoginScreen(activity);
                                            }

                                            @Override
                                            public void onError(HttpStatus statusCode, String errorMessage) {
                                                goToLoginScreen(activity);
                                            }

                                            @Override
                                            public void executeAction(StopCurrentlyActiveOrPendingTripTask.StopSailPlanResults result) {
                                                goToLoginScreen(activity);
                                            }
                                        }, loggingOutMessage).execute();
                                    }
                                }, activity);
                            } else {
                                goToLoginScreen(activity);
                            }
                        }
                    })
                    .create()
                    .show();
        } else if (action == ACTION_TRACK_ONLY) {
            // Track-only opens PerformanceModeActivity with FLAG_ACTIVITY_CLEAR_TOP rather than
            // reorder-to-front, so any screens above an existing instance are finished.
            if (activity.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Intent intent = new Intent(activity, PerformanceModeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                startedActivity = true;
            } else {
                activity.setPendingNavigationAction(ACTION_TRACK_ONLY);
                activity.requestFineLocationPermission();
            }
        } else if (action == ACTION_GROUP_ACTIVITY) {
            if (activity.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Intent intent = new Intent(activity, PerformanceModeActivity.class);
                // Group activity opens the same screen as track-only and differs only by this
                // boolean extra.
                intent.putExtra("safetrx.EXTRA_GROUP_ACTIVITY", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                startedActivity = true;
            } else {
                activity.setPendingNavigationAction(ACTION_GROUP_ACTIVITY);
                activity.requestFineLocationPermission();
            }
        } else if (action == ACTION_EMERGENCY_CALL) {
            if (activity instanceof DelphinusActivity) {
                activity.emergencyCall(null);
            }
        } else if (action == ACTION_MY_PROFILE) {
            // Profile and the other plain screens below use reorder-to-front but leave
            // startedActivity false. Whether the current screen finishes then depends only on the
            // other terms of the closing check.
            if (activity instanceof ProfileActivity) {
                alreadyOnActivity = true;
            } else {
                activity.startActivity(createReorderToFrontActivity(activity, ProfileActivity.class));
            }
        } else if (action == ACTION_EXPLORER) {
            if (activity.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {

                if (!(activity instanceof ExplorerActivity)) {
                    activity.startActivity(createReorderToFrontActivity(activity, ExplorerActivity.class));
                } else {
                    alreadyOnActivity = true;
                }
                // -1 matches no action code, so this clears any pending action once permission is
                // confirmed.
                activity.setPendingNavigationAction(-1);
            } else {
                activity.setPendingNavigationAction(ACTION_EXPLORER);
                activity.requestFineLocationPermission();
            }
        } else if (action == ACTION_NEARBY_INFO) {
            // The current screen is checked before permission, so a user already on nearby
            // information is never asked for permission again.
            if (activity instanceof NearbyInformationActivity) {
                alreadyOnActivity = true;
            } else {

                if (activity.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    activity.startActivity(createReorderToFrontActivity(activity, NearbyInformationActivity.class));
                    activity.setPendingNavigationAction(-1);
                } else {
                    activity.setPendingNavigationAction(ACTION_NEARBY_INFO);
                    activity.requestFineLocationPermission();
                }
            }
        } else if (action == ACTION_MESSAGE_CENTRE) {
            if (activity instanceof MessageCentreListActivity) {
                alreadyOnActivity = true;
            } else {
                activity.startActivity(createReorderToFrontActivity(activity, MessageCentreListActivity.class));
            }
        } else if (action == ACTION_SAFETY_INFO) {
            if (activity instanceof SafetyInformationActivity) {
                alreadyOnActivity = true;
            } else {
                activity.startActivity(createReorderToFrontActivity(activity, SafetyInformationActivity.class));
            }
        } else if (action == ACTION_APPS_AND_INFO) {
            if (activity instanceof AppAndLinksActivity) {
                alreadyOnActivity = true;
            } else {
                activity.startActivity(createReorderToFrontActivity(activity, AppAndLinksActivity.class));
            }
        } else if (action == ACTION_ABOUT) {
            if (activity instanceof AboutActivity) {
                alreadyOnActivity = true;
            } else {
                activity.startActivity(createReorderToFrontActivity(activity, AboutActivity.class));
            }
        } else if (action == ACTION_DONATE) {
            // Both donate modes leave the current screen open, because ACTION_DONATE is one of the
            // closing check's exceptions.
            if (!basicDonateView) {
                activity.startActivity(new Intent(activity, DonateActivity.class));
            } else {
                Uri donateUriValue = Uri.parse(donateUrl);
                Intent donateIntent = new Intent(Intent.ACTION_VIEW, donateUriValue);
                activity.startActivity(donateIntent);
            }
        } else if (action == ACTION_BACK) {
            // getLaunchIntentForPackage returns null when the package named in
            // parentAppPackageName is not installed or has no launcher entry. In that case a fixed
            // market URI is viewed instead.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(activity.getResources().getString(R.string.parentAppPackageName));

            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.dubaipolice.app"));
            }

            // Both intents are started through the stored context rather than the activity, with
            // FLAG_ACTIVITY_CLEAR_TOP added.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else if (action == ACTION_NEIGHBOUR_HELP) {
            // Opens the URL from the neighbourHelpUrl resource in whichever app handles
            // ACTION_VIEW for it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.neighbourHelpUrl))));
        }

        // Close the current screen after starting another one, or when it is not meant to stay open underneath
        if (action != ACTION_LOGOUT && (startedActivity || !(action == ACTION_WEATHER || action == ACTION_EMERGENCY_CALL
                || alreadyOnActivity || action == ACTION_DONATE || activity instanceof TripInProgressActivity
                || activity instanceof SafeTrxActivity
                || (DelphinusApplication.getInstance(context).hasActiveTrackOnlyTrip() && activity instanceof PerformanceModeActivity)))) {

            // Three traces of the check. Profile tapped in AboutActivity starts ProfileActivity
            // with startedActivity false, but no exception holds, so AboutActivity finishes. The
            // same tap in SafeTrxActivity hits that activity's exception, so the home screen stays
            // open underneath. Home tapped in ProfileActivity sets startedActivity, so the profile
            // screen finishes.
            activity.finish();
        }
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target to the top of the
     * task. A new instance is created only if none exists.
     */
    private Intent createReorderToFrontActivity(Context context, Class activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * Click listener that stores one action code and one analytics button name, and passes the tap
     * to the drawer it weakly references.
     */
    private static class LaunchPadActionOnClickListener implements View.OnClickListener {

        private final WeakReference<SafeTrxNavigationDrawer> safeTrxNavigationDrawerWeakReference;
        private final WeakReference<DelphinusActivity> contextWeakReference;
        private final int action;
        private final String flurryBtn;

        public LaunchPadActionOnClickListener(SafeTrxNavigationDrawer safeTrxNavigationDrawer, DelphinusActivity activity, int action, String flurryBtn) {
            this.safeTrxNavigationDrawerWeakReference = new WeakReference<SafeTrxNavigationDrawer>(safeTrxNavigationDrawer);
            this.contextWeakReference = new WeakReference<DelphinusActivity>(activity);
            this.action = action;
            this.flurryBtn = flurryBtn;
        }

        /**
         * Logs the tap with its button name and the activity's current screen before calling
         * doAction, which may finish that activity. Both weak references are read without null
         * checks, so the drawer and activity must still be alive whenever a tap arrives.
         */
        @Override
        public void onClick(View v) {
            FlurryAgentUtils.logEvent(contextWeakReference.get(), flurryBtn, ImmutableMap.<String, String>builder()
                    .put("Action", "Pressed")
                    .put("CurrentScreen", contextWeakReference.get().getFlurryEvent())
                    .build());
            safeTrxNavigationDrawerWeakReference.get().doAction(contextWeakReference.get(), action);
        }
    }

    /**
     * Hides groups one and two, the last group-four divider and logout, and shows the trip group.
     * It is called from setUp and from the trip-started broadcast, and needs the views from setUp.
     */
    public void updateOnStartTrip() {
        navGroupOne.setVisibility(View.GONE);
        navGroupTwo.setVisibility(View.GONE);
        navGroupTripInProgress.setVisibility(View.VISIBLE);
        navGroupFourDividerThree.setVisibility(View.GONE);
        logoutNavOption.setVisibility(View.GONE);
    }

    /**
     * Exact inverse of updateOnStartTrip, called from the trip-stopped broadcast.
     */
    public void updateOnStopTrip() {
        navGroupOne.setVisibility(View.VISIBLE);
        navGroupTwo.setVisibility(View.VISIBLE);
        navGroupTripInProgress.setVisibility(View.GONE);
        navGroupFourDividerThree.setVisibility(View.VISIBLE);
        logoutNavOption.setVisibility(View.VISIBLE);
    }

    /**
     * Unregisters the same three receiver instances that registerBroadcastReceivers created. It
     * must run before destroy, which nulls the start and stop receiver fields.
     */
    public void deregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(startTripBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stopTripBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(accountUpdatedBroadcastReceiver);
    }

    /**
     * Each of these receivers forwards one broadcast to one drawer method. LocalBroadcastManager
     * delivers on the main thread, so the view updates happen there.
     */
    private static class StartTripBroadcastReceiver extends BroadcastReceiver {

        private WeakReference<SafeTrxNavigationDrawer> safeTrxNavigationDrawerWeakReference;

        public StartTripBroadcastReceiver(SafeTrxNavigationDrawer safeTrxNavigationDrawer) {
            this.safeTrxNavigationDrawerWeakReference = new WeakReference<SafeTrxNavigationDrawer>(safeTrxNavigationDrawer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            safeTrxNavigationDrawerWeakReference.get().updateOnStartTrip();
        }
    }

    private static class StopTripBroadcastReceiver extends BroadcastReceiver {

        private WeakReference<SafeTrxNavigationDrawer> safeTrxNavigationDrawerWeakReference;

        public StopTripBroadcastReceiver(SafeTrxNavigationDrawer safeTrxNavigationDrawer) {
            this.safeTrxNavigationDrawerWeakReference = new WeakReference<SafeTrxNavigationDrawer>(safeTrxNavigationDrawer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            safeTrxNavigationDrawerWeakReference.get().updateOnStopTrip();
        }
    }

    private static class AccountUpdatedBroadcastReceiver extends BroadcastReceiver {

        private WeakReference<SafeTrxNavigationDrawer> safeTrxNavigationDrawerWeakReference;

        public AccountUpdatedBroadcastReceiver(SafeTrxNavigationDrawer safeTrxNavigationDrawer) {
            this.safeTrxNavigationDrawerWeakReference = new WeakReference<SafeTrxNavigationDrawer>(safeTrxNavigationDrawer);
        }

        @Override
        public void onReceive(Context originContext, Intent intent) {
            // An account update can change the user's Features, so the whole visibility pass is
            // run again.
            safeTrxNavigationDrawerWeakReference.get().setFeatureVisibility();
        }
    }

    /**
     * Returns true only if the drawer was open at the start edge and a close was requested, so the
     * caller can tell whether anything was closed.
     */
    public boolean closeIfNecessary() {
        boolean closed = false;
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            closed = true;
        }
        return closed;
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and ignores swipe gestures. unlock below
     * restores normal opening.
     */
    public void lock() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlock() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Detaches each click listener from its view, then drops the references to views, the toggle,
     * the start and stop receivers and the DAO. After this, any method that touches those fields
     * throws, so it must be the last call on this drawer.
     */
    public void destroy() {
        navGroupTripInProgress = null;

        // Clearing the listener before nulling the field removes the view's reference to the
        // action listener while the field can still reach the view.
        emergencyCallNavOption.setOnClickListener(null);
        emergencyCallNavOption = null;
        emergencyCallNavOptionGroup = null;

        neighbourHelpNavOption.setOnClickListener(null);
        neighbourHelpNavOption = null;
        neighbourHelpNavOptionGroup = null;

        trackOnlyNavOption.setOnClickListener(null);
        trackOnlyNavOption = null;

        groupActivityNavOption.setOnClickListener(null);
        groupActivityNavOption = null;

        sailPlanNavOption.setOnClickListener(null);
        sailPlanNavOption = null;

        explorerNavOption.setOnClickListener(null);
        explorerNavOption = null;

        weatherNavOption.setOnClickListener(null);
        weatherNavOption = null;

        nearbyInfoNavOption.setOnClickListener(null);
        nearbyInfoNavOption = null;

        safetyInfoNavOption.setOnClickListener(null);
        safetyInfoNavOption = null;

        messageCentreNavOption.setOnClickListener(null);
        messageCentreNavOption = null;

        donateNavOption.setOnClickListener(null);
        donateNavOption = null;

        tripInProgressNavOption.setOnClickListener(null);
        tripInProgressNavOption = null;

        homeNavOption.setOnClickListener(null);
        homeNavOption = null;

        profileNavOption.setOnClickListener(null);
        profileNavOption = null;

        appAndLinksNavOption.setOnClickListener(null);
        appAndLinksNavOption = null;

        aboutNavOption.setOnClickListener(null);
        aboutNavOption = null;

        logoutNavOption.setOnClickListener(null);
        logoutNavOption = null;

        tripInProgressEmergencyCallNavOption.setOnClickListener(null);
        tripInProgressEmergencyCallNavOption = null;

        navGroupOne = null;
        navGroupTwo = null;
        navGroupTwoDividerOne = null;
        navGroupTwoDividerTwo = null;
        navGroupTwoDividerThree = null;

        navGroupThree = null;
        navGroupThreeDividerOne = null;
        navGroupThreeDividerTwo = null;
        navGroupThreeDividerThree = null;

        navGroupFour = null;
        navGroupFourDividerOne = null;

        drawerLayout = null;
        navigationScrollView = null;

        mDrawerToggle = null;
        startTripBroadcastReceiver = null;
        stopTripBroadcastReceiver = null;

        tripDAO = null;
    }
}
