/*
 * Shows the summary of a finished trip on a Google map, with data fields, a share button, a donate
 * option, playback, a rating prompt and help overlays. doCreate binds the views and loads string
 * resources. It reads the trip details from the launch intent on first creation, or from the saved
 * bundle after recreation. It then gives the views and trip data to a presenter chosen by tracking
 * mode. Nothing is drawn until onMapReady hands the map to that presenter and calls
 * renderTripSummary. Button handlers log an analytics event tagged with the current screen name,
 * then defer to the presenter or start another activity.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.view.ActionBarItemOnTapListener;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.safetrx.domain.ReviewStatus;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class TripSummaryActivity extends DelphinusRoboSherlockMapActivity
								 implements 
								 				ActionBarItemOnTapListener,
								 				ITripSummaryView,
								 				Assistable,
								 				OnMapReadyCallback{
	
	// help screen aliases
	private static final String HELP_PERF_TRIP_SCREEN_NAME = "HELP_PERF_TRIP_SCREEN_NAME";
	private static final String HELP_PERF_ANALYTICS_SCREEN_NAME = "HELP_PERF_ANALYTICS_SCREEN_NAME";
	private static final String HELP_ALERT_TRIP_SCREEN_NAME = "HELP_ALERT_TRIP_SCREEN_NAME";
	
	// UI Stuff
	private TypefacedTextView name;
	/**
	 * Label and value views are handed to the presenter in pairs through setDataField1 to
	 * setDataField4, so the presenter decides what each pair shows.
	 */
	private TypefacedTextView dataFieldLabel1;
	private TypefacedTextView dataFieldValue1;
	private TypefacedTextView dataFieldLabel2;
	private TypefacedTextView dataFieldValue2;
	private TypefacedTextView dataFieldLabel3;
	private TypefacedTextView dataFieldValue3;
	private TypefacedTextView dataFieldLabel4; 
	private TypefacedTextView dataFieldValue4;
	private ImageButton shareButton;
	private ImageButton homeButton;
	private ImageButton playButton;
	private View summaryLayout;
	private View playControlsPanel;
	private ImageView playSpeedIndicatorCircle;
	private TypefacedTextView playSpeedIndicator;
	private LinearLayout donateOptionAvailableContainer;
	private ImageButton donateButton;
	private View buttonContainer;
	
	/**
	 * Stays null until onMapReady runs, because the map is obtained asynchronously.
	 */
	private GoogleMap googleMap;
	private View tripSummaryContainer;

	
	/**
	 * Unit labels are read from resources in initializeResources and passed on to the presenter
	 * unchanged.
	 */
	private String nmUnitLabel;
	private String ktsUnitLabel;
		
	// Trip stuff
	private String tripId;
	private String vehicleName;
	/**
	 * Coordinate arrays come from the intent or the saved bundle and are passed to the presenter
	 * as they are, without parsing here.
	 */
	private String[] startPointCoords;
	private String[] endPointCoords;
	private String tripStartDateTime;
	private String tripEndDateTime;
	/**
	 * Used only to build the share URL and to survive recreation; sharing does nothing while it is
	 * null.
	 */
	private String tripToken;
	/**
	 * Passed unparsed to the presenter's fastest-segment setters.
	 */
	private String fastestOneMinIdxs;
	private String fastestFiveMinIdxs;
	
	/**
	 * Set by showHelp to the analytics screen while the play controls are visible, otherwise to
	 * the trip screen.
	 */
	private String helpScreenInEffect;
	
	/**
	 * Compared with the exact string "safetrx.SAFETRX_MODE" to choose the analytics screen name
	 * and the help content, and passed to the presenter factory; any other value, including null,
	 * takes the track-only branch.
	 */
	private String trackingMode;
	
	TripDAO tripDAO;
	
	private boolean pendingPublish;
		
	/**
	 * Read from the intent on every creation, not from the bundle, so the back button finishes the
	 * activity directly when this is true.
	 */
	private boolean startedFromTripHistory;
	
	private AppAssistant appAssistant;
		
	// Presenter 
	private AbstractTripSummaryPresenter tripSummaryPresenter;
	
	/**
	 * Format pattern filled, in order, with the server URL, trip id and trip token in
	 * onClickShare.
	 */
	private String shareUrlTemplate;
	private String safetrxServerUrl;
	/**
	 * Resource flag for donate: true opens the donate URL in a viewer, false starts
	 * DonateActivity.
	 */
	private boolean basicDonateView;
	
	// dialog prompting user to rate app
	private String ratingDialogTitle;
	private String ratingDialogMessage;
	private String googlePlayStoreAppLink;
	
	/**
	 * Map type radio buttons handed to the presenter; the container starts fully transparent and
	 * is moved up in doCreate.
	 */
	protected RadioGroup sailPlanMapTypeBtnContainer;
	protected RadioButton satTypeBtn;
	protected RadioButton rightMostTypeBtn;
	
	/**
	 * Views of the incident photo overlay; while the container is visible, the back button closes
	 * it before doing anything else.
	 */
	private LinearLayout incidentPhotoContainer;
	private WebView incidentPhotoWebView;
	private TextView incidentPhotoDateTime;
	private TextView incidentPhotoLocation;
	private View helpBackground;
	
	/**
	 * Looks up every view in the layout set by doSetContentView; it relies on that content view
	 * already being set, since findViewById returns null otherwise and the later setters would
	 * receive null views.
	 */
	private void initializeView(){
		name = (TypefacedTextView) findViewById( R.id.name );			
		
		dataFieldLabel1 = (TypefacedTextView) findViewById( R.id.dataFieldLabel1 );
		dataFieldValue1 = (TypefacedTextView) findViewById( R.id.dataFieldValue1 );
		
		dataFieldLabel2 = (TypefacedTextView) findViewById( R.id.dataFieldLabel2 );
		dataFieldValue2 = (TypefacedTextView) findViewById( R.id.dataFieldValue2 );
		
		dataFieldLabel3 = (TypefacedTextView) findViewById( R.id.dataFieldLabel3 );
		dataFieldValue3 = ((TypefacedTextView) this.findViewById( R.id.dataFieldValue3 ));
		
		dataFieldLabel4 = ((TypefacedTextView) this.findViewById( R.id.dataFieldLabel4 ));
		dataFieldValue4 = ((TypefacedTextView) this.findViewById( R.id.dataFieldValue4 ));
		
		shareButton = (ImageButton) findViewById( R.id.shareButton );
		
		homeButton = (ImageButton) findViewById( R.id.homeButton );
		
		playButton = (ImageButton) this.findViewById( R.id.playButton );
		
		tripSummaryContainer = this.findViewById( R.id.tripSummaryContainer );
		
		summaryLayout = this.findViewById( R.id.summaryLayout );
		
		playControlsPanel = this.findViewById( R.id.playControlsPanel );
		
		helpBackground = this.findViewById( R.id.helpBackground);
		
		// play control components
		playSpeedIndicatorCircle = (ImageView) this.findViewById( R.id.playSpeedIndicatorCircle );
		playSpeedIndicator = (TypefacedTextView) this.findViewById( R.id.playSpeedIndicator );
		
		donateOptionAvailableContainer = (LinearLayout) this.findViewById(R.id.donateButtonContainer);
		donateButton = (ImageButton) this.findViewById( R.id.donateButton );
		
		buttonContainer = this.findViewById(R.id.buttonContainer);
		
		satTypeBtn = (RadioButton) findViewById(R.id.satTypeBtn);
		rightMostTypeBtn = (RadioButton) findViewById(R.id.rightMostTypeBtn);
		sailPlanMapTypeBtnContainer = (RadioGroup) findViewById(R.id.mapTypeBtnContainer);
		
		incidentPhotoContainer = (LinearLayout) this.findViewById(R.id.incidentPhotoContainer);
		incidentPhotoWebView = (WebView) this.findViewById(R.id.incidentPhotoWebView);
		incidentPhotoDateTime = (TextView) this.findViewById(R.id.incidentPhotoDateTimeTextView);
		incidentPhotoLocation = (TextView) this.findViewById(R.id.incidentPhotoLocationTextView);
	}
	/**
	 * Order matters here: views and resources are bound before the rating strings are formatted
	 * and before anything is given to the presenter. The map is requested early, but its callback
	 * is what triggers rendering, once all presenter setters have run.
	 */
	@Override
	public void doCreate(Bundle savedInstanceState) {
		
		AppPreferences.getInstance(this);
			
		initializeView();
		// Must precede the String.format calls below, which would otherwise receive a null
		// pattern.
		initializeResources();
		tripDAO = TripDAO.getInstance(this);
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.tripMapView);
        // Only registers this activity as the callback; rendering happens later in onMapReady.
        mapFragment.getMapAsync(this);
		
		// Substitutes appName into the resource pattern; both strings are formatted again on every
		// creation from freshly loaded resources.
		ratingDialogTitle = String.format(ratingDialogTitle, appName);
		ratingDialogMessage = String.format(ratingDialogMessage, appName);
		
		ReviewStatus reviewStatus = AppPreferences.getInstance(this).getReviewStatus();
		
		// Dialog.show does not block, so the status is written back on the next line before the
		// user answers; the Yes handler writes it a second time after marking it reviewed.
		if(reviewStatus.isReviewDue()){
			showRatingDialog(reviewStatus);
		}
		
		AppPreferences.getInstance(this).setReviewStatus(reviewStatus);		
		
		// hidden by default
		sailPlanMapTypeBtnContainer.setAlpha(0.0f);
		
		startedFromTripHistory = getIntent().getBooleanExtra("safetrx.FROM_TRIP_HISTORY", false);
		// only retrieve from intent if first creation, otherwise retrieve from bundle
		if(null == savedInstanceState){
			
			
			tripId = getIntent().getStringExtra("TRIP_ID_EXTRA");
			vehicleName = getIntent().getStringExtra("ie.velvinor.delphinus.NAME_EXTRA");
			startPointCoords = getIntent().getStringArrayExtra("safetrx.START_POINT_EXTRA");
			endPointCoords = getIntent().getStringArrayExtra("safetrx.END_POINT_EXTRA");
			tripStartDateTime = getIntent().getStringExtra("safetrx.TRIP_START_TIME_EXTRA");
			tripEndDateTime = getIntent().getStringExtra("safetrx.TRIP_END_TIME_EXTRA");
			tripToken = getIntent().getStringExtra("safetrx.TRIP_TOKEN_EXTRA");
			trackingMode = getIntent().getStringExtra("safetrx.TRACKING_MODE_EXTRA");
			fastestOneMinIdxs = getIntent().getStringExtra("safetrx.TRIP_FASTEST_ONE_MIN_EXTRA");
			fastestFiveMinIdxs = getIntent().getStringExtra("safetrx.TRIP_FASTEST_FIVE_MIN_EXTRA");
		
		}
		else{
			tripId = savedInstanceState.getString("TRIP_ID_EXTRA");
			vehicleName = savedInstanceState.getString("ie.velvinor.delphinus.NAME_EXTRA");
			startPointCoords = savedInstanceState.getStringArray("safetrx.START_POINT_EXTRA");
			tripStartDateTime = savedInstanceState.getString("safetrx.TRIP_START_TIME_EXTRA");
			tripEndDateTime = savedInstanceState.getString("safetrx.TRIP_END_TIME_EXTRA");
			tripToken = savedInstanceState.getString("safetrx.TRIP_TOKEN_EXTRA");
			endPointCoords = savedInstanceState.getStringArray("safetrx.END_POINT_EXTRA");
			trackingMode = savedInstanceState.getString("safetrx.TRACKING_MODE_EXTRA");
			fastestOneMinIdxs = savedInstanceState.getString("safetrx.TRIP_FASTEST_ONE_MIN_EXTRA");
			fastestFiveMinIdxs = savedInstanceState.getString("safetrx.TRIP_FASTEST_FIVE_MIN_EXTRA");
		}
		
		// Screen name attached to every analytics event this activity logs.
		if("safetrx.SAFETRX_MODE".equals(trackingMode)){
			flurryEvent = "SailPlanCompleteTripSummaryScreen";
		}
		else{
			flurryEvent = "TrackOnlyCompleteTripSummaryScreen";
		}
				
		// Presenter type depends on trackingMode; the same object also serves as mapTypePresenter.
		tripSummaryPresenter = AbstractTripSummaryPresenter.newInstance(this, this, trackingMode);

		mapTypePresenter = tripSummaryPresenter;
		
		helpScreenInEffect = HELP_PERF_TRIP_SCREEN_NAME;
		
		// The donate container is shown only when the user's features carry an SMS donate entry.
		// The flag and container then go to the presenter through casts that require the factory
		// to have returned a PerformanceTripSummaryPresenter.
		boolean donateAvailable = false;
		if(DelphinusApplication.getInstance(this).getUser().getFeatures().getSmsDonate() != null){
			donateOptionAvailableContainer.setVisibility(View.VISIBLE);
			donateAvailable = true;
		}
		else{
			donateOptionAvailableContainer.setVisibility(View.GONE);
		}
		
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setDonateContainer(donateOptionAvailableContainer);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setDonateAvailable(donateAvailable);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setFastestOneMinSegmentIdxs(fastestOneMinIdxs);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setFastestFiveMinSegmentIdxs(fastestFiveMinIdxs);
		
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setDoneButton(homeButton);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setDoneButtonContainer(buttonContainer);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setDonateBtn(donateButton);
		
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setShareButton(shareButton);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setTripAnalyticsButton(playButton);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setSummaryContainer(summaryLayout);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setTripSummaryContainer(tripSummaryContainer);
		
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setPlayControlsPanel(playControlsPanel);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setPlaySpeedIndicator(playSpeedIndicator);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setPlaySpeedIndicatorCircle(playSpeedIndicatorCircle);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setMapTypeBtnContainer(sailPlanMapTypeBtnContainer);
		
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setIncidentPhotoContainer(incidentPhotoContainer);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setIncidentPhotoWebView(incidentPhotoWebView);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setIncidentPhotoDateTime(incidentPhotoDateTime);
		((PerformanceTripSummaryPresenter) tripSummaryPresenter).setIncidentPhotoLocation(incidentPhotoLocation);
		
		// getSize fills the point with the display width and height in pixels, which are given to
		// the presenter.
		Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    
	    ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setScreenWidth(size.x);
	    ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setScreenHeight(size.y);

		// Raises the map type buttons by 75 dp converted to pixels; with a display density of 2.0
		// that is 150 px above the current Y.
		sailPlanMapTypeBtnContainer.setY(sailPlanMapTypeBtnContainer.getY() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()));
			
		// Trip data, DAO and views are set on the presenter here, before any rendering, because
		// renderTripSummary is only called once the map is ready.
		tripSummaryPresenter.setMapTypeButtons(satTypeBtn, rightMostTypeBtn);
		tripSummaryPresenter.setTripId(tripId);
		tripSummaryPresenter.setVehicleName(vehicleName);
		
		tripSummaryPresenter.setTripStartDateTime(tripStartDateTime);		
		tripSummaryPresenter.setTripEndDateTime(tripEndDateTime);
		tripSummaryPresenter.setTripDao(tripDAO);				
		tripSummaryPresenter.setDataField1(dataFieldLabel1, dataFieldValue1);
		tripSummaryPresenter.setDataField2(dataFieldLabel2, dataFieldValue2);
				
		tripSummaryPresenter.setNameView(name);																				
				
		tripSummaryPresenter.setDataField3(dataFieldLabel3, dataFieldValue3);
				
		tripSummaryPresenter.setDataField4(dataFieldLabel4, dataFieldValue4);						
						
		tripSummaryPresenter.setNMUnitsLabel(nmUnitLabel);
		tripSummaryPresenter.setKtsUnitLabel(ktsUnitLabel);
		tripSummaryPresenter.setStartPointCoords(startPointCoords);
		tripSummaryPresenter.setEndPointCoords(endPointCoords);

		// Assigned last; clearAppAssistant checks it for null, while the help methods use it
		// directly.
		appAssistant = DelphinusApplication.getInstance(this).getAssistant();		
	}
	

	/**
	 * Loads every string and flag resource this activity formats or compares later; the rating
	 * title and message stay unformatted until doCreate formats them.
	 */
	private void initializeResources(){
		nmUnitLabel = getResources().getString(R.string.nmUnitLabel);
		ktsUnitLabel = getResources().getString(R.string.ktsUnitLabel);
		
		basicDonateView = getResources().getBoolean(R.bool.basicDonateView);
		
		shareUrlTemplate = getResources().getString(R.string.shareTripUrl);
		
		safetrxServerUrl = getResources().getString(R.string.safetrxServerUrl);
		ratingDialogTitle = getResources().getString(R.string.ratingDialogTitle);
		ratingDialogMessage = getResources().getString(R.string.ratingDialogMessage);
		googlePlayStoreAppLink = getResources().getString(R.string.googlePlayStoreAppLink);
	}
	
	
	/**
	 * Stores the map, gives it to the presenter and renders the summary before adjusting map
	 * settings. Zoom controls are turned off; location permission is requested when it has not
	 * been granted.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		
		tripSummaryPresenter.setGoogleMap(googleMap);
		tripSummaryPresenter.renderTripSummary();
		
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		
		if(locationPermissionGranted()){
			googleMap.setMyLocationEnabled(false);
		}
		else{
			requestFineLocationPermission();
		}
		
		// setMapType applies the chosen map type first, so checkMapType receives the type the map
		// actually ended up with.
		setMapType(googleMap); 
		tripSummaryPresenter.checkMapType(googleMap.getMapType());
	}

	/**
	 * Detaches the presenter after the base teardown so it no longer refers to this activity's
	 * views.
	 */
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		tripSummaryPresenter.detach();
		
	}
	
	/**
	 * Removes all three help screens from the shared assistant; nothing happens when the assistant
	 * was never obtained.
	 */
	@Override
	protected void clearAppAssistant(){
		
		if (null != appAssistant) { 
			appAssistant.removeScreen(HELP_PERF_ANALYTICS_SCREEN_NAME);
			appAssistant.removeScreen(HELP_PERF_TRIP_SCREEN_NAME);
			appAssistant.removeScreen(HELP_ALERT_TRIP_SCREEN_NAME);
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
	}	
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
	}		
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		super.onActivityResult(requestCode, resultCode, intent);
				
	}
	
	@Override
	protected boolean doInitialiseHelpScreen(){
		
		return true;
	}
	
	/**
	 * Uses the same keys as the launch intent extras, so doCreate reads either source with
	 * identical names; startedFromTripHistory is not saved because it is always reread from the
	 * intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		outState.putString("TRIP_ID_EXTRA", tripId);
		outState.putString("ie.velvinor.delphinus.NAME_EXTRA", vehicleName);
		outState.putStringArray("safetrx.START_POINT_EXTRA", startPointCoords);
		outState.putStringArray("safetrx.END_POINT_EXTRA", endPointCoords);
		outState.putString("safetrx.TRIP_START_TIME_EXTRA", tripStartDateTime);
		outState.putString("safetrx.TRIP_END_TIME_EXTRA", tripEndDateTime);
		outState.putString("safetrx.TRIP_TOKEN_EXTRA", tripToken);
		outState.putString("safetrx.TRACKING_MODE_EXTRA", trackingMode);
		outState.putString("safetrx.TRIP_FASTEST_ONE_MIN_EXTRA", fastestOneMinIdxs);
		outState.putString("safetrx.TRIP_FASTEST_FIVE_MIN_EXTRA", fastestFiveMinIdxs);
	}	
	
	/**
	 * Shows a non-cancelable error dialog; OK calls onClickOk(null), so an error leaves the screen
	 * the same way as pressing Done, including its analytics event.
	 */
	@Override
	public void handleError() {			
								
		AlertDialog dialog = new AlertDialog.Builder(this).
						   		setMessage(R.string.loadDataInAppMapErrorMessage).
						   		setTitle(R.string.loadDataInAppMapErrorTitle).
						   		setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										onClickOk(null);
									}
									
								}).
								setCancelable(false).
								create();		
		
		dialog.show();						
		
	}
	
	/**
	 * Unlike the error dialog, this one can be cancelled, and OK only dismisses it, leaving the
	 * screen open.
	 */
	@Override
	public void showNoPingsMessage() {
		
		AlertDialog dialog = new AlertDialog.Builder(this).
				setMessage(R.string.inAppMapNoPingDataMessage).
				setTitle(R.string.inAppMapNoPingDataTitle).
				setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();							
					}
					
				}).
				create();		
		dialog.show();
	}
	
	@Override
	public void handleNothingToShare() {
		
	}
	
	
	/**
	 * Yes opens the store and records the review as done; No only dismisses, so the stored status
	 * stays as written in doCreate.
	 */
	public void showRatingDialog(final ReviewStatus reviewStatus){
		
		AlertDialog dialog = new AlertDialog.Builder(this).
			   		setTitle(ratingDialogTitle).
			   		setMessage(ratingDialogMessage).
			   		setCancelable(false).
			   		setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						
							launchMarket();	
							reviewStatus.setHasReviewed(true);
							AppPreferences.getInstance(TripSummaryActivity.this).setReviewStatus(reviewStatus);
							dialog.dismiss();
						}
						
					}).
					setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).
					create();		

		dialog.show();		
		
	}
	
	/**
	 * Opens the store link with ACTION_VIEW; when no app can handle it, a toast is shown instead
	 * of the activity crashing.
	 */
	private void launchMarket() {
	    Uri uri = Uri.parse(googlePlayStoreAppLink);
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	        startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
	    }
	}
	
		
	/**
	 * Builds but does not show the dialog; the caller decides when to show and dismiss it.
	 */
	@Override
	public ProgressDialog getProgressDialog(int message) {
		ProgressDialog progressDialog = new ProgressDialog(TripSummaryActivity.this);
		progressDialog.setMessage(getString(message));
		return progressDialog;
	}

	
    /**
     * Logs the Done press with the current screen name, then lets the presenter decide where to go
     * next; it is also reached from handleError with a null view.
     */
    public void onClickOk(View v) {
    	
    	FlurryAgentUtils.logEvent(this, 
	                 "DoneButton", 
	                 ImmutableMap.<String, String>builder().
	                 put("Action", "Pressed").
	                 put("CurrentScreen", flurryEvent).
	                 build());
    	tripSummaryPresenter.onOkClicked();
    }
    
    /**
     * Logs the press, then, depending on basicDonateView, either opens the donate URL with
     * ACTION_VIEW or starts DonateActivity.
     */
    public void donate(View v){
    	
    	FlurryAgentUtils.logEvent(this, 
                "DonateButton", 
                ImmutableMap.<String, String>builder().
                put("Action", "Pressed").
                put("CurrentScreen", flurryEvent).
                build());
    	
    	if(basicDonateView){
    		
    		Uri uri = Uri.parse(getString(R.string.donateUrl));			    	
        	startActivity(new Intent(Intent.ACTION_VIEW, uri));
    	}
    	else{
    		Intent intent = new Intent(this, DonateActivity.class);
    		startActivity(intent);
    	}
    }
	
    
    /**
     * Sharing needs both tripId and tripToken; if either is null, nothing is shared and no event
     * is logged. The URL fills the template, the message wraps the URL, and a system chooser
     * offers the text/plain intent.
     */
    public void onClickShare(View v){
    	
    	if(null != tripId && null != tripToken){
    		
    		String url = String.format(shareUrlTemplate, 
    								   safetrxServerUrl,
    								   tripId,
    								   tripToken);
    		
    		String message = String.format(shareTripFromSummaryMessage, url);
    		
			Intent sendIntent = new Intent();
		    sendIntent.setAction(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		    startActivity(Intent.createChooser(sendIntent, null));
		    
		    FlurryAgentUtils.logEvent(this, 
	                 "ShareCompletedTripButton", 
	                 ImmutableMap.<String, String>builder().
	                 put("Action", "Pressed").
	                 put("CurrentScreen", flurryEvent).
	                 build());
    	}
    }

	@Override
	public boolean ignoreNullUser() {
		
		return false;
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {}

	@Override
	public boolean onActionBarItemTap() {
		return true;
	}

	/**
	 * Same result as the Done button but without logging an analytics event.
	 */
	@Override
	public void goToTripCreationScreen() {
		tripSummaryPresenter.onOkClicked();
	}

	/**
	 * Shows help only when the assistant reports the analytics help screen is due; showHelp then
	 * picks the screen from the play panel's visibility.
	 */
	@Override
	public void showAnalyticsHelpIfRequired() {
		
		if (appAssistant.needsToShowHelpFor(this, HELP_PERF_ANALYTICS_SCREEN_NAME)){
			
			showHelp(false);
		}
	}

	/**
	 * Returns true when the press is handled here. An open incident photo closes first and its web
	 * history is cleared. A trip opened from history finishes; otherwise the presenter decides and
	 * its return value is passed through.
	 */
	@Override
	public boolean doOnBackPressed() {
		
		if(incidentPhotoContainer.getVisibility() == View.VISIBLE){
			incidentPhotoContainer.setVisibility(View.GONE);
			incidentPhotoWebView.clearHistory();
		}
		else if(startedFromTripHistory){
			finish();
		}
		else{
		 return tripSummaryPresenter.handleOnBackPressed();
		}
		return true;
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.trip_summary_layout);
	}

	/**
	 * Logs the playback press with the current screen name, then asks the presenter to start trip
	 * analytics.
	 */
	public void launchTripAnalytics(View v){
		
		FlurryAgentUtils.logEvent(this, 
                "PlaybackButton", 
                ImmutableMap.<String, String>builder().
                put("Action", "Pressed").
                put("CurrentScreen", flurryEvent).
                build());
		
		tripSummaryPresenter.launchTripAnalytics();		
	}
	
	@Override
	public void displayHelp() {
		
		showHelp(false);
	}

	/**
	 * Chooses the analytics help while the play controls are visible, otherwise the trip help, and
	 * does nothing if that screen is already showing.
	 */
	private void showHelp(boolean showCloseButton) {
		
		if(playControlsPanel.getVisibility() == View.VISIBLE){
			helpScreenInEffect = HELP_PERF_ANALYTICS_SCREEN_NAME;
		}
		else{
			helpScreenInEffect = HELP_PERF_TRIP_SCREEN_NAME;
		}
		
		if(!appAssistant.isScreenShowing(helpScreenInEffect)){
			
			// Only the trip help screen is built here, just before it is shown; the analytics
			// screen is shown under its name without being prepared in this method.
			if(!HELP_PERF_ANALYTICS_SCREEN_NAME.equals(helpScreenInEffect)){
				preparePerfHelpLayout(showCloseButton);	
			}
			
			appAssistant.show(helpScreenInEffect);
		}		
	}
	
	/**
	 * Registers the trip help screen over tripSummaryContainer, which is cast to RelativeLayout.
	 * Its single section shows the alert-tracking text and image in SafeTrx mode and the
	 * performance summary text and image otherwise.
	 */
	private void preparePerfHelpLayout(boolean showCloseButton){
		
    	boolean safetrxMode = "safetrx.SAFETRX_MODE".equals(trackingMode);
    	
    	appAssistant.
    		newScreen(HELP_PERF_TRIP_SCREEN_NAME, this, helpBackground, (RelativeLayout) tripSummaryContainer, showCloseButton).
    			addSectionWithStringAndImage(null, 
    		    		  safetrxMode ? R.string.alert_track : R.string.per_summary,
    		    		  safetrxMode ? R.drawable.alert_track : R.drawable.per_summary);
	}
	
	public void dismissEncWarning(View v){}
	
}
