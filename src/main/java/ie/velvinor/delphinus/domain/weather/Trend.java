package ie.velvinor.delphinus.domain.weather;

import com.google.gson.annotations.SerializedName;

/**
 * The air pressure trend: its state (e.g. rising or falling) and by how much.
 */
public class Trend {
    @SerializedName("toestand")
    private String state;

    @SerializedName("verschil")
    private String difference;

    public String getState() {
        return state;
    }

    public String getDifference() {
        return difference;
    }
}
