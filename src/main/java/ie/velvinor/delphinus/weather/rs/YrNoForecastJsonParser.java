/*
 * Turns a JSON array of forecast time steps into a YrNoForecast whose rows carry display-ready
 * strings. parse creates a fresh result object and passes the array to readFeed. readFeed walks
 * the steps in order, reads each step's instant details and next-hour block, and turns raw numbers
 * into localized labels through the three lookup helpers. Every label comes from the resources of
 * the Context given at construction, so that Context must stay usable while the parser is in use.
 * Only the table and the attribution are filled here; last-updated time, timezone and attribution
 * URL are left unset.
 */
package ie.velvinor.delphinus.weather.rs;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import ie.velvinor.delphinus.DelphinusApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import safetrx.R;

public class YrNoForecastJsonParser {

    private final Context context;

    public YrNoForecastJsonParser(Context context) {
        this.context = context;
    }

    /**
     * This is the result under construction, and every parse call replaces it before readFeed
     * fills it.
     */
    private YrNoForecast yrNoForecast;

    public YrNoForecast parse(JsonArray jsonArray) throws JsonParseException, IOException {
        this.yrNoForecast = new YrNoForecast();
        return readFeed(jsonArray);
    }

    private YrNoForecast readFeed(JsonArray timeseries)  throws JsonParseException, IOException {

        JsonObject instant;
        JsonObject next1Hours;
        JsonObject data;

        List<YrNoTabularForecastItem> periods = new ArrayList<>();

        for (int n = 0; n < timeseries.size(); n++) {

            data = timeseries.get(n).getAsJsonObject().getAsJsonObject("data");
            // Ending the loop here, instead of skipping the step, leaves out this step and every
            // step after it.
            if (data == null) break;

            instant = data.getAsJsonObject("instant").getAsJsonObject("details");
            next1Hours = data.getAsJsonObject("next_1_hours");
            // The same early end applies to a step that lacks its next-hour block or its instant
            // details.
            if (next1Hours == null || instant == null) break;

            YrNoTabularForecastItem period = new YrNoTabularForecastItem();
            period.setFrom(timeseries.get(n).getAsJsonObject().get("time").getAsString());
            // A row runs from its own time to the next step's time. The last step has no
            // successor, so its end time stays unset.
            if (n + 1 < timeseries.size()) {
                period.setTo(timeseries.get(n + 1).getAsJsonObject().get("time").getAsString());
            }
            period.setRainfall(next1Hours.getAsJsonObject("details").get("precipitation_amount").getAsString());
            period.setSymbolVar(next1Hours.getAsJsonObject("summary").get("symbol_code").getAsString());
            // The symbol name is looked up from the code with its day and night variants removed,
            // while the raw code is kept for the icon.
            period.setSymbolName(getSymbolName(next1Hours.getAsJsonObject("summary").get("symbol_code").getAsString()));
            // Math.round rounds halves upward before the value becomes a string, so 7.5 gives "8"
            // and -2.5 gives "-2".
            period.setTemperature(String.valueOf(Math.round(instant.get("air_temperature").getAsFloat())));
            // The speed string is stored as given, and the same field read as a float chooses the
            // wind description.
            period.setWindSpeed(instant.get("wind_speed").getAsString());
            period.setWindDirection(getWindDirection(instant.get("wind_from_direction").getAsFloat()));
            period.setWindDescription(getWindDescription(instant.get("wind_speed").getAsFloat()));
            periods.add(period);
        }

        yrNoForecast.setAttribution(context.getResources().getString(R.string.attribution));
        yrNoForecast.setForecastTable(periods);

        return yrNoForecast;
    }

    /**
     * Maps a bearing in degrees to one of 16 named directions, each a 22.5-degree sector centred
     * on its point. North wraps round zero, covering 348.75 to 360 and 0 to 11.25. Branches are
     * tried in order, so a bearing on a shared edge takes the earlier sector: 11.25 gives North. A
     * bearing of 200 falls in 191.25 to 213.75 and gives the SouthSouthWest string. Values below
     * 0, values above 360 and NaN match no branch and give "?".
     */
    private String getWindDirection(float d) {
        if ((d >= 348.75 && d <= 360.00f) || d >= 0 && d <= 11.25) return context.getResources().getString(R.string.North);
        else if (d >=  11.25 && d <=  33.75) return context.getResources().getString(R.string.NorthNorthEast);
        else if (d >=  33.75 && d <=  56.25) return context.getResources().getString(R.string.NorthEast);
        else if (d >=  56.25 && d <=  78.75) return context.getResources().getString(R.string.EastNorthEast);
        else if (d >=  78.75 && d <= 101.25) return context.getResources().getString(R.string.East);
        else if (d >= 101.25 && d <= 123.75) return context.getResources().getString(R.string.EastSouthEast);
        else if (d >= 123.75 && d <= 146.25) return context.getResources().getString(R.string.SouthEast);
        else if (d >= 146.25 && d <= 168.75) return context.getResources().getString(R.string.SouthSouthEast);
        else if (d >= 168.75 && d <= 191.25) return context.getResources().getString(R.string.South);
        else if (d >= 191.25 && d <= 213.75) return context.getResources().getString(R.string.SouthSouthWest);
        else if (d >= 213.75 && d <= 236.25) return context.getResources().getString(R.string.SouthWest);
        else if (d >= 236.25 && d <= 258.75) return context.getResources().getString(R.string.WestSouthWest);
        else if (d >= 258.75 && d <= 281.25) return context.getResources().getString(R.string.West);
        else if (d >= 281.25 && d <= 303.75) return context.getResources().getString(R.string.WestNorthWest);
        else if (d >= 303.75 && d <= 326.25) return context.getResources().getString(R.string.NorthWest);
        else if (d >= 326.25 && d <= 348.75) return context.getResources().getString(R.string.NorthNorthWest);
        else return "?";
    }

    /**
     * Maps wind speed to a named band. The upper limits 0.5, 1.5, 3.3 and onward follow the
     * Beaufort scale in metres per second. Each band leaves out its lower limit and includes its
     * upper one, so 5.5 gives GentleBreeze and 6.2 gives ModerateBreeze. Zero and negative speeds
     * count as Calm, and anything above 32.6 counts as Hurricane.
     */
    private String getWindDescription(float windSpeed) {
        if ( windSpeed <= 0.5) return context.getResources().getString(R.string.Calm);
        else if ( windSpeed > 0.5 && windSpeed <= 1.5) return context.getResources().getString(R.string.LightAir);
        else if ( windSpeed > 1.5 && windSpeed <= 3.3) return context.getResources().getString(R.string.LightBreeze);
        else if ( windSpeed > 3.3 && windSpeed <= 5.5) return context.getResources().getString(R.string.GentleBreeze);
        else if ( windSpeed > 5.5 && windSpeed <= 7.9) return context.getResources().getString(R.string.ModerateBreeze);
        else if ( windSpeed > 7.9 && windSpeed <= 10.7) return context.getResources().getString(R.string.FreshBreeze);
        else if ( windSpeed > 10.7 && windSpeed <= 13.8) return context.getResources().getString(R.string.StrongBreeze);
        else if ( windSpeed > 13.8 && windSpeed <= 17.1) return context.getResources().getString(R.string.ModerateGale);
        else if ( windSpeed > 17.1 && windSpeed <= 20.7) return context.getResources().getString(R.string.FreshGale);
        else if ( windSpeed > 20.7 && windSpeed <= 24.4) return context.getResources().getString(R.string.StrongGale);
        else if ( windSpeed > 24.4 && windSpeed <= 28.4) return context.getResources().getString(R.string.Storm);
        else if ( windSpeed > 28.4 && windSpeed <= 32.6) return context.getResources().getString(R.string.ViolentStorm);
        else if ( windSpeed > 32.6) return context.getResources().getString(R.string.Hurricane);
        // Only NaN reaches this line, because every comparison with NaN is false.
        return "";
    }

    /**
     * Removes the day, night and polar-twilight parts from a symbol code, so "clearsky_day"
     * becomes "clearsky", then looks up a string resource by that name. A zero resource id counts
     * as no match and returns null, which the row then stores as its symbol name.
     */
    private String getSymbolName(String symbol) {
        int resId;
        String symbolCode = symbol.replace("_day", "");
        symbolCode = symbolCode.replace("_night", "");
        symbolCode = symbolCode.replace("_polartwilight", "");
        resId = DelphinusApplication.getResourceIdentifier(context, symbolCode, "string");
        if (resId != 0) {
            return context.getResources().getString(resId);
        } else {
            return null;
        }
    }
}
