/*
 * Shows an explorer map whose data layers are turned off. The map starts on a default centre from
 * resources, and once a location fix arrives it moves to the device's position. SafeTrxMapLayout
 * is resumed, paused and destroyed along with the activity. When it reports that the map is ready,
 * a SafeTrxLocationClient is connected, and that client asks for one location update. Back presses
 * close the weather panel first, then let the map layout handle them, and only then fall through
 * to the default behaviour.
 */
package ie.velvinor.safetrx.activities;

import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockMapActivity;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.safetrx.widget.SafeTrxMapLayout;

import safetrx.R;

@SuppressWarnings("deprecation")
public class ExplorerActivity extends DelphinusRoboSherlockMapActivity implements SafeTrxMapLayout.SafetrxOnMapReadyListener, Assistable {

	private static final String HELP_SCREEN_EXPLORER = "HELP_SCREEN_EXPLORER"; 
	private SafeTrxMapLayout safeTrxMapLayout;
	/**
	 * Zoom used once the device location is known; defaultMapZoom is used for the initial view
	 * before that.
	 */
	private int mapZoom;
	private double defaultMapLatitude;
	private double defaultMapLongitude;
	private int defaultMapZoom;
	private LinearLayout encWarningContainer;
	private SafeTrxLocationClient safeTrxLocationClient;

	@Override
	protected boolean doOnBackPressed() {
		// Returning true consumes the press; returning false at the end leaves back to the default
		// handling.
		if (weatherPresenter.isVisible()) {
			weatherPresenter.close();
			return true;
		}

		if (safeTrxMapLayout.doOnBackPressed()) {
			return true;
		}
		
		return false;
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// The map layout can still be null if the activity is resumed or paused before doCreate
		// has bound it, hence the checks.
		if(safeTrxMapLayout != null) {
			safeTrxMapLayout.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(safeTrxMapLayout != null) {
			safeTrxMapLayout.pause();
		}
	}

	private void initializeView() {
		safeTrxMapLayout = (SafeTrxMapLayout) findViewById(R.id.safetrxMap);
		encWarningContainer = (LinearLayout) findViewById(R.id.encWarningContainer);
	}

	private void initializeResources() {
		//Note: mapZoom is used when the coordinates are obtained from device's location manager.
		mapZoom = getResources().getInteger(R.integer.inAppMapZoom);
		// defaultMapLatitude and defaultMapLongitude are used as the center when opening map 
		// before the device location is known. 
		defaultMapLatitude = Double.parseDouble(getResources().getString(R.string.defaultMapLatitude));
		// These values come from string resources, so a value that is not a number makes
		// parseDouble or parseInt throw while the activity is being created.
		defaultMapLongitude = Double.parseDouble(getResources().getString(R.string.defaultMapLongitude));
		defaultMapZoom = Integer.parseInt(getResources().getString(R.string.defaultMapZoom));
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_explorer_layout);
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		// Views and resources must be set up first because the calls below use safeTrxMapLayout
		// and the default coordinates read here.
		initializeView();
		initializeResources();		
		weatherPresenter.doOnCreate();
		safeTrxMapLayout.showTapMapInfoPanel();
		safeTrxMapLayout.setCategorySelectorBottomMarginTo(DelphinusApplication.getPixelsFromDp(this, 40.0F));
		
		flurryEvent = "ExplorerMapScreen";		
		this.helpScreenName = HELP_SCREEN_EXPLORER;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		weatherPresenter.detach();
		
		if(safeTrxMapLayout != null) {
			safeTrxMapLayout.destroy();
		}
		// The client is nulled after disconnecting so that it is not disconnected twice.
		if (safeTrxLocationClient != null) {
			safeTrxLocationClient.disconnect();
			safeTrxLocationClient = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		assistant.newScreen(HELP_SCREEN_EXPLORER, this, helpBackground, (rootLayout != null ? rootLayout : viewContainer), false).addSectionString(null,
				R.string.explorer);
		return true;
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		// Data layers are switched off before any camera moves, so this screen shows only the base
		// map.
		safeTrxMapLayout.disableAllDataLayers();

		safeTrxLocationClient = new SafeTrxLocationClient(this);
		
		safeTrxLocationClient.connect(new SafeTrxLocationClient.IOnConnectedAction() {

			@Override
			public void executeAction() {
				final LocationRequest locationRequest = LocationRequest.create();
				
				// With zero intervals and one update, the request returns a single high-accuracy
				// fix as soon as one is available and then stops.
				locationRequest.setInterval(0);
				locationRequest.setFastestInterval(0);
				locationRequest.setNumUpdates(1);			
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

				// The camera moves to the default centre first, so the map shows a fixed area
				// while it waits for the fix.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(defaultMapLatitude, defaultMapLongitude), defaultMapZoom));

				safeTrxLocationClient.requestLocationUpdates(locationRequest, new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						// When the fix arrives, the camera moves again to the device's coordinates
						// at mapZoom.
						googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
								new LatLng(location.getLatitude(), location.getLongitude()), mapZoom));
					}
				});
			}
		});
	}
	
	@SuppressWarnings("unused")
	public void dismissEncWarning(View view) {
		// Hides the warning only while it is visible, so repeated taps do nothing.
		if(encWarningContainer.getVisibility() == View.VISIBLE) {
			encWarningContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean disableDropPinOnLocation() {
		return false;
	}

	@Override
	protected void clearAppAssistant() {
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
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
		//Nothing here yet 
	}
	
	@Override
	public boolean ignoreNullUser() {
		return false;	// we need a user
	}

}
