/*
 * Lists optional nearby facilities from GeoJSON features, each row showing a name, a position with
 * distance in nautical miles, and an optional website and phone number. getView reuses a row
 * through its ViewHolder tag or inflates optional_nearby_info_row. It then fills the cached views
 * from the feature's properties, its point geometry and the holder's distance. A phone number that
 * is shown gets a click listener that calls or dials it through the activity.
 */
package ie.velvinor.safetrx.widget;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonPoint;

import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.safetrx.geojson.SafeTrxGeoJsonFeatureHolder;

import java.util.List;

import safetrx.R;

/**
 * A custom ArrayAdapter that lists optional nearby information.
 */
public class OptionalNearbyInfoListAdaptor extends ArrayAdapter<SafeTrxGeoJsonFeatureHolder> {

    private ViewHolder viewHolder;
    /**
     * Activity used for MapHelper, the permission check and starting the call intent.
     */
    private Activity activity;
    /**
     * Format pattern from resources; it receives the formatted distance as its single argument.
     */
    private String nauticalMilesValue;

    public OptionalNearbyInfoListAdaptor(Activity activity, int resource, List<SafeTrxGeoJsonFeatureHolder> optionalNearbyInfoList) {
        super(activity, resource, optionalNearbyInfoList);
        this.activity = activity;
        nauticalMilesValue = activity.getString(R.string.nauticalMilesValue);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // View lookup cache
        if (convertView == null) {
            // Check if an existing view is being reused, otherwise inflate the view
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.optional_nearby_info_row, parent, false);

            viewHolder = new OptionalNearbyInfoListAdaptor.ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.nearbyInfoName);
            viewHolder.coordinatesAndDistance = (TextView) convertView.findViewById(R.id.coordinatesAndDistance);
            viewHolder.website = (TextView) convertView.findViewById(R.id.website);
            viewHolder.topDivider = convertView.findViewById(R.id.topDivider);
            viewHolder.phoneNumber = (TextView) convertView.findViewById(R.id.phoneNumber);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (OptionalNearbyInfoListAdaptor.ViewHolder) convertView.getTag();
        }

        // Populate the data into the template view using the data object
        SafeTrxGeoJsonFeatureHolder geoJsonFeatureHolder = getItem(position);

        if (geoJsonFeatureHolder != null) {
            GeoJsonFeature nearbyFacility = geoJsonFeatureHolder.getGeoJsonFeature();

            if (nearbyFacility != null) {
                // The geometry is cast to a point, so a feature with any other geometry type
                // throws ClassCastException here.
                GeoJsonPoint point = (GeoJsonPoint) nearbyFacility.getGeometry();

                viewHolder.name.setText((String) nearbyFacility.getProperty("name"));

                // Distance is converted from metres to nautical miles
                if(nearbyFacility.getProperty("GPS") == null){
                    // With no "GPS" property, the position is built from the point as two DMS
                    // strings, then two spaces and the distance. For example, 926 m times
                    // 0.000539957 is about 0.49999, shown as "0.5".
                    MapHelper mapHelper = new MapHelper(activity);
                    viewHolder.coordinatesAndDistance.setText(mapHelper.decimalToDMS(point.getCoordinates().latitude, true) + ", " + mapHelper.decimalToDMS(point.getCoordinates().longitude, false)
                            + "  " + String.format(nauticalMilesValue, String.format("%.1f", (double) geoJsonFeatureHolder.getDistanceFrom() * 0.000539957)));
                }else{
                    // A "GPS" property is printed as given, in place of the computed coordinates,
                    // followed by one space and the distance.
                    viewHolder.coordinatesAndDistance.setText(String.format("%s %s",nearbyFacility.getProperty("GPS"),
                            String.format(nauticalMilesValue, String.format("%.1f", (double) geoJsonFeatureHolder.getDistanceFrom() * 0.000539957))));
                }

                // Only null hides the website; an empty string leaves the view visible but blank.
                if((String)nearbyFacility.getProperty("website") != null){
                    viewHolder.website.setText((String)nearbyFacility.getProperty("website"));
                    viewHolder.website.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.website.setVisibility(View.GONE);
                }

                final String phoneNumber = (String)nearbyFacility.getProperty("phone");
                // Besides empty or null, the literal text "null" counts as missing, so a property
                // holding that string is neither shown nor dialled.
                if(!TextUtils.isEmpty(phoneNumber) && !"null".equals(phoneNumber)){
                    viewHolder.phoneNumber.setText(phoneNumber);
                    viewHolder.phoneNumber.setVisibility(View.VISIBLE);

                    // The listener captures the final phoneNumber, so each bind attaches a
                    // listener for the current row's number.
                    viewHolder.phoneNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_CALL places the call directly rather than opening the dialer,
                            // and Android requires the CALL_PHONE permission for it. Without that
                            // permission the number is opened in the dialer instead.
                            Intent intent = new Intent(ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                                    == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
                            // This flag lets the call activity start as a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The number goes into the tel: URI unchanged.
                            intent.setData((Uri.parse("tel:" + phoneNumber)));
                            // A device with no app for the intent throws
                            // ActivityNotFoundException. It is caught and logged, so the tap does
                            // nothing instead of ending the app.
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }else{
                    viewHolder.phoneNumber.setVisibility(View.GONE);
                    // Clearing the listener stops a recycled row from dialling the number of the
                    // feature it showed before.
                    viewHolder.phoneNumber.setOnClickListener(null);
                }
            }

            // Only display a horizontal divider above the first row.
            if(position > 0){
                // Both states are set because a recycled row can move between the first position
                // and later ones.
                viewHolder.topDivider.setVisibility(View.GONE);
            }else{
                viewHolder.topDivider.setVisibility(View.VISIBLE);
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Static, so the holder keeps no reference to the adapter.
     */
    private static class ViewHolder {
        private TextView name;
        private TextView coordinatesAndDistance;
        private TextView website;
        public View topDivider;
        public TextView phoneNumber;
    }
}
