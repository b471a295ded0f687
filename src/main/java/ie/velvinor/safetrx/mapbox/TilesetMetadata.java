package ie.velvinor.safetrx.mapbox;

/**
 * The part of a tileset's TileJSON metadata that is read: when it was last modified.
 */
public class TilesetMetadata {

    private long modified;

    public long getModified() {
        return modified;
    }
}
