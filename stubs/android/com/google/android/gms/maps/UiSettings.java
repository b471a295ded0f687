// Stand-in for com.google.android.gms.maps.UiSettings of Google Play services (play-services-maps):
// the map's on-screen controls; the GoogleMap stand-in draws none, so the settings are only kept.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
