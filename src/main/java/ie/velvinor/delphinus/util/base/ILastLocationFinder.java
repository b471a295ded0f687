/*
 * Contract for getting a best recent location, registering a location-change listener, and
 * cancelling.
 */
package ie.velvinor.delphinus.util.base;

import android.location.Location;
import android.location.LocationListener;

public interface ILastLocationFinder {

	Location getLastBestLocation(int minDistance, long minTime);

	void setChangedLocationListener(LocationListener l);

	void cancel();
}
