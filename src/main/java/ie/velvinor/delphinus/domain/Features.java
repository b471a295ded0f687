/*
 * Holds one optional Feature per app function, filled from JSON where Gson maps snake_case keys to
 * fields through @SerializedName and uses the field name otherwise. list() finds the non-null
 * features by reflection over the declared fields and sorts them by their order value, so a new
 * Feature field is picked up without changing list(). activeFeatureCount and
 * getSingleLaunchActivity both build on list(), rebuilding it on each call.
 */
package ie.velvinor.delphinus.domain;

import com.google.gson.annotations.SerializedName;

import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.TripCreationActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Features {

    /**
     * Each field stays null when the JSON lacks its key, and list() and everything built on it
     * skip null features.
     */
    private Feature sailing;
    private Feature performance;
    private Feature logging;
    private Feature checklist;

    /**
     * The annotated names are the JSON keys; unannotated fields such as sailing match keys spelt
     * exactly like the field.
     */
    @SerializedName("safety_information")
    private Feature safetyInformation;

    @SerializedName("port_information")
    private Feature portInformation;

    @SerializedName("trip_history")
    private Feature tripHistory;

    @SerializedName("sms_donate")
    private Feature smsDonate;

    private Feature weather;

    @SerializedName("emergency_call")
    private Feature emergencyCall;

    @SerializedName("busy_waterways")
    private Feature busyWaterways;

    @SerializedName("enc_data")
    private Feature encData;

    private Feature explorer;

    @SerializedName("help_each_other")
    private Feature helpEachOther;

    @SerializedName("nearby_information")
    private Feature nearbyInformation;

    @SerializedName("lifeboat_stations")
    private Feature lifeboatStations;

    @SerializedName("vhf_channels")
    private Feature vhfChannels;

    @SerializedName("message_centre")
    private Feature messageCentre;

    @SerializedName("ext_web_link")
    private Feature extWebLink;

    public Feature getSailing() {
        return sailing;
    }

    public void setSailing(Feature sailing) {
        this.sailing = sailing;
    }

    public Feature getPerformance() {
        return performance;
    }

    public void setPerformance(Feature performance) {
        this.performance = performance;
    }

    public Feature getLogging() {
        return logging;
    }

    public void setLogging(Feature logging) {
        this.logging = logging;
    }

    public Feature getExtWebLink() {
        return extWebLink;
    }

    public void setExtWebLink(Feature extWebLink) {
        this.extWebLink = extWebLink;
    }

    public Feature getSmsDonate() {
        return smsDonate;
    }

    public void setSmsDonate(Feature smsDonate) {
        this.smsDonate = smsDonate;
    }

    public Feature getWeather() {
        return weather;
    }

    public void setWeather(Feature weather) {
        this.weather = weather;
    }

    public Feature getEmergencyCall() {
        return emergencyCall;
    }

    public void setEmergencyCall(Feature emergencyCall) {
        this.emergencyCall = emergencyCall;
    }

    public Feature getTripHistory() {
        return tripHistory;
    }

    public void setTripHistory(Feature tripHistory) {
        this.tripHistory = tripHistory;
    }

    public Feature getChecklist() {
        return checklist;
    }

    public void setChecklist(Feature checklist) {
        this.checklist = checklist;
    }

    public Feature getBusyWaterways() {
        return busyWaterways;
    }

    public void setBusyWaterways(Feature busyWaterways) {
        this.busyWaterways = busyWaterways;
    }

    public Feature getEncData() {
        return encData;
    }

    public void setEncData(Feature encData) {
        this.encData = encData;
    }

    public Feature getExplorer() {
        return explorer;
    }

    public void setExplorer(Feature explorer) {
        this.explorer = explorer;
    }

    public Feature getHelpEachOther() {
        return helpEachOther;
    }

    public void setHelpEachOther(Feature helpEachOther) {
        this.helpEachOther = helpEachOther;
    }

    public Feature getLifeboatStations() {
        return lifeboatStations;
    }

    public void setLifeboatStations(Feature lifeboatStations) {
        this.lifeboatStations = lifeboatStations;
    }

    public Feature getMessageCentre() {
        return messageCentre;
    }

    public void setMessageCentre(Feature messageCentre) {
        this.messageCentre = messageCentre;
    }

    public Feature getNearbyInformation() {
        return nearbyInformation;
    }

    public void setNearbyInformation(Feature nearbyInformation) {
        this.nearbyInformation = nearbyInformation;
    }

    public Feature getPortInformation() {
        return portInformation;
    }

    public void setPortInformation(Feature portInformation) {
        this.portInformation = portInformation;
    }

    public Feature getSafetyInformation() {
        return safetyInformation;
    }

    public void setSafetyInformation(Feature safetyInformation) {
        this.safetyInformation = safetyInformation;
    }

    public Feature getVhfChannels() {
        return vhfChannels;
    }

    public void setVhfChannels(Feature vhfChannels) {
        this.vhfChannels = vhfChannels;
    }

    /**
     * Get a list of the non-null features, sorted by order.
     */
    public List<Feature> list() {
        List<Feature> list = new ArrayList<>();
        // getDeclaredFields includes private fields, and reading them works here because the
        // caller is the declaring class; the instanceof check below drops any field that does not
        // hold a Feature.
        Field[] fields = getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            try {
                Object value = field.get(this);
                if (value != null) {
                    if (value instanceof Feature) {
                        Feature feature = (Feature) value;
                        list.add(feature);
                    }
                }
            } catch (IllegalAccessException e) {
                // A failed read is printed and that field left out, so the method still returns
                // rather than throwing.
                e.printStackTrace();
            }
        }
        // Sorts ascending by getOrder compared as Integer values; Collections.sort is stable, so
        // features with equal order keep the order reflection returned the fields in, which Java
        // does not specify.
        Collections.sort(list, new Comparator<Feature>() {
            @Override
            public int compare(Feature feature1, Feature feature2) {
                return Integer.valueOf(feature1.getOrder()).compareTo(Integer.valueOf(feature2.getOrder()));
            }
        });
        return list;
    }

    /**
     * Counts only non-null features and repeats the reflection scan on every call.
     */
    public int activeFeatureCount() {
        return list().size();
    }

    /**
     * Scans every feature in sorted order, choosing TripCreationActivity for the sailing feature
     * and PerformanceModeActivity for the performance feature; the loop never stops early, so when
     * both are present the one later in the sorted list wins. Returns null when neither name
     * appears. Each feature's getName must be non-null.
     */
    public Class getSingleLaunchActivity() {
        List<Feature> list = list();
        Class clazz = null;
        for (int i = 0; i < list.size(); i++) {
            Feature feature = list.get(i);
            if (feature.getName().equals("safetrx.FEATURE_SAILING")) {
                clazz = TripCreationActivity.class;
            }
            else if (feature.getName().equals("safetrx.FEATURE_PERFORMANCE")) {
                clazz = PerformanceModeActivity.class;
            }
        }
        return clazz;
    }
}
