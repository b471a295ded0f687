// Stand-in for com.google.android.gms.maps.Projection of Google Play services (play-services-maps):
// turns a LatLng into a point on the map view, by the Web Mercator projection the real map uses
// (256 dp tiles, camera target at the centre of the view, turned by the bearing).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    static final double TILE_SIZE_DP = 256.0;

    private final CameraPosition camera;
    private final int widthPx;
    private final int heightPx;
    private final double worldPx;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        this.camera = camera;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.worldPx = TILE_SIZE_DP * density * Math.pow(2.0, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) - mercatorX(camera.target.longitude);
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = mercatorY(location.latitude) - mercatorY(camera.target.latitude);
        double x = dx * worldPx;
        double y = dy * worldPx;
        double angle = Math.toRadians(-camera.bearing);
        double rx = x * Math.cos(angle) - y * Math.sin(angle);
        double ry = x * Math.sin(angle) + y * Math.cos(angle);
        return new Point((int) Math.round(widthPx / 2.0 + rx), (int) Math.round(heightPx / 2.0 + ry));
    }

    /** Longitude as a fraction of the world's width, 0 at 180 W. */
    static double mercatorX(double longitude) {
        return longitude / 360.0 + 0.5;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double x) {
        return (x - 0.5) * 360.0;
    }

    static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
    }
}
