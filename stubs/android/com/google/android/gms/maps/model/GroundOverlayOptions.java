// Stand-in for com.google.android.gms.maps.model.GroundOverlayOptions of Google Play services
// (play-services-maps): named by android-maps-utils' GroundOverlayManager; the app adds no ground overlay.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

    public GroundOverlayOptions() {
    }
}
