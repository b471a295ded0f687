/*
 * Upload envelope for one photo trip point plus trip, transaction, user and client-version
 * identifiers. It starts with exactly one point in its list, though setTripPoints can replace that
 * list.
 */
package ie.velvinor.delphinus.domain;

import java.util.ArrayList;
import java.util.List;

public class PhotoPing {

	private List<PhotoTripPoint> tripPoints;
	private String transId;
	private String tripId;
	private String userId;
	private String clientVersion;

	/**
	 * Shorthand without a user, so userId stays null.
	 */
	public PhotoPing(PhotoTripPoint p, String tripId, String transId, String clientVersion){
		this(p, tripId, null, transId, clientVersion);
	}
	
	public PhotoPing(PhotoTripPoint p, String tripId, String userId, String transId, String clientVersion) {
		// Capacity 1 matches the single point added. getTripPoints returns this same list, so
		// callers that add to it change this ping.
		tripPoints = new ArrayList<PhotoTripPoint>(1);
		tripPoints.add(p);
		this.transId = transId;
		this.tripId = tripId;
		this.userId = userId;
		this.clientVersion = clientVersion;
	}

	public void setTripId(String tripId) {
		this.tripId = tripId;
	}
	
	public String getTripId() {
		return tripId;
	}
	
	public List<PhotoTripPoint> getTripPoints() {
		return tripPoints;
	}

	public void setTripPoints(List<PhotoTripPoint> tripPoints) {
		this.tripPoints = tripPoints;
	}

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
