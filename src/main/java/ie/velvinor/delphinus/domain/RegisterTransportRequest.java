/*
 * Flat request body describing one transport for registration. The static from() copies every
 * field of a Transport into a new instance, and the getters and setters then let callers read or
 * adjust single values. Fields are grouped as sailing-boat, road-vehicle, marine-radio and beacon
 * details plus presence flags. Nothing here ties a group to the type value, so every group is
 * carried whatever the type.
 */
package ie.velvinor.delphinus.domain;

public class RegisterTransportRequest {

	private String name;
	
	/**
	 * Numeric transport kind, copied unchanged from Transport.getType(); no code here maps its
	 * values to the field groups below.
	 */
	private int type;
	
	private String imagePath;

	//sailing boat
	private String mmsi;
	private String sailColour;
	private String bottomHullColour;
	private String boardColour;

	//road vehicle
	private String vehicleRegistration;
	private String vehicleMake;
	private String vehicleModel;
	private String vehicleColour;
	
	//marine radio
	private String vhfCallSign;
	private boolean hasDSCVhf;
	private boolean hasHandheldVhf;
	private boolean hasHandheldDSCVhf;
	
	//beacons
	private String plbId;
	private String epirbId;
	private String satNumber;

	/**
	 * Presence flags for equipment. Each is copied independently of the matching identifier, so
	 * hasPlb can be true while plbId is null, or the reverse.
	 */
	private boolean hasVhf;
	private boolean hasAis;
	private boolean hasPlb;
	private boolean hasEpirb;
	private boolean hasSatNumber;
	
	//constructor

	private RegisterTransportRequest() {}

	/**
	 * Builds a request by a field-for-field copy, with no validation and no filtering by type. A
	 * null dTransport fails with NullPointerException on the first getter. The private constructor
	 * makes this the only way to obtain an instance, so the setters serve to adjust values after
	 * copying.
	 */
	public static RegisterTransportRequest from(Transport dTransport){
		RegisterTransportRequest request = new RegisterTransportRequest();

		request.name = dTransport.getName();
		request.type = dTransport.getType();

		// Boat fields are copied for every type, so a road vehicle carries whatever colour and
		// MMSI values its Transport returns.
		request.boardColour = dTransport.getBoardColour();
		request.bottomHullColour = dTransport.getBottomHullColour();
		request.mmsi = dTransport.getMmsi();
		request.imagePath = dTransport.getImagePath();
		request.sailColour = dTransport.getSailColour();

		// Vehicle fields are likewise copied for boats; the request holds both groups side by
		// side.
		request.vehicleMake = dTransport.getVehicleMake();
		request.vehicleModel = dTransport.getVehicleModel();
		request.vehicleColour = dTransport.getVehicleColour();
		request.vehicleRegistration = dTransport.getVehicleRegistration();

		request.vhfCallSign = dTransport.getVhfCallSign();
		request.plbId = dTransport.getPlbId();
		request.epirbId = dTransport.getEpirbId();
		request.satNumber = dTransport.getSatNumber();

		// Each flag is read from its is-getter on Transport, so a flag and its identifier string
		// may disagree exactly as they do in the source object.
		request.hasVhf = dTransport.isHasVhf();
		request.hasDSCVhf = dTransport.isHasDSCVhf();
		request.hasHandheldVhf = dTransport.isHasHandheldVhf();
		request.hasHandheldDSCVhf = dTransport.isHasHandheldDSCVhf();
		request.hasAis = dTransport.isHasAis();
		request.hasEpirb = dTransport.isHasEpirb();
		request.hasPlb = dTransport.isHasPlb();
		request.hasSatNumber = dTransport.isHasSatNumber();

		return request;
	}

	//getter/setter

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getMmsi() {
		return mmsi;
	}

	public void setMmsi(String mmsi) {
		this.mmsi = mmsi;
	}
	
	public String getSailColour() {
		return sailColour;
	}
	
	public void setSailColour(String sailColour){
		this.sailColour = sailColour;
	}
	
	public String getBottomHullColour() {
		return bottomHullColour;
	}
	
	public void setBottomHullColour(String bottomHullColour) {
		this.bottomHullColour = bottomHullColour;
	}
	
	public String getBoardColour() {
		return boardColour;
	}
	
	public void setBoardColour(String boardColour) {
		this.boardColour = boardColour;
	}
	
	public String getVehicleRegistration() {
		return vehicleRegistration;
	}
	
	public void setVehicleRegistration(String vehicleRegistration) {
		this.vehicleRegistration = vehicleRegistration;
	}
	
	public String getVehicleMake() {
		return vehicleMake;
	}
	
	public void setVehicleMake(String vehicleMake) {
		this.vehicleMake = vehicleMake;
	}
	
	public String getVehicleModel() {
		return vehicleModel;
	}
	
	public void setVehicleModel(String vehicleModel) {
		this.vehicleModel = vehicleModel;
	}
	
	public String getVehicleColour() {
		return vehicleColour;
	}
	
	public void setVehicleColour(String vehicleColour) {
		this.vehicleColour = vehicleColour;
	}
	
	/**
	 * The getter and setter spell Callsign with a lower-case s, unlike the field vhfCallSign and
	 * the Transport.getVhfCallSign() call used in from().
	 */
	public String getVhfCallsign() {
		return vhfCallSign;
	}
	
	public void setVhfCallsign(String vhfCallsign) {
		this.vhfCallSign = vhfCallsign;
	}
	
	public boolean isHasDSCVhf() {
		return hasDSCVhf;
	}
	
	public void setHasDSCVhf(boolean hasDSCVhf) {
		this.hasDSCVhf = hasDSCVhf;
	}
	
	public boolean isHasHandheldVhf() {
		return hasHandheldVhf;
	}
	
	public void setHasHandheldVhf(boolean hasHandheldVhf) {
		this.hasHandheldVhf = hasHandheldVhf;
	}
	
	public boolean isHasHandheldDSCVhf() {
		return hasHandheldDSCVhf;
	}
	
	public void setHasHandheldDSCVhf(boolean hasHandheldDSCVhf) {
		this.hasHandheldDSCVhf = hasHandheldDSCVhf;
	}
	
	public String getPlbId() {
		return plbId;
	}
	
	public void setPlbId(String plbId) {
		this.plbId = plbId;
	}
	
	public String getEpirbId() {
		return epirbId;
	}
	
	public void setEpirbId(String epirbId) {
		this.epirbId = epirbId;
	}
	
	public String getSatNumber() {
		return satNumber;
	}
	
	public void setSatNumber(String satNumber) {
		this.satNumber = satNumber;
	}

	public boolean isHasVhf() {
		return hasVhf;
	}

	public void setHasVhf(boolean hasVhf) {
		this.hasVhf = hasVhf;
	}

	public boolean isHasAis() {
		return hasAis;
	}

	public void setHasAis(boolean hasAis) {
		this.hasAis = hasAis;
	}

	public boolean isHasPlb() {
		return hasPlb;
	}

	public void setHasPlb(boolean hasPlb) {
		this.hasPlb = hasPlb;
	}

	public boolean isHasEpirb() {
		return hasEpirb;
	}

	public void setHasEpirb(boolean hasEpirb) {
		this.hasEpirb = hasEpirb;
	}

	public boolean isHasSatNumber() {
		return hasSatNumber;
	}

	public void setHasSatNumber(boolean hasSatNumber) {
		this.hasSatNumber = hasSatNumber;
	}
}
