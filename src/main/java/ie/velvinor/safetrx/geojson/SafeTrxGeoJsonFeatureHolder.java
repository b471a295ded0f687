/*
 * Pairs a GeoJSON feature with a distance measured from some location; both are fixed at
 * construction.
 */
package ie.velvinor.safetrx.geojson;

import com.google.maps.android.data.geojson.GeoJsonFeature;

public class SafeTrxGeoJsonFeatureHolder {
	// distance from location
	protected final float distanceFrom;
	protected final GeoJsonFeature geoJsonFeature;

	public SafeTrxGeoJsonFeatureHolder(
			GeoJsonFeature geoJsonFeature, float distanceBetween) {
		// The distanceBetween argument is stored as distanceFrom.
		this.distanceFrom = distanceBetween;
		this.geoJsonFeature = geoJsonFeature;
	}

	public float getDistanceFrom() {
		return this.distanceFrom;
	}

	public GeoJsonFeature getGeoJsonFeature() {
		return this.geoJsonFeature;
	}

}
