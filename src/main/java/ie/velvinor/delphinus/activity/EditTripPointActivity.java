package ie.velvinor.delphinus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.safetrx.widget.SafeTrxMapLayout;

import java.lang.ref.WeakReference;

import safetrx.R;

/**
 * Moves one point of the trip in progress, for TripReviewActivity. The point comes in the
 * "waypoint" or the "endpoint" extra, and the key says which of the two it is. A long press on the
 * map moves it, as on the trip creation map. Saving a moved point returns result code 1 with
 * "newPoints" = {latitude, longitude}; cancelling, or saving an unmoved point, returns nothing.
 */
public class EditTripPointActivity extends DelphinusRoboSherlockMapActivity implements SafeTrxMapLayout.SafetrxOnMapReadyListener {

    private SafeTrxMapLayout safeTrxMapLayout;
    private TextView longPressPrompt;
    private TextView addressTextView;
    private TextView coordinatesTextView;

    private boolean editWaypoint;
    private TripPoint tripPoint;
    private Marker pointMarker;
    /**
     * Null until a long press has moved the point.
     */
    private LatLng newPoint;
    private MapHelper mapHelper;
    private int mapZoom;

    private void initializeView() {
        safeTrxMapLayout = (SafeTrxMapLayout) findViewById(R.id.safetrxMap);
        longPressPrompt = (TextView) findViewById(R.id.editTripPointPrompt);
        addressTextView = (TextView) findViewById(R.id.editTripPointAddress);
        coordinatesTextView = (TextView) findViewById(R.id.editTripPointCoordinates);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_edit_trip_point);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        initializeView();
        this.flurryEvent = "EditTripEndPointScreen";

        mapHelper = new MapHelper(this);
        mapZoom = getResources().getInteger(R.integer.inAppMapZoom);

        editWaypoint = getIntent().hasExtra("waypoint");
        tripPoint = (TripPoint) getIntent().getSerializableExtra(editWaypoint ? "waypoint" : "endpoint");

        longPressPrompt.setText(editWaypoint ? R.string.longPressWayMapMessage : R.string.longPressEndMapMessage);
        if (tripPoint != null) {
            mapHelper.displayLatLonProperties(toLatLng(tripPoint), addressTextView, coordinatesTextView, tripPoint);
        }
    }

    /**
     * The map starts on the point being edited, and long presses move it from there on.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (tripPoint != null) {
            LatLng latLng = toLatLng(tripPoint);
            pointMarker = addPointMarker(googleMap, latLng);
            mapHelper.centerMapOnLatLon(googleMap, latLng, null, mapZoom);
        }
        googleMap.setOnMapLongClickListener(new EditTripPointOnMapLongClickListener(this));
    }

    /**
     * A tap on the map must not drop the map's own location pin here: long presses place the
     * point.
     */
    @Override
    public boolean disableDropPinOnLocation() {
        return true;
    }

    private Marker addPointMarker(GoogleMap googleMap, LatLng latLng) {
        return googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(editWaypoint ? R.drawable.waypoint : R.drawable.end_point))
                .position(latLng)
                .anchor(0.55f, 0.77f));
    }

    private void movePoint(LatLng point) {
        if (pointMarker == null) {
            pointMarker = addPointMarker(safeTrxMapLayout.getGoogleMap(), point);
        } else {
            pointMarker.setPosition(point);
        }
        newPoint = point;
        // The address looked up for the new position is written into this point as well.
        TripPoint movedPoint = new TripPoint();
        movedPoint.setLatitude(String.valueOf(point.latitude));
        movedPoint.setLongitude(String.valueOf(point.longitude));
        mapHelper.displayLatLonProperties(point, addressTextView, coordinatesTextView, movedPoint);
    }

    public void savePoint(View view) {
        if (newPoint != null) {
            Intent data = new Intent();
            data.putExtra("newPoints", new double[]{newPoint.latitude, newPoint.longitude});
            setResult(1, data);
        }
        finish();
    }

    public void cancel(View view) {
        finish();
    }

    private static LatLng toLatLng(TripPoint point) {
        return new LatLng(Double.parseDouble(point.getLatitude()), Double.parseDouble(point.getLongitude()));
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (safeTrxMapLayout != null) {
            safeTrxMapLayout.destroy();
        }
    }

    @Override
    protected boolean doOnBackPressed() {
        return safeTrxMapLayout.doOnBackPressed();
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
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return false;
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    /**
     * Holds the activity weakly so the map's listener does not keep a destroyed activity alive.
     */
    private static final class EditTripPointOnMapLongClickListener implements GoogleMap.OnMapLongClickListener {
        private WeakReference<EditTripPointActivity> editTripPointActivityWeakReference;

        public EditTripPointOnMapLongClickListener(EditTripPointActivity editTripPointActivity) {
            editTripPointActivityWeakReference = new WeakReference<EditTripPointActivity>(editTripPointActivity);
        }

        @Override
        public void onMapLongClick(LatLng point) {
            if (editTripPointActivityWeakReference.get() != null) {
                editTripPointActivityWeakReference.get().movePoint(point);
            }
        }
    }
}
