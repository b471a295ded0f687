package ie.velvinor.maps.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Polyline helpers over android-maps-utils.
 */
public class PolyUtil {

    /**
     * The index of the segment of the path that passes within tolerance metres of the point
     * (segment i joins points i and i + 1), or -1 if none does. When several do, the first.
     */
    public static int isLocationOnPath(LatLng point, List<LatLng> path, boolean geodesic, double tolerance) {
        return com.google.maps.android.PolyUtil.locationIndexOnPath(point, path, geodesic, tolerance);
    }
}
