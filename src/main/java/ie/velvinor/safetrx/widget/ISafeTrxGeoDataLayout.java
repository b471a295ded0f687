package ie.velvinor.safetrx.widget;

import com.google.maps.android.data.geojson.GeoJsonFeature;

/**
 * Implemented by classes that style one GeoJSON feature at a time.
 */
public interface ISafeTrxGeoDataLayout {

    /**
     * Layout a GeoJsonFeature in a suitable style.
     */
    void layoutGeoData(GeoJsonFeature geoJsonFeature);
}
