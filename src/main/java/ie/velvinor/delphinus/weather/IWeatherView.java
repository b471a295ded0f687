package ie.velvinor.delphinus.weather;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/**
 * Delphinus Map API.
 */
public interface IWeatherView {

    /**
     * Show weather layout
     */
    void showWeather(View container);

    /**
     * Render weather transmission.
     *
     * @param target  LatLng
     */
    void showWeatherForLocation(LatLng target);

}
