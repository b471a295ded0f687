/*
 * Drives a distress-call overlay shown over the login activity. The constructor looks up the views
 * and resources, and setUp wires the touch handling and the PanPanDot gesture detector, then fills
 * the three call buttons without a location. When the dot's animation starts, a location client
 * connects and streams fixes that update the coordinate, heading and speed text and resolve the
 * buttons again for that position. When the animation ends, show() reveals the overlay if
 * CALL_PHONE is granted and otherwise asks for it. A button press opens a confirm dialog, and that
 * dialog's call button dials through makeCall once. The animation and connection callbacks hold
 * the presenter through weak references and return early once it has been collected.
 */
package ie.velvinor.delphinus.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.view.PanPanDot;
import ie.velvinor.safetrx.annotation.Nullable;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.model.EmergencyCallDetails;
import ie.velvinor.safetrx.utils.EmergencyCallResolver;
import ie.velvinor.safetrx.utils.SMSClient;

import java.lang.ref.WeakReference;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class PanPanPresenterLogin {


    /**
     * Passes PanPanDot animation events to the presenter: start begins capturing the location, end
     * shows the overlay and logs the overlay view event, and cancel stops location updates. Weak
     * references keep the dot's listener from holding the presenter or the context alive.
     */
    private static final class PanPanDotAnimationListener implements PanPanDot.OnPanPanDotAnimationListener {

        private WeakReference<PanPanPresenterLogin> panPanPresenterWeakReference;
        private WeakReference<Context> contextRef;

        public PanPanDotAnimationListener(PanPanPresenterLogin panPanPresenterLogin, Context context) {
            this.panPanPresenterWeakReference = new WeakReference<PanPanPresenterLogin>(panPanPresenterLogin);
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void onAnimationStart() {
            if (panPanPresenterWeakReference.get() == null) {
                return;
            }
            panPanPresenterWeakReference.get().captureLocation();
        }

        @Override
        public void onAnimationEnd() {
            if (panPanPresenterWeakReference.get() == null) {
                return;
            }
            panPanPresenterWeakReference.get().show();
            FlurryAgentUtils.logViewedActionEvent(contextRef.get(), "DistressCallOverlayScreen");
        }

        @Override
        public void onAnimationCancel() {
            if (panPanPresenterWeakReference.get() == null) {
                return;
            }
            // The client exists only after captureLocation has run. It is detached and
            // disconnected here but kept in the field, so the next captureLocation reuses it and
            // connects again.
            if (panPanPresenterWeakReference.get().safeTrxLocationClient != null) {
                panPanPresenterWeakReference.get().safeTrxLocationClient.detach();
                panPanPresenterWeakReference.get().safeTrxLocationClient.disconnect();
            }
        }

    }

    /**
     * Sends every touch on the view container to onTouchEvent. Returning true marks the event as
     * consumed, so the container's own touch handling does not run.
     */
    private static final class ViewContainerOnTouchListener implements View.OnTouchListener {

        private WeakReference<PanPanPresenterLogin> panPanPresenterWeakReference;

        public ViewContainerOnTouchListener(PanPanPresenterLogin panPanPresenterLogin) {
            panPanPresenterWeakReference = new WeakReference<PanPanPresenterLogin>(panPanPresenterLogin);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            panPanPresenterWeakReference.get().onTouchEvent(event);
            return true;
        }

    }

    /**
     * Runs when the location client connects. It requests high-accuracy updates and, for each fix,
     * stores it on the presenter, writes the latitude and longitude as formatted by decimalToDDM,
     * writes the heading and speed, and then resolves the call buttons for that position.
     */
    private static final class LocationCapturedOnConnectedAction implements SafeTrxLocationClient.IOnConnectedAction {

        private WeakReference<PanPanPresenterLogin> panPanPresenterWeakReference;

        public LocationCapturedOnConnectedAction(PanPanPresenterLogin panPanPresenterLogin) {
            panPanPresenterWeakReference = new WeakReference<PanPanPresenterLogin>(panPanPresenterLogin);
        }

        @Override
        public void executeAction() {

			if (panPanPresenterWeakReference.get() == null) {
				return;
			}

            // Read once into a final local so the anonymous listener below can use it.
            final MapHelper mapHelper = panPanPresenterWeakReference.get().mapHelper;
            
            LocationRequest locationRequest = LocationRequest.create();
            // The interval and the fastest interval are both 30000 ms, so fixes arrive at most
            // once every 30 seconds.
            locationRequest.setInterval(30000); //TODO: agree interval
            locationRequest.setFastestInterval(30000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); //TODO: learn about Heading accuracy
            
            panPanPresenterWeakReference.get().safeTrxLocationClient.requestLocationUpdates(locationRequest, new LocationListener() {
                
                @Override
                public void onLocationChanged(Location location) {
                    panPanPresenterWeakReference.get().location = location;
                    panPanPresenterWeakReference.get().latitudeTextView.setText(mapHelper.decimalToDDM(location.getLatitude(), true));
                    panPanPresenterWeakReference.get().longitudeTextView.setText(mapHelper.decimalToDDM(location.getLongitude(), false));
                    
                    // Bearing and speed are turned into strings before the MapHelper formatting,
                    // and checkForZero then swaps a zero reading for a dash placeholder.
                    String heading = MapHelper.printHeading(String.valueOf(location.getBearing()));
                    heading = checkForZero(heading);
                    
                    String speed = mapHelper.printSpeedShortHand(String.valueOf(location.getSpeed()));
                    speed = checkForZero(speed);
                    
                    panPanPresenterWeakReference.get().headingTextView.setText(heading);
                    panPanPresenterWeakReference.get().speedTextView.setText(speed);

                    // Every fix runs prepareView again with the new position, so the buttons
                    // follow the location when geoBasedEmergencyCall is true.
                    prepareView(panPanPresenterWeakReference.get(), new LatLng(location.getLatitude(), location.getLongitude()), panPanPresenterWeakReference.get().geoBasedEmergencyCall);
                }
            });
        }

        /**
         * Replaces a zero reading with "- - " followed by its unit. Heading matches the exact
         * formatted zero-degree string. Speed checks the first space-separated token against both
         * "0.0" and "0,0", which covers both decimal separators. For example, "0,0 <unit>" becomes
         * "- - <unit>", while "12.5 <unit>" is returned unchanged.
         */
        private static String checkForZero(String strVal){
        	final String[] splitVals = strVal.split( " " );
        	String valToShow = strVal;

        	// zero heading
        	if ( strVal.equals("0\u00b0")){
        		valToShow = "- - \u00b0";
        	}
        	// zero speed
            if( splitVals[0].equals( "0.0" ) || splitVals[0].equals( "0,0" )){
            	valToShow = "- - " + splitVals[1];
            }
            
            return valToShow;
        }
    }

    /**
     * Picks the call details. With geo-based calls on, a null latLng gives resolveWithoutLocation
     * and a position gives resolveForLocation; with them off, fixed details come from resources.
     * All three buttons (emergency, secondary emergency, assistance) are then shown or hidden by
     * the same hasActiveNumbers flag.
     */
    private static void prepareView(PanPanPresenterLogin panPanPresenterLogin, @Nullable LatLng latLng, boolean geoBasedEmergencyCall) {
        EmergencyCallDetails emergencyCallDetails = geoBasedEmergencyCall ? latLng == null ? panPanPresenterLogin.emergencyCallResolver.resolveWithoutLocation() : panPanPresenterLogin.emergencyCallResolver.resolveForLocation(latLng) : EmergencyCallDetails.fromResources(panPanPresenterLogin.activity.get());

        panPanPresenterLogin.setUpButton(panPanPresenterLogin.panPanLayout, R.id.emergencyBtn, R.id.emerSubDesc, emergencyCallDetails.getEmergencyCallTitle(), emergencyCallDetails.getEmergencyCallNumber(), emergencyCallDetails.hasActiveNumbers());
        panPanPresenterLogin.setUpButton(panPanPresenterLogin.panPanLayout, R.id.secondaryEmergencyBtn, R.id.secondaryEmerSubDesc, emergencyCallDetails.getSecondaryEmergencyCallTitle(), emergencyCallDetails.getSecondaryEmergencyCallNumber(), emergencyCallDetails.hasActiveNumbers());
        panPanPresenterLogin.setUpButton(panPanPresenterLogin.panPanLayout, R.id.assistanceBtn, R.id.assistSubDesc, emergencyCallDetails.getAssistanceCallTitle(), emergencyCallDetails.getAssistanceCallNumber(), emergencyCallDetails.hasActiveNumbers());
    }

    /**
     * This and the three text views below are written by the location update listener.
     */
    @Nullable
    private TextView latitudeTextView;

    @Nullable
    private TextView longitudeTextView;

    @Nullable
    private TextView speedTextView;

    @Nullable
    private TextView headingTextView;

    protected SMSClient smsClient;
    /**
     * detach() sets this field itself to null, not just the referent.
     */
    private WeakReference<Activity> activity;
    private ConnectivityManager connectivityManager;
    private GestureDetectorCompat detector;
    @Nullable private PanPanDot panPanDot;
    /**
     * Read from a boolean resource; prepareView uses it to choose between location-based
     * resolution and fixed resource details.
     */
    private boolean geoBasedEmergencyCall;
    @Nullable private ViewGroup viewContainer;
    @Nullable private RelativeLayout panPanLayout;

    private ViewContainerOnTouchListener viewContainerOnTouchListener;

    private EmergencyCallResolver emergencyCallResolver;

    /**
     * Created lazily by captureLocation and reused. It is disconnected by close, by animation
     * cancel, by show when permission is missing, and by detach.
     */
    private SafeTrxLocationClient safeTrxLocationClient;

    /**
     * The latest fix, stored by the update listener.
     */
    private Location location;

    private MapHelper mapHelper;

    /**
     * The activity's current layout must contain R.id.panPan, because panPanLayout is dereferenced
     * right after the views are looked up.
     */
    public PanPanPresenterLogin(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
        this.emergencyCallResolver = EmergencyCallResolver.getInstance(activity);
        initializeView(activity);

        // The photo button is hidden here every time this presenter is built.
        panPanLayout.findViewById(R.id.incidentPhotoButton).setVisibility(View.GONE);

        initializeResources(activity);

        mapHelper = new MapHelper(activity);

    }

    private void initializeView(Activity activity) {
        this.latitudeTextView = (TextView) activity.findViewById(R.id.geoLineOne);
        this.longitudeTextView = (TextView) activity.findViewById(R.id.geoLineTwo);
        this.speedTextView = (TextView) activity.findViewById(R.id.panPanSpeed);
        this.headingTextView = (TextView) activity.findViewById(R.id.panPanHeading);
        viewContainer = (ViewGroup) activity.findViewById(R.id.viewContainer);
        panPanLayout = (RelativeLayout) activity.findViewById(R.id.panPan);
        panPanDot = (PanPanDot) activity.findViewById(R.id.panPanDot);
    }

    private void initializeResources(Activity activity) {
        geoBasedEmergencyCall = activity.getResources().getBoolean(R.bool.geoBasedEmergencyCall);
        connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Call this after the constructor. If the container view was not found, it returns before
     * wiring anything, which leaves detector null so onTouchEvent only handles ACTION_UP.
     */
    public void setUp() {
        if (viewContainer == null) {
            return;
        }
        viewContainerOnTouchListener = new ViewContainerOnTouchListener(this);
        viewContainer.setOnTouchListener(viewContainerOnTouchListener);
        smsClient = SMSClient.getInstance(activity.get());
        // Consuming every touch on the overlay stops it from reaching the views beneath.
        panPanLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The first button state has no location: resolveWithoutLocation in geo mode, resource
        // details otherwise.
        prepareView(this, null, geoBasedEmergencyCall);

        // Runs doOnGlobalLayout once, after the first layout pass when the dot has its size, then
        // removes the listener so later layouts don't repeat it.
        panPanDot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                panPanDot.doOnGlobalLayout();
                removeOnGlobalLayoutListener();
            }

            private void removeOnGlobalLayoutListener() {
                panPanDot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Only when the container sits directly inside a ScrollView does the dot receive the
        // current vertical scroll offset on each scroll change.
        if (viewContainer.getParent() instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) viewContainer.getParent();
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    panPanDot.setYOffset(((ScrollView) viewContainer.getParent()).getScrollY());
                }
            });
        }

        // The dot itself is the gesture listener, and touches reach the detector through
        // onTouchEvent.
        detector = new GestureDetectorCompat(activity.get(), panPanDot);
        detector.setIsLongpressEnabled(true);


        panPanDot.setOnAnimationListener(new PanPanDotAnimationListener(this, activity.get()));
    }

    /**
     * The smsText parameter is the number to dial. Button and description are both hidden when
     * there are no active numbers or the number is empty. Otherwise the click is wired to a
     * confirm dialog, the description shows the title, and both are made visible.
     */
    private void setUpButton(RelativeLayout panPanLayout, int emergencyBtnResId, int descResId, String text, String smsText, boolean hasNumber) {
        if (!hasNumber) {
            panPanLayout.findViewById(emergencyBtnResId).setVisibility(View.GONE);
            panPanLayout.findViewById(descResId).setVisibility(View.GONE);
        } else if(smsText == null || TextUtils.isEmpty(smsText)) {
            panPanLayout.findViewById(emergencyBtnResId).setVisibility(View.GONE);
            panPanLayout.findViewById(descResId).setVisibility(View.GONE);
        } else {
            callNumberOnPress(panPanLayout.findViewById(emergencyBtnResId), smsText, text);
            ((TextView) panPanLayout.findViewById(descResId)).setText(text);
            panPanLayout.findViewById(emergencyBtnResId).setVisibility(View.VISIBLE);
            panPanLayout.findViewById(descResId).setVisibility(View.VISIBLE);

        }
    }

    /**
     * On click, builds a label made of the call label text, ": " and the number, then shows it in
     * a dialog titled with the button text. The dialog can't be dismissed by back or an outside
     * tap, only by Cancel or the one-shot call button.
     */
    private void callNumberOnPress(View view, final String number, final String title) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = new TextView(activity.get().getApplicationContext());
                tv.setText(R.string.callLabel);
                tv.append(": ");
                tv.append(number);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                // setPadding takes pixels, while setTextSize(20) is in scaled pixels.
                tv.setPadding(0,40,0,0);
                tv.setTextSize(20);
                tv.setTextColor(Color.WHITE);

                new AlertDialog.Builder(activity.get())
                        .setView(tv)
                        .setCancelable(false)
                        .setTitle(title)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.callLabel, new OneShotCallNumberClickListener(number)).show();
            }
        });
    }

    /**
     * Makes a phone call after having checked the permission for CALL_PHONE has been granted. If rights are not granted
     * request from user.
     *
     * @param number the phone number to call
     */
    public void makeCall(String number) {
        // Requires the host activity to be a LoginActivity. ACTION_CALL dials straight away rather
        // than opening a dialer, which is why CALL_PHONE is checked first.
        Intent callIntent = new Intent(Intent.ACTION_CALL);

        // The intent is pinned to a system telephony package, chosen by whether the device runs
        // Lollipop or later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            callIntent.setPackage("com.android.server.telecom");
        }else{
            callIntent.setPackage("com.android.phone");
        }
        // For example, number "123" becomes the URI "tel:123".
        callIntent.setData(Uri.parse("tel:" + number));
        // TODO check if permission still granted and act accordingly
        if (((LoginActivity) activity.get()).permissionGranted(Manifest.permission.CALL_PHONE)) {
            // With permission, the call starts and any pending number on the activity is cleared.
            // Without it, the number is stored as pending and the permission is requested with
            // request code 2.
            activity.get().startActivity(callIntent);
            ((LoginActivity) activity.get()).setPendingCallNumber(null);
        } else {
            ((LoginActivity) activity.get()).setPendingCallNumber(number);
            ((LoginActivity) activity.get()).requestPermission(Manifest.permission.CALL_PHONE, 2);
        }
    }

    /**
     * Skips the dot animation but does the same work as its start and end: it starts location
     * capture, logs the overlay view event and calls show().
     */
    public void launchEmergencyCallImmediately() {
        captureLocation();
        FlurryAgentUtils.logViewedActionEvent(activity.get(), "DistressCallOverlayScreen");
        show();
    }

    /**
     * The overlay becomes visible only with CALL_PHONE granted. Otherwise any location client is
     * disconnected and the permission is requested with request code 4 (makeCall uses 2), and the
     * overlay stays hidden.
     */
    public void show() {
        if (((LoginActivity) activity.get()).permissionGranted(Manifest.permission.CALL_PHONE)) {
            panPanLayout.setVisibility(View.VISIBLE);
        } else {
            if (safeTrxLocationClient != null) {
                safeTrxLocationClient.disconnect();
            }
            ((LoginActivity) activity.get()).requestPermission(Manifest.permission.CALL_PHONE, 4);
        }
    }

    /**
     * The first call creates the client with the application context. Every call connects again
     * with a new on-connected action, which starts a fresh update request.
     */
    private void captureLocation() {
        if (safeTrxLocationClient == null) {
            safeTrxLocationClient= new SafeTrxLocationClient(activity.get().getApplicationContext());
        }
        safeTrxLocationClient.connect(new LocationCapturedOnConnectedAction(this));

    }

    /**
     * Events go to the gesture detector once setUp has created it, and an ACTION_UP also reaches
     * the dot while it is visible.
     */
    public void onTouchEvent(MotionEvent event) {
        if (detector != null) {
            detector.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
        	if (panPanDot != null && panPanDot.getVisibility() == View.VISIBLE) {
        		panPanDot.doOnActionUpEvent();
        	} 
        }
    }

    /**
     * Returns false when the overlay layout was never found.
     */
    public boolean isVisible() {
        return panPanLayout != null && panPanLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Has an effect only while the overlay is visible, so a second call does nothing.
     */
    public void close() {
        if (panPanLayout != null && panPanLayout.getVisibility() == View.VISIBLE) {
            panPanLayout.setVisibility(View.GONE);
            safeTrxLocationClient.disconnect();
        }
    }

    /**
     * Call this last, since most other methods dereference activity. It also detaches and
     * disconnects any location client.
     */
    public void detach() {
        this.activity = null;
        if (safeTrxLocationClient != null) {
            safeTrxLocationClient.detach();
            safeTrxLocationClient.disconnect();
        }
    }

    /**
     * Returns false when there is no active network, and true while the active one is connected or
     * connecting.
     */
    protected boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Confirm-button listener that acts only on the first click: the flag is cleared before
     * anything else, so pressing again on the same dialog cannot log or dial a second time.
     */
    private class OneShotCallNumberClickListener implements DialogInterface.OnClickListener {
        private boolean enabled = true;
        private final String number;

        public OneShotCallNumberClickListener(String number) {
            this.number = number;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (enabled) {
                enabled = false;
                dialog.dismiss();

                // The press is logged with the overlay screen name before the call is placed.
                FlurryAgentUtils.logEvent(activity.get(), "EmergencyCallButton", ImmutableMap.<String, String> builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", "DistressCallOverlayScreen")
                        .build());
                enabled = false;

                makeCall(number);
            }
        }
    }

}
