/*
 * Trip record for performance mode, built only through the static newInstance overloads because
 * the constructor is private. Each overload fills a different subset of fields, so anything it
 * skips keeps its Java default of null or 0. The pending-ping submitter reads getStartTime() as
 * epoch milliseconds and sends only pings whose parsed timestamp is later.
 */
package ie.velvinor.delphinus.domain;

import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.UUID;

public class PerformanceTrip extends BaseTrip{
	private long chronoBase;
	private String transId;
	private long startTime;
	private String status;
	private String fastestOneMinIndexes;
	private String fastestFiveMinIndexes;
	private long endTime;

	private PerformanceTrip(){
		super();
	}

	/**
	 * Starts a new trip: the start date is formatted from the current time, status is IN_PROGRESS
	 * and transId is a fresh random UUID. startTime and endTime stay 0, so a filter testing
	 * pingTime > startTime passes any ping dated after the epoch.
	 */
	public static PerformanceTrip newInstance(String tripId, String userId,
			String vesselName, String vesselReferenceId, String clientVersion,
			long chronoBase, String tripToken) {

		PerformanceTrip performanceTrip = new PerformanceTrip();
		performanceTrip.setTripId(tripId);
		performanceTrip.setUserId(userId);
		performanceTrip.setStartDateTime(DateTimeFormatter.formatNow());
		performanceTrip.setStatus("IN_PROGRESS");		//TODO: create constants for all these

		performanceTrip.setClientVersion(clientVersion);
		performanceTrip.setVesselName(vesselName);
		performanceTrip.setVesselReferenceId(vesselReferenceId);
		performanceTrip.setTransId(UUID.randomUUID().toString());
		performanceTrip.setChronoBase(chronoBase);
		performanceTrip.setTripToken(tripToken);

		return performanceTrip;
	}
	
	/**
	 * Rebuilds a stored trip with both numeric times and the fastest-index strings; status and
	 * chronoBase are not set, leaving null and 0.
	 */
	public static PerformanceTrip newInstance(String _id, String vesselName, String startDate,
			String endDate, String fastestOneMinIndexes, String fastestFiveMinIndexes, long startTime, long endTime, String tripToken, String tripId){
		PerformanceTrip pTrip = new PerformanceTrip();
		pTrip.set_id(_id);
		pTrip.setVesselName(vesselName);
		pTrip.setStartDateTime(startDate);
		pTrip.setEndDateTime(endDate);
		pTrip.setFastestOneMinIndexes(fastestOneMinIndexes);
		pTrip.setFastestFiveMinIndexes(fastestFiveMinIndexes);
		pTrip.setStartTime(startTime);
		pTrip.setEndTime(endTime);
		pTrip.setTripToken(tripToken);
		pTrip.setTripId(tripId);
		return pTrip;
	}
	/**
	 * Summary form with dates, status and fastest indexes only; startTime, endTime, tripId and
	 * tripToken stay unset.
	 */
	public static PerformanceTrip newInstance(String _id, String vesselName, String startDate, String endDate,
											  String status, String fastestOneMinIndexes, String fastestFiveMinIndexes){
		PerformanceTrip pTrip = new PerformanceTrip();
		pTrip.set_id(_id);
		pTrip.setStartDateTime(startDate);
		pTrip.setEndDateTime(endDate);
		pTrip.setVesselName(vesselName);
		pTrip.setStatus(status);
		pTrip.setFastestOneMinIndexes(fastestOneMinIndexes);
		pTrip.setFastestFiveMinIndexes(fastestFiveMinIndexes);
		return pTrip;
	}
	
	/**
	 * Returns an instance with every field left at its default.
	 */
	public static PerformanceTrip newInstance(){
		PerformanceTrip pTrip = new PerformanceTrip();
		
		return pTrip;
	}
	
	/**
	 * Resumable form carrying startTime and chronoBase, but no tripId, endTime or token.
	 */
	public static PerformanceTrip newInstance(String _id, String vesselName, String startDate, long startTime,
											  long chronoBase, String status){
		PerformanceTrip pTrip = new PerformanceTrip();
		pTrip.set_id(_id);
		pTrip.setVesselName(vesselName);
		pTrip.setStartDateTime(startDate);
		
		pTrip.setStartTime(startTime);
		pTrip.setChronoBase(chronoBase);
		pTrip.setStatus(status);
		
		return pTrip;
	}

	public String getStatus() {
		return status;
	}

	public void setFastestFiveMinIndexes(String fastestFiveMinIndexes) {
		this.fastestFiveMinIndexes = fastestFiveMinIndexes;
	}

	public void setFastestOneMinIndexes(String fastestOneMinIndexes) {
		this.fastestOneMinIndexes = fastestOneMinIndexes;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFastestOneMinIndexes() {
		return fastestOneMinIndexes;
	}

	public String getFastestFiveMinIndexes() {
		return fastestFiveMinIndexes;
	}

	/**
	 * Private, so chronoBase can be set only by the factories that take a chronoBase argument.
	 */
	private void setChronoBase(long chronoBase) {
		this.chronoBase = chronoBase;
	}
	
	public long getChronoBase() {
		return chronoBase;
	}
	
	public void setTransId(String transId) {
		this.transId = transId;
	}
	
	public String getTransId() {
		return transId;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
