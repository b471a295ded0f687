// Stand-in for com.google.android.gms.location.LocationServices of Google Play services (play-services-location):
// the entry point to the FusedLocationProviderClient stand-in.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
