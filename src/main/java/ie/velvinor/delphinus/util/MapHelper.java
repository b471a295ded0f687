/*
 * Supplies the helpers behind a map screen: moving the camera, showing a point's
 * degrees-and-minutes coordinates and its reverse-geocoded address, formatting speed, heading,
 * accuracy and elapsed-time strings, measuring screen distances and choosing nearby GeoJSON
 * features. Instance methods read strings, dimensions and drawables through a weakly held activity
 * and post view updates to its UI thread. Static methods work only on their arguments. An address
 * lookup runs on an AsyncTask. The coordinates are posted to the UI thread straight away, and the
 * address text and trip point text follow once the geocoder answers.
 */
package ie.velvinor.delphinus.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonPoint;

import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.safetrx.geojson.SafeTrxGeoJsonFeatureHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import safetrx.R;

public class MapHelper {

    private static final String LOG_TAG = "MapHelper";

    /**
     * Metres in one nautical mile; filterNearbyFeaturesByNM multiplies its mile limit by this to
     * compare against Location distances, which are in metres.
     */
    public static final int ONE_NM_IN_METRES = 1852;
    /**
     * Factor that turns metres per second into knots: mpsToKnots multiplies by it, so 1 m/s gives
     * 1.9438.
     */
    public static final float KNOTS_TO_MPS = 1.9438f;
    public static final String N_A = "n/a";
    public static final String ZERO_HEADING = "0\u00B0"; // "\u00B0" is Degrees sign

    /**
     * Held weakly so that background tasks and posted runnables do not keep a finished activity
     * alive; every use must allow get() to return null once it is collected.
     */
    private WeakReference<Activity> activity;

    public MapHelper(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    /**
     * Animates to latLng if present, otherwise to fallback, at the given zoom; when both are null
     * the camera is left where it is.
     */
    public void centerMapOnLatLon(GoogleMap googleMap, LatLng latLng, LatLng fallback,
                                  float zoom) {
        if (latLng != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
            googleMap.animateCamera(cameraUpdate);
        } else if (fallback != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(fallback, zoom);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * A null latLng leaves both views untouched. Otherwise the coordinates are posted to the UI
     * thread at once, and the address arrives later from a background geocoder lookup.
     */
    public void displayLatLonProperties(LatLng latLng, TextView theTextView,
                                        TextView latLongTextView,
                                        final TripPoint theTripPoint) {
        if (latLng != null) {
            updateDisplayedLatLong(latLongTextView,
                    latLng.latitude,
                    latLng.longitude);
            updateAddressInTextView(latLng.latitude, latLng.longitude,
                    theTextView,
                    theTripPoint);
        }
    }

    /**
     * Formats the point as latitude then longitude in degrees and decimal minutes, joined by the
     * separator string resource and led by a space, and sets it on the UI thread.
     */
    private void updateDisplayedLatLong(final TextView theTextView, final double theLat,
                                        final double theLon) {
        if (activity.get() != null) {
            activity.get().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The runnable runs later than it was posted, so the activity is checked again
                    // before its resources are used.
                    if (activity.get() == null) {
                        return;
                    }
                    Resources resources = activity.get().getResources();
                    String firstPart = decimalToDDM(theLat, true);
                    String separator = resources.getString(R.string.separator);
                    String secondPart = decimalToDDM(theLon, false);
                    theTextView.setText(" " + firstPart + separator + " " + secondPart);
                }

            });
        }
    }

    /**
     * Reverse-geocodes on an AsyncTask background thread so that the blocking network call stays
     * off the UI thread, then writes the address and copies the shown text into the trip point.
     */
    private void updateAddressInTextView(final double lat, final double lon,
                                         final TextView theTextView,
                                         final TripPoint theTripPoint) {
        final AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {

                // A missing geocoder is only logged; the lookup still goes ahead and may then fail
                // with an IOException, which ends in the unknown-address text.
                if (!Geocoder.isPresent()) {
                    Bugfender.w(LOG_TAG, "GeoCoder IS NOT PRESENT!");
                }
                Activity current = activity.get();
                if (current == null) {
                    return null;
                }
                Geocoder geoCoder = new Geocoder(current, Locale.getDefault());

                try {
                    // Asks for at most one result, and only the first address is used.
                    final List<Address> addresses = geoCoder.getFromLocation(lat, lon, 1);
                    // The lookup can take a while, so the activity is fetched again; if it has
                    // gone, nothing is shown.
                    current = activity.get();
                    if (current == null) {
                        return null;
                    }
                    current.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A null or empty result list is handled like a failed lookup and
                            // shows the unknown-address text.
                            if (addresses != null && !addresses.isEmpty()) {
                                setAddressInTextView(addresses.get(0), theTextView);
                                if (theTripPoint != null) {
                                    theTripPoint.setText(theTextView.getText().toString());
                                } else {
                                    Bugfender.e(LOG_TAG, "Trip Point Should Not Be null!");
                                }
                            } else {
                                handleEmptyAddress(null);
                            }
                        }
                    });

                } catch (final IOException e) {
                    // Runs on the background thread; handleEmptyAddress posts the view change to
                    // the UI thread itself.
                    handleEmptyAddress(e);
                    e.printStackTrace();
                }
                return null;
            }

            // Sets the unknown-address string and copies it into the trip point; e is null when
            // the geocoder returned no results and carries the cause when the lookup threw.
            private void handleEmptyAddress(final IOException e) {
                Activity current = activity.get();
                if (current == null) {
                    return;
                }
                current.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        theTextView.setText(R.string.unknownAddress);
                        if (theTripPoint != null) {
                            theTripPoint.setText(theTextView.getText().toString());
                        } else {
                            Bugfender.e(LOG_TAG, "Trip Point Should Not Be null! "
                                    + (e != null ? e.getMessage() : ""));
                            Log.e(LOG_TAG, "Trip Point Should Not Be null!", e);
                        }
                    }

                });
            }
        };

        task.execute(new Integer[0]);
    }

    /**
     * Builds a short address from the first address line, sub-locality and locality, joined by the
     * separator resource, and falls back to the unknown-address string when all three are empty.
     */
    private void setAddressInTextView(Address address, TextView textView) {
        if (activity.get() == null) {
            return;
        }
        String str = "";
        StringBuilder addressParts = new StringBuilder();
        String firstLine = address.getAddressLine(0);
        String subLocality = address.getSubLocality();
        String city = address.getLocality();

        // The first line is kept only when it does not repeat the country, city or sub-locality,
        // so "Dublin" is not shown twice. For example, "12 Main St", "Docklands" and "Dublin" give
        // "12 Main St", the separator, "Docklands", the separator, "Dublin".
        if (!TextUtils.isEmpty(firstLine)
                && !firstLine.equals(address.getCountryName())
                && !firstLine.equals(city)
                && !firstLine.equals(subLocality)) {
            addressParts.append(firstLine);
        }
        addNonEmptyStringToBuffer(addressParts, subLocality);
        addNonEmptyStringToBuffer(addressParts, city);
        if (!TextUtils.isEmpty(addressParts.toString())) {
            str = addressParts.toString();
        }
        if (TextUtils.isEmpty(str)) {
            str = activity.get().getResources().getString(R.string.unknownAddress);
        }
        textView.setText(str);
    }

    /**
     * Adds a non-empty part, putting the separator resource in front only when the builder already
     * holds text, so no separator leads or trails.
     */
    private void addNonEmptyStringToBuffer(StringBuilder builder, String nonEmptyStr) {
        if (!TextUtils.isEmpty(nonEmptyStr)) {
            if (!TextUtils.isEmpty(builder.toString())) {
                int uncertain = R.string.separator;
                builder.append(activity.get().getResources().getString(uncertain));
            }
            builder.append(nonEmptyStr);
        }
    }

    /**
     * Keeps the list order; each latitude and longitude string must parse as a double, or
     * parseDouble throws NumberFormatException.
     */
    public static LatLng[] singlePingsToLatLngs(List<SinglePing> singlePingList) {
        LatLng[] latLngs = new LatLng[singlePingList.size()];

        int counter = 0;
        for (SinglePing ping : singlePingList) {
            latLngs[counter] = new LatLng(Double.parseDouble(ping.getLatitude()),
                    Double.parseDouble(ping.getLongitude()));
            counter += 1;
        }
        return latLngs;
    }

    public float getPolyLineWidthInPixels(int startWidth) {
        // Reads the polyLineWidth integer resource as a dp value and converts it to pixels.
        return getPixelsInDp(activity.get().getResources().getInteger(R.integer.polyLineWidth));
    }

    /**
     * Converts a dp value to pixels with the screen's display metrics; on a display with density
     * 2.0, 4 dp gives 8.0 px.
     */
    public float getPixelsInDp(int thick) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                thick,
                activity.get().getResources().getDisplayMetrics());
    }

    /**
     * Static form for callers without an activity, who pass their own unit label.
     */
    public static String speedMpsToKnots(String mpsSpeed, String mpsUnit) {
        return mpsToKnots(mpsSpeed, mpsUnit);
    }

    public String printSpeed(String speedStrInMps) {
        return mpsToKnots(speedStrInMps, this.activity.get().getString(R.string.ktsUnitLabel));
    }

    public String printSpeedShortHand(String speedStrInMps) {
        return mpsToKnots(speedStrInMps, this.activity.get().getString(R.string.ktsUnitLabel));
    }

    public String printSpeedShortHandLowercase(String speedStrInMps) {
        return mpsToKnots(speedStrInMps,
                this.activity.get().getString(R.string.ktsUnitLabel).toLowerCase());
    }

    /**
     * Commas and Arabic decimal separators are turned into dots before parsing, so "5,0" becomes
     * 5.0, which times 1.9438 gives 9.719 and prints as "9.7" plus the label. Null or empty input
     * gives "n/a", while other non-numeric text makes parseFloat throw.
     */
    private static String mpsToKnots(String mpsSpeed, String unitLabel) {
        String strSpeed = mpsSpeed;
        strSpeed = replaceCommaWithDot(strSpeed);
        if (strSpeed != null && strSpeed.length() > 0) {
            float speedFloat = Float.parseFloat(strSpeed);
            float knotsSpeed = speedFloat * KNOTS_TO_MPS;

            // Locale.ENGLISH keeps the dot as the decimal point whatever the device locale is.
            return String.format(Locale.ENGLISH, "%.1f", knotsSpeed) + " " + unitLabel;
        }
        return N_A;
    }

    private static String arabicToDecimal(String arabic) {
        char[] chars = new char[arabic.length()];
        for (int i = 0; i < arabic.length(); i++) {
            char ch = arabic.charAt(i);
            if (ch >= 0x0660 && ch <= 0x0669) // Arabic-Indic digits
                ch -= 0x0660 - '0';
            else if (ch >= 0x06f0 && ch <= 0x06F9) // Extended Arabic-Indic (Persian) digits
                ch -= 0x06f0 - '0';
            chars[i] = ch;
        }
        return new String(chars);
    }

    /**
     * Rounds to whole degrees and adds the degree sign, so "123.6" gives "124°"; null or empty
     * input gives "n/a".
     */
    public static String printHeading(String headingStr) {
        headingStr = replaceCommaWithDot(headingStr);
        if (headingStr != null && headingStr.length() > 0) {
            float fHeading = Float.parseFloat(headingStr);
            return String.format(Locale.ENGLISH, "%.0f", fHeading) + "\u00B0";
        }
        return N_A;
    }

    /**
     * Same rounding as printHeading, but null or empty input gives "0°" in place of "n/a".
     */
    public static String printHeadingNonNA(String headingStr) {
        headingStr = replaceCommaWithDot(headingStr);
        if (headingStr != null && headingStr.length() > 0) {
            float fHeading = Float.parseFloat(headingStr);
            return String.format(Locale.ENGLISH, "%.0f", fHeading) + "\u00B0";
        }
        return ZERO_HEADING;
    }

    /**
     * Appends a percent sign, so "87" gives "87%"; null or empty input gives an empty string.
     */
    public static String printSignal(String sigStrength)
    {
        if (sigStrength != null && sigStrength.length() > 0) {
            return sigStrength + "%";
        }
        return "";
    }

    public static String printDateTime(String dateTimeStr) {
        return DateTimeFormatter.formatForInAppMap(dateTimeStr);
    }

    /**
     * Rounds the horizontal accuracy to whole metres, so "12.4" gives "12 m"; null or empty input
     * gives an empty string.
     */
    public static String printHAcc(String hAccStr) {
        hAccStr = replaceCommaWithDot(hAccStr);
        if (hAccStr != null && hAccStr.length() > 0) {
            float fHAcc = Float.parseFloat(hAccStr);
            return String.format(Locale.ENGLISH, "%.0f", fHAcc) + " m";
        }
        return "";
    }

    /**
     * Rounds the accuracy, then picks the poor icon above 250 m, the ok icon from 51 to 250 m and
     * the very good icon at 50 m or less. For example, "123.6" rounds to 124 and gives ping_ok.
     */
    public static int getAccuracyIndicatorRes(String hAccStr) {
        hAccStr = replaceCommaWithDot(hAccStr);

        // Unlike the print methods there is no empty check here, so the input must be a number
        // once commas are replaced.
        int hAccInt = Integer.parseInt(
                String.format(Locale.ENGLISH, "%.0f", Float.parseFloat(hAccStr)));
        if (hAccInt > 250) { // poor
            return R.drawable.ping_poor;
        } else {
            if (hAccInt > 50 && hAccInt <= 250) { // ok
                return R.drawable.ping_ok;
            } else { // good
                return R.drawable.ping_vg;
            }
        }
    }

    /**
     * Distance in screen pixels under the current camera, so the same two markers give a different
     * value at each zoom level.
     */
    public static double getPixelDistanceBetween(Marker marker1, Marker marker2,
                                                 Projection projection) {
        Point pt1 = projection.toScreenLocation(marker1.getPosition());
        Point pt2 = projection.toScreenLocation(marker2.getPosition());
        return from(pt1, pt2);
    }

    /**
     * Draws the drawable into a square ARGB bitmap whose side is the map_dot_marker_size
     * dimension, so every marker made here has the same size whatever the drawable's own size.
     */
    public BitmapDescriptor createMarkerFromResource(int drawableId) {
        int markerSize = activity.get().getResources()
                .getDimensionPixelSize(R.dimen.map_dot_marker_size);

        Bitmap bitmap = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable vectorDrawable = activity.get().getResources().getDrawable(drawableId);
        // Stretches the drawable to fill the whole bitmap before it is drawn.
        vectorDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        vectorDrawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Straight-line distance; for example, (0,0) and (3,4) give 5.0.
     */
    public static double from(double x1, double y1, double x2, double y2) {
        double difX = Math.abs(x1 - x2);
        double difY = Math.abs(y1 - y2);
        return Math.sqrt(Math.pow(difX, 2.0d) + Math.pow(difY, 2.0d));
    }

    /**
     * A null point gives 0 rather than throwing.
     */
    public static double from(Point pt1, Point pt2) {
        if (pt1 == null || pt2 == null) {
            return 0.0d;
        }
        return from((double) pt1.x, (double) pt1.y, (double) pt2.x, (double) pt2.y);
    }

    public static final String elapsedTimeMsToHHMMDOTSS(long ms) {
        return formatTimeMsToHHMMSS(ms, ":", ".");
    }

    public static final String elapsedTimeMsToHHMMSS(long ms) {
        return formatTimeMsToHHMMSS(ms, ":", ":");
    }

    /**
     * Splits the milliseconds into whole hours, minutes and seconds, dropping the leftover
     * milliseconds.
     */
    private static final String formatTimeMsToHHMMSS(long ms, String hhmmSeparator,
                                                     String mmssSeparator) {
        // For example, 3,725,000 ms gives 1 hour, then 125,000 ms gives 2 minutes, then 5,000 ms
        // gives 5 seconds, so the result is "01:02:05" or "01:02.05".
        int hours = (int) (ms / 3600000L);
        long leftMsAfterHours = ms - (hours * 3600000);
        int minutes = (int) (leftMsAfterHours / 60000);
        long leftMsAfterMins = leftMsAfterHours - (minutes * 60000);
        int seconds = (int) (leftMsAfterMins / 1000);

        // Pads to two digits only below 10; 100 or more hours prints all its digits.
        String hourString = hours < 10 ? "0" + hours : hours + "";
        String minutesString = minutes < 10 ? "0" + minutes : minutes + "";
        String secondsString = seconds < 10 ? "0" + seconds : seconds + "";

        return hourString + hhmmSeparator + minutesString + mmssSeparator + secondsString;
    }

    /**
     * Null passes through unchanged, and the callers check for it after this call.
     */
    private static String replaceCommaWithDot(String numStr) {
        if (numStr != null) {
            return numStr.replaceAll(",", ".").replaceAll("\u066b", ".");
        }
        return numStr;
    }

    /**
     * Returns the features within nmLimit nautical miles, nearest first. When none qualify, it
     * returns the nearest and second nearest of the rest, either of which is null if fewer such
     * features exist. A null location skips the scan, so the result is then two nulls.
     */
    public static List<SafeTrxGeoJsonFeatureHolder> filterNearbyFeaturesByNM(
            List<GeoJsonFeature> features, Location location, int nmLimit) {
        List<SafeTrxGeoJsonFeatureHolder> nearbyFeatures = new ArrayList<SafeTrxGeoJsonFeatureHolder>();
        SafeTrxGeoJsonFeatureHolder closest = null;
        SafeTrxGeoJsonFeatureHolder secondClosest = null;

        if (location != null) {
            for (int i = 0; i < features.size(); i++) {
                GeoJsonFeature feature = features.get(i);
                // Every feature must have point geometry, or this cast throws ClassCastException.
                GeoJsonPoint point = (GeoJsonPoint) feature.getGeometry();
                LatLng latLon = point.getCoordinates();
                Location featureLoc = new Location("Feature Location");
                featureLoc.setLatitude(latLon.latitude);
                featureLoc.setLongitude(latLon.longitude);
                final float distanceFrom = location.distanceTo(featureLoc);
                SafeTrxGeoJsonFeatureHolder featureAndDist = new SafeTrxGeoJsonFeatureHolder(
                        feature, distanceFrom);
                // The limit is in metres, so 2 NM means 3704 m, and a feature at exactly the limit
                // counts as nearby.
                if (distanceFrom <= nmLimit * MapHelper.ONE_NM_IN_METRES) {
                    nearbyFeatures.add(featureAndDist);
                } else {
                    // A new closest pushes the old closest down to second place; otherwise the
                    // feature may only replace the second closest.
                    if (closest == null || featureAndDist.getDistanceFrom() < closest.getDistanceFrom()) {
                        secondClosest = closest;
                        closest = featureAndDist;
                    } else {
                        if (secondClosest == null || featureAndDist.getDistanceFrom() < secondClosest.getDistanceFrom()) {
                            secondClosest = featureAndDist;
                        }
                    }
                }
            }

            // Sorts ascending by distance from the location, so index 0 holds the nearest nearby
            // feature.
            Collections.sort(nearbyFeatures, new Comparator<SafeTrxGeoJsonFeatureHolder>() {

                @Override
                public int compare(SafeTrxGeoJsonFeatureHolder featureHolder1, SafeTrxGeoJsonFeatureHolder featureHolder2) {
                    return featureHolder1.getDistanceFrom() < featureHolder2.getDistanceFrom() ? -1
                            : featureHolder1.getDistanceFrom() > featureHolder2.getDistanceFrom() ? 1
                            : 0;
                }

            });
        }

        if (nearbyFeatures.isEmpty()) {
            nearbyFeatures.add(closest);
            nearbyFeatures.add(secondClosest);
        }

        return nearbyFeatures;
    }

    /**
     * Formats as degrees and decimal minutes with localised cardinal letters; latitude 53.5 gives
     * "53°30.00'" followed by the north string. The activity must still be alive.
     */
    public String decimalToDDM(double dec, boolean isLat){
        return MapUtil.decimalToDDM(dec, isLat,
                activity.get().getString(R.string.northCardinal),
                activity.get().getString(R.string.southCardinal),
                activity.get().getString(R.string.eastCardinal),
                activity.get().getString(R.string.westCardinal));
    }

    /**
     * Formats as degrees, minutes and whole seconds with localised cardinal letters; longitude
     * -6.25 gives 6°15'0" followed by a space and the west string.
     */
    public String decimalToDMS(double dec, boolean isLat) {
        return MapUtil.decimalToDMS(dec, isLat,
                activity.get().getString(R.string.northCardinal),
                activity.get().getString(R.string.southCardinal),
                activity.get().getString(R.string.eastCardinal),
                activity.get().getString(R.string.westCardinal));
    }
}
