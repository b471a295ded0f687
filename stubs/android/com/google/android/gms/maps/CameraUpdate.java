// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services (play-services-maps):
// a camera move made by CameraUpdateFactory, worked out against the camera and map size when it is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /**
     * Zoom is held to a fixed range of 2 to 21 here, while the real map's zoom limits depend on
     * the map type and the place being shown.
     */
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private final LatLng target;
    private final Float zoom;
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, CameraPosition position, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update, from the current one on a map of the given size in pixels
     * (density: pixels per dp). As the real map, newLatLngBounds needs a map that has been laid out.
     */
    CameraPosition applyTo(CameraPosition current, int widthPx, int heightPx, float density) {
        if (position != null) {
            return new CameraPosition(position.target, clampZoom(position.zoom), position.tilt, position.bearing);
        }
        if (bounds != null) {
            if (widthPx <= 0 || heightPx <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.  Either wait until layout has "
                        + "occurred or use newLatLngBounds(LatLngBounds, int, int, int) which allows you to specify "
                        + "the map's dimensions.");
            }
            double west = Projection.mercatorX(bounds.southwest.longitude);
            double east = Projection.mercatorX(bounds.northeast.longitude);
            if (east < west) {
                east += 1.0;
            }
            double north = Projection.mercatorY(bounds.northeast.latitude);
            double south = Projection.mercatorY(bounds.southwest.latitude);
            double tilePx = Projection.TILE_SIZE_DP * density;
            double availableWidth = Math.max(1, widthPx - 2 * padding);
            double availableHeight = Math.max(1, heightPx - 2 * padding);
            double zoomX = east - west > 0 ? log2(availableWidth / (tilePx * (east - west))) : MAX_ZOOM;
            double zoomY = south - north > 0 ? log2(availableHeight / (tilePx * (south - north))) : MAX_ZOOM;
            LatLng centre = new LatLng(Projection.latitudeOf((north + south) / 2.0),
                    Projection.longitudeOf((west + east) / 2.0));
            return new CameraPosition(centre, clampZoom((float) Math.min(zoomX, zoomY)), 0f, 0f);
        }
        return new CameraPosition(target != null ? target : current.target,
                zoom != null ? clampZoom(zoom) : current.zoom, current.tilt, current.bearing);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
