package ie.velvinor.delphinus.util;

import ie.velvinor.delphinus.domain.GeneralException;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversions.
 */
public class JSONUtils {

    /**
     * The value of a converted feature's featureName property. The map compares that property
     * with its own "flagAlpha" constant by reference, so this must stay the same string literal.
     */
    private static final String FLAG_ALPHA_FEATURE_NAME = "flagAlpha";

    /**
     * Turns the flag alpha feed, an array of objects each with a "latitude" and a "longitude", into
     * a GeoJSON FeatureCollection with one Point feature per object. Every field of an object
     * (its "datetime" among them) becomes a property of its feature, and featureName is set to
     * "flagAlpha". A null array gives null.
     */
    public static JSONObject convertToGeoJSON(JSONArray array) throws GeneralException {
        if (array == null) {
            return null;
        }
        try {
            JSONArray features = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);

                JSONObject properties = new JSONObject();
                Iterator<String> keys = item.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    properties.put(key, item.get(key));
                }
                properties.put("featureName", FLAG_ALPHA_FEATURE_NAME);

                JSONArray coordinates = new JSONArray();
                coordinates.put(item.getDouble("longitude"));
                coordinates.put(item.getDouble("latitude"));
                JSONObject geometry = new JSONObject();
                geometry.put("type", "Point");
                geometry.put("coordinates", coordinates);

                JSONObject feature = new JSONObject();
                feature.put("type", "Feature");
                feature.put("geometry", geometry);
                feature.put("properties", properties);
                features.put(feature);
            }

            JSONObject collection = new JSONObject();
            collection.put("type", "FeatureCollection");
            collection.put("features", features);
            return collection;
        } catch (JSONException e) {
            throw new GeneralException("Flag Alpha feed cannot be converted to GeoJSON \n" + e);
        }
    }
}
