package ie.velvinor.safetrx.geojson;

import com.google.maps.android.data.geojson.GeoJsonFeature;

import java.util.List;

/**
 * Wrapper whose type is always "FeatureCollection".
 */
public class GeoJsonFeatureCollection {

	/**
	 * GeoJSON FeatureCollection type.
	 */
	private static final String GEOMETRY_TYPE = "FeatureCollection";

	/**
	 * Collection of GeoJsonFeatures.
	 */
	private final List<GeoJsonFeature> features;

	/**
	 * Instantiates a new GeoJsonFeatureCollection object.
	 * 
	 * @param features
	 *            GeoJsonFeature objects
	 */
	public GeoJsonFeatureCollection(final List<GeoJsonFeature> features) {

		// An empty list is accepted; only null is rejected.
		if (features == null) {
			throw new IllegalArgumentException("Features cannot be null");
		}
		// The caller's list is kept by reference, so later changes to it show through
		// getFeatures().
		this.features = features;
	}

	/**
	 * Gets the GeoJsonFeatures stored in this GeoJsonFeatureCollection.
	 * 
	 * @return list of GeoJsonFeatures
	 */
	public List<GeoJsonFeature> getFeatures() {
		return features;
	}

	
	@Override
	public String toString() {
		return "GeometryCollection{\n" + " Features=" + features + "\n"
				+ "}\n";
	}

	/**
	 * Gets the type specified by this object.
	 * 
	 * @return type of GeoJSON object
	 */
	public String getType() {
		return GEOMETRY_TYPE;
	}
}
