// Stand-in for com.google.android.gms.location.LocationCallback of Google Play services (play-services-location):
// receives the fixes that FusedLocationProviderClient.requestLocationUpdates asked for.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
