/*
 * Shows a map centred on one position with a fixed marker. doCreate takes default coordinates and
 * zoom from resources and lets intent extras replace the latitude and longitude. When the map
 * layout reports ready, onMapReady turns off all data layers and connects a location client. Only
 * after that client connects does the camera move to the position and the marker get added. The
 * map layout is resumed, paused and destroyed along with the activity, and the location client is
 * disconnected on destroy.
 */
package ie.velvinor.safetrx.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockMapActivity;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.safetrx.widget.SafeTrxMapLayout;

import safetrx.R;

public class ExplorerSelfTestActivity extends DelphinusRoboSherlockMapActivity implements SafeTrxMapLayout.SafetrxOnMapReadyListener, Assistable {

	private static final String HELP_SCREEN_EXPLORER = "HELP_SCREEN_EXPLORER_SELF_TEST";
	
	private SafeTrxMapLayout safeTrxMapLayout;
	private LinearLayout encWarningContainer;
	
	private double mapLatitude;
	private double mapLongitude;
	private int mapZoom;
	
	private SafeTrxLocationClient mLocationClient;
	
	public ExplorerSelfTestActivity() {
		// nothing to do
	}
	
	/**
	 * Returns true when the back press was handled here. An open weather panel is closed first, so
	 * the map layout only sees the press when that panel is hidden.
	 */
	@Override
	protected boolean doOnBackPressed() {
		boolean result = false;
		if (weatherPresenter.isVisible()) {
			weatherPresenter.close();
			result = true;
		} else {
			result = safeTrxMapLayout.doOnBackPressed();
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The layout is looked up in doCreate, so this guard skips the call while the field is
		// still null.
		if (safeTrxMapLayout != null) {
			safeTrxMapLayout.resume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (safeTrxMapLayout != null) {
			safeTrxMapLayout.pause();
		}
	}
	
	private void initializeView() {
		safeTrxMapLayout = (SafeTrxMapLayout) findViewById(R.id.safetrxMap);
		encWarningContainer = (LinearLayout) findViewById(R.id.encWarningContainer);
	}
	
	/**
	 * The default coordinates are kept as string resources and parsed here, so a malformed value
	 * throws NumberFormatException.
	 */
	private void initializeResources() {
		mapZoom = getResources().getInteger(R.integer.inAppMapZoom);
		mapLatitude = Double.parseDouble(getResources().getString(R.string.defaultMapLatitude));
		mapLongitude = Double.parseDouble(getResources().getString(R.string.defaultMapLongitude));
	}
	
	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_explorer_layout);
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();
		initializeResources();
		
		// Each extra is read only when present, so a missing one keeps the resource default and
		// the 0 fallback is never used. This relies on initializeResources running first.
		if (getIntent().hasExtra("SELF_TEST_LAT_EXTRA")) {
			mapLatitude = getIntent().getDoubleExtra("SELF_TEST_LAT_EXTRA", 0);
		}

		if (getIntent().hasExtra("SELF_TEST_LNG_EXTRA")) {
			mapLongitude = getIntent().getDoubleExtra("SELF_TEST_LNG_EXTRA", 0);
		}

		weatherPresenter.doOnCreate();
		
		safeTrxMapLayout.showTapMapInfoPanel();
		safeTrxMapLayout.setCategorySelectorBottomMarginTo(DelphinusApplication.getPixelsFromDp(this, 40));
		flurryEvent = "ExplorerMapSelfTestScreen";
		helpScreenName = HELP_SCREEN_EXPLORER;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client is nulled after disconnecting, so a repeated destroy does not disconnect it
		// twice.
		weatherPresenter.detach();
		if (safeTrxMapLayout != null) {
			safeTrxMapLayout.destroy();
		}
		if (mLocationClient != null) {
			mLocationClient.disconnect();
			mLocationClient = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
		// Nothing to do
	}

	@Override
	protected void clearAppAssistant() {
	}

	@Override
	protected boolean doInitialiseHelpScreen() {

		// The help screen attaches to viewContainer when rootLayout is null.
		assistant.newScreen(HELP_SCREEN_EXPLORER, this, 
				helpBackground, (rootLayout != null ? rootLayout : viewContainer), false)
				.addSectionString(null, R.string.explorer);

		return true;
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
	public boolean ignoreNullUser() {
		return false;
	}

	@Override
	public boolean disableDropPinOnLocation() {
		return false;
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		// When the explorer map layout is created and ready
		
		// Prevent data layers from loading
		safeTrxMapLayout.disableAllDataLayers();
		
        // The latitude, longitude and zoom are read when the action runs, so they hold whatever
        // values doCreate left.
        mLocationClient = new SafeTrxLocationClient(this);
        
        // The camera move and the marker depend on this connection. If it never connects, the map
        // stays at its initial view with no marker.
        mLocationClient.connect(new SafeTrxLocationClient.IOnConnectedAction() {
			@Override
			public void executeAction() {
				// Move camera to zoom level.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						mapLatitude, mapLongitude), mapZoom));
				// Add marker on the map in the given position
				googleMap.addMarker(new MarkerOptions().position(new LatLng(
						mapLatitude, mapLongitude)).draggable(false).icon(
						BitmapDescriptorFactory
								.fromResource(R.drawable.location_icon)));
			}
		});
	}
	
	/**
	 * Hides the warning only while it is visible; calling this again once the warning is gone
	 * changes nothing.
	 */
	public void dismissEncWarning(View view) {
		if (encWarningContainer.getVisibility() == View.VISIBLE) {
			encWarningContainer.setVisibility(View.GONE);
		}
	}
}
