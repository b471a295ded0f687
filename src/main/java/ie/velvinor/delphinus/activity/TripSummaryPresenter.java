/*
 * Summarizes an alert trip by extending the performance summary presenter. It reports today's date
 * as the summary date and puts start and end markers on the map. Trip pings are filtered by
 * horizontal accuracy. OK leads to the trip creation screen. The coordinate arrays, map, DAO and
 * view come from the parent presenter.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;

import safetrx.R;

public class TripSummaryPresenter extends PerformanceTripSummaryPresenter {

    public TripSummaryPresenter(Activity activity, ITripSummaryView tripSummaryView) {
        super(activity, tripSummaryView);
        this.tripSummaryView = tripSummaryView;
    }

    @Override
    protected String getTripSummaryDate() {
        return DateTimeFormatter.formatToDDMMYYYY(DateTimeFormatter.formatNow());
    }

    @Override
    protected void addTripMarkers() {
        int startPointImageRes;
        int endPointImageRes;

        // Coordinates are compared as strings at index 0 (latitude) and index 1 (longitude), so
        // "53.1" and "53.10" count as different points and get separate icons.
        if (startPointCoords[0].equals(endPointCoords[0]) && startPointCoords[1].equals(endPointCoords[1])) {
            // start point and end point are the same
            startPointImageRes = R.drawable.start_end_point;
            endPointImageRes = R.drawable.start_end_point;
        } else {
            startPointImageRes = R.drawable.start_point;
            endPointImageRes = R.drawable.end_point;
        }

        // Both markers are always added; when the points match they are drawn with the same
        // combined icon at the same position.
        googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(startPointImageRes))
                .position(new LatLng(Double.parseDouble(startPointCoords[0]), Double.parseDouble(startPointCoords[1]))));
        googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(endPointImageRes))
                .position(new LatLng(Double.parseDouble(endPointCoords[0]), Double.parseDouble(endPointCoords[1]))));
    }

    @Override
    protected List<SinglePing> getTripPings(String tripId) {

        List<SinglePing> allTripPings = tripDao.getAllTripPings(tripId, false);

        List<SinglePhotoPing> allIncidentPhotoPings = tripDao.getAllIncidentPhotoPings(tripId, true);
        List<SinglePing> allValidPings = new ArrayList<SinglePing>();
        allValidPings.addAll(allTripPings);
        allValidPings.addAll(allIncidentPhotoPings);
        if (allTripPings != null && !allTripPings.isEmpty()) {
            // Only trip pings are filtered, so incident photo pings are always kept. A ping with
            // accuracy "80" is removed and one with "12.5" stays. If the accuracy can't be parsed,
            // the exception is printed and the ping is kept.
            for (SinglePing ping : allTripPings) {
                try {
                    if (Double.parseDouble(ping.getHorizontalAccuracy()) > 50) {
                        allValidPings.remove(ping);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return allValidPings;
    }

    @Override
    public void doOnOkClicked() {
        tripSummaryView.goToTripCreationScreen();
    }
}
