package ie.velvinor.delphinus.domain;

import com.google.gson.annotations.SerializedName;

import ie.velvinor.delphinus.util.DeviceDiagnostics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Class Trip.
 */
public class Trip extends BaseTrip {
	
	/** The type. */
	@SerializedName("activity")
	private String type;
	
	/** The start point. */
	private TripPoint startPoint;
	
	/** The waypoints. */
	private List<TripPoint> waypoints;
	
	/** The destination points. */
	private List<TripPoint> destinationPoints = new ArrayList<TripPoint>();
			
	/** The adult souls. */
	private String adultSouls;
	
	/** The child souls. */
	private String childSouls;
		
	/** The checklist. */
	private VesselChecklist checklist;
	
	/** The etas. */
	private List<ETA> etas;
	
	/** The event code. */
	private String eventCode;

	/** The sms offered flag. */
	private String smsOffered;
	
	/** The event privacy flag. */
	private boolean eventPrivate;

	/** The push notification. */
	private PushNotification pushNotification;

	/**
	 * Instantiates a new trip.
	 */
	public Trip() {
		// waypoints and etas are created here so that setEta, setWaypoint and getWaypoint can call
		// size() without a null check. Passing null to setEtas or setWaypoints removes that
		// guarantee.
		waypoints = new ArrayList<TripPoint>();
		etas = new ArrayList<ETA>();
		// clientDevice is a field of BaseTrip, filled here for every new trip.
		clientDevice = DeviceDiagnostics.getInstance();
	}

	/**
	 * Gets the adult souls.
	 *
	 * @return the adultSouls
	 */
	public String getAdultSouls() {
		return adultSouls;
	}

	/**
	 * Sets the adult souls.
	 *
	 * @param adultSouls the adultSouls to set
	 */
	public void setAdultSouls(String adultSouls) {
		this.adultSouls = adultSouls;
	}

	/**
	 * Gets the child souls.
	 *
	 * @return the childSouls
	 */
	public String getChildSouls() {
		return childSouls;
	}

	/**
	 * Sets the child souls.
	 *
	 * @param childSouls the childSouls to set
	 */
	public void setChildSouls(String childSouls) {
		this.childSouls = childSouls;
	}

	/**
	 * Gets the event code.
	 *
	 * @return the eventCode
	 */
	public String getEventCode() {
		return eventCode;
	}

	/**
	 * Sets the event code.
	 *
	 * @param eventCode the eventCode to set
	 */
	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}
	
	/**
	 * Sets the privacy flag.
	 *
	 * @param b the event privacy flag
	 */
	public void setIsPrivateEvent(boolean b) {
		this.eventPrivate = b;
	}

	/**
	 * Gets the eta date.
	 * DEPRECIATED! ETA should be set (and got) as an ETA object
	 *
	 * @return the eta date
	 */
	@Deprecated
	public Date getEtaDate() {
		// Three outcomes: the first ETA parsed, the current time when there is no ETA, or null
		// when the first ETA's text does not match the pattern.
		Date eta;
		// Defaults to the current time when there is no ETA
		if ((etas != null) && (!etas.isEmpty())) {
			// Uses the first ETA entry
			SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z");
			try {
				// The pattern must match the one used by setEta(Date), with day, month, year, time
				// and zone offset. Otherwise stored ETAs fall into the null branch.
				eta = f.parse(etas.get(0).getDateTime());
			} catch (ParseException e) {
				eta = null;
				e.printStackTrace();
			}
		} else {
			eta = new Date();
		}
		return eta;
	}

	/**
	 * Gets the eta.
	 *
	 * @return the eta
	 */
	public ETA getEta() {
		// Throws IndexOutOfBoundsException when there is no ETA, unlike getEndpoint and
		// getWaypoint, which return null.
		return etas.get(0);
	}

	/**
	 * Sets the eta.
	 *
	 * @param newEta the new eta
	 */
	public void setEta(ETA newEta) {
		// Only index 0 is ever written; any later ETAs set through setEtas stay as they are.
		if (etas.size() == 0) {
			etas.add(newEta);
		} else {
			etas.set(0, newEta);
		}
	}

	/**
	 * Gets the etas.
	 *
	 * @return the etas
	 */
	public List<ETA> getEtas() {
		return etas;
	}

	/**
	 * Sets the etas.
	 *
	 * @param etas the etas to set
	 */
	public void setEtas(List<ETA> etas) {
		this.etas = etas;
	}

	/**
	 * Sets the eta date.
	 *
	 * @param date the eta date
	 */
	public void setEta(Date date) {
		Date now = new Date();
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z");
		ETA newEta = new ETA();
		newEta.setDateTime(f.format(date));
		// Create time is the moment the eta is set.
		newEta.setCreateDateTime(f.format(now));
		setEta(newEta);
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public String getType() {
		// Gson reads and writes this field under the JSON name "activity".
		return type;
	}
	
	/**
	 * Sets the type.
	 *
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
			
	/**
	 * Gets the start point.
	 *
	 * @return the start point
	 */
	public TripPoint getStartPoint() {
		return this.startPoint;
	}
	
	/**
	 * Sets the start point.
	 *
	 * @param startPoint the new start point
	 */
	public void setStartPoint(TripPoint startPoint) {
		this.startPoint = startPoint;
	}

	/**
	 * Gets the destination points.
	 *
	 * @return the destination points
	 */
	public List<TripPoint> getDestinationPoints() {
		return destinationPoints;
	}

	/**
	 * Sets the destination points.
	 *
	 * @param destinationPoints the destination points to set
	 */
	public void setDestinationPoints(List<TripPoint> destinationPoints) {
		this.destinationPoints = destinationPoints;
	}

	/**
	 * Sets the endpoint.
	 *
	 * @param point the new endpoint
	 */
	public void setEndpoint(TripPoint point) {
		// Only the first destination is replaced; others are kept.
		if (destinationPoints.size() == 0) {
			destinationPoints.add(point);
		} else {
			destinationPoints.set(0, point);
		}
	}

	/**
	 * Gets the endpoint.
	 *
	 * @return the endpoint
	 */
	public TripPoint getEndpoint() {
		// Needs destinationPoints to be non-null; only getLastEndPoint also tolerates null.
		if (destinationPoints.size() > 0) {
			return destinationPoints.get(0);
		}
		return null;
	}

	/**
	 * Gets the last endpoint.
	 *
	 * @return the last endpoint
	 */
	public TripPoint getLastEndPoint() {
		TripPoint point = null;
		if ((destinationPoints != null) && (destinationPoints.size() > 0)) {
			// The last index is size minus 1, for example index 2 for three points. With one point
			// this is the same point that getEndpoint returns.
			point = destinationPoints.get(destinationPoints.size() - 1);
		}
		return point;
	}
	
	/**
	 * Gets the waypoints.
	 *
	 * @return the waypoints
	 */
	public List<TripPoint> getWaypoints() {
		return waypoints;
	}

	/**
	 * Sets the waypoints.
	 *
	 * @param waypoints the waypoints to set
	 */
	public void setWaypoints(List<TripPoint> waypoints) {
		this.waypoints = waypoints;
	}

	/**
	 * Sets the waypoint.
	 *
	 * @param waypoint the waypoint to set
	 */
	public void setWaypoint(TripPoint waypoint) {
		// Only the first waypoint is replaced; later waypoints are kept.
		if (this.waypoints.size() == 0) {
			this.waypoints.add(waypoint);
		} else {
			this.waypoints.set(0, waypoint);
		}
	}

	/**
	 * Gets the waypoint.
	 *
	 * @return the waypoint
	 */
	public TripPoint getWaypoint() {
		if (this.waypoints.size() == 0) {
			return null;
		} else {
			return this.waypoints.get(0);
		}
	}

	/**
	 * Gets the sms offered flag.
	 *
	 * @return the sms offered flag
	 */
	public String getSmsOffered() {
		return smsOffered;
	}

	/**
	 * Sets the sms offered flag.
	 *
	 * @param smsOffered the sms offered flag
	 */
	public void setSmsOffered(String smsOffered) {
		this.smsOffered = smsOffered;
	}
	
	public void setChecklist(VesselChecklist checklist) {
		this.checklist = checklist;

	}
	public PushNotification getPushNotification() {
		return pushNotification;
	}
	public void setPushNotification(PushNotification pushNotification) {
		this.pushNotification = pushNotification;
	}
}
