/*
 * Supplies the Google Maps info window for a marker by inflating one fixed weather layout, without
 * looking at the marker, so every marker using this adapter shows the same window.
 */
package ie.velvinor.delphinus.view.map;

import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import safetrx.R;

/**
 * Renders the weather Marker Info window.
 */
public class WeatherMarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final LayoutInflater layoutInflater;

    public WeatherMarkerInfoWindowAdapter(LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        // The layout is inflated with a null parent because the map takes the returned view
        // itself, and a new view is built on each call.
        return layoutInflater.inflate(R.layout.weather_info_layout, null);
    }

    @Override
    public View getInfoContents(final Marker marker) {
        // The map only asks for contents when getInfoWindow returns null, which the inflated view
        // above never is.
        return null;
    }

}
