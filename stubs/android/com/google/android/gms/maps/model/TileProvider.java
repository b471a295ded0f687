// Stand-in for com.google.android.gms.maps.model.TileProvider of Google Play services (play-services-maps):
// the source of a tile overlay's images.
package com.google.android.gms.maps.model;

public interface TileProvider {

    /** Returned where there is no tile (the real constant is a Tile of -1 x -1 with no data). */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
