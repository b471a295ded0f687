package ie.velvinor.delphinus.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body for pings: the trip points of one transaction for one trip.
 */
public class Ping {

	private List<TripPoint> tripPoints;
	private String transId;
	private String tripId;
	private String clientVersion;

	public Ping(String tripId, String transId) {
		this.tripPoints = new ArrayList<TripPoint>();
		this.tripId = tripId;
		this.transId = transId;
	}

	/**
	 * Appends one trip point per single ping, in list order.
	 */
	public void addPings(List<SinglePing> pings) {
		for (SinglePing ping : pings) {
			tripPoints.add(new TripPoint(ping));
		}
	}

	public List<TripPoint> getTripPoints() {
		return tripPoints;
	}

	public void setTripPoints(List<TripPoint> tripPoints) {
		this.tripPoints = tripPoints;
	}

	public String getTransId() {
		return transId;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	@Override
	public String toString() {
		return "Ping{" +
				"tripPoints=" + tripPoints +
				", transId='" + transId + '\'' +
				", tripId='" + tripId + '\'' +
				", clientVersion='" + clientVersion + '\'' +
				'}';
	}
}
