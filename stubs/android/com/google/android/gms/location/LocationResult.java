// Stand-in for com.google.android.gms.location.LocationResult of Google Play services (play-services-location):
// the fixes of one delivery. From an Intent it reads what LocationManager puts in the PendingIntent it fires.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations != null ? new ArrayList<>(locations) : Collections.<Location>emptyList());
    }

    /**
     * The fixes a PendingIntent of FusedLocationProviderClient.requestLocationUpdates carries (the
     * LocationManager extras KEY_LOCATIONS or KEY_LOCATION_CHANGED), or null when it carries none.
     */
    public static LocationResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcelable[] batch = intent.getParcelableArrayExtra(LocationManager.KEY_LOCATIONS);
        if (batch != null && batch.length > 0) {
            List<Location> locations = new ArrayList<>(batch.length);
            for (Parcelable location : batch) {
                locations.add((Location) location);
            }
            return create(locations);
        }
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return location != null ? create(Collections.singletonList(location)) : null;
    }

    /** The newest fix, or null when there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
