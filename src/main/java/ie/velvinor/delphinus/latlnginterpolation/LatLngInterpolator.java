package ie.velvinor.delphinus.latlnginterpolation;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

/**
 * Gives the position a given fraction of the way from one point to another.
 */
public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng from, LatLng to);

    /**
     * Along the great circle through the two points.
     */
    class Spherical implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            return SphericalUtil.interpolate(from, to, fraction);
        }
    }
}
