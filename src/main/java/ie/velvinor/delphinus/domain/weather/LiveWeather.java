/*
 * Holds one live weather reading as Gson fills it from JSON, mapping each annotated key onto a
 * field and keeping every value as a String. No field is parsed, converted or checked here, so
 * numbers, units and times reach callers as text, and any absent key leaves its field null.
 * Several quantities arrive in more than one unit, each from its own key, and nothing here keeps
 * them consistent. The getters and setters only read and write the fields and add no logic.
 */
package ie.velvinor.delphinus.domain.weather;

import com.google.gson.annotations.SerializedName;

public class LiveWeather {
    @SerializedName("plaats")
    private String place;

    /**
     * Pressure is stored twice, here and in airPressureHectopascal, each from its own key with no
     * conversion between them.
     */
    @SerializedName("ldmmhg")
    private String airPressureTorr;

    @SerializedName("psig")
    private String pSig;

    @SerializedName("luchtd")
    private String airPressureHectopascal;

    @SerializedName("rsig")
    private String rSig;

    @SerializedName("rsigltr")
    private String rSigLtr;

    /**
     * Kept alongside temp, which is filled from a separate key; neither value is derived from the
     * other.
     */
    @SerializedName("gtemp")
    private String feelsLikeTemp;

    /**
     * Filled independently of swellDirectionLtr; nothing here derives one from the other.
     */
    @SerializedName("srichting")
    private String swellDirection;

    @SerializedName("srichtingltr")
    private String swellDirectionLtr;

    @SerializedName("dauwp")
    private String dewPoint;

    @SerializedName("zicht")
    private String visibility;

    @SerializedName("piekfreq")
    private String peakFrequency;

    @SerializedName("wtemp")
    private String waterTemp;

    @SerializedName("windr")
    private String windDirection;

    /**
     * Wind speed arrives in three units plus beaufortScale, each from its own key, so a change to
     * one field never updates the others.
     */
    @SerializedName("windkmh")
    private String windSpeedKmh;

    @SerializedName("windk")
    private String windSpeedKnots;

    @SerializedName("windms")
    private String windSpeedMs;

    @SerializedName("winds")
    private String beaufortScale;

    @SerializedName("sup")
    private String sunRise;

    @SerializedName("sunder")
    private String sunSet;

    @SerializedName("golfsig")
    private String golfSig;

    /**
     * outlook and warning are handled as opaque text here and are returned unchanged.
     */
    @SerializedName("verw")
    private String outlook;

    @SerializedName("waarsch")
    private String warning;

    private String samenv;

    /**
     * The JSON key and the field name differ, so renaming this field leaves the mapping intact,
     * while editing the annotation changes which key is read.
     */
    @SerializedName("image")
    private String imageQualifer;

    private String temp;

    private String swell;

    private String lv;

    /**
     * Like every getter here, returns the raw text, or null when the key was absent from the
     * response.
     */
    public String getAirPressureHectopascal() {
        return airPressureHectopascal;
    }

    /**
     * Setters store the given string as is, null included, with no validation.
     */
    public void setAirPressureHectopascal(String airPressureHectopascal) {
        this.airPressureHectopascal = airPressureHectopascal;
    }

    public String getAirPressureTorr() {
        return airPressureTorr;
    }

    public void setAirPressureTorr(String airPressureTorr) {
        this.airPressureTorr = airPressureTorr;
    }

    public String getBeaufortScale() {
        return beaufortScale;
    }

    public void setBeaufortScale(String beaufortScale) {
        this.beaufortScale = beaufortScale;
    }

    public String getDewPoint() {
        return dewPoint;
    }

    public void setDewPoint(String dewPoint) {
        this.dewPoint = dewPoint;
    }

    public String getFeelsLikeTemp() {
        return feelsLikeTemp;
    }

    public void setFeelsLikeTemp(String feelsLikeTemp) {
        this.feelsLikeTemp = feelsLikeTemp;
    }

    public String getGolfSig() {
        return golfSig;
    }

    public void setGolfSig(String golfSig) {
        this.golfSig = golfSig;
    }

    public String getImageQualifer() {
        return imageQualifer;
    }

    public void setImageQualifer(String imageQualifer) {
        this.imageQualifer = imageQualifer;
    }

    public String getLv() {
        return lv;
    }

    public void setLv(String lv) {
        this.lv = lv;
    }

    public String getPeakFrequency() {
        return peakFrequency;
    }

    public void setPeakFrequency(String peakFrequency) {
        this.peakFrequency = peakFrequency;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    /**
     * The lower-case letter after get follows the field name pSig; getrSig and getrSigLtr follow
     * the same pattern.
     */
    public String getpSig() {
        return pSig;
    }

    public void setpSig(String pSig) {
        this.pSig = pSig;
    }

    public String getrSig() {
        return rSig;
    }

    public void setrSig(String rSig) {
        this.rSig = rSig;
    }

    public String getrSigLtr() {
        return rSigLtr;
    }

    public void setrSigLtr(String rSigLtr) {
        this.rSigLtr = rSigLtr;
    }

    public String getSamenv() {
        return samenv;
    }

    public void setSamenv(String samenv) {
        this.samenv = samenv;
    }

    public String getSunRise() {
        return sunRise;
    }

    public void setSunRise(String sunRise) {
        this.sunRise = sunRise;
    }

    public String getSunSet() {
        return sunSet;
    }

    public void setSunSet(String sunSet) {
        this.sunSet = sunSet;
    }

    public String getSwell() {
        return swell;
    }

    public void setSwell(String swell) {
        this.swell = swell;
    }

    public String getSwellDirection() {
        return swellDirection;
    }

    public void setSwellDirection(String swellDirection) {
        this.swellDirection = swellDirection;
    }

    public String getSwellDirectionLtr() {
        return swellDirectionLtr;
    }

    public void setSwellDirectionLtr(String swellDirectionLtr) {
        this.swellDirectionLtr = swellDirectionLtr;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getWaterTemp() {
        return waterTemp;
    }

    public void setWaterTemp(String waterTemp) {
        this.waterTemp = waterTemp;
    }

    public String getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(String windDirection) {
        this.windDirection = windDirection;
    }

    public String getWindSpeedKmh() {
        return windSpeedKmh;
    }

    public void setWindSpeedKmh(String windSpeedKmh) {
        this.windSpeedKmh = windSpeedKmh;
    }

    public String getWindSpeedKnots() {
        return windSpeedKnots;
    }

    public void setWindSpeedKnots(String windSpeedKnots) {
        this.windSpeedKnots = windSpeedKnots;
    }

    public String getWindSpeedMs() {
        return windSpeedMs;
    }

    public void setWindSpeedMs(String windSpeedMs) {
        this.windSpeedMs = windSpeedMs;
    }

	public String getOutlook() {
		return outlook;
	}

	public void setOutlook(String outlook) {
		this.outlook = outlook;
	}

	public String getWarning() {
		return warning;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}
}
