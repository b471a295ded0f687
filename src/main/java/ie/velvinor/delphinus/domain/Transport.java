package ie.velvinor.delphinus.domain;

/**
 * The Class Transport.
 */
public class Transport {
	/** The reference id. */
	private String referenceId;
	
	/** The type. */
	private int type;
	
	/** The name. */
	private String name;
	
	/** The has vhf. */
	private boolean hasVhf;
	
	/** The has ais. */
	private boolean hasAis;
	
	/** The has plb. */
	private boolean hasPlb;
	
	/** The has epirb. */
	private boolean hasEpirb;
	
	/** The has sat number. */
	private boolean hasSatNumber;
	
	/** The has dsc vhf. */
	private boolean hasDSCVhf;
	
	/** The has handheld vhf. */
	private boolean hasHandheldVhf;
	
	/** The has handheld dsc vhf. */
	private boolean hasHandheldDSCVhf;
	
	/** The vhf call sign. */
	private String vhfCallSign;
	
	/** The mmsi. */
	private String mmsi;
	
	/** The sail colour. */
	private String sailColour;
	
	/** The bottom hull colour. */
	private String bottomHullColour;
	
	/** The board colour. */
	private String boardColour;
	
	/** The Vehicle registration. */
	private String vehicleRegistration;
	
	/** The Vehicle make. */
	private String vehicleMake;
	
	/** The Vehicle model. */
	private String vehicleModel;
	
	/** The Vehicle colour. */
	private String vehicleColour;
	
	/** The plb id. */
	private String plbId;
	
	/** The epirb id. */
	private String epirbId;
	
	/** The sat number. */
	private String satNumber;
	
	/** The image path. */
	private String imagePath;
	
	/**
	 * Gets the reference id.
	 *
	 * @return the referenceId
	 */
	public String getReferenceId() {
		// Transport has no constructor, so every String starts null, every flag false and type 0.
		return referenceId;
	}
	
	/**
	 * Sets the reference id.
	 *
	 * @param referenceId the referenceId to set
	 */
	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name.
	 *
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public int getType() {
		// type is a bare int with no range check; any value is accepted.
		return type;
	}
	
	/**
	 * Sets the type.
	 *
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Gets the image path.
	 *
	 * @return the imagePath
	 */
	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Sets the image path.
	 *
	 * @param imagePath the imagePath to set
	 */
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	/**
	 * Gets the vhf call sign.
	 *
	 * @return the vhfCallSign
	 */
	public String getVhfCallSign() {
		// The call sign is not tied to hasVhf; either can be set without the other.
		return vhfCallSign;
	}
	
	/**
	 * Sets the vhf call sign.
	 *
	 * @param vhfCallSign the vhfCallSign to set
	 */
	public void setVhfCallSign(String vhfCallSign) {
		this.vhfCallSign = vhfCallSign;
	}
	
	/**
	 * Checks if is checks for dsc vhf.
	 *
	 * @return the hasDSCVhf
	 */
	public boolean isHasDSCVhf() {
		// The "isHas" prefix is the JavaBeans getter form for the boolean field hasDSCVhf.
		// Renaming it changes the property name seen by bean-based tools.
		return hasDSCVhf;
	}
	
	/**
	 * Sets the checks for dsc vhf.
	 *
	 * @param hasDSCVhf the hasDSCVhf to set
	 */
	public void setHasDSCVhf(boolean hasDSCVhf) {
		this.hasDSCVhf = hasDSCVhf;
	}
	
	/**
	 * Checks if is checks for handheld vhf.
	 *
	 * @return the hasHandheldVhf
	 */
	public boolean isHasHandheldVhf() {
		return hasHandheldVhf;
	}
	
	/**
	 * Sets the checks for handheld vhf.
	 *
	 * @param hasHandheldVhf the hasHandheldVhf to set
	 */
	public void setHasHandheldVhf(boolean hasHandheldVhf) {
		this.hasHandheldVhf = hasHandheldVhf;
	}
	
	/**
	 * Checks if is checks for handheld dsc vhf.
	 *
	 * @return the hasHandheldDSCVhf
	 */
	public boolean isHasHandheldDSCVhf() {
		return hasHandheldDSCVhf;
	}
	
	/**
	 * Sets the checks for handheld dsc vhf.
	 *
	 * @param hasHandheldDSCVhf the hasHandheldDSCVhf to set
	 */
	public void setHasHandheldDSCVhf(boolean hasHandheldDSCVhf) {
		this.hasHandheldDSCVhf = hasHandheldDSCVhf;
	}
	
	/**
	 * Gets the plb id.
	 *
	 * @return the plbId
	 */
	public String getPlbId() {
		// plbId and hasPlb are independent, so an id may be present while the flag is false, or
		// the reverse.
		return plbId;
	}
	
	/**
	 * Sets the plb id.
	 *
	 * @param plbId the plbId to set
	 */
	public void setPlbId(String plbId) {
		this.plbId = plbId;
	}
	
	/**
	 * Gets the epirb id.
	 *
	 * @return the epirbId
	 */
	public String getEpirbId() {
		// epirbId and hasEpirb are independent in the same way as the PLB pair.
		return epirbId;
	}
	
	/**
	 * Sets the epirb id.
	 *
	 * @param epirbId the epirbId to set
	 */
	public void setEpirbId(String epirbId) {
		this.epirbId = epirbId;
	}
	
	/**
	 * Gets the sat number.
	 *
	 * @return the satNumber
	 */
	public String getSatNumber() {
		// satNumber and hasSatNumber are independent; neither setter updates the other.
		return satNumber;
	}
	
	/**
	 * Sets the sat number.
	 *
	 * @param satNumber the satNumber to set
	 */
	public void setSatNumber(String satNumber) {
		this.satNumber = satNumber;
	}
	
	/**
	 * Checks if is checks for vhf.
	 *
	 * @return the hasVhf
	 */
	public boolean isHasVhf() {
		return hasVhf;
	}
	
	/**
	 * Sets the checks for vhf.
	 *
	 * @param hasVhf the hasVhf to set
	 */
	public void setHasVhf(boolean hasVhf) {
		this.hasVhf = hasVhf;
	}
	
	/**
	 * Checks if is checks for ais.
	 *
	 * @return the hasAis
	 */
	public boolean isHasAis() {
		return hasAis;
	}
	
	/**
	 * Sets the checks for ais.
	 *
	 * @param hasAis the hasAis to set
	 */
	public void setHasAis(boolean hasAis) {
		this.hasAis = hasAis;
	}
	
	/**
	 * Checks if is checks for plb.
	 *
	 * @return the hasPlb
	 */
	public boolean isHasPlb() {
		return hasPlb;
	}
	
	/**
	 * Sets the checks for plb.
	 *
	 * @param hasPlb the hasPlb to set
	 */
	public void setHasPlb(boolean hasPlb) {
		this.hasPlb = hasPlb;
	}
	
	/**
	 * Checks if is checks for epirb.
	 *
	 * @return the hasEpirb
	 */
	public boolean isHasEpirb() {
		return hasEpirb;
	}
	
	/**
	 * Sets the checks for epirb.
	 *
	 * @param hasEpirb the hasEpirb to set
	 */
	public void setHasEpirb(boolean hasEpirb) {
		this.hasEpirb = hasEpirb;
	}
	
	/**
	 * Checks if is checks for sat number.
	 *
	 * @return the hasSatNumber
	 */
	public boolean isHasSatNumber() {
		return hasSatNumber;
	}
	
	/**
	 * Sets the checks for sat number.
	 *
	 * @param hasSatNumber the hasSatNumber to set
	 */
	public void setHasSatNumber(boolean hasSatNumber) {
		this.hasSatNumber = hasSatNumber;
	}
	
	/**
	 * Gets the mmsi.
	 *
	 * @return the mmsi
	 */
	public String getMmsi() {
		// MMSI is held as text, so leading zeros survive, which they would not in a numeric type.
		return mmsi;
	}
	
	/**
	 * Sets the mmsi.
	 *
	 * @param mmsi the mmsi to set
	 */
	public void setMmsi(String mmsi) {
		this.mmsi = mmsi;
	}
	
	/**
	 * Gets the sail colour.
	 *
	 * @return the sailColour
	 */
	public String getSailColour() {
		// Colours are free text with no validation.
		return sailColour;
	}
	
	/**
	 * Sets the sail colour.
	 *
	 * @param sailColour the sailColour to set
	 */
	public void setSailColour(String sailColour) {
		this.sailColour = sailColour;
	}
	
	/**
	 * Gets the bottom hull colour.
	 *
	 * @return the bottomHullColour
	 */
	public String getBottomHullColour() {
		return bottomHullColour;
	}
	
	/**
	 * Sets the bottom hull colour.
	 *
	 * @param bottomHullColour the bottomHullColour to set
	 */
	public void setBottomHullColour(String bottomHullColour) {
		this.bottomHullColour = bottomHullColour;
	}
	
	/**
	 * Gets the board colour.
	 *
	 * @return the boardColour
	 */
	public String getBoardColour() {
		return boardColour;
	}
	
	/**
	 * Sets the board colour.
	 *
	 * @param boardColour the boardColour to set
	 */
	public void setBoardColour(String boardColour) {
		this.boardColour = boardColour;
	}
	
	/**
	 * Gets the vehicle registration.
	 *
	 * @return the vehicleRegistration
	 */
	public String getVehicleRegistration() {
		// Vehicle and vessel fields sit side by side; nothing here ties which ones apply to type.
		return vehicleRegistration;
	}
	
	/**
	 * Sets the vehicle registration.
	 *
	 * @param vehicleRegistration the vehicleRegistration to set
	 */
	public void setVehicleRegistration(String vehicleRegistration) {
		this.vehicleRegistration = vehicleRegistration;
	}
	
	/**
	 * Gets the vehicle make.
	 *
	 * @return the vehicleMake
	 */
	public String getVehicleMake() {
		return vehicleMake;
	}
	
	/**
	 * Sets the vehicle make.
	 *
	 * @param vehicleMake the vehicleMake to set
	 */
	public void setVehicleMake(String vehicleMake) {
		this.vehicleMake = vehicleMake;
	}
	
	/**
	 * Gets the vehicle model.
	 *
	 * @return the vehicleModel
	 */
	public String getVehicleModel() {
		return vehicleModel;
	}
	
	/**
	 * Sets the vehicle model.
	 *
	 * @param vehicleModel the vehicleModel to set
	 */
	public void setVehicleModel(String vehicleModel) {
		this.vehicleModel = vehicleModel;
	}
	
	/**
	 * Gets the vehicle colour.
	 *
	 * @return the vehicleColour
	 */
	public String getVehicleColour() {
		return vehicleColour;
	}
	
	/**
	 * Sets the vehicle colour.
	 *
	 * @param vehicleColour the vehicleColour to set
	 */
	public void setVehicleColour(String vehicleColour) {
		this.vehicleColour = vehicleColour;
	}
}
