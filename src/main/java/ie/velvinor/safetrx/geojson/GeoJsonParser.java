package ie.velvinor.safetrx.geojson;

import com.google.maps.android.data.geojson.GeoJsonFeature;

import java.util.List;

import org.json.JSONObject;

/**
 * Reads the features of a GeoJSON object with android-maps-utils' parser. A feature collection
 * gives its features, a single feature or geometry gives one; unreadable input gives none.
 */
public class GeoJsonParser {

    private final com.google.maps.android.data.geojson.GeoJsonParser parser;

    public GeoJsonParser(JSONObject geoJson) {
        parser = new com.google.maps.android.data.geojson.GeoJsonParser(geoJson);
    }

    public List<GeoJsonFeature> getFeatures() {
        return parser.getFeatures();
    }
}
