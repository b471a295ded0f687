/*
 * The constructor does all the parsing, once, and getFeatures returns the list it filled.
 * parseFeature and parseGeometry are static and return null on failure. The constructor, add and
 * the collection loop drop those nulls, so one unreadable entry does not stop the rest. A
 * JSONException at the top level, such as a missing type or a non-array features value, is logged
 * to Bugfender and ends parsing with whatever was added so far. The coordinate helpers turn
 * GeoJSON's longitude-first arrays into LatLng, which takes latitude first.
 */
package ie.velvinor.safetrx.geojson;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonGeometryCollection;
import com.google.maps.android.data.geojson.GeoJsonLineString;
import com.google.maps.android.data.geojson.GeoJsonMultiLineString;
import com.google.maps.android.data.geojson.GeoJsonMultiPoint;
import com.google.maps.android.data.geojson.GeoJsonMultiPolygon;
import com.google.maps.android.data.geojson.GeoJsonPoint;
import com.google.maps.android.data.geojson.GeoJsonPolygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the features of a GeoJSON object into android-maps-utils' feature classes (whose own
 * parser is not public), in the order the file gives them. A feature collection gives its
 * features, a single feature or geometry gives one; a feature or geometry that cannot be read is
 * left out. Property values are kept as strings.
 */
public class GeoJsonParser {

    private static final String TAG = "GeoJsonParser";

    /**
     * Only the constructor fills this list. getFeatures hands out the list itself, so changes a
     * caller makes to it change the parser's result.
     */
    private final List<GeoJsonFeature> features = new ArrayList<GeoJsonFeature>();

    public GeoJsonParser(JSONObject geoJson) {
        try {
            // getString throws if "type" is missing. The catch below then leaves features empty.
            String type = geoJson.getString("type");
            if ("FeatureCollection".equals(type)) {
                JSONArray array = geoJson.getJSONArray("features");
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject gives null for entries that are not objects. Those entries,
                    // and objects whose type is not "Feature", are skipped without logging.
                    JSONObject feature = array.optJSONObject(i);
                    if (feature != null && "Feature".equals(feature.optString("type"))) {
                        add(parseFeature(feature));
                    }
                }
            } else if ("Feature".equals(type)) {
                add(parseFeature(geoJson));
            } else {
                // A bare geometry is wrapped in a feature with a null id, empty properties and no
                // bounding box. An unknown type comes back as null, and nothing is added.
                Geometry geometry = parseGeometry(geoJson);
                if (geometry != null) {
                    features.add(new GeoJsonFeature(geometry, null, new HashMap<String, String>(), null));
                }
            }
        } catch (JSONException e) {
            Bugfender.e(TAG, "GeoJSON could not be read: " + e.getMessage());
        }
    }

    public List<GeoJsonFeature> getFeatures() {
        return features;
    }

    private void add(GeoJsonFeature feature) {
        if (feature != null) {
            features.add(feature);
        }
    }

    private static GeoJsonFeature parseFeature(JSONObject feature) {
        try {
            // getString also accepts a numeric id and returns its text, so 7 becomes "7".
            String id = feature.has("id") ? feature.getString("id") : null;
            LatLngBounds boundingBox = null;
            if (feature.has("bbox")) {
                JSONArray box = feature.getJSONArray("bbox");
                // bbox is read as [west, south, east, north]. For example, [-10, 51, -5, 55] gives
                // a southwest corner of (51, -10) and a northeast corner of (55, -5).
                boundingBox = new LatLngBounds(new LatLng(box.getDouble(1), box.getDouble(0)),
                        new LatLng(box.getDouble(3), box.getDouble(2)));
            }
            HashMap<String, String> properties = new HashMap<String, String>();
            JSONObject props = feature.optJSONObject("properties");
            if (props != null) {
                Iterator<String> keys = props.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Numbers and booleans are stored as their text, so 3 becomes "3" and true
                    // becomes "true". A JSON null is stored as a null value under its key.
                    properties.put(key, props.isNull(key) ? null : props.getString(key));
                }
            }
            Geometry geometry = null;
            // A missing or null geometry is allowed and gives a feature with null geometry. A
            // geometry that is present but unreadable drops the whole feature.
            if (feature.has("geometry") && !feature.isNull("geometry")) {
                geometry = parseGeometry(feature.getJSONObject("geometry"));
                if (geometry == null) {
                    return null;
                }
            }
            return new GeoJsonFeature(geometry, id, properties, boundingBox);
        } catch (JSONException e) {
            Bugfender.e(TAG, "GeoJSON feature left out: " + e.getMessage());
            return null;
        }
    }

    private static Geometry parseGeometry(JSONObject geometry) {
        try {
            String type = geometry.getString("type");
            // Nested collections recurse. Unreadable members are left out, but the collection
            // itself is kept, even if it ends up empty.
            if ("GeometryCollection".equals(type)) {
                JSONArray array = geometry.getJSONArray("geometries");
                List<Geometry> geometries = new ArrayList<Geometry>();
                for (int i = 0; i < array.length(); i++) {
                    Geometry member = parseGeometry(array.getJSONObject(i));
                    if (member != null) {
                        geometries.add(member);
                    }
                }
                return new GeoJsonGeometryCollection(geometries);
            }
            // Every other type needs a coordinates array. If it is missing, the exception is
            // caught and logged below.
            JSONArray coordinates = geometry.getJSONArray("coordinates");
            if ("Point".equals(type)) {
                return point(coordinates);
            } else if ("MultiPoint".equals(type)) {
                List<GeoJsonPoint> points = new ArrayList<GeoJsonPoint>();
                for (int i = 0; i < coordinates.length(); i++) {
                    points.add(point(coordinates.getJSONArray(i)));
                }
                return new GeoJsonMultiPoint(points);
            } else if ("LineString".equals(type)) {
                return new GeoJsonLineString(positions(coordinates));
            } else if ("MultiLineString".equals(type)) {
                List<GeoJsonLineString> lines = new ArrayList<GeoJsonLineString>();
                for (int i = 0; i < coordinates.length(); i++) {
                    lines.add(new GeoJsonLineString(positions(coordinates.getJSONArray(i))));
                }
                return new GeoJsonMultiLineString(lines);
            } else if ("Polygon".equals(type)) {
                return polygon(coordinates);
            } else if ("MultiPolygon".equals(type)) {
                List<GeoJsonPolygon> polygons = new ArrayList<GeoJsonPolygon>();
                for (int i = 0; i < coordinates.length(); i++) {
                    polygons.add(polygon(coordinates.getJSONArray(i)));
                }
                return new GeoJsonMultiPolygon(polygons);
            }
        } catch (JSONException e) {
            Bugfender.e(TAG, "GeoJSON geometry left out: " + e.getMessage());
        }
        // A type that matches none of the branches ends up here as null, without a log entry.
        return null;
    }

    /** A position is [longitude, latitude(, altitude)]. */
    private static LatLng position(JSONArray position) throws JSONException {
        return new LatLng(position.getDouble(1), position.getDouble(0));
    }

    private static GeoJsonPoint point(JSONArray position) throws JSONException {
        return new GeoJsonPoint(position(position));
    }

    private static List<LatLng> positions(JSONArray positions) throws JSONException {
        List<LatLng> list = new ArrayList<LatLng>();
        for (int i = 0; i < positions.length(); i++) {
            list.add(position(positions.getJSONArray(i)));
        }
        return list;
    }

    /**
     * In GeoJSON the first ring is the outer boundary and any later rings are holes. The rings are
     * passed on in the order given.
     */
    private static GeoJsonPolygon polygon(JSONArray rings) throws JSONException {
        List<List<LatLng>> list = new ArrayList<List<LatLng>>();
        for (int i = 0; i < rings.length(); i++) {
            list.add(positions(rings.getJSONArray(i)));
        }
        return new GeoJsonPolygon(list);
    }
}
