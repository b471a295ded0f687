// Stand-in for com.google.android.gms.maps.model.TileOverlay of Google Play services (play-services-maps):
// a tile overlay the GoogleMap stand-in holds in memory; no tiles are fetched, as nothing draws the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;
    private boolean visible;

    /** Made by the GoogleMap stand-in from the options, into its list of tile overlays. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.owner = owner;
        this.tileProvider = options.getTileProvider();
        this.visible = options.isVisible();
        owner.add(this);
    }

    public void remove() {
        owner.remove(this);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Not in the real API (which hides the provider): lets a test see where the overlay's tiles come from. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
