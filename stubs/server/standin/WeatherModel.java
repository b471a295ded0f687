/*
 * Builds a weather sample from latitude, longitude and epoch milliseconds as sums of sines over
 * elapsed hours, the UTC day of year and the local solar hour, so one place and time always give
 * the same numbers. In at, later fields are derived from earlier ones: wind from pressure, gust
 * and waves from wind, precipitation from cloud, visibility from precipitation and humidity, and
 * dew point from temperature and humidity. That is why the assignment order matters. The static
 * helpers turn values into text: Beaufort force, compass points, eight-way direction words, a
 * shipping-forecast wind line comparing a current and a later sample, sea state, weather and
 * visibility. sun returns sunrise and sunset in UTC hours, or a NaN pair when the sun never
 * crosses the horizon, which hhmm prints as "-". tide is a cosine with a 12.42-hour period, and
 * round formats with a US decimal point.
 */
package standin;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The weather the stand-in's services report: a smooth, deterministic function of position and
 * time (season, time of day, travelling pressure systems), so every provider tells the same story
 * for a place and hour, each in its own format.
 */
final class WeatherModel {

    static final class Sample {
        double temperature;      // deg C
        double seaTemperature;   // deg C
        double pressure;         // hPa
        double windSpeed;        // m/s
        double windDirection;    // degrees, where the wind blows from
        double gust;             // m/s
        double humidity;         // %
        double cloud;            // 0..1
        double precipitation;    // mm in the hour
        double waveHeight;       // m
        double wavePeriod;       // s
        double visibility;       // km
        double dewPoint;         // deg C
    }

    private WeatherModel() {
    }

    static Sample at(double lat, double lon, long millis) {
        double hours = millis / 3_600_000.0;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        int day = c.get(Calendar.DAY_OF_YEAR);
        double localHour = (c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0 + lon / 15 + 24) % 24;
        double season = -Math.cos(2 * Math.PI * (day - 15) / 365.25) * Math.signum(lat == 0 ? 1 : lat);

        Sample s = new Sample();
        double base = 28 - 0.35 * Math.abs(lat);
        s.seaTemperature = base - 2 + 3 * season;
        s.temperature = base + 7 * season + 3 * Math.sin(2 * Math.PI * (localHour - 9) / 24);
        s.pressure = 1013 + 12 * Math.sin(2 * Math.PI * hours / 96 + lon / 20) + 6 * Math.sin(2 * Math.PI * hours / 41 + lat / 10);
        s.windSpeed = Math.max(0.3, 5 + 4 * Math.sin(2 * Math.PI * hours / 53 + lat * 0.3) + 2 * Math.cos(2 * Math.PI * hours / 17 + lon * 0.2)
                + (1013 - s.pressure) * 0.15);
        s.windDirection = ((250 + 60 * Math.sin(2 * Math.PI * hours / 70 + lon / 7) + 40 * Math.cos(2 * Math.PI * hours / 23 + lat / 5)) % 360 + 360) % 360;
        s.gust = s.windSpeed * 1.4;
        s.humidity = Math.max(35, Math.min(100, 78 + 15 * Math.sin(2 * Math.PI * hours / 31 + lat)));
        s.cloud = Math.max(0, Math.min(1, 0.5 + 0.5 * Math.sin(2 * Math.PI * hours / 29 + lon / 3) + (1008 - s.pressure) * 0.02));
        s.precipitation = s.cloud > 0.75 ? Math.round((s.cloud - 0.75) * 16 * 10) / 10.0 : 0;
        s.waveHeight = 0.1 + s.windSpeed * s.windSpeed * 0.02;
        s.wavePeriod = 3 + s.waveHeight * 2;
        s.visibility = s.precipitation > 0 ? Math.max(2, 10 - s.precipitation * 3) : 15 + 10 * s.humidity / 100 * Math.abs(Math.sin(hours / 5));
        s.dewPoint = s.temperature - (100 - s.humidity) / 5;
        return s;
    }

    static int beaufort(double ms) {
        double[] limits = {0.5, 1.5, 3.3, 5.5, 7.9, 10.7, 13.8, 17.1, 20.7, 24.4, 28.4, 32.6};
        for (int i = 0; i < limits.length; i++) {
            if (ms <= limits[i]) {
                return i;
            }
        }
        return 12;
    }

    static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    static String compass(double degrees) {
        return COMPASS[(int) Math.round(((degrees % 360) + 360) % 360 / 22.5) % 16];
    }

    private static final String[] DIRECTION_WORDS = {"Northerly", "Northeasterly", "Easterly", "Southeasterly",
            "Southerly", "Southwesterly", "Westerly", "Northwesterly"};

    static String directionWord(double degrees) {
        return DIRECTION_WORDS[(int) Math.round(((degrees % 360) + 360) % 360 / 45) % 8];
    }

    /** Shipping-forecast wind, e.g. "Southwesterly 5 to 6, occasionally 7 later". */
    static String windText(Sample now, Sample later) {
        int b1 = beaufort(now.windSpeed);
        int b2 = beaufort(later.windSpeed);
        String text = directionWord(now.windDirection) + " " + Math.min(b1, b2) + (b1 != b2 ? " to " + Math.max(b1, b2) : "");
        if (beaufort(later.gust) > Math.max(b1, b2) + 1) {
            text += ", occasionally " + (Math.max(b1, b2) + 1) + " later";
        }
        if (!directionWord(later.windDirection).equals(directionWord(now.windDirection))) {
            text += ", becoming " + directionWord(later.windDirection).toLowerCase() + " later";
        }
        return text;
    }

    static String seaState(double waveHeight) {
        return waveHeight < 0.1 ? "Calm" : waveHeight < 0.5 ? "Smooth" : waveHeight < 1.25 ? "Slight"
                : waveHeight < 2.5 ? "Moderate" : waveHeight < 4 ? "Rough" : waveHeight < 6 ? "Very rough" : "High";
    }

    static String weatherText(Sample s) {
        return s.precipitation > 2 ? "Rain" : s.precipitation > 0 ? "Showers" : s.cloud > 0.6 ? "Cloudy" : s.cloud > 0.3 ? "Fair" : "Fine";
    }

    static String visibilityText(double km) {
        return km < 1 ? "Poor" : km < 4 ? "Moderate" : km < 10 ? "Good, occasionally moderate" : "Good";
    }

    /** Sunrise and sunset in UTC hours for the day of millis (NOAA approximation); NaN at polar day or night. */
    static double[] sun(double lat, double lon, long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        int day = c.get(Calendar.DAY_OF_YEAR);
        double gamma = 2 * Math.PI / 365 * (day - 1);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma) - 0.032077 * Math.sin(gamma)
                - 0.014615 * Math.cos(2 * gamma) - 0.040849 * Math.sin(2 * gamma));
        double decl = 0.006918 - 0.399912 * Math.cos(gamma) + 0.070257 * Math.sin(gamma) - 0.006758 * Math.cos(2 * gamma)
                + 0.000907 * Math.sin(2 * gamma) - 0.002697 * Math.cos(3 * gamma) + 0.00148 * Math.sin(3 * gamma);
        double latRad = Math.toRadians(lat);
        double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(latRad) * Math.cos(decl)) - Math.tan(latRad) * Math.tan(decl);
        if (cosHa > 1 || cosHa < -1) {
            return new double[]{Double.NaN, Double.NaN};
        }
        double ha = Math.toDegrees(Math.acos(cosHa));
        double noon = 720 - 4 * lon - eqTime;
        return new double[]{((noon - 4 * ha) / 60 + 24) % 24, ((noon + 4 * ha) / 60 + 24) % 24};
    }

    static String hhmm(double hours) {
        if (Double.isNaN(hours)) {
            return "-";
        }
        int minutes = (int) Math.round(hours * 60) % (24 * 60);
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Semi-diurnal tide (M2, 12.42 h) at a place: height in cm above mean level at a time. The
     * phase follows the longitude, the range the latitude.
     */
    static double tide(double lat, double lon, long millis) {
        double hours = millis / 3_600_000.0;
        double amplitude = 60 + 40 * Math.abs(Math.sin(Math.toRadians(lat * 3)));
        return amplitude * Math.cos(2 * Math.PI * (hours - lon / 30) / 12.42);
    }

    static String round(double v, int decimals) {
        return String.format(java.util.Locale.US, "%." + decimals + "f", v);
    }
}
