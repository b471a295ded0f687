package ie.velvinor.delphinus.domain.weather;

import com.google.gson.annotations.SerializedName;

/**
 * One high ("HW") or low ("LW") water: its time and its height in cm against NAP (difference)
 * and against LAT.
 */
public class Tide {
    @SerializedName("getij")
    private String tide;

    @SerializedName("tijd")
    private String time;

    @SerializedName("verschil")
    private String difference;

    @SerializedName("lat")
    private String lat;

    public String getTide() {
        return tide;
    }

    public String getTime() {
        return time;
    }

    public String getDifference() {
        return difference;
    }

    public String getLat() {
        return lat;
    }
}
