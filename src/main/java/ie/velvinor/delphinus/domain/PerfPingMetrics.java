/*
 * Plain holder of per-ping performance figures; every field is public and starts at zero or null.
 */
package ie.velvinor.delphinus.domain;

public class PerfPingMetrics {
	
	public float cumulativeDistance = 0;
	public float initialBearing = 0;
	public float finalBearing = 0;
	public String averageSpeed = null;
	public int isFastest = 0;
	public long pingTimeMs = 0;
	public float distanceFromLastPing = 0;
	public long timeSinceLastPing = 0;

}
