// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services (play-services-maps), whose renderer
// lives in the Play services app these machines lack: keeps markers, shapes, overlays, camera and listeners in memory.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private View view;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0f, 0f);
    private Runnable runningAnimation;
    private CancelableCallback runningAnimationCallback;

    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowLongClickListener onInfoWindowLongClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnCircleClickListener onCircleClickListener;
    private OnGroundOverlayClickListener onGroundOverlayClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    /** Made by SupportMapFragment for its view, whose size the camera and projection use. */
    GoogleMap(View view) {
        this.view = view;
    }

    void setView(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon(options, polygons);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options, circles);
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return new GroundOverlay(options, groundOverlays);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return new TileOverlay(options, tileOverlays);
    }

    /** Removes every marker, shape and overlay. */
    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        groundOverlays.clear();
        tileOverlays.clear();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This only stores the flag; the real map throws a SecurityException when location
        // permission has not been granted.
        this.myLocationEnabled = enabled;
    }

    /** The my-location layer's fix: the last known location, when the layer is on. */
    @Deprecated
    public Location getMyLocation() {
        if (!myLocationEnabled || view == null) {
            return null;
        }
        LocationManager locationManager =
                (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's last known fix is read, so this gives null where only the
        // network provider has one, while the real layer takes its fix from its own location
        // source.
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, widthPx(), heightPx(), density());
    }

    public void animateCamera(CameraUpdate update) {
        // With no duration the move is posted with no delay, while the real map animates it over a
        // default duration.
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /**
     * The camera reaches its new position when the animation ends, on the main looper after durationMs;
     * then the camera change listener and callback.onFinish() are called. A newer move or stopAnimation()
     * cancels it (callback.onCancel()).
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        final CameraPosition target = update.applyTo(cameraPosition, widthPx(), heightPx(), density());
        stopAnimation();
        runningAnimationCallback = callback;
        // The camera jumps to the target only when this runs, so until then getCameraPosition and
        // getProjection still give the old camera, unlike the real map, which passes through
        // in-between positions during the animation.
        runningAnimation = new Runnable() {
            @Override
            public void run() {
                runningAnimation = null;
                runningAnimationCallback = null;
                cameraPosition = target;
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(target);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        mainHandler.postDelayed(runningAnimation, Math.max(0, durationMs));
    }

    public void stopAnimation() {
        if (runningAnimation != null) {
            mainHandler.removeCallbacks(runningAnimation);
            CancelableCallback callback = runningAnimationCallback;
            runningAnimation = null;
            runningAnimationCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        this.onInfoWindowLongClickListener = listener;
    }

    /**
     * The listener is only stored: nothing in this stub calls the drag, info-window long-click,
     * polyline, polygon, circle or ground-overlay listeners, which the real map calls on user
     * gestures.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        this.onMarkerDragListener = listener;
    }

    @Deprecated
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.onCameraChangeListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        this.onPolylineClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        this.onPolygonClickListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        this.onCircleClickListener = listener;
    }

    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
        this.onGroundOverlayClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    // Not in the real API: what a test reads off the map and the taps it makes on it,
    // since nothing draws this map.

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(new ArrayList<>(polygons));
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    public List<TileOverlay> getTileOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(tileOverlays));
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void performMapClick(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    public void performMapLongClick(LatLng point) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(point);
        }
    }

    /**
     * As a tap on the marker: unless the listener takes it, the map shows the marker's info window (asking
     * the adapter, if any, for its view) and centres on the marker.
     */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
            infoWindowAdapter.getInfoContents(marker);
        }
        animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
    }

    /** As a tap on the marker's info window. */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    private int widthPx() {
        return view != null ? view.getWidth() : 0;
    }

    private int heightPx() {
        return view != null ? view.getHeight() : 0;
    }

    private float density() {
        return view != null ? view.getResources().getDisplayMetrics().density : 1f;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
