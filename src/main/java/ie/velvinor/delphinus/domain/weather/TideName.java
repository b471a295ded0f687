package ie.velvinor.delphinus.domain.weather;

import com.google.gson.annotations.SerializedName;

/**
 * The name of the tide station the tides are for.
 */
public class TideName {
    @SerializedName("naam")
    private String name;

    public String getName() {
        return name;
    }
}
