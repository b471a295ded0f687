/*
 * Shows a station's name, its description and its point position as degree-minute-second text. The
 * three views are found in onFinishInflate, so layoutGeoData needs inflation to have finished
 * first.
 */
package ie.velvinor.safetrx.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonPoint;

import ie.velvinor.delphinus.util.MapHelper;

import safetrx.R;

public class StationGeoDataLayout extends ScrollView implements ISafeTrxGeoDataLayout {

    private TextView stationNameTextView;
    private TextView stationDescriptionTextView;
    private TextView coordinatesTextView;

    public StationGeoDataLayout(Context context) {
        super(context);
    }

    public StationGeoDataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StationGeoDataLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        stationNameTextView = (TextView) findViewById(R.id.stationName);
        stationDescriptionTextView = (TextView) findViewById(R.id.stationDescription);
        coordinatesTextView = (TextView) findViewById(R.id.coordinates);
    }


    @Override
    public void layoutGeoData(GeoJsonFeature geoJsonFeature) {
        stationNameTextView.setText((String) geoJsonFeature.getProperty("stationName"));
        stationDescriptionTextView.setText((String) geoJsonFeature.getProperty("stationDescription"));

        // The geometry must be a GeoJsonPoint and the context an Activity, otherwise these casts
        // throw ClassCastException.
        GeoJsonPoint geoJsonPoint = (GeoJsonPoint) geoJsonFeature.getGeometry();
        MapHelper mapHelper = new MapHelper((Activity) getContext());
        String latString = mapHelper.decimalToDMS(geoJsonPoint.getCoordinates().latitude, true);
        String lonString = mapHelper.decimalToDMS(geoJsonPoint.getCoordinates().longitude, false);
        // Latitude and longitude are each converted by MapHelper and joined with ", ".
        String dmsString = latString + ", " + lonString;

        // Unlike the port layout, no label template is applied here: the DMS text alone is shown.
        coordinatesTextView.setText(dmsString);
    }
}
