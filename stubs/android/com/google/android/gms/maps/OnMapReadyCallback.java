// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of Google Play services (play-services-maps):
// told the GoogleMap once SupportMapFragment has it ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
