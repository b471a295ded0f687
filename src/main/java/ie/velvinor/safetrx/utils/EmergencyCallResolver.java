/*
 * Maps a location to the emergency, secondary emergency and assistance call details defined in
 * string resources, and uses the home country's defaults when no location is given or no zone
 * matches. The constructor reads the roaming country list and home country once.
 * resolveForLocation then turns each country's zones into a resource prefix. One route parses a
 * raw GeoJSON zones file. The other reads numbered polygon strings from string resources.
 * populateEmergencyCallDetails reads every field from keys built from that prefix. The single
 * instance keeps the Context it was first created with, and later calls reuse it whatever Context
 * they pass.
 */
package ie.velvinor.safetrx.utils;

import android.content.Context;
import android.content.res.Resources;

import com.bugfender.sdk.Bugfender;
import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.Geometry;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import ie.velvinor.safetrx.model.EmergencyCallDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import safetrx.R;

/**
 * Singleton which resolves emergency, secondary emergency and assistance call details (as
 * defined in the Resources file) for the roaming countries and their zones based on the
 * supplied <code>LatLng</code>, falling back to the home country's defaults.
 */
public class EmergencyCallResolver {

    /**
     * Created lazily by getInstance and then shared, so the Context and the resource values read
     * at construction stay fixed for the life of the process.
     */
    private static EmergencyCallResolver instance = null;

    private String homeCountry;

    private String[] roamingCountries;

    private final Context context;

    /**
     * Only the Context passed on the first call is used; any Context passed later is ignored.
     */
    static public EmergencyCallResolver getInstance(Context context) {
        if (instance == null) {
            instance = new EmergencyCallResolver(context);
        }
        return instance;
    }

    private EmergencyCallResolver(Context context) {
        this.context = context;
        initializeResources(context);
    }

    private void initializeResources(Context context) {
        // The order of this array is the search order, so the first country in it whose zones
        // contain the location wins.
        this.roamingCountries = context.getResources().getStringArray(R.array.roamingCountries);
        this.homeCountry = context.getResources().getString(R.string.homeCountry);
    }

    /**
     * Resolve location, if available, to an <code>EmergencyCallDetails</code>.
     * <p>
     * Each roaming country is checked in turn: "knrm" is matched against the features of its
     * raw GeoJSON zones file, and every country (including "knrm" when no feature matched) is
     * matched against its numbered zone polygons from the string resources. The first match
     * decides the resource prefix used to populate the details.
     * <p>
     * If no location is given or nothing matches, the home country's default details are returned.
     */
    public EmergencyCallDetails resolveForLocation(LatLng latlng) {
        Resources resources = context.getResources();

        EmergencyCallDetails emergencyCallDetails = null;
        // if a latlng object is provided then
        // inspect all roaming countries and check if the latlng is within one
        // of them retrieving a sub-region object if possible

        if (latlng != null) {
            for (int i = 0; i < roamingCountries.length; i++) {
                String country = roamingCountries[i];

                String identifier = null;

                boolean found = false;

                // Only this country code goes through the GeoJSON route, and its identifier
                // becomes the code plus the matched feature's "type" property. For example, a type
                // of "inland" gives "knrm_inland".
                if ("knrm".equals(country)) {
                    Feature feature = process(latlng, context, country);
                    if (feature != null) {
                        try {
                            JSONObject properties = feature.getProperties();
                            Object type = properties.get("type");
                            identifier = country + "_" + type;
                            found = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                if (!found) {
                    // search first level zones
                    for (int j = 0; ; j++) {
                        identifier = country + "_zone_" + (j + 1);
                        int resId = EmergencyCallResolver.getResourceIdentifier(identifier, context, resources);
                        if (resId == 0) {
                            break;
                        } else {
                            String zone = resources.getString(resId);
                            // The zone string is parsed again on every call, and the check is
                            // geodesic. On a match, identifier keeps the matching zone key, which
                            // becomes the prefix for the details.
                            if (PolyUtil.containsLocation(latlng, polygonToLatLngList(zone), true)) {
                                found = true;
                                break;
                            }
                        }
                    }
                }

                if (found) {
                    emergencyCallDetails = populateEmergencyCallDetails(identifier, context);
                    // stop at the first matching roaming country
                    break;
                }
            }
        }

        // nothing matched, fall back to the home country's defaults
        if (emergencyCallDetails==null) {
            // This needs the homeCountry_default keys. They must include title, message and number
            // for both the emergency and the assistance call.
            emergencyCallDetails = populateEmergencyCallDetails(homeCountry + "_default", context);
        }

        return emergencyCallDetails;
    }

    public EmergencyCallDetails resolveWithoutLocation() {
        return resolveForLocation(null);
    }

    /**
     * The title, message and number keys for both the emergency and the assistance call are always
     * read. Resources.getString throws Resources.NotFoundException for an id of 0, so a missing
     * key fails the whole call.
     */
    private static EmergencyCallDetails populateEmergencyCallDetails(String countryCode, Context context) {
        Resources resources = context.getResources();
        EmergencyCallDetails emergencyCallDetails = new EmergencyCallDetails();
        emergencyCallDetails.setEmergencyCallTitle(resources.getString(getResourceIdentifier(countryCode + "_emergencycall_title", context, resources)));
        emergencyCallDetails.setEmergencyCallMessage(resources.getString(getResourceIdentifier(countryCode + "_emergencycall_message", context, resources)));
        emergencyCallDetails.setEmergencyCallNumber(resources.getString(getResourceIdentifier(countryCode + "_emergencycall_number", context, resources)));

        // The presence of the secondary number key alone switches on the secondary block. Once it
        // exists, its title and message keys must exist too.
        if (EmergencyCallResolver.getResourceIdentifier(countryCode + "_secondary_emergencycall_number", context, resources) != 0) {
            emergencyCallDetails.setSecondaryEmergencyCallTitle(resources.getString(getResourceIdentifier(countryCode + "_secondary_emergencycall_title", context, resources)));
            emergencyCallDetails.setSecondaryEmergencyCallMessage(resources.getString(getResourceIdentifier(countryCode + "_secondary_emergencycall_message", context, resources)));
            emergencyCallDetails.setSecondaryEmergencyCallNumber(resources.getString(getResourceIdentifier(countryCode + "_secondary_emergencycall_number", context, resources)));
        }

        // Only the presence of the key counts here; its string value is never read.
        if (EmergencyCallResolver.getResourceIdentifier(countryCode + "_neighbour_help", context, resources) != 0) {
            emergencyCallDetails.setHasNeighbourHelp(true);
        } else {
            emergencyCallDetails.setHasNeighbourHelp(false);
        }
        emergencyCallDetails.setAssistanceCallTitle(resources.getString(getResourceIdentifier(countryCode + "_assistance_title", context, resources)));
        emergencyCallDetails.setAssistanceCallMessage(resources.getString(getResourceIdentifier(countryCode + "_assistance_message", context, resources)));
        emergencyCallDetails.setAssistanceCallNumber(resources.getString(getResourceIdentifier(countryCode + "_assistance_number", context, resources)));
        return emergencyCallDetails;
    }

    /**
     * Returns the first feature in file order whose geometry contains the point. It returns null
     * when there is no raw file named countryCode_zones, when no feature matches, or when reading
     * or parsing fails. The file is opened and parsed again on each call.
     */
    private Feature process(LatLng latlng, Context context, String countryCode) {
        Feature matchingPoly = null;

        int rawFileId = context.getResources().getIdentifier(countryCode + "_zones", "raw", context.getPackageName());
        if(rawFileId!=0) {
            try (InputStream inputStream = context.getResources().openRawResource(rawFileId)) {
                // The file's top-level object must be a FeatureCollection. Any other GeoJSON type
                // fails this cast.
                FeatureCollection featureCollection = (FeatureCollection) GeoJSON.parse(inputStream);
                boolean pointInPoly = false;
                long now = System.currentTimeMillis();
                List<Feature> features = featureCollection.getFeatures();
                for (int f = 0; f < features.size(); f++) {
                    Feature feature = features.get(f);
                    Geometry geometry = feature.getGeometry();
                    // Geometries other than Polygon and MultiPolygon are skipped. pointInPoly can
                    // only be false at that point, because a true value has already ended the
                    // loop.
                    if (geometry instanceof Polygon) {
                        pointInPoly = processPolygon(latlng, (Polygon) geometry);
                    } else if (geometry instanceof MultiPolygon) {
                        List<Polygon> polygons = ((MultiPolygon) geometry).getPolygons();
                        for (int p = 0; p < polygons.size(); p++) {
                            // A MultiPolygon matches as soon as any one of its polygons contains
                            // the point.
                            pointInPoly = processPolygon(latlng, polygons.get(p));
                            if (pointInPoly) {
                                break;
                            }
                        }
                    }
                    if (pointInPoly) {
                        matchingPoly = feature;
                        break;
                    }
                }
                // Logs the parse-and-search time in milliseconds and whether a match was found.
                Bugfender.d("EmergencyCallResolver", "Time taken to process location: " + (System.currentTimeMillis() - now) + ". Match found " + (matchingPoly != null));

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return matchingPoly;
    }

    /**
     * Each ring is tested as a closed shape of its own, and the polygon counts as containing the
     * point when any single ring contains it.
     */
    private boolean processPolygon(LatLng latlng, Polygon polygon) {
        boolean pointInPolygon = false;
        List<Ring> rings = polygon.getRings();
        for (int i = 0; i < rings.size(); i++) {
            Ring ring = rings.get(i);
            List<Position> positions = ring.getPositions();
            List<LatLng> points = toLatLngs(positions);
            pointInPolygon = polygonContainsLocation(latlng, points);
            if (pointInPolygon) {
                break;
            }
        }
        return pointInPolygon;
    }

    private List<LatLng> toLatLngs(List<Position> positions) {
        List<LatLng> points = new ArrayList<LatLng>(positions.size());
        for (int i = 0; i < positions.size(); i++) {
            Position position = positions.get(i);
            // GeoJSON positions are converted into the latitude, longitude order that LatLng
            // expects.
            points.add(new LatLng(position.getLatitude(), position.getLongitude()));
        }
        return points;
    }

    private boolean polygonContainsLocation(LatLng latLng, List<LatLng> polygon) {
        // geodesic check
        return PolyUtil.containsLocation(latLng, polygon, true);
    }

    /**
     * Returns 0 when no string resource has this name. The callers use that 0 as their "not
     * defined" test.
     */
    static private int getResourceIdentifier(String identifier, Context context, Resources resources) {
        return resources.getIdentifier(identifier, "string", context.getPackageName());
    }

    /**
     * Expects space-separated "longitude,latitude" pairs. For example, "-6.2,53.3 -6.1,53.4"
     * becomes LatLng(53.3, -6.2) and LatLng(53.4, -6.1). A pair without a comma throws
     * ArrayIndexOutOfBoundsException, and a non-numeric value throws NumberFormatException.
     */
    static List<LatLng> polygonToLatLngList(String polygonString) {
        String[] split = polygonString.split(" ");
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; i < split.length; i++) {// coords and split it into long and lat values
            String[] coords = split[i].split(",");// now store our latlong values
            points.add(new LatLng(Double.parseDouble(coords[1]), Double.parseDouble(coords[0])));
        }
        return points;
    }
}
