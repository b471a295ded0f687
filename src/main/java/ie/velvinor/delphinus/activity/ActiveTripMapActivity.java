/*
 * Shows the active trip on a map, with a header for the current position and a popup for the
 * current-position marker. doCreate reads the trip id and tracking mode from the launch intent or
 * from the saved bundle, then passes them and the views to one ActiveTripMapPresenter. onMapReady
 * hands that presenter the map layout and draws the trip. Between onResume and onPause a local
 * receiver for "trip_in_progress_report" broadcasts redraws the trip on each one. While the ENC
 * warning panel is visible, action bar taps are refused until dismissEncWarning hides it and
 * records the choice in preferences.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.ui.assistant.Screen;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.view.ActionBarItemOnTapListener;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.widget.SafeTrxMapLayout;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

/**
 * Displays the active trip in map view.
 * 
 * There are 2 launch intents for this Activity. One during normal trip persistence and the other for trip tracking
 * only, in the latter case the tracking mode extra will be true.
 */
public class ActiveTripMapActivity extends DelphinusRoboSherlockMapActivity implements IActiveTripMapView, Assistable, ActionBarItemOnTapListener, SafeTrxMapLayout.SafetrxOnMapReadyListener {

	/**
	 * Key for the help screen in the assistant; displayHelp creates and shows it under this key
	 * and clearAppAssistant removes it by the same key.
	 */
	private static final String HELP_SCREEN_NAME = "activeMapScreen";
	/**
	 * Prefix of the marker snippet set in getInfoContents, giving "currentMarker-" followed by the
	 * popup text.
	 */
	private static final String CURRENTMARKER    = "currentMarker";

	TripDAO tripDAO;
	/**
	 * Filled in doCreate from the intent or the saved bundle and written back in
	 * onSaveInstanceState, so a recreated activity keeps the same trip.
	 */
	String tripId;
	/**
	 * False unless the launch intent or saved bundle says otherwise; true means tracking only, and
	 * hides the start, end and signal help sections.
	 */
	private boolean isTrackingMode;

    ActiveTripMapPresenter activeTripMapPresenter;

	/**
	 * Read from an integer resource in initializeResources and handed to the presenter as its
	 * in-app zoom level.
	 */
	private int mapZoom;

	private AppAssistant assistant;
	private RelativeLayout rootLayout;
	private View encWarningContainer;
	private View helpBackground;

	/**
	 * Created in doCreate and registered only between onResume and onPause.
	 */
	private LocationUpdateReceiver locationUpdateReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private MapHelper mapHelper;
	private SafeTrxMapLayout safeTrxMapLayout;
	AppPreferences prefs;
	String emergencyAlertTripId;

    TextView mapHeaderTitle;
	TextView mapHeaderAddress;
	TextView mapHeaderCoords;
	ImageView pointIcon;

	public ActiveTripMapActivity() {
		// Shared by the ENC check in doCreate and by dismissEncWarning.
		prefs = AppPreferences.getInstance(this);
	}

	private void initializeView() {
		// These lookups only find views once the layout set in doSetContentView is in place.
		pointIcon = (ImageView) this.findViewById(R.id.pointIcon);
		mapHeaderTitle = (TextView)this.findViewById(R.id.mapHeaderTitle);
		mapHeaderAddress = (TextView)this.findViewById(R.id.mapHeaderAddress);
		mapHeaderCoords = (TextView)this.findViewById(R.id.mapHeaderCoords);
		helpBackground = findViewById(R.id.helpBackground);
		rootLayout = (RelativeLayout)this.findViewById(R.id.activeTripMapContainer);
		encWarningContainer = findViewById(R.id.encWarningContainer);
		safeTrxMapLayout = (SafeTrxMapLayout)this.findViewById(R.id.safetrxMap);
	}

	private void initializeResources() {
		mapZoom = this.getResources().getInteger(R.integer.inAppMapZoom);
	}

	@Override
	public void doSetContentView() {
		this.setContentView(R.layout.active_trip_map_layout);
	}

	@Override
	public boolean ignoreNullUser() {
		return false;
	}	

	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();
		initializeResources();
		
		// One object serves as the map-type presenter and the trip presenter, so map type buttons
		// and trip drawing share its state.
		mapTypePresenter = activeTripMapPresenter = new ActiveTripMapPresenter(this, this);
		tripDAO = TripDAO.getInstance(this);

		pointIcon.setImageResource(R.drawable.current_pos_sm);

		safeTrxMapLayout.showTapMapInfoPanel();
		mapHeaderTitle.setText(R.string.currentPositionTitle);

		// A null bundle means a fresh launch, so values come from the intent; a missing tracking
		// extra defaults to false, the sail plan case.
		if (savedInstanceState == null) {
			// Normal launch
			this.tripId = getIntent().getStringExtra("TRIP_ID_EXTRA");
			this.isTrackingMode = getIntent().getBooleanExtra("safetrx.TRACKING_MODE_EXTRA", false);
			// The presenter receives the emergency alert id only on a fresh launch, not when
			// restoring from a bundle.
			if (getIntent().hasExtra("EMERGENCY_ALERT_TRIP_ID_EXTRA")) {
				emergencyAlertTripId = getIntent().getStringExtra("EMERGENCY_ALERT_TRIP_ID_EXTRA");
				activeTripMapPresenter.setEmergencyAlertTripId(emergencyAlertTripId);
			}
			
		} else {
			// Presumably launched by the system after having been destroyed by low memory
			this.tripId = savedInstanceState.getString("TRIP_ID_EXTRA");
			// getBoolean yields false if the key is absent.
			this.isTrackingMode = savedInstanceState.getBoolean("safetrx.TRACKING_MODE_EXTRA");
		}

		// The warning is hidden if it was already accepted, or if TripDAO reports an active trip;
		// only when neither holds does it keep its layout visibility.
		if(prefs.hasAcceptedENCWarning()){
			encWarningContainer.setVisibility(View.GONE);
		}
		else if (tripDAO.getActiveTrip()!=null){
			encWarningContainer.setVisibility(View.GONE);
		}
		// set Flurry event
		if (isTrackingMode) {
			flurryEvent = "TrackOnlyIn-AppMapScreen";
		} else {
			flurryEvent = "SailPlanIn-AppMapScreen";
		}

		// The presenter is set up here, before the map exists; drawing waits for onMapReady.
		activeTripMapPresenter.setTripId(tripId);
		activeTripMapPresenter.setIsTrackingMode(isTrackingMode);
		activeTripMapPresenter.setMapTypeButtons(satTypeBtn, rightMostTypeBtn);
		activeTripMapPresenter.setEncWarningContainer(encWarningContainer);
		safeTrxMapLayout.setInfoWindowAdapter(new ActiveTripMapInfoWindowAdapter(this, activeTripMapPresenter, getLayoutInflater()));
		activeTripMapPresenter.setInAppZoomLevel(mapZoom);
		mapHelper = new MapHelper(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The receiver gets the presenter and the map layout so each broadcast can redraw both.
		locationUpdateReceiver = new LocationUpdateReceiver(activeTripMapPresenter, safeTrxMapLayout);
		// 40 dp turned into pixels for the current screen density.
		safeTrxMapLayout.setCategorySelectorBottomMarginTo(DelphinusApplication.getPixelsFromDp(this, 40f));
		// Read from the intent on every create, restores included, so the map layout gets the
		// emergency id again after recreation; without the extra it is cleared with null.
		if (getIntent().hasExtra("EMERGENCY_ALERT_TRIP_ID_EXTRA")) {
			emergencyAlertTripId = getIntent().getStringExtra("EMERGENCY_ALERT_TRIP_ID_EXTRA");
			safeTrxMapLayout.setEmergencyTripId(emergencyAlertTripId);
		} else {
			safeTrxMapLayout.setEmergencyTripId(null);
		}
		
		initAppAssistant();
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		return true;
	}

	

	@Override
	public void onMapReady (GoogleMap googleMap) {
		// Built here so the listener and the presenter both get the map layout only once it is
		// ready.
		safetrxMapInfoWindowClickListener = new ActiveTripMapOnInfoWindowClickListener(this);
		safeTrxMapLayout.setInfoWindowClickListener(safetrxMapInfoWindowClickListener);
		activeTripMapPresenter.setSafetrxMap(safeTrxMapLayout);
		// First draw of the trip once the map is available.
		activeTripMapPresenter.renderTrip();
	}

	private void initAppAssistant() {
		assistant = DelphinusApplication.getInstance(this).getAssistant();
	}

	private void initHelpScreen(boolean highlight) {
		Screen screen = assistant.newScreen(ActiveTripMapActivity.HELP_SCREEN_NAME, this,
				helpBackground, rootLayout, highlight);

		// The current-position section is always shown; the other three are added only outside
		// tracking mode.
		screen.addSectionWithStringAndImage(null, R.string.inappmap_current, R.drawable.inappmap_current);

		if (!isTrackingMode) {
			screen.addSectionWithStringAndImage(null, R.string.inappmap_start, R.drawable.inappmap_start);
			screen.addSectionWithStringAndImage(null, R.string.inappmap_end, R.drawable.inappmap_end);
			screen.addSectionWithStringAndImage(null, R.string.inappmap_signal, R.drawable.inappmap_signal);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on every resume, which picks up pings saved while the receiver was unregistered.
		activeTripMapPresenter.renderTrip();
		// Null only if doCreate has not assigned it.
		if (localBroadcastManager != null) {
			// Paired with the unregister in onPause, so ping broadcasts reach this screen only
			// while it is in the foreground.
			localBroadcastManager.registerReceiver(locationUpdateReceiver,
					new IntentFilter("trip_in_progress_report"));
		}
		if (safeTrxMapLayout != null) {
			safeTrxMapLayout.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (localBroadcastManager != null) {
			localBroadcastManager.unregisterReceiver(locationUpdateReceiver);
		}
		if (safeTrxMapLayout != null) {
			safeTrxMapLayout.pause();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same keys as the intent extras, so doCreate reads either source under one set of names.
		outState.putString("TRIP_ID_EXTRA", tripId);
		outState.putBoolean("safetrx.TRACKING_MODE_EXTRA", isTrackingMode);
	}

	@Override
	public ProgressDialog getProgressDialog(int resourceId) {
		// Returned unshown; the caller decides when to show and dismiss it.
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(this.getString(resourceId));
		return progressDialog;
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
		// do nothing.
	}

	@Override
	public void handleError() {
		// Not cancelable, so OK is the only way out, and it closes this activity.
		AlertDialog noNetworkDialog = new AlertDialog.Builder(this)
				.setMessage(R.string.loadDataInAppMapErrorMessage)
				.setTitle(R.string.loadDataInAppMapErrorTitle)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ActiveTripMapActivity.this.finish();
					}
				}).setCancelable(false).create();
		noNetworkDialog.show();
	}

	@Override
	public void showNoPingsMessage() {
		// Cancelable and leaves the activity open; the map stays usable with no pings.
		AlertDialog noPingsDialog = new AlertDialog.Builder(this)
				.setMessage(R.string.inAppMapNoPingDataMessage)
				.setTitle(R.string.inAppMapNoPingDataTitle)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		noPingsDialog.show();

	}

	@Override
	public void updateMapHeader(LatLng latLng) {
		// MapHelper fills the address and coordinate views from latLng; the fourth argument is
		// passed as null.
		mapHelper.displayLatLonProperties(latLng, mapHeaderAddress, mapHeaderCoords, null);
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean disableDropPinOnLocation(){
		return false;
	}

	@Override
	public void displayHelp() {
		if (!assistant.isScreenShowing(ActiveTripMapActivity.HELP_SCREEN_NAME)) {
			initHelpScreen(false);
			assistant.show(ActiveTripMapActivity.HELP_SCREEN_NAME);
		}
	}

	@Override
	public boolean onActionBarItemTap() {
		// Only allow the tap once the ENC warning has been hidden
		if (encWarningContainer.getVisibility()==View.GONE){
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected void clearAppAssistant() {
		if (assistant != null) {
			assistant.removeScreen(ActiveTripMapActivity.HELP_SCREEN_NAME);
		}
	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

    @Override
    protected boolean doOnBackPressed(){
		// Back handling is delegated to the map layout, and its answer goes to the base class.
		return safeTrxMapLayout.doOnBackPressed();
    }

    public void dismissEncWarning(View v){
    	// Acts only while visible, so repeat clicks write nothing. It stores a per-trip key, e.g.
    	// tripId "T1" gives "safetrx.PREFS_ENC_WARNING_SHOW_ACTIVE_TRIP_T1", and also sets the
    	// global ENC flag.
    	if (encWarningContainer.getVisibility()==View.VISIBLE){
    		// Store single trip pref
    		AppPreferences.getInstance(this).put("safetrx.PREFS_ENC_WARNING_SHOW_ACTIVE_TRIP_"+tripId, true);
    		// Hide warning
    		encWarningContainer.setVisibility(View.GONE);
			prefs.setENCWarningFlag(true);
    	}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The presenter is detached after the base class teardown, then the map layout is
		// released.
		activeTripMapPresenter.detach(); 
		if (safeTrxMapLayout != null) {
			safeTrxMapLayout.destroy();
		}
	}

	/**
	 * Listens for broadcasts by the Location Service to indicate that a new trip ping has been received and saved to the local database.
	 */
	private static class LocationUpdateReceiver extends BroadcastReceiver {
		/**
		 * The presenter is held weakly so a registered receiver does not keep it alive; the map
		 * layout is held strongly.
		 */
		private WeakReference<ActiveTripMapPresenter> activeTripMapPresenterWeakReference;
		private SafeTrxMapLayout safeTrxMapLayoutReference;

		/* (non javadoc)
		 * the presenter reference is held as a weak reference
		 * @param activeTripMapPresenter The presenter object to be notified when a new ping has been received. 
		 */
		public LocationUpdateReceiver(ActiveTripMapPresenter activeTripMapPresenter, SafeTrxMapLayout safeTrxMapLayoutReference) {
			this.activeTripMapPresenterWeakReference = new WeakReference<ActiveTripMapPresenter>(activeTripMapPresenter);
			this.safeTrxMapLayoutReference = safeTrxMapLayoutReference;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips the redraw once the presenter has been collected; the flag redraw below still
			// runs.
			if(activeTripMapPresenterWeakReference.get() != null){
				activeTripMapPresenterWeakReference.get().renderTrip();
			}
			if(safeTrxMapLayoutReference != null){
				safeTrxMapLayoutReference.reDrawFlagAlpha();
			}
		}
	}

	/**
	 * Builds popup contents only for the marker titled "CURRENT_POSITION", using the presenter's
	 * current ping; any other marker gets null.
	 */
	private static final class ActiveTripMapInfoWindowAdapter implements SafeTrxMapLayout.SafetrxMapInfoWindowAdapter {
		private WeakReference<ActiveTripMapPresenter> activeTripMapPresenterWeakReference;
		private WeakReference<LayoutInflater> layoutInflaterWeakReference;
		private WeakReference<Activity> activityRef;


		public ActiveTripMapInfoWindowAdapter(Activity activity, ActiveTripMapPresenter activeTripMapPresenter, LayoutInflater layoutInflater) {
			this.activeTripMapPresenterWeakReference = new WeakReference<ActiveTripMapPresenter>(activeTripMapPresenter);
			this.layoutInflaterWeakReference = new WeakReference<LayoutInflater>(layoutInflater);
			this.activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public View getInfoContents(Marker marker) {

			View v = null;

			if (marker.getTitle()!=null && marker.getTitle().equals("CURRENT_POSITION")){

				SinglePing ping = activeTripMapPresenterWeakReference.get().getCurrentPositionPing();

				// Inflated with no parent; the map layout places the returned view.
				v = layoutInflaterWeakReference.get().inflate(R.layout.safetrx_map_info_window, null);

				String speed = v.getContext().getString(R.string.ktsUnitLabel);
				// Speed is converted from metres per second to knots and labelled with the knots
				// unit string.
				String infoSpeed = String.format(v.getContext().getString(R.string.infoWindowSpeed), MapHelper.speedMpsToKnots(ping.getSpeed(),speed));
				String infoHeading = String.format(v.getContext().getString(R.string.infoWindowHeading), MapHelper.printHeadingNonNA(ping.getHeading()));
				String infoAccuracy = String.format(v.getContext().getString(R.string.infoWindowAccuracy), MapHelper.printHAcc(ping.getHorizontalAccuracy()));
				
				// Latitude and longitude arrive as strings, are parsed to doubles and are rounded
				// to 5 decimals before formatting.
				String locationDecString = String.format(v.getContext().getString(R.string.groupTrackLocation),
						Double.toString(SafeTrxMapLayout.round(Double.parseDouble(ping.getLatitude()), 5)),
						Double.toString(SafeTrxMapLayout.round(Double.parseDouble(ping.getLongitude()), 5)));
				
			
				// The ping time is expected as "dd/MM/yyyy HH:mm:ss", and only the HH:mm:ss part
				// is shown; if parsing fails, the ParseException is swallowed and time stays an
				// empty string.
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
				Date date = null;
				try {
					date = formatter.parse(ping.getDateTime());
				} catch (ParseException e) {}
				Date dateTime = null;
				if (date!=null){
					dateTime = new Date(date.getTime());
				}
				String time = "";
				if (dateTime!=null){
					time = timeFormatter.format(dateTime);
				}
				String timeString = String.format(v.getContext().getString(R.string.groupTrackLastReported),MapHelper.printDateTime(time));


				TextView title = ((TextView) v.findViewById(R.id.title));
				TextView snippet = ((TextView) v.findViewById(R.id.snippet));
				ImageView chevron = ((ImageView) v.findViewById(R.id.chevron));
				// Five lines joined by newlines: speed, heading, accuracy, location and last
				// reported time.
				String snippetText = infoSpeed+"\n";
				snippetText += infoHeading+"\n";
				snippetText += infoAccuracy+"\n";
				snippetText += locationDecString+"\n";
				snippetText += timeString;

				chevron.setVisibility(View.GONE);
				String userString = "";
				// The title is the signed-in user's full name, or empty when there is no user.
				if (DelphinusApplication.getInstance(v.getContext()).getUser()!=null){
					userString = DelphinusApplication.getInstance(v.getContext()).getUser().getFullUserName();
				}
				title.setText(userString);
				title.setTypeface(null, Typeface.BOLD);
				snippet.setText(snippetText);
				// The same text is also stored on the marker, behind the CURRENTMARKER prefix.
				marker.setSnippet(CURRENTMARKER+"-"+snippetText);


				// Each popup build logs a marker press, tagged with the hosting screen's Flurry
				// event; this casts the view's context to DelphinusActivity.
				FlurryAgentUtils.logEvent(v.getContext(), "MapMarkerButton", ImmutableMap.<String, String>builder()
						.put("Action", "Pressed")
						.put("CurrentScreen",((DelphinusActivity)v.getContext()).getFlurryEvent()).build());	

			}
			return v;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Do nothing. We will use only a customised snippet here.
			return null;
		}
	}

	/**
	 * Hides the map header placeholder when an info window is clicked and shows it again through
	 * showOnBack.
	 */
	private static final class ActiveTripMapOnInfoWindowClickListener implements SafeTrxMapLayout.SafetrxMapInfoWindowClickListener {

		private WeakReference<ActiveTripMapActivity> activeTripMapActivityWeakReference;

		public ActiveTripMapOnInfoWindowClickListener(ActiveTripMapActivity activeTripMapActivity) {
			this.activeTripMapActivityWeakReference = new WeakReference<ActiveTripMapActivity>(
					activeTripMapActivity);
		}

		@Override
		public void showOnBack() {
			// Unlike onInfoWindowClick, this dereferences the activity without a null check.
			activeTripMapActivityWeakReference.get().findViewById(R.id.mapHeaderPlaceholder)
					.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean onInfoWindowClick(Marker marker) {
			if (activeTripMapActivityWeakReference.get() != null) {
				activeTripMapActivityWeakReference.get().findViewById(R.id.mapHeaderPlaceholder)
						.setVisibility(View.GONE);
			}
			// Always returns false, whether or not the activity was still alive.
			return false;
		}
	}
}
