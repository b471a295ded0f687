/*
 * Shows one row per lifeboat station with its name, optional description, coordinates, distance in
 * nautical miles and optional phone number. The data comes from GeoJSON features wrapped in
 * SafeTrxGeoJsonFeatureHolder. getView reuses a row through its ViewHolder tag or inflates
 * lifeboat_station_row. It then copies the feature's properties, its point geometry and the
 * holder's distance into the cached views. The nauticalMilesValue pattern is read once in the
 * constructor and reused for every row.
 */
package ie.velvinor.safetrx.widget;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonPoint;

import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.safetrx.geojson.SafeTrxGeoJsonFeatureHolder;

import java.util.List;

import safetrx.R;

/**
 * A custom ArrayAdapter that lists lifeboat stations.
 */
public class LifeboatStationsAdapter extends ArrayAdapter<SafeTrxGeoJsonFeatureHolder> {

    /**
     * Holder of the row being bound; it is replaced on every getView call, so it carries no state
     * between rows.
     */
    private ViewHolder viewHolder;
    /**
     * Activity used to build the MapHelper that formats the coordinates.
     */
    private Activity activity;
    /**
     * Format pattern from resources; it receives the formatted distance as its single argument.
     */
    private String nauticalMilesValue;

    public LifeboatStationsAdapter(Activity activity, int resource, List<SafeTrxGeoJsonFeatureHolder> lifeboatStations) {
        super(activity, resource, lifeboatStations);
        this.activity = activity;
        nauticalMilesValue = activity.getString(R.string.nauticalMilesValue);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // View lookup cache
        if (convertView == null) {
            // Check if an existing view is being reused, otherwise inflate the view
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.lifeboat_station_row, parent, false);

            viewHolder = new LifeboatStationsAdapter.ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.stationName);
            viewHolder.description = (TextView) convertView.findViewById(R.id.stationDescription);
            viewHolder.coordinates = (TextView) convertView.findViewById(R.id.coordinates);
            viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
            viewHolder.topDivider = convertView.findViewById(R.id.topDivider);
            viewHolder.phoneNumber = (TextView) convertView.findViewById(R.id.phoneNumber);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LifeboatStationsAdapter.ViewHolder) convertView.getTag();
        }

        // Populate the data into the template view using the data object
        SafeTrxGeoJsonFeatureHolder geoJsonFeatureHolder = getItem(position);

        if (geoJsonFeatureHolder != null) {
            GeoJsonFeature lifeboatStation = geoJsonFeatureHolder.getGeoJsonFeature();

            if (lifeboatStation != null) {
                // The geometry is cast to a point, so a feature with any other geometry type
                // throws ClassCastException here.
                GeoJsonPoint point = (GeoJsonPoint) lifeboatStation.getGeometry();

                ////////////////////////
                // Name and description
                ////////////////////////
                viewHolder.name.setText((String)lifeboatStation.getProperty("stationName"));
                String description = (String)lifeboatStation.getProperty("stationDescription");

                // Visibility is set in both branches because a recycled row may still hold the
                // previous station's state. An empty or null description hides the text view.
                if(!TextUtils.isEmpty(description)){
                    viewHolder.description.setText(description);
                    viewHolder.description.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.description.setVisibility(View.GONE);
                }

                ////////////////////////////
                // Latitude, longitude and distance from user
                ////////////////////////////
                MapHelper mapHelper = new MapHelper(activity);
                // Latitude and longitude are each formatted by decimalToDMS, with the flag true
                // for latitude and false for longitude, and joined with ", ".
                viewHolder.coordinates.setText(mapHelper.decimalToDMS(point.getCoordinates().latitude, true)+", "+ mapHelper.decimalToDMS(point.getCoordinates().longitude, false));
                // Distance is converted from metres to nautical miles
                viewHolder.distance.setText(String.format(nauticalMilesValue, String.format("%.1f", (double) geoJsonFeatureHolder.getDistanceFrom() * 0.000539957)));

                ///////////////
                // Phone number
                ///////////////
                String phoneNumber = (String)lifeboatStation.getProperty("phoneNumber");
                // As with the description, an empty or null phone number hides its view rather
                // than leaving old text from a recycled row.
                if(!TextUtils.isEmpty(phoneNumber)){
                    viewHolder.phoneNumber.setText(phoneNumber);
                    viewHolder.phoneNumber.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.phoneNumber.setVisibility(View.GONE);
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
        private TextView description;
        private TextView coordinates;
        private TextView distance;
        public View topDivider;
        public TextView phoneNumber;
    }
}
