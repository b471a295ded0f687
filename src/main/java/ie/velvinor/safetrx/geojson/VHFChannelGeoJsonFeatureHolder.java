/*
 * Adds a list of VHF channel entries to a distance-tagged GeoJSON feature, each entry holding
 * channel, hours and mandatory as plain strings.
 */
package ie.velvinor.safetrx.geojson;

import com.google.maps.android.data.geojson.GeoJsonFeature;

import java.util.ArrayList;
import java.util.List;

public class VHFChannelGeoJsonFeatureHolder extends SafeTrxGeoJsonFeatureHolder {

    private List<VHFChannelFeature> vhfChannelFeatureList;

    public void addVHFChannelFeature(VHFChannelFeature vhfChannelFeature) {
        // The list is created on the first add, so getVhfChannelFeatureList returns null until one
        // entry exists.
        if (vhfChannelFeatureList == null) {
            vhfChannelFeatureList = new ArrayList<>();
        }
        vhfChannelFeatureList.add(vhfChannelFeature);
    }

    public VHFChannelGeoJsonFeatureHolder(
            GeoJsonFeature geoJsonFeature, float distanceBetween) {
        super(geoJsonFeature, distanceBetween);
    }

    public List<VHFChannelFeature> getVhfChannelFeatureList() {
        return vhfChannelFeatureList;
    }

    /**
     * As an inner, non-static class, each entry needs an enclosing holder to be constructed, as in
     * holder.new VHFChannelFeature(channel, hours, mandatory).
     */
    public class VHFChannelFeature {
        private String channel;
        private String hours;
        private String mandatory;

        public VHFChannelFeature(String channel, String hours, String mandatory) {
            this.channel = channel;
            this.hours = hours;
            this.mandatory = mandatory;
        }

        public String getChannel() {
            return channel;
        }

        public String getHours() {
            return hours;
        }

        public String getMandatory() {
            return mandatory;
        }
    }
}
