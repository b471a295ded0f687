/*
 * Chooses a raw GeoJSON resource by finding which zone polygon contains a location and prefixing
 * the requested name with that zone's client acronym. Zone polygons are parsed from R.raw.zones on
 * the first lookup and cached; the zone at position i belongs to CLIENTS[i], so the two orders
 * must agree. When no zone matches, the app's own acronym from string resources is used. Each
 * lookup records the acronym it chose, and zoneInScopeIsClient compares that with the app's own.
 */
package ie.velvinor.safetrx.geojson;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonPolygon;

import ie.velvinor.delphinus.DelphinusApplication;

import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import safetrx.R;

/**
 * Class to help us discover the zone we're in and select the correct geojson file
 * based upon that location.
 *
 */
public class GeoResourceHelper {
    private List<GeoJsonFeature> zones;
    private static final String[] CLIENTS = new String[] 
			{"ISA","RYA","KNRM","RS","DGZRS","SASEMAR","FLBI"};

    private String zoneInScope;
    private Context context;

    /**
     * Runs synchronously: the resource is resolved, parsed and passed to the callback on the
     * calling thread, and the callback gets null if parsing failed.
     */
    public void geoResourceFromLocation(final Location location, final String resourceName,
                                        final IOnGeoResourceLoadedCallback onGeoResourceLoadedCallback) {
        final List<GeoJsonFeature> features = getFeatures(getGeoResource(location, resourceName));
        onGeoResourceLoadedCallback.onResourceLoaded(features);

    }

    public int getGeoResource(final LatLng latLng, final String resourceName) {
        // Wraps the coordinates in a Location so both overloads share one lookup.
        Location tmpLocation = new Location("Tmp SafeTrx Location");
        tmpLocation.setLatitude(latLng.latitude);
        tmpLocation.setLongitude(latLng.longitude);
        return getGeoResource(tmpLocation, resourceName);
    }

    /**
     * Any read or parse failure is printed and yields null rather than an exception.
     */
    private List<GeoJsonFeature> getFeatures(final int res) {
        try {
            return new GeoJsonParser(new JSONObject(resourceToString(res))).getFeatures();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private String resourceToString(final int res) {
        try (InputStream inputStream = context.getResources().openRawResource(res)) {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            // The bytes are decoded with the platform default charset.
            return new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Public constructor.
     */
    public GeoResourceHelper(final Context context) {
        this.context = context;
        clientAcronym = context.getResources().getString(R.string.clientNameAcronym).toLowerCase();
    }

    public interface IOnGeoResourceLoadedCallback {
        void onResourceLoaded(List<GeoJsonFeature> features);
    }

    /**
     * Lowercased once in the constructor from the clientNameAcronym string.
     */
    private final String  clientAcronym;

    /**
     * Given a Location, determine the zone in which that Location falls, and return the
     * appropriate resource identifier.
     *
     * @param location the Location
     * @param resourceName the resource name
     * @return the geo resource
     */
    public int getGeoResource(final Location location, final String resourceName) {

        if (zones  == null) {
            try {
                String zonesData = resourceToString(R.raw.zones);
                zones = new GeoJsonParser(new JSONObject(zonesData)).getFeatures();


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int i = 0;
        int resourceId = -9999;
        while (i < zones.size()) {
            GeoJsonPolygon geoJsonPolygon = (GeoJsonPolygon) zones.get(i).getGeometry();
            // Only the first coordinate ring of each polygon, its outer boundary, is tested, using
            // geodesic edges.
            if (PolyUtil.containsLocation(
                    new LatLng(location.getLatitude(), location.getLongitude()), geoJsonPolygon.getCoordinates().get(0), true)) {

                // remember the zone the location falls in
                zoneInScope = (CLIENTS[i].toLowerCase());
                // For example, a location in the second zone with resourceName harbours resolves
                // to the raw resource named rya_harbours.
                resourceId = DelphinusApplication.getResourceIdentifier(context, CLIENTS[i].toLowerCase() + "_" + resourceName, "raw");

                break;
            }
            i++;
        }

        // resourceId still holds -9999 only when the loop found no containing zone.
        if (resourceId == -9999) {
            // couldn't match a zone, so let's just get the default presentation instead
            zoneInScope = (clientAcronym.toLowerCase());
            resourceId = DelphinusApplication.getResourceIdentifier(context, clientAcronym.toLowerCase() + "_" + resourceName, "raw");
        }

        return resourceId;
    }

    /**
     * True when the last lookup used the app's own acronym, either by fallback or because the
     * matched zone belongs to the same client.
     */
    public boolean zoneInScopeIsClient() {
        return clientAcronym.toLowerCase().equals(zoneInScope);
    }
}
