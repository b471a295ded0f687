// Stand-in for com.google.android.gms.maps.model.GroundOverlay of Google Play services (play-services-maps):
// a ground overlay the GoogleMap stand-in holds in memory (android-maps-utils' GroundOverlayManager names it).
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {

    private final List<GroundOverlay> owner;
    private boolean visible = true;

    /** Made by the GoogleMap stand-in, into its list of ground overlays. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> owner) {
        this.owner = owner;
        owner.add(this);
    }

    public void remove() {
        owner.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
