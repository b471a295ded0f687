/*
 * Home launch-pad screen: doCreate finds the views, caches strings, starts the weather and
 * phone-verification presenters, shows or hides launch-pad items from the user's features, and
 * shows the welcome dialog when the installed version code has not been acknowledged. Location
 * flows from onResume, where SafeTrxLocationClient connects;
 * LaunchPadLocationClientOnConnectedAction then requests updates into
 * SafetrxOnLocationChangeListener, and updateCurrentLocation writes the coordinates to the screen.
 * onPause and onDestroy detach and disconnect the client. The nested listeners reach the activity
 * through weak references. welcomeMessageAlertDialog is shared state: once created it stays
 * non-null and stops the background-location dialog for that activity instance.
 */
package ie.velvinor.safetrx.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.activity.IPanPanModeView;
import ie.velvinor.delphinus.activity.ITripModeView;
import ie.velvinor.delphinus.activity.IVerifyPhoneNumberView;
import ie.velvinor.delphinus.activity.VerifyPhoneNumberPresenter;
import ie.velvinor.delphinus.domain.Features;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.ui.assistant.Screen;
import ie.velvinor.delphinus.util.GeneralUtil;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.util.PermissionsUtil;
import ie.velvinor.delphinus.util.SpannableUtils;
import ie.velvinor.delphinus.weather.IWeatherView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class SafeTrxActivity extends DelphinusRoboSherlockActivity implements IWeatherView, IVerifyPhoneNumberView, IPanPanModeView, Assistable {

    /**
     * Key for the launch-pad help screen, used to create it, to check whether it is showing and to
     * show it.
     */
    private static final String HELP_SCREEN_LAUNCH_PAD = "HELP_SCREEN_LAUNCH_PAD";
    /**
     * API level 29 is Android 10; the check in onResume uses a strict greater-than, so API 29
     * skips the background dialog and API 30 gets it.
     */
    private static final int Q_ANDROID_VERSION = 29;

    private RelativeLayout rootLayout;
    private View helpBackground;

    private TextView currentLocationValue;
    private LinearLayout sailAndTrackModeContainer;

    private RelativeLayout explorerLaunchPadItem;

    private RelativeLayout emergencyCallLaunchPadItem;

    private RelativeLayout neighbourHelpLaunchPadItem;

    private RelativeLayout sailPlanLongLaunchPadItem;

    private RelativeLayout trackModeLongLaunchPadItem;
    private SafeTrxLocationClient safeTrxLocationClient;
    private SafetrxOnLocationChangeListener safetrxOnLocationChangeListener;
    private ViewGroup shareLocationContainer;
    private TextView locationServicesDeclaration;
    private Dialog welcomeMessageAlertDialog;
    private AppPreferences prefs;
    private View messageDialogView;
    private String welcomeTextTemplate;
    private String locationDeclarationTitle;
    private String locationDeclarationMessage;
    private String acceptLabel;
    private String cancelLabel;

    private VerifyPhoneNumberPresenter verifyPhoneNumberPresenter;
    /**
     * Set to true before the background-location dialog is shown, so later resumes of the same
     * instance do not show it again; a recreated activity starts at false.
     */
    private Boolean backgroundPermissionDialogShown = false;

    /**
     * findViewById only finds these views once the layout from doSetContentView is in place.
     * initializeShareLocation must run last because it needs shareLocationContainer.
     */
    private void initializeView() {
        helpBackground = findViewById(R.id.helpBackground);
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        currentLocationValue = (TextView)findViewById(R.id.currentLocationValue);
        sailAndTrackModeContainer = (LinearLayout)findViewById(R.id.sailAndTrackModeContainer);
        explorerLaunchPadItem = (RelativeLayout)findViewById(R.id.explorerLaunchPadItem);
        sailPlanLongLaunchPadItem = (RelativeLayout)findViewById(R.id.sailPlanLongLaunchPadItem);
        trackModeLongLaunchPadItem = (RelativeLayout)findViewById(R.id.trackModeLongLaunchPadItem);
        emergencyCallLaunchPadItem = (RelativeLayout)findViewById(R.id.emergencyCallLaunchPadItem);
        neighbourHelpLaunchPadItem = (RelativeLayout)findViewById(R.id.neighbourHelpLaunchPadItem);
        shareLocationContainer = (ViewGroup)findViewById(R.id.shareLocationContainer);
        locationServicesDeclaration = (TextView)findViewById(R.id.locationServicesDeclaration);
        initializeShareLocation();
    }

    /**
     * welcomeTextTemplate is a format string; showUpdateMessageDialog fills it with the app name.
     */
    private void initializeResources() {
        welcomeTextTemplate = getResources().getString(R.string.welcomeBodyMessage);
        locationDeclarationTitle = getResources().getString(R.string.locationServicesDeclarationTitle);
        locationDeclarationMessage = getResources().getString(R.string.locationServicesDeclaration);
        acceptLabel = getResources().getString(R.string.acceptBtnLabel);
        cancelLabel = getResources().getString(R.string.cancelBtnLabel);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.safetrx_activity_layout);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        initializeView();
        initializeResources();
        verifyPhoneNumberPresenter = new VerifyPhoneNumberPresenter(this, this);

        prefs = AppPreferences.getInstance(this);
        // Both tracking flags are cleared every time the home screen is created.
        prefs.setAssistanceTrackingStatus(false);
        prefs.setEmergencyTrackingStatus(false);

        // Inherited event fields for this screen: event HomeScreen with Action Viewed at Depth 0.
        flurryEvent = "HomeScreen";
        flurryParameters = ImmutableMap.<String, String>builder().put("Action", "Viewed").put("Depth", "0").build();

        weatherPresenter.doOnCreate();
        verifyPhoneNumberPresenter.doOnCreate();

        // While verification is needed the nav drawer stays locked;
        // VerifyPhoneTripModeViewCallback unlocks it and removes the verification screen when
        // done.
        if (verifyPhoneNumberPresenter.phoneVerificationRequired()) {
            lockNavDrawer();
            verifyPhoneNumberPresenter.showPhoneVerificationScreen(new VerifyPhoneTripModeViewCallback(verifyPhoneNumberPresenter));
        }
        else {
            verifyPhoneNumberPresenter.remove();
        }

        // Example: with version code 57 and no acknowledgement, the dialog gets message id "57",
        // and Continue stores "MESSAGE_57". A failed package lookup gives 0.
        int version = getVersion();

        if (!prefs.acknowledgedWelcomeForVersion(version)) {
            this.showUpdateMessageDialog(String.valueOf(version));
        }

        assistant = DelphinusApplication.getInstance(this).getAssistant();

        safeTrxLocationClient = new SafeTrxLocationClient(this);
        Features features = DelphinusApplication.getInstance(this).getUser().getFeatures();

        // The combined container is hidden if any of the three features is missing. The long
        // single items below are then shown for whichever of sailing and performance exist.
        // Example: explorer null, sailing and performance present: container gone, explorer item
        // gone, both long items visible. With all three present, the long items keep their layout
        // visibility.
        if (features.getExplorer() == null || features.getSailing() == null || features.getPerformance() == null) {
            sailAndTrackModeContainer.setVisibility(View.GONE);
        }

        if (features.getExplorer() == null) {
            explorerLaunchPadItem.setVisibility(View.GONE);
        }

        if (features.getSailing() != null && sailAndTrackModeContainer.getVisibility() == View.GONE) {
            sailPlanLongLaunchPadItem.setVisibility(View.VISIBLE);
        }

        if (features.getPerformance() != null && sailAndTrackModeContainer.getVisibility() == View.GONE) {
            trackModeLongLaunchPadItem.setVisibility(View.VISIBLE);
        }

        if (features.getEmergencyCall() == null) {
            // INVISIBLE keeps the item's space in the layout, unlike GONE.
            emergencyCallLaunchPadItem.setVisibility(View.INVISIBLE);
        }

        neighbourHelpLaunchPadItem.setVisibility(View.GONE);

        safetrxOnLocationChangeListener = new SafetrxOnLocationChangeListener(this);

        // Permissions are requested at creation only once the welcome has been accepted. Before
        // that, ContinueBtnOnClickListener requests them when the user taps Continue.
        if (requiredPermissionsMissing()) {
            if (prefs.hasAcceptedWelcome()) {
                requestRequiredPermissions();
            }
        }
    }

    /**
     * Runs during view setup and on every resume, so the container follows permission changes made
     * outside the app.
     */
    private void initializeShareLocation() {
        if (locationPermissionGranted()) {
            showShareLocation();
        }
        else {
            hideShareLocation();
        }
    }

    public void showShareLocation() {
        shareLocationContainer.setVisibility(View.VISIBLE);
    }

    public void hideShareLocation() {
        // INVISIBLE rather than GONE, so the surrounding layout does not shift when permission
        // changes.
        shareLocationContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void displayHelp() {
        // The screen is rebuilt each time it is not already showing. It is created hidden and then
        // shown through the assistant.
        if (!assistant.isScreenShowing(HELP_SCREEN_LAUNCH_PAD)) {
            initHelpScreen(false);
            assistant.show(HELP_SCREEN_LAUNCH_PAD);
        }
    }

    private void initHelpScreen(boolean visible) {
        Screen screen = assistant.newScreen(HELP_SCREEN_LAUNCH_PAD, this, helpBackground, rootLayout, visible);
        // Four sections, in this order, each with text and an image and no title.
        screen.addSectionWithStringAndImage(null, R.string.home1, R.drawable.home_1);
        screen.addSectionWithStringAndImage(null, R.string.home2, R.drawable.home_2);
        screen.addSectionWithStringAndImage(null, R.string.home3, R.drawable.home_3);
        screen.addSectionWithStringAndImage(null, R.string.home4, R.drawable.home_4);
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return true;
    }

    private void registerForLocationUpdates() {
        // Without location permission nothing connects, so no updates arrive until a later resume
        // after permission is granted.
        if (locationPermissionGranted()) {
            // Recreates the client if it is null; doCreate normally creates it already.
            if (safeTrxLocationClient == null) {
                safeTrxLocationClient = new SafeTrxLocationClient(this);
            }

            safeTrxLocationClient.connect(new LaunchPadLocationClientOnConnectedAction(this));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        safeTrxLocationClient.detach();
        safeTrxLocationClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after doCreate, so location updates
        // restart after each pause.
        registerForLocationUpdates();
        initializeShareLocation();

        if (Build.VERSION.SDK_INT > Q_ANDROID_VERSION) {
            // Needs all three: not yet shown in this instance, background location not granted,
            // and no welcome dialog ever created here. This avoids stacking a second dialog over
            // the welcome.
            if (!backgroundPermissionDialogShown && !backgroundLocationPermissionGranted() && welcomeMessageAlertDialog == null) {
                backgroundPermissionDialogShown = true;
                showBackgroundPermissionDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        verifyPhoneNumberPresenter.detach();
        weatherPresenter.detach();

        // Clears the label reference after the presenters are detached; updateCurrentLocation
        // writes to this field.
        currentLocationValue = null;
        safeTrxLocationClient.detach();
        safeTrxLocationClient.disconnect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            int index = Arrays.asList(permissions).indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                showShareLocation();
            }
            else {
                hideShareLocation();
            }

            super.onRequestPermissionsResult(requestCode, GeneralUtil.removeByIndex(permissions, index), GeneralUtil.removeByIndex(grantResults, index));
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean doOnBackPressed() {
        // first call weatherpresenter
        // and stop if true:
        boolean drawerToClose = false;
        if (weatherPresenter.isVisible()) {
            weatherPresenter.close();
            drawerToClose = true;
        }
        return drawerToClose;
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Deliberately empty override.
     */
    @Override
    protected void clearAppAssistant() {

    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public boolean doOnNavigationItemSelected(int position, long id) {
        return false;
    }

    @Override
    public void editPhoneNumber(View view) {
        verifyPhoneNumberPresenter.editPhoneNumber();
    }

    @Override
    public void onLayoutPhoneVerificationScreen() {
        // do nothing.
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    public void showTripCreationView(boolean showCreateButton, boolean showTripList) {
        // do nothing.
    }

    @Override
    public void showPhoneNumberRequiredWarning() {
        // do nothing.
    }

    /**
     * Holds the activity only weakly, so a pending location client does not keep a destroyed
     * activity alive. An update that arrives after collection is dropped.
     */
    private static final class SafetrxOnLocationChangeListener implements LocationListener {
        private WeakReference<SafeTrxActivity> safeTrxActivityRef;

        public SafetrxOnLocationChangeListener(SafeTrxActivity safeTrxActivity) {
            this.safeTrxActivityRef = new WeakReference<>(safeTrxActivity);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (safeTrxActivityRef.get() != null) {
                safeTrxActivityRef.get().updateCurrentLocation(location);
            }
        }
    }

    /**
     * Marks the welcome as accepted even if the activity reference has been cleared. Missing
     * permissions are requested without waiting for the result, and in both branches the dialog is
     * then dismissed through onClickContinue.
     */
    private final class ContinueBtnOnClickListener implements View.OnClickListener {

        /**
         * The version string from doCreate; it becomes the acknowledgement key when Continue is
         * tapped.
         */
        private final String messageId;
        private final WeakReference<SafeTrxActivity> safeTrxActivityWeakReference;

        public ContinueBtnOnClickListener(SafeTrxActivity safeTrxActivity, String messageId) {
            this.messageId = messageId;
            this.safeTrxActivityWeakReference = new WeakReference<>(safeTrxActivity);
        }

        @Override
        public void onClick(View view) {
            SafeTrxActivity safeTrxActivity = safeTrxActivityWeakReference.get();
            prefs.setAcceptedWelcome();

            if (safeTrxActivity != null) {
                PermissionsUtil permissionsUtil = new PermissionsUtil();
                if (permissionsUtil.requiredPermissionsMissing(safeTrxActivity)) {
                    permissionsUtil.requestRequiredPermissions(safeTrxActivity);
                    proceedWithAction(safeTrxActivity);
                }
                else {
                    proceedWithAction(safeTrxActivity);
                }
            }
        }

        private void proceedWithAction(final SafeTrxActivity safeTrxActivity) {
            safeTrxActivity.onClickContinue(messageId);
        }
    }

    /**
     * Undoes the lockNavDrawer from doCreate: unlocks the drawer on the presenter's view, cast to
     * DelphinusActivity, then removes the verification screen.
     */
    private static final class VerifyPhoneTripModeViewCallback implements ITripModeView.ITripModeViewCallback {
        private WeakReference<VerifyPhoneNumberPresenter> verifyPhoneNumberPresenterWeakReference;

        public VerifyPhoneTripModeViewCallback(VerifyPhoneNumberPresenter verifyPhoneNumberPresenter) {
            verifyPhoneNumberPresenterWeakReference = new WeakReference<VerifyPhoneNumberPresenter>(verifyPhoneNumberPresenter);
        }

        @Override
        public void doCallback() {
            IVerifyPhoneNumberView view = verifyPhoneNumberPresenterWeakReference.get().getView();
            if (view != null) {
                ((DelphinusActivity) view).unlockNavDrawer();
            }
            verifyPhoneNumberPresenterWeakReference.get().remove();
        }
    }

    /**
     * Opens the privacy charter link in a browser through onClickMessageImage if the activity
     * still exists.
     */
    private static final class MessageImageOnClickListener implements View.OnClickListener {
        private WeakReference<SafeTrxActivity> safeTrxActivityWeakReference;

        public MessageImageOnClickListener(SafeTrxActivity safeTrxActivity) {
            this.safeTrxActivityWeakReference = new WeakReference<>(safeTrxActivity);
        }

        @Override
        public void onClick(View view) {
            if (safeTrxActivityWeakReference.get() != null) {
                safeTrxActivityWeakReference.get().onClickMessageImage();
            }
        }
    }

    /**
     * Runs after the client connects. It asks for high-accuracy updates at a 60000 ms interval
     * (one minute), delivered to the activity's location listener.
     */
    private final static class LaunchPadLocationClientOnConnectedAction implements SafeTrxLocationClient.IOnConnectedAction {
        private WeakReference<SafeTrxActivity> safeTrxActivityRef;

        public LaunchPadLocationClientOnConnectedAction(SafeTrxActivity safeTrxActivity) {
            this.safeTrxActivityRef = new WeakReference<>(safeTrxActivity);
        }

        @Override
        public void executeAction() {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(60000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            safeTrxActivityRef.get().safeTrxLocationClient.requestLocationUpdates(locationRequest, safeTrxActivityRef.get().safetrxOnLocationChangeListener);
        }
    }


    /**
     * welcomeMessageAlertDialog is only dismissed, never nulled, so it keeps blocking the
     * background-location dialog in onResume for this instance.
     */
    private void onClickContinue(String messageId) {
        welcomeMessageAlertDialog.dismiss();
        prefs.setAcknowledgedWelcome("MESSAGE_" + messageId);
    }

    private void onClickMessageImage() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacyCharterLink)));
        startActivity(browserIntent);
    }

    /**
     * The dialog is built once; later calls only re-show it if hidden. It cannot be cancelled, so
     * the Continue button is the only way to close it.
     */
    private void showUpdateMessageDialog(String messageId) {
        if (welcomeMessageAlertDialog == null) {
            this.welcomeMessageAlertDialog = new Dialog(this);
            welcomeMessageAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            welcomeMessageAlertDialog.setCancelable(false);
            welcomeMessageAlertDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.safetrx_bg));
            welcomeMessageAlertDialog.setContentView(R.layout.dynamic_message_dialog);

            TextView welcome = (TextView) welcomeMessageAlertDialog.findViewById(R.id.welcomeBodyMessage);
            // appName is an inherited field and fills the template's placeholder.
            welcome.setText(String.format(welcomeTextTemplate, appName));

            // Each optional step is wrapped separately, so a missing view or non-Spannable text
            // skips only that step and the dialog still opens.
            try {
                SpannableUtils.removeUnderlines((Spannable) ((TextView) welcomeMessageAlertDialog.findViewById(R.id.welcomeBodyMessage)).getText());
            } catch (Exception exception) {
                // ignored, removing the underline is best effort
            }

            try {
                SpannableUtils.removeUnderlines((Spannable) ((TextView) welcomeMessageAlertDialog.findViewById(R.id.welcomeLink)).getText());
            } catch (Exception exception) {
                // ignored, removing the underline is best effort
            }

            try {
                TextView locationDeclaration = (TextView) welcomeMessageAlertDialog.findViewById(R.id.locationServicesDeclaration);
                // Uses the app_name resource here, while the body text uses the inherited appName
                // field.
                locationDeclaration.setText(String.format(getResources().getString(R.string.locationServicesDeclaration), getResources().getString(R.string.app_name)));
            } catch (Exception exception) {
                // ignored, the declaration text is optional
            }

            try {
                TextView locationDeclarationTitle = (TextView) welcomeMessageAlertDialog.findViewById(R.id.locationServicesDeclarationTitle);
                locationDeclarationTitle.setTypeface(null, Typeface.BOLD);
            } catch (Exception exception) {
                // ignored, the declaration title is optional
            }

            Button btn = (Button) welcomeMessageAlertDialog.findViewById(R.id.continueBtn);

            // The click listener is attached after show; until this line runs, the button has no
            // listener.
            welcomeMessageAlertDialog.show();

            btn.setOnClickListener(new ContinueBtnOnClickListener(this, messageId));
        } else if (!welcomeMessageAlertDialog.isShowing()) {
            welcomeMessageAlertDialog.show();
        }
    }

    /**
     * Returns the versionCode from the package manager, or 0 if the package lookup throws
     * NameNotFoundException.
     */
    public int getVersion() {
        int result = 0;
        try {
            result = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
        }

        return result;
    }

    private void updateCurrentLocation(Location location) {
        // Formats latitude and longitude as degrees and decimal minutes, joined by " | ". The
        // boolean tells decimalToDDM which axis it is converting. The fix is also stored through
        // the inherited setLastLocation.
        MapHelper helper = new MapHelper(this);
        currentLocationValue.setText(helper.decimalToDDM(location.getLatitude(), true) + " | " + helper.decimalToDDM(location.getLongitude(), false));
        this.setLastLocation(location);
    }

    private void showBackgroundPermissionDialog() {
        // Cannot be cancelled, so the user must pick a button. The positive button dismisses and
        // then requests background location; the negative button only dismisses. Shown at most
        // once per instance because of backgroundPermissionDialogShown.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.backgroundPermissionMessage)
                .setTitle(R.string.backgroundPermissionTitle)
                .setCancelable(false)
                .setPositiveButton(R.string.editSettingsLabel, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                            requestBackgroundLocationPermission();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                    }
                })
                .create();
        alertDialog.show();
    }
}
