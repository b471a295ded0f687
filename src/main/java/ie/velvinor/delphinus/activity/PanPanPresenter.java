/*
 * Runs an emergency-call overlay inside a host activity: it finds the overlay views, wires touch
 * handling to an animated dot, and fills in call buttons for emergency and assistance numbers.
 * Touches on the container go to a gesture detector backed by the dot. The dot's animation start
 * begins location capture, and its end reveals the overlay. Each location fix updates the
 * coordinate, heading and speed labels and rebuilds the buttons for that position. Pressing a
 * button asks for confirmation, then registers a ping or starts tracking depending on trip state,
 * and finally dials the number. The fix, trip mode and click-time stamps are shared fields read by
 * the call path.
 */
package ie.velvinor.delphinus.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.DelphinusConstants;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.RegisterOneTimePingTask;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.view.PanPanDot;
import ie.velvinor.safetrx.annotation.Nullable;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.model.EmergencyCallDetails;
import ie.velvinor.safetrx.tasks.OutOfTripEmergencyCallTask;
import ie.velvinor.safetrx.utils.EmergencyCallResolver;
import ie.velvinor.safetrx.utils.SMSClient;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class PanPanPresenter {

    /**
     * Touch surface for the whole screen; when null, setUp installs nothing and the overlay stays
     * inert.
     */
    @Nullable
    private ViewGroup viewContainer;

    /**
     * Kept so enable() can reattach the same listener after disable() removed it.
     */
    private ViewContainerOnTouchListener viewContainerOnTouchListener;

    /**
     * Overlay holding the call buttons; its visibility is what isVisible() and close() test.
     */
    @Nullable
    private RelativeLayout panPanLayout;

    /**
     * Serves as the gesture listener for the detector, and its animation callbacks drive location
     * capture and show().
     */
    @Nullable
    private PanPanDot panPanDot;

    @Nullable
    private TextView headingTextView;

    @Nullable
    private TextView latitudeTextView;

    private TextView neighbourHelpDesc;

    private Button neighbourHelpBtn;

    @Nullable
    private TextView longitudeTextView;

    @Nullable
    private TextView speedTextView;

    /**
     * Read by isConnected() for the out-of-trip tracking decision.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Created lazily by captureLocation() and null until then, so every user other than close()
     * checks for null first.
     */
    private SafeTrxLocationClient safeTrxLocationClient;

    /**
     * Null until setUp() runs, which is why onTouchEvent() guards it.
     */
    private GestureDetectorCompat detector;

    private MapHelper mapHelper;

    private boolean btnClicked = false;

    /**
     * Held weakly so the presenter does not keep the activity reachable; detach() replaces the
     * reference itself with null.
     */
    private WeakReference<DelphinusActivity> activity;

    private EmergencyCallResolver emergencyCallResolver;

    /**
     * Chooses in prepareView() between resolving numbers by position and reading them from local
     * resources.
     */
    private boolean geoBasedEmergencyCall;

    /**
     * Passed to every one-time ping; set by setTripMode() and possibly overwritten in the
     * track-only branch of a call click.
     */
    private int tripMode;

    protected SMSClient smsClient;

    private static LocalBroadcastManager broadcastManager;

    /**
     * This field and the two timestamp fields below are refreshed on each call button press and
     * later consumed by the out-of-trip task.
     */
    private String appVersion;

    private Date currentDateTime;

    /**
     * Day/month/year, 24-hour time and zone offset; the fixed English locale keeps the digits
     * independent of the device language.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z", Locale.ENGLISH);

    private String locationDateTime;

    /**
     * Latest fix from location updates; replaced with fixed default coordinates if still null when
     * a call is confirmed.
     */
    private Location location;

    /**
     * Views are looked up here, so the activity's layout must already be inflated or the fields
     * end up null; mapHelper is built last and used only for label formatting.
     */
    public PanPanPresenter(DelphinusActivity activity){
        this.activity = new WeakReference<>(activity);
        emergencyCallResolver = EmergencyCallResolver.getInstance(activity);
        initializeView(activity);
        initializeResources(activity);
        mapHelper = new MapHelper(activity);
    }

    /**
     * Each lookup that finds no matching id leaves its field null, which is why most of these
     * fields are marked nullable.
     */
    private void initializeView(Activity activity){
        latitudeTextView = (TextView) activity.findViewById(R.id.geoLineOne);
        longitudeTextView = (TextView) activity.findViewById(R.id.geoLineTwo);
        speedTextView = (TextView) activity.findViewById(R.id.panPanSpeed);
        headingTextView = (TextView) activity.findViewById(R.id.panPanHeading);
        viewContainer = (ViewGroup) activity.findViewById(R.id.viewContainer);
        panPanLayout = (RelativeLayout) activity.findViewById(R.id.panPan);
        panPanDot = (PanPanDot) activity.findViewById(R.id.panPanDot);
        neighbourHelpBtn = (Button) activity.findViewById(R.id.neighbourHelpBtn);
        neighbourHelpDesc = (TextView) activity.findViewById(R.id.neighbourHelpDesc);
    }

    private void initializeResources(Activity activity) {
        geoBasedEmergencyCall = activity.getResources().getBoolean(R.bool.geoBasedEmergencyCall);
        connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Does nothing unless the user's features include an emergency call entry and the container
     * view exists, so every later touch and animation hook depends on this guard.
     */
    public void setUp() {
        if (DelphinusApplication.getInstance(activity.get()).getUser().getFeatures().getEmergencyCall() != null
                && viewContainer != null) {
            viewContainerOnTouchListener = new ViewContainerOnTouchListener(this);
            viewContainer.setOnTouchListener(viewContainerOnTouchListener);
            smsClient = SMSClient.getInstance(activity.get());
                // Consuming every touch on the overlay keeps presses from reaching the views
                // beneath it while it is shown.
                panPanLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                // No fix exists yet, so geo-based resolution falls back to
                // resolveWithoutLocation() and the buttons get initial numbers.
                prepareView(this, null, geoBasedEmergencyCall);

                // One-shot: the dot's layout hook runs after the first layout pass, then the
                // listener removes itself so later layouts do not repeat it.
                panPanDot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                panPanDot.doOnGlobalLayout();
                                removeOnGlobalLayoutListener();
                            }

                            private void removeOnGlobalLayoutListener() {
                                panPanDot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                );

                // Only a ScrollView parent is followed; the dot receives the current scroll
                // position as its Y offset on each scroll change.
                if (viewContainer.getParent() instanceof ScrollView) {
                    ((ScrollView) viewContainer.getParent()).getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            panPanDot.setYOffset(((ScrollView) viewContainer.getParent()).getScrollY());
                        }
                    });
                }

                // The dot is the detector's listener, so gestures forwarded by onTouchEvent()
                // reach it; long presses are explicitly enabled.
                detector = new GestureDetectorCompat(activity.get(), panPanDot);
                detector.setIsLongpressEnabled(true);
                panPanDot.setOnAnimationListener(new PanPanDotAnimationListener(this, activity.get()));
            }
    }

    public void disable() {
        viewContainer.setOnTouchListener(null);
    }

    public void enable() {
        viewContainer.setOnTouchListener(viewContainerOnTouchListener);
    }

    /**
     * With showButton true, an empty or null number hides the button and its caption, while a
     * present number wires the click, sets the caption to the title and shows both. With
     * showButton false both are hidden unless the feature is the neighbour-help one, which the
     * calls in prepareView never pass.
     */
    private void setUpButton(RelativeLayout panPanLayout, String feature, int button, int subDesc, int buttonType,
                             String title, String message, String number, boolean showButton) {
        if (showButton) {
            if (number == null || TextUtils.isEmpty(number)) {
                panPanLayout.findViewById(button).setVisibility(View.GONE);
                panPanLayout.findViewById(subDesc).setVisibility(View.GONE);
            } else {
                callNumberOnPress(panPanLayout.findViewById(button), number, message, title, buttonType);
                ((TextView)panPanLayout.findViewById(subDesc)).setText(title);
                panPanLayout.findViewById(button).setVisibility(View.VISIBLE);
                panPanLayout.findViewById(subDesc).setVisibility(View.VISIBLE);
            }
        } else {
            if(!feature.equals("NEIGHBOUR_HELP_SERVICE")) {
                panPanLayout.findViewById(button).setVisibility(View.GONE);
                panPanLayout.findViewById(subDesc).setVisibility(View.GONE);
            }
        }
    }

    private void setUpNeighbourHelpButton(RelativeLayout panPanLayout, int button, int subDesc, boolean showButton) {
        if (showButton) {
            activateNeighbourHelpOnPress(panPanLayout.findViewById(button));
            panPanLayout.findViewById(button).setVisibility(View.VISIBLE);
            panPanLayout.findViewById(subDesc).setVisibility(View.VISIBLE);
        } else {
            panPanLayout.findViewById(button).setVisibility(View.GONE);
            panPanLayout.findViewById(subDesc).setVisibility(View.GONE);
        }
    }

    /**
     * Rebinding replaces any earlier listener, so after a new fix the button dials the most
     * recently resolved number.
     */
    private void callNumberOnPress(
            View button, final String number,
            final String message, final String title,
            final int buttonType) {

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Time and version are stamped at press time, before confirmation, so the
                // out-of-trip task reports when the user pressed the button.
                currentDateTime = Calendar.getInstance().getTime();
                locationDateTime = simpleDateFormat.format(currentDateTime);
                appVersion = DelphinusApplication.getVersionName() + "-android";
                // The dialog cannot be dismissed by tapping outside; Cancel only closes it, and
                // each dialog gets a fresh one-shot listener for Call.
                new AlertDialog.Builder(activity.get())
                        .setMessage(message).setCancelable(false)
                        .setTitle(title).setNegativeButton(
                        R.string.cancel,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.callLabel, new OneShotCallNumberClickListener(buttonType, number))
                        .show();
            }
        });
    }

    /**
     * Confirms a call at most once per dialog: the enabled flag ignores repeated positive-button
     * presses on the same dialog.
     */
    private class OneShotCallNumberClickListener implements DialogInterface.OnClickListener {
        private boolean enabled = true;

        private final int callType;
        private final String number;

        public OneShotCallNumberClickListener(int callType, String number) {
            this.callType = callType;
            this.number = number;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (enabled) {
                enabled = false;

                dialog.dismiss();
                // The analytics event records the activity's current screen name and is logged
                // before any ping or dial work starts.
                FlurryAgentUtils.logEvent(activity.get(), "EmergencyCallButton", ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", activity.get().getFlurryEvent()).build());

                enabled = false;

                doClick();
            }
        }

        /**
         * Resolves trip state into a ping, a tracking screen or a no-network dialog, then always
         * dials, whichever branch ran, including when the no-connection dialog appears.
         */
        private void doClick() {
            // Guarantees the ping and out-of-trip task always get a non-null location even when no
            // fix has arrived yet.
            if(location == null){
                location = new Location("Default location");
                location.setLatitude(DelphinusConstants.DEFAULT_LAT);
                location.setLongitude(DelphinusConstants.DEFAULT_LNG);
            }
            AppPreferences prefs = AppPreferences.getInstance(activity.get());
            int frequency = prefs.getInt("safetrx.PREFS_TRACK_ONLY_FREQUENCY");

            if(DelphinusApplication.getInstance(activity.get()).hasActiveTrip()){
                if(DelphinusApplication.getInstance(activity.get()).hasActiveTrackOnlyTrip()) {
                    // A trip already in assistance or emergency mode resets the mode to 0.
                    // Otherwise, with frequency 66 or 100 the mode stays at its previous value
                    // unless the trip is suspended, and with any other frequency it becomes 6666.
                    if (prefs.hasActiveAssistanceTrip() || prefs.hasActiveEmergencyTrip()) {
                        tripMode = 0;
                    } else if (frequency == 66 || frequency == 100) {
                        // trip mode is only changed here when the trip is suspended
                        if (prefs.hasSuspendedTrip())
                            tripMode = 6666;
                    } else {
                        tripMode = 6666;
                    }
                    RegisterOneTimePingTask safeTrxRegisterPing = new RegisterOneTimePingTask(activity.get(),
                            location, tripMode, callType);
                    safeTrxRegisterPing.execute();
                    // Because && binds tighter than ||, this reads (frequency is neither 66 nor
                    // 100) or suspended. For example, frequency 66 with no suspension leaves both
                    // flags untouched, while frequency 30 sets them.
                    if (frequency != 66 &&
                            frequency != 100 ||
                            prefs.hasSuspendedTrip()) {
                        // Exactly one flag ends up true: assistance for an assistance call,
                        // emergency for every other call type.
                        if (callType == PingStateDecorator.ASSISTANCE_CALL) {
                            prefs.setAssistanceTrackingStatus(true);
                            prefs.setEmergencyTrackingStatus(false);
                        } else {
                            prefs.setAssistanceTrackingStatus(false);
                            prefs.setEmergencyTrackingStatus(true);
                        }
                    }
                } else{
                    // An active trip that is not track-only pings with the current tripMode
                    // unchanged.
                    RegisterOneTimePingTask safeTrxRegisterPing = new RegisterOneTimePingTask(activity.get(),
                            location, tripMode, callType);
                    safeTrxRegisterPing.execute();
                }
            }else{

                //out of trip: if allow permission then passively track location
                if (ContextCompat.checkSelfPermission(activity.get(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    //out of trip emergency call location tracking with no permission.
                    OutOfTripEmergencyCallTask task = new OutOfTripEmergencyCallTask(activity.get(), location, appVersion,
                            locationDateTime, callType, number);
                    // Without fine-location permission the report uses the stored or default
                    // location plus the version and time captured at press time.
                    task.execute();
                }else {
                    //check for the network connection
                    if(!isConnected()){
                        showNoConnectionDialog();
                    }else{
                        // track when internet is ON
                        if (callType == 80 ||
                        callType == 16){
                            // Call types 80 and 16 open the tracking screen in emergency mode and
                            // 32 in assistance mode; any other value starts no screen.
                            Intent intent = new Intent(activity.get(), PerformanceModeActivity.class);
                            intent.putExtra("safetrx.EXTRA_EMERGENCY_TRACKING", true);
                            activity.get().startActivity(intent);

                        }
                        else if (callType == 32){
                            Intent intent = new Intent(activity.get(), PerformanceModeActivity.class);
                            intent.putExtra("safetrx.EXTRA_ASSISTANCE_TRACKING", true);
                            activity.get().startActivity(intent);
                        }
                    }
                }
            }
            makeCall(number);
        }
    }

    /**
     * Logs the press, hides the overlay through close() and opens the neighbour-help address from
     * resources with a view intent.
     */
    private void activateNeighbourHelpOnPress(View btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgentUtils.logEvent(activity.get(), "NeighbourHelpButtonDistress", ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", "DistressCallOverlayScreen").build());
                close();
                DelphinusActivity da = activity.get();
                String url =  da.getResources().getString(R.string.neighbourHelpUrl);
                da.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    private void showNoConnectionDialog(){
        new AlertDialog.Builder(activity.get())
                .setMessage(R.string.emergencyTrackingConnectionMessage).setCancelable(false)
                .setTitle(R.string.emergencyTrackingConnectionTitle).setNegativeButton(
                R.string.OK,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The call intent is pinned to the system telecom package on API 21 and later and to the phone
     * package before that. Without CALL_PHONE permission the number goes to the activity's
     * permission request instead; otherwise the call starts and the activity's pending number is
     * cleared.
     */
    public void makeCall(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        if (Build.VERSION.SDK_INT >= 21){
            intent.setPackage("com.android.server.telecom");
        } else {
            intent.setPackage("com.android.phone");
        }
        intent.setData(Uri.parse("tel:" + number));
        if (!activity.get().permissionGranted(Manifest.permission.CALL_PHONE)) {
            activity.get().requestMakeCallPermission(number);
        } else {
            activity.get().startActivity(intent);
            activity.get().setPendingCallNumber(null);
        }
    }

    /**
     * Skips the dot animation, doing the same capture, log and show steps that the animation's
     * start and end callbacks perform.
     */
    public void launchEmergencyCallImmediately() {
        // Reset the GPS location data
        captureLocation();

        FlurryAgentUtils.logViewedActionEvent(activity.get(), "DistressCallOverlayScreen");

        show();
    }

    public void show() {
        // Without emergency-call permission the overlay stays hidden: location updates stop,
        // navigation action 4 is recorded as pending on the activity, and permission is requested.
        if (activity.get().emergencyCallPermissionGranted()) {
            panPanLayout.setVisibility(RelativeLayout.VISIBLE);
        } else {
            if (safeTrxLocationClient != null) {
                safeTrxLocationClient.disconnect();
            }
            activity.get().setPendingNavigationAction(4);
            activity.get().requestEmergencyCallPermission();
        }
    }

    /**
     * Static and given the presenter explicitly, so the location callback can call it through its
     * weak reference. It runs once from setUp() with no location and again for every fix, so the
     * numbers follow the current position.
     */
    private static void prepareView(
            PanPanPresenter presenter,
            LatLng location,
            boolean geoBasedEmergencyCall) {
        EmergencyCallDetails data = null;
        if(geoBasedEmergencyCall){
            if (location == null) {
                data = presenter.emergencyCallResolver.resolveWithoutLocation();
            } else {
                data = presenter.emergencyCallResolver.resolveForLocation(location);
            }
        } else {
            // Local Resources
            data = EmergencyCallDetails.fromResources(presenter.activity.get());
        }

        // The primary button's call type is the bitwise OR of the emergency and land flags; the
        // secondary button uses the emergency flag alone, and all three buttons share
        // hasActiveNumbers() as their visibility switch.
        presenter.setUpButton(presenter.panPanLayout,"EMERGENCY_SERVICE", R.id.emergencyBtn,
                R.id.emerSubDesc, PingStateDecorator.EMERGENCY_CALL | PingStateDecorator.LAND_CALL,
                data.getEmergencyCallTitle(),
                data.getEmergencyCallMessage(), data.getEmergencyCallNumber(),
                data.hasActiveNumbers());
        presenter.setUpButton(presenter.panPanLayout, "EMERGENCY_SERVICE", R.id.secondaryEmergencyBtn,
                R.id.secondaryEmerSubDesc, PingStateDecorator.EMERGENCY_CALL,
                data.getSecondaryEmergencyCallTitle(), data.getSecondaryEmergencyCallMessage(),
                data.getSecondaryEmergencyCallNumber(), data.hasActiveNumbers());
        presenter.setUpButton(presenter.panPanLayout,"ASSISTIVE_SERVICE", R.id.assistanceBtn,
                R.id.assistSubDesc, PingStateDecorator.ASSISTANCE_CALL,
                data.getAssistanceCallTitle(),
                data.getAssistanceCallMessage(), data.getAssistanceCallNumber(),
                data.hasActiveNumbers());
    }

    /**
     * The client is built once from the application context, but a new connect action is
     * registered on every call.
     */
    private void captureLocation() {
        if(safeTrxLocationClient == null){
            safeTrxLocationClient = new SafeTrxLocationClient(activity.get().getApplicationContext());
        }
        safeTrxLocationClient.connect(new LocationCapturedOnConnectedAction(this));
    }

    /**
     * The detector sees every event, while the dot's release hook runs only on ACTION_UP and only
     * when the dot is visible.
     */
    public void onTouchEvent(MotionEvent event) {
        if (detector != null) {
            detector.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP && panPanDot != null && panPanDot.getVisibility() == View.VISIBLE) {
            panPanDot.doOnActionUpEvent();
        }
    }

    public boolean isVisible() {
        return panPanLayout != null && panPanLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when the overlay is absent or already hidden; otherwise hides it and stops
     * location updates.
     */
    public void close() {
        if (panPanLayout != null && panPanLayout.getVisibility() == View.VISIBLE) {
            panPanLayout.setVisibility(View.GONE);
            safeTrxLocationClient.disconnect();
        }
    }

    /**
     * Drops the activity reference and releases the location client.
     */
    public void detach() {
        activity = null;
        if (safeTrxLocationClient != null) {
            safeTrxLocationClient.detach();
            safeTrxLocationClient.disconnect();
        }
    }

    /**
     * Takes effect the next time prepareView() resolves numbers, on setUp() or on the next fix.
     */
    public void setEmergencyCallResolver(EmergencyCallResolver emergencyCallResolver) {
        this.emergencyCallResolver = emergencyCallResolver;
    }

    /**
     * Holds the presenter weakly so the view's listener does not keep it alive; returning true
     * consumes every container touch.
     */
    private static final class ViewContainerOnTouchListener implements View.OnTouchListener {
        private WeakReference<PanPanPresenter> panPanPresenterWeakReference;

        public ViewContainerOnTouchListener(PanPanPresenter panPanPresenter) {
            panPanPresenterWeakReference = new WeakReference<PanPanPresenter>(panPanPresenter);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            panPanPresenterWeakReference.get().onTouchEvent(event);
            return true;
        }
    }

    /**
     * Maps dot animation events onto the presenter: start begins capture, end shows the overlay
     * and logs the view, and cancel releases the location client.
     */
    private static final class PanPanDotAnimationListener implements PanPanDot.OnPanPanDotAnimationListener {
        private WeakReference<PanPanPresenter> panPanPresenterWeakReference;

        private WeakReference<Context> contextRef;

        public PanPanDotAnimationListener(PanPanPresenter panPanPresenter, Context context) {
            panPanPresenterWeakReference = new WeakReference<PanPanPresenter>(panPanPresenter);
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void onAnimationStart() {
            if (panPanPresenterWeakReference.get() != null) {
                panPanPresenterWeakReference.get().captureLocation();
            }
        }

        @Override
        public void onAnimationEnd() {
            if (panPanPresenterWeakReference.get() != null) {
                panPanPresenterWeakReference.get().show();
                FlurryAgentUtils.logViewedActionEvent(contextRef.get(), "DistressCallOverlayScreen");
            }
        }

        @Override
        public void onAnimationCancel() {
            if (panPanPresenterWeakReference.get() != null && panPanPresenterWeakReference.get().safeTrxLocationClient != null) {
                panPanPresenterWeakReference.get().safeTrxLocationClient.detach();
                panPanPresenterWeakReference.get().safeTrxLocationClient.disconnect();
            }
        }
    }

    /**
     * Runs once the location client connects and subscribes to fixes that refresh the overlay.
     */
    private static final class LocationCapturedOnConnectedAction implements SafeTrxLocationClient.IOnConnectedAction {
        private WeakReference<PanPanPresenter> panPanPresenterWeakReference;

        public LocationCapturedOnConnectedAction(PanPanPresenter panPanPresenter) {
            panPanPresenterWeakReference = new WeakReference<PanPanPresenter>(panPanPresenter);
        }

        @Override
        public void executeAction() {
            if (panPanPresenterWeakReference.get() != null) {
                final MapHelper mapHelper = panPanPresenterWeakReference.get().mapHelper;

                // Requests high-accuracy fixes every 30 × 1000 = 30,000 ms, with the same value as
                // the fastest interval.
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setInterval(30 * 1000);
                locationRequest.setFastestInterval(30 * 1000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                panPanPresenterWeakReference.get().safeTrxLocationClient.requestLocationUpdates(
                        locationRequest,
                        new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                // Each fix becomes the presenter's call location and, while an
                                // activity is attached, the activity's last location too.
                                panPanPresenterWeakReference.get().location = location;
                                if(panPanPresenterWeakReference.get().activity != null)
                                    panPanPresenterWeakReference.get().activity.get().setLastLocation(location);
                                panPanPresenterWeakReference.get().latitudeTextView.setText(
                                        mapHelper.decimalToDDM(location.getLatitude(), true));

                                panPanPresenterWeakReference.get().longitudeTextView.setText(
                                        mapHelper.decimalToDDM(location.getLongitude(), false));

                                // Heading and speed are formatted from their float values, then
                                // zero readings are replaced with dashes.
                                String heading = MapHelper.printHeading(String.valueOf(location.getBearing()));
                                heading = checkForZero(heading);
                                String speed = mapHelper.printSpeedShortHand(String.valueOf(location.getSpeed()));
                                speed = checkForZero(speed);

                                panPanPresenterWeakReference.get().headingTextView.setText(heading);
                                panPanPresenterWeakReference.get().speedTextView.setText(speed);

                                // Re-resolves the call numbers for this fix's coordinates,
                                // rebinding all three buttons.
                                prepareView(
                                        panPanPresenterWeakReference.get(),
                                        new LatLng(location.getLatitude(), location.getLongitude()),
                                        panPanPresenterWeakReference.get().geoBasedEmergencyCall);
                            }
                        });
            }
        }

        /**
         * Blanks zero readings. "0°" becomes "- - °" (no space, so the second test fails), "0.0 u"
         * or "0,0 u" becomes "- - u" keeping the unit after the first space, and "12.5 u" comes
         * back unchanged.
         */
        private static String checkForZero(String input){
            String[] info = input.split(" ");
            String output = input;
            if(input.equals("0°")){
                output = "- - °";
            }
            if(info[0].equals("0.0") || info[0].equals("0,0")){
                output = "- - " + info[1];
            }
            return output;
        }

    }

    /**
     * A value set here is used by the next call unless the track-only branch of a confirmed call
     * overwrites it.
     */
    public void setTripMode(int tripMode) {
        this.tripMode = tripMode;
    }

    /**
     * A missing active network counts as offline, and a connection still being set up counts as
     * connected.
     */
    protected boolean isConnected(){
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }
}
