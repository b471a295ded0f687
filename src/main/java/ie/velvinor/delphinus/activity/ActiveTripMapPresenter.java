/*
 * Draws an active trip or performance-tracking session on a Google map and refreshes it each time
 * renderTrip is called. renderTrip loads the trip and its pings on a background task, then hands
 * them to renderTripDataOnMap on success. That method keeps the polyline options and a count of
 * pings already drawn, so each call appends only the new pings, moves the current-position marker
 * and adds accuracy markers. Before renderTrip does anything, setSafetrxMap must supply the map
 * and setTripDAO the data source. A camera listener re-thins the accuracy markers whenever the
 * zoom changes.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.BaseTrip;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.safetrx.widget.SafeTrxMapLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.springframework.http.HttpStatus;

import safetrx.R;

public class ActiveTripMapPresenter implements IMapTypePresenter {

    private IActiveTripMapView activeTripMapView;
    private GoogleMap googleMap;
    private Polyline tripPolyLine;
    private Marker latestMarker;
    private String tripId, emergencyAlertTripId;

    private Polyline dropShadowPolyLine;
    /**
     * Both options objects accumulate every rendered point across calls, so a redraw can rebuild
     * the whole line from them.
     */
    private PolylineOptions dropshadowPolyLineOptions;
    private PolylineOptions mainPolyLineOptions;
    /**
     * Zoom used only for the first camera move; later moves keep whatever zoom the user has set.
     */
    private int inAppZoomLevel;

    private RadioButton rightMostTypeBtn;

    private TripDAO tripDAO;
    private MapHelper mapHelper;
    private BaseTrip trip;
    private View encWarningContainer;
    private TileOverlay tileOverlay;

    /**
     * Last zoom seen by the camera listener, so accuracy markers are re-filtered only when the
     * zoom actually changes.
     */
    private float currentZoom;
    private boolean isTrackingMode;

    private SinglePing currentPositionPing;

    /**
     * -1 marks that nothing has been drawn yet; otherwise it holds the size of the last ping list
     * that was rendered.
     */
    private int lastPingCount = -1;

    /**
     * Only the pings added by the latest render, oldest first; pingsToRenderLng holds their
     * coordinates at the same indexes.
     */
    List<SinglePing> pingsToRender = null;
    LatLng[] pingsToRenderLng = null;

    /**
     * Every accuracy marker added so far, in drawing order, which filterAccuracyMarkers relies on
     * when it walks the list.
     */
    private LinkedList<Marker> accuracyMarkers = new LinkedList<Marker>();
    /**
     * Pixel width of the signal icon, used as the minimum on-screen gap between visible accuracy
     * markers.
     */
    float markerWidth;


    public ActiveTripMapPresenter(final Activity activity, IActiveTripMapView view) {
        this.activeTripMapView = view;
        this.mapHelper = new MapHelper(activity);

        markerWidth = activity.getResources().getDrawable(R.drawable.signal_ok).getIntrinsicWidth();
    }

    /**
     * Does nothing until setSafetrxMap has provided a map. A progress dialog is shown only before
     * the first marker exists, so later refreshes run without one.
     */
    public void renderTrip() {
        if (googleMap == null) {
            return;
        }
        ProgressDialog progressDialog = null;
        if (latestMarker == null) {
            progressDialog = activeTripMapView.getProgressDialog(R.string.simpleOneMomentPlease);
        }

        new DelphinusRoboAsyncTask<List<SinglePing>>(
                (Context)activeTripMapView,
                new PostActionCommand<List<SinglePing>>() {

                    @Override
                    public void onError(String title) {
                        activeTripMapView.handleError();
                    }

                    @Override
                    public void onError(HttpStatus status, String errorMsg) {
                    }

                    @Override
                    public void executeAction(List<SinglePing> pings) {
                        if (pings == null || pings.isEmpty()) {
                            activeTripMapView.showNoPingsMessage();

                        } else {
                            renderTripDataOnMap(pings);
                        }
                    }
                },
                progressDialog) {

            // Runs off the UI thread. The trip is fetched once and cached, from the performance or
            // the active-or-pending source depending on tracking mode. Pings are always reloaded
            // in full, by tripId.
            public List<SinglePing> doCall() {
                if (trip == null) {
                    if (isTrackingMode) {
                        trip = tripDAO.getActivePerformanceTrip();
                    } else {
                        trip = tripDAO.getActiveOrPendingTrip();
                    }
                }

                // retrieve list of pings and return
                List<SinglePing> pingsList;
                if (isTrackingMode) {
                    pingsList = tripDAO.getAllPerfAlertPings(tripId);
                } else {
                    pingsList = tripDAO.getAllTripPings(tripId, true);
                }
                return pingsList;

            }

        }.execute();
    }

    /**
     * An unchanged list size means there are no new pings, so nothing is redrawn. The incoming
     * list is treated as newest first. For example, with lastPingCount 5 and 8 pings now,
     * subList(0, 3) takes the three newest, reverses them into time order and appends them to the
     * stored options.
     */
    private void renderTripDataOnMap(List<SinglePing> singlePings) {
        if (lastPingCount == singlePings.size()) {
            return;
        }

        // update polylines
        if (lastPingCount == -1) {
            if (!isTrackingMode) {
                // only add start, way and end points in non-tracking mode.
                addStaticTripMarkers();
            }
            // The list is copied and reversed so the polylines run in order and the last element is
            // taken as the current position.
            pingsToRender = new ArrayList<SinglePing>(singlePings);
            Collections.reverse(pingsToRender);
            pingsToRenderLng = MapHelper.singlePingsToLatLngs(pingsToRender);

            dropshadowPolyLineOptions = new PolylineOptions()
                    .add(pingsToRenderLng)
                    .width(mapHelper.getPolyLineWidthInPixels(R.integer.dropShadowPolyLineWidth))
                    .color(Color.WHITE).geodesic(true);

            mainPolyLineOptions = new PolylineOptions().add(pingsToRenderLng)
                    .width(mapHelper.getPolyLineWidthInPixels(R.integer.polyLineWidth))
                    .color(Color.WHITE)
                    .geodesic(true);

        } else {
            pingsToRender = new ArrayList<SinglePing>(singlePings.subList(0, singlePings.size() - lastPingCount));
            Collections.reverse(pingsToRender);
            pingsToRenderLng = MapHelper.singlePingsToLatLngs(pingsToRender);

            dropshadowPolyLineOptions = dropshadowPolyLineOptions.add(pingsToRenderLng);
            mainPolyLineOptions = mainPolyLineOptions.add(pingsToRenderLng);
        }

        // The stored options now hold old and new points, so the old lines are removed first to
        // avoid drawing every earlier segment twice.
        if (tripPolyLine != null) {
            // we have to remove previous polyline data before we can redraw with added ping data
            dropShadowPolyLine.remove();
            tripPolyLine.remove();
        }

        // add polyline data to map
        dropShadowPolyLine = googleMap.addPolyline(dropshadowPolyLineOptions);
        tripPolyLine = googleMap.addPolyline(mainPolyLineOptions);

        lastPingCount = singlePings.size();

        // After reversal the newest ping is last, so it becomes the current position.
        currentPositionPing = pingsToRender.get(pingsToRender.size() - 1);
        LatLng latLng = new LatLng(Double.parseDouble(currentPositionPing.getLatitude()),
                Double.parseDouble(currentPositionPing.getLongitude()));

        boolean infoWindowWasShowing = false;
        float mapZoom = -1;
        if (latestMarker == null) {
            // Draw marker at last known position
            latestMarker = googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.current_point))
                    .position(latLng)
                    .anchor(.55f, .77f));
            latestMarker.setTitle("CURRENT_POSITION");
        } else {
            // Keeps the user's current zoom for the camera move below, instead of jumping back to
            // the in-app level on each refresh.
            mapZoom = googleMap.getCameraPosition().zoom;
            // An open info window is hidden before the move and reopened afterwards, so it follows
            // the marker to its new position.
            if (latestMarker.isInfoWindowShown()) {
                latestMarker.hideInfoWindow();
                infoWindowWasShowing = true;
            }
            latestMarker.setPosition(latLng);
            if (infoWindowWasShowing) {
                latestMarker.showInfoWindow();
            }
        }

        addAccuracyMarkers();

        // centre map on location
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                latLng,
                mapZoom == -1.0f ? inAppZoomLevel : mapZoom));

        activeTripMapView.updateMapHeader(latLng);
    }

    /**
     * Adds one marker for each newly rendered ping, with an icon chosen from its horizontal
     * accuracy. Earlier markers stay on the map and are only shown or hidden by the filter.
     */
    private synchronized void addAccuracyMarkers() {
        SinglePing ping;
        for (int i = 0 ; i < pingsToRender.size(); i++) {
            ping = pingsToRender.get(i);
            Marker accuracyMarker = googleMap.addMarker(new MarkerOptions()
                    .position(pingsToRenderLng[i])
                    .icon(BitmapDescriptorFactory.fromResource(MapHelper.getAccuracyIndicatorRes(ping.getHorizontalAccuracy())))
                    .anchor(0.55f, 0.77f));

            accuracyMarkers.add(accuracyMarker);
        }
        filterAccuracyMarkers();

    }

    /**
     * Hides markers that would overlap on screen. A marker is hidden when its pixel distance from
     * the last visible marker is below markerWidth. For example, with a width of 40 and markers
     * 30, 50 and 20 pixels apart in turn, the second is hidden, the third is shown and becomes the
     * new reference, and the fourth is hidden. Markers are never removed, only shown or hidden, so
     * another zoom can reveal them.
     */
    private void filterAccuracyMarkers() {
        if (accuracyMarkers.size() > 1) {
            Projection projection = googleMap.getProjection();
            Marker prev = accuracyMarkers.get(0);
            Marker current;
            for (int i = 1 ; i < accuracyMarkers.size(); i++) {
                current = accuracyMarkers.get(i);
                if (MapHelper.getPixelDistanceBetween(prev, current, projection) < markerWidth) {
                    // too close, hide current
                    current.setVisible(false);
                } else {
                    current.setVisible(true);
                    prev = current;
                }

            }
        }
    }

    /**
     * Used only outside tracking mode, where the cached trip is cast to Trip to read its planned
     * points.
     */
    private void addStaticTripMarkers() {
        Trip t = (Trip)trip;
        TripPoint start = t.getStartPoint();
        TripPoint end = t.getEndpoint();
        TripPoint wayPoint = t.getWaypoint();

        int startMarkerIcon = R.drawable.start_point;
        int endMarkerIcon = R.drawable.end_point;

        // Start and end are compared as coordinate strings, so only identical text switches both
        // markers to the combined icon.
        if (start.getLatitude().equals(end.getLatitude()) && start.getLongitude().equals(end.getLongitude())) {
            // start and end point are the same, use the combined start/end icon.
            startMarkerIcon = R.drawable.start_end_point;
            endMarkerIcon = R.drawable.start_end_point;
        }

        this.googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(startMarkerIcon))
                .position(new LatLng(Double.parseDouble(start.getLatitude()), Double.parseDouble(start.getLongitude())))
        );

        this.googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(endMarkerIcon))
                .position(new LatLng(Double.parseDouble(end.getLatitude()), Double.parseDouble(end.getLongitude())))
        );

        // The waypoint is optional, and its marker is added only when one is set.
        if (wayPoint != null) {
            this.googleMap.addMarker(new MarkerOptions()
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.way_point))
            .position(new LatLng(Double.parseDouble(wayPoint.getLatitude()), Double.parseDouble(wayPoint.getLongitude()))));
        }
    }

    public void setTripDAO(TripDAO tripDAO) {
        this.tripDAO = tripDAO;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public void setEmergencyAlertTripId(String tripId) {
        this.emergencyAlertTripId = tripId;
    }

    /**
     * The camera listener holds the presenter through a weak reference, so the map layout does not
     * keep it alive.
     */
    public void setSafetrxMap(SafeTrxMapLayout safetrxMap) {
        googleMap = safetrxMap.getGoogleMap();
        safetrxMap.setOnCameraChangeListener(new ActiveMapOnCameraChangeListener(ActiveTripMapPresenter.this));
    }

    public void setInAppZoomLevel(int zoomLevel) {
        this.inAppZoomLevel = zoomLevel;
    }

    public SinglePing getCurrentPositionPing() {
        return this.currentPositionPing;
    }

    @Override
    public void switchMapType(int mapType) {
        googleMap.setMapType(mapType);
    }

    @Override
    public void setMapTypeButtons(RadioButton leftMostTypeBtn, RadioButton rightMostTypeBtn) {
        this.rightMostTypeBtn = rightMostTypeBtn;
    }

    public void setEncWarningContainer(View v) {
        this.encWarningContainer = v;
    }

    public void setIsTrackingMode(boolean isTrackingMode) {
        this.isTrackingMode = isTrackingMode;
    }

    /**
     * Clears the view and marker references so callbacks after teardown do not reach the closed
     * screen.
     */
    public void detach() {
        activeTripMapView = null;
        latestMarker = null;
        accuracyMarkers = null;
    }

    private static class ActiveMapOnCameraChangeListener implements SafeTrxMapLayout.SafetrxMapOnCameraChangeListener {

        private WeakReference<ActiveTripMapPresenter> activeTripMapPresenterWeakReference;
        public ActiveMapOnCameraChangeListener(ActiveTripMapPresenter activeTripMapPresenter) {
            this.activeTripMapPresenterWeakReference = new WeakReference(activeTripMapPresenter);
        }

        @Override
        public void onCameraChange(CameraPosition position) {
            // The presenter may already have been garbage collected, and then the change is
            // ignored.
            if (activeTripMapPresenterWeakReference.get() == null) {
                return;
            }

            // Pixel distances between markers change only with zoom, so pans and tilts do not
            // trigger re-filtering.
            if (position.zoom != activeTripMapPresenterWeakReference.get().currentZoom) {
                // zoom has changed, filter accuracy markers
                activeTripMapPresenterWeakReference.get().currentZoom = position.zoom;
                activeTripMapPresenterWeakReference.get().filterAccuracyMarkers();
            }
        }
    }
}
