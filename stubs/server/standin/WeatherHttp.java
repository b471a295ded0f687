/*
 * Answers requests to four public weather services with values computed by WeatherModel from the
 * position and the clock, not with real observations. register binds each path on the router. Each
 * handler reads the position from the query, samples the model at the times it needs, and writes
 * JSON or XML.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ie.velvinor.delphinus.domain.weather.LiveWeather;
import ie.velvinor.delphinus.domain.weather.Tide;
import ie.velvinor.delphinus.domain.weather.TideName;
import ie.velvinor.delphinus.domain.weather.Trend;
import ie.velvinor.delphinus.domain.weather.ZeeWeerResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The HTTP weather services, each in its own format, worked out from the request's position and
 * time with WeatherModel:
 *  - ZeeWeer   GET /zeeweer/api?lat=..&lon=..&date=ddMMyyyy            (JSON, ZeeWeerResponse)
 *  - yr.no     GET /weatherapi/locationforecast/2.0/compact?lat=..&lon=.. (JSON timeseries)
 *  - UK Met    GET /ukmet/shippingforecast.xml                          (XML, the sea areas of the seed)
 *  - FMI       GET /fmi/wfs?storedquery_id=fmi::forecast::{hirlam::surface|wam}::point::simple
 *                         &latlon=lat,lon&starttime=..&endtime=..      (WFS XML)
 */
final class WeatherHttp {

    private final Store store;

    WeatherHttp(Store store) {
        this.store = store;
    }

    void register(StandInServer.Router r) {
        r.on("GET", "zeeweer/api", this::zeeWeer);
        r.on("GET", "weatherapi/locationforecast/2.0/compact", this::yrNo);
        r.on("GET", "ukmet/shippingforecast\\.xml", this::ukMet);
        r.on("GET", "fmi/wfs", this::fmi);
    }

    private static double coordinate(Http h, String name) {
        String v = h.query.get(name);
        try {
            return Double.parseDouble(v.replace(',', '.'));
        } catch (RuntimeException e) {
            throw new Http.Error(400, "Missing or bad " + name);
        }
    }

    /** The seed place nearest to the position, from a list of {name, lat, lon}. */
    private JsonObject nearest(String list, double lat, double lon) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : store.seed.getAsJsonObject("weather").getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            double d = Geo.metres(lat, lon, o.get("lat").getAsDouble(), o.get("lon").getAsDouble());
            if (d < bestDistance) {
                best = o;
                bestDistance = d;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- ZeeWeer

    private static final String[] DUTCH_COMPASS = {"N", "NNO", "NO", "ONO", "O", "OZO", "ZO", "ZZO", "Z", "ZZW", "ZW", "WZW", "W", "WNW", "NW", "NNW"};

    private void zeeWeer(Http h) {
        double lat = coordinate(h, "lat");
        double lon = coordinate(h, "lon");
        long now = System.currentTimeMillis();
        long dayStart;
        try {
            SimpleDateFormat f = new SimpleDateFormat("ddMMyyyy", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            dayStart = h.query.containsKey("date") ? f.parse(h.query.get("date")).getTime() : now - now % 86_400_000L;
        } catch (ParseException e) {
            throw new Http.Error(400, "The date must be ddMMyyyy");
        }
        WeatherModel.Sample s = WeatherModel.at(lat, lon, now);
        WeatherModel.Sample earlier = WeatherModel.at(lat, lon, now - 3 * 3_600_000L);
        JsonObject place = nearest("zeeWeerPlaces", lat, lon);

        LiveWeather live = new LiveWeather();
        live.setPlace(place.get("name").getAsString());
        live.setTemp(WeatherModel.round(s.temperature, 1));
        live.setFeelsLikeTemp(WeatherModel.round(s.temperature - Math.max(0, s.windSpeed - 2) * 0.7, 1));
        int bft = WeatherModel.beaufort(s.windSpeed);
        live.setSamenv(s.precipitation > 2 ? "Regen" : s.precipitation > 0 ? "Buien" : s.cloud > 0.6 ? "Bewolkt" : s.cloud > 0.3 ? "Half bewolkt" : "Onbewolkt");
        live.setImageQualifer(s.precipitation > 0 ? "regen" : s.cloud > 0.6 ? "bewolkt" : s.cloud > 0.3 ? "halfbewolkt" : "zonnig");
        live.setLv(String.valueOf(Math.round(s.humidity)));
        live.setWindDirection(DUTCH_COMPASS[(int) Math.round(s.windDirection / 22.5) % 16]);
        live.setWindSpeedMs(WeatherModel.round(s.windSpeed, 1));
        live.setBeaufortScale(String.valueOf(bft));
        live.setWindSpeedKnots(WeatherModel.round(s.windSpeed * 1.94384, 0));
        live.setWindSpeedKmh(WeatherModel.round(s.windSpeed * 3.6, 0));
        live.setAirPressureHectopascal(WeatherModel.round(s.pressure, 0));
        live.setAirPressureTorr(WeatherModel.round(s.pressure * 0.750062, 0));
        live.setDewPoint(WeatherModel.round(s.dewPoint, 1));
        live.setVisibility(WeatherModel.round(s.visibility, 0));
        double[] sun = WeatherModel.sun(lat, lon, now);
        live.setSunRise(WeatherModel.hhmm(sun[0]));
        live.setSunSet(WeatherModel.hhmm(sun[1]));
        live.setGolfSig(WeatherModel.round(s.waveHeight, 1));
        live.setPeakFrequency(WeatherModel.round(1 / s.wavePeriod, 2));
        live.setpSig(WeatherModel.round(s.wavePeriod, 1));
        live.setWaterTemp(WeatherModel.round(s.seaTemperature, 1));
        live.setrSig(String.valueOf(Math.round(s.windDirection)));
        live.setSwellDirection(String.valueOf(Math.round((s.windDirection + 20) % 360)));
        live.setSwellDirectionLtr(DUTCH_COMPASS[(int) Math.round(((s.windDirection + 20) % 360) / 22.5) % 16]);
        live.setSwell(WeatherModel.round(s.waveHeight * 0.4, 1));
        WeatherModel.Sample later = WeatherModel.at(lat, lon, now + 12 * 3_600_000L);
        live.setOutlook("Wind " + DUTCH_COMPASS[(int) Math.round(later.windDirection / 22.5) % 16] + " " + WeatherModel.beaufort(later.windSpeed)
                + ", " + WeatherModel.round(later.temperature, 0) + " graden");
        live.setWarning(bft >= 7 || WeatherModel.beaufort(later.windSpeed) >= 7 ? "Waarschuwing: windkracht 7 of meer" : "Geen waarschuwingen");

        ZeeWeerResponse r = new ZeeWeerResponse();
        List<LiveWeather> lives = new ArrayList<>();
        lives.add(live);
        r.setLiveWeather(lives);

        // Pressure of the last 24 hours in 3-hour steps, newest first, keyed by the hour.
        LinkedHashMap<String, String> barometer = new LinkedHashMap<>();
        long hourNow = now - now % 3_600_000L;
        for (int i = 0; i < 8; i++) {
            long t = hourNow - i * 3L * 3_600_000L;
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(t);
            barometer.put(String.valueOf(c.get(Calendar.HOUR_OF_DAY)), WeatherModel.round(WeatherModel.at(lat, lon, t).pressure, 0));
        }
        List<LinkedHashMap<String, String>> barometers = new ArrayList<>();
        barometers.add(barometer);
        r.setBarometer(barometers);

        Trend trend = new Trend();
        double change = s.pressure - earlier.pressure;
        Obj.set(trend, "state", change > 0.5 ? "stijgend" : change < -0.5 ? "dalend" : "gelijk");
        Obj.set(trend, "difference", WeatherModel.round(change, 1));
        List<Trend> trends = new ArrayList<>();
        trends.add(trend);
        r.setTrends(trends);

        // High and low waters of the asked day: the turning points of the tide curve.
        List<Tide> tides = new ArrayList<>();
        double datum = 60 + 40 * Math.abs(Math.sin(Math.toRadians(lat * 3))) + 20;
        double previous = WeatherModel.tide(lat, lon, dayStart - 60_000L);
        double current = WeatherModel.tide(lat, lon, dayStart);
        for (long t = dayStart; t < dayStart + 86_400_000L; t += 60_000L) {
            double next = WeatherModel.tide(lat, lon, t + 60_000L);
            boolean high = current > previous && current >= next;
            boolean low = current < previous && current <= next;
            if (high || low) {
                Tide tide = new Tide();
                Obj.set(tide, "tide", high ? "HW" : "LW");
                Obj.set(tide, "time", WeatherModel.hhmm((t % 86_400_000L) / 3_600_000.0));
                Obj.set(tide, "difference", String.valueOf(Math.round(current)));
                Obj.set(tide, "lat", String.valueOf(Math.round(current + datum)));
                tides.add(tide);
            }
            previous = current;
            current = next;
        }
        r.setTides(tides);
        TideName name = new TideName();
        Obj.set(name, "name", place.get("name").getAsString());
        List<TideName> names = new ArrayList<>();
        names.add(name);
        r.setTideName(names);
        h.json(200, r);
    }

    // ---------------------------------------------------------------- yr.no

    private void yrNo(Http h) {
        // Headers and the altitude parameter are not read here. The MET Norway API refuses
        // requests without an identifying User-Agent.
        double lat = coordinate(h, "lat");
        double lon = coordinate(h, "lon");
        long now = System.currentTimeMillis();
        long hour = now - now % 3_600_000L;
        JsonArray series = new JsonArray();
        // Gives only 48 hourly steps, each with a next_1_hours block alone. The MET Norway compact
        // forecast runs for more than a week, moves to 6-hour steps after the first days, and adds
        // next_6_hours and next_12_hours blocks.
        for (int i = 0; i < 48; i++) {
            long t = hour + i * 3_600_000L;
            WeatherModel.Sample s = WeatherModel.at(lat, lon, t);
            JsonObject details = new JsonObject();
            details.addProperty("air_pressure_at_sea_level", round1(s.pressure));
            details.addProperty("air_temperature", round1(s.temperature));
            details.addProperty("cloud_area_fraction", round1(s.cloud * 100));
            details.addProperty("relative_humidity", round1(s.humidity));
            details.addProperty("wind_from_direction", round1(s.windDirection));
            details.addProperty("wind_speed", round1(s.windSpeed));
            JsonObject instant = new JsonObject();
            instant.add("details", details);
            JsonObject summary = new JsonObject();
            summary.addProperty("symbol_code", yrSymbol(s, lat, lon, t));
            JsonObject nextDetails = new JsonObject();
            nextDetails.addProperty("precipitation_amount", s.precipitation);
            JsonObject next1 = new JsonObject();
            next1.add("summary", summary);
            next1.add("details", nextDetails);
            JsonObject data = new JsonObject();
            data.add("instant", instant);
            data.add("next_1_hours", next1);
            JsonObject entry = new JsonObject();
            entry.addProperty("time", iso(t));
            entry.add("data", data);
            series.add(entry);
        }
        JsonObject units = new JsonObject();
        units.addProperty("air_pressure_at_sea_level", "hPa");
        units.addProperty("air_temperature", "celsius");
        units.addProperty("cloud_area_fraction", "%");
        units.addProperty("precipitation_amount", "mm");
        units.addProperty("relative_humidity", "%");
        units.addProperty("wind_from_direction", "degrees");
        units.addProperty("wind_speed", "m/s");
        JsonObject meta = new JsonObject();
        meta.addProperty("updated_at", iso(hour));
        meta.add("units", units);
        JsonObject properties = new JsonObject();
        properties.add("meta", meta);
        properties.add("timeseries", series);
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "Point");
        JsonArray coordinates = new JsonArray();
        // Coordinates hold only lon and lat. The MET Norway response adds the altitude as a third
        // value.
        coordinates.add(lon);
        coordinates.add(lat);
        geometry.add("coordinates", coordinates);
        JsonObject doc = new JsonObject();
        doc.addProperty("type", "Feature");
        doc.add("geometry", geometry);
        doc.add("properties", properties);
        h.json(200, doc);
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    private static String yrSymbol(WeatherModel.Sample s, double lat, double lon, long t) {
        double[] sun = WeatherModel.sun(lat, lon, t);
        double hourUtc = (t % 86_400_000L) / 3_600_000.0;
        boolean day;
        if (Double.isNaN(sun[0])) {
            // Polar day or night: day in the hemisphere's summer half of the year.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(t);
            boolean northernSummer = c.get(Calendar.MONTH) >= Calendar.APRIL && c.get(Calendar.MONTH) <= Calendar.SEPTEMBER;
            day = lat >= 0 == northernSummer;
        } else {
            day = sun[0] < sun[1] ? hourUtc >= sun[0] && hourUtc < sun[1] : hourUtc >= sun[0] || hourUtc < sun[1];
        }
        String part = day ? "_day" : "_night";
        if (s.precipitation > 2) {
            return "heavyrain";
        } else if (s.precipitation > 0.5) {
            return "rain";
        } else if (s.precipitation > 0) {
            return "lightrainshowers" + part;
        } else if (s.cloud > 0.75) {
            return "cloudy";
        } else if (s.cloud > 0.45) {
            return "partlycloudy" + part;
        } else if (s.cloud > 0.2) {
            return "fair" + part;
        }
        return "clearsky" + part;
    }

    static String iso(long millis) {
        return Dates.iso(millis);
    }

    // ---------------------------------------------------------------- UK Met Office

    /** The shipping forecast for the seed's sea areas, issued at the last 6-hour mark. */
    private void ukMet(Http h) {
        long now = System.currentTimeMillis();
        long issued = now - now % (6 * 3_600_000L);
        long until = issued + 24 * 3_600_000L;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rpt>\n");
        x.append("  <t>Shipping forecast</t>\n");
        x.append("  <v fm=\"").append(iso(issued)).append("\" To=\"").append(iso(until)).append("\"/>\n");
        x.append("  <c>Stand-in forecast computed for this test server</c>\n");
        JsonArray areas = store.seed.getAsJsonObject("weather").getAsJsonArray("ukSeaAreas");
        JsonObject lowest = null;
        double lowestPressure = Double.MAX_VALUE;
        for (JsonElement e : areas) {
            JsonObject a = e.getAsJsonObject();
            double p = WeatherModel.at(a.get("lat").getAsDouble(), a.get("lon").getAsDouble(), issued).pressure;
            if (p < lowestPressure) {
                lowestPressure = p;
                lowest = a;
            }
        }
        double laterPressure = WeatherModel.at(lowest.get("lat").getAsDouble(), lowest.get("lon").getAsDouble(), until).pressure;
        x.append("  <gst>").append(lowestPressure < 1005 ? "Low" : "Lowest pressure").append(" ").append(esc(lowest.get("name").getAsString()))
                .append(" ").append(Math.round(lowestPressure)).append(", ").append(laterPressure > lowestPressure ? "filling" : "deepening")
                .append(", expected ").append(Math.round(laterPressure)).append(" by ").append(iso(until)).append("</gst>\n");
        x.append("  <b>\n");
        for (JsonElement e : areas) {
            JsonObject a = e.getAsJsonObject();
            double lat = a.get("lat").getAsDouble();
            double lon = a.get("lon").getAsDouble();
            WeatherModel.Sample s = WeatherModel.at(lat, lon, issued);
            WeatherModel.Sample l = WeatherModel.at(lat, lon, issued + 12 * 3_600_000L);
            WeatherModel.Sample o = WeatherModel.at(lat, lon, until + 12 * 3_600_000L);
            WeatherModel.Sample ol = WeatherModel.at(lat, lon, until + 24 * 3_600_000L);
            boolean gale = WeatherModel.beaufort(Math.max(s.gust, l.gust)) >= 8;
            x.append("    <bk>\n      <h>").append(esc(a.get("name").getAsString())).append("</h>\n");
            x.append("      <sw>").append(gale ? "1" : "0").append("</sw>\n");
            x.append(ukItem("f", "24 hour forecast", s, l));
            x.append(ukItem("o", "Outlook", o, ol));
            x.append("    </bk>\n");
        }
        // b60: the following 24 hours, told for the area of the lowest pressure (the app requires it)
        long next = until + 24 * 3_600_000L;
        WeatherModel.Sample n = WeatherModel.at(lowest.get("lat").getAsDouble(), lowest.get("lon").getAsDouble(), until);
        WeatherModel.Sample nl = WeatherModel.at(lowest.get("lat").getAsDouble(), lowest.get("lon").getAsDouble(), next);
        x.append("    <b60>\n      <h>").append(esc(lowest.get("name").getAsString())).append("</h>\n");
        x.append("      <vu>Valid until ").append(iso(next)).append("</vu>\n");
        x.append("      <gn>").append(esc(lowest.get("name").getAsString())).append(" ").append(Math.round(laterPressure))
                .append(", expected ").append(Math.round(nl.pressure)).append(" by ").append(iso(next)).append("</gn>\n");
        x.append("      <sw>").append(WeatherModel.beaufort(Math.max(n.gust, nl.gust)) >= 8 ? "1" : "0").append("</sw>\n");
        x.append("      <validity>").append(iso(until)).append(" - ").append(iso(next)).append("</validity>\n");
        x.append(ukItem("f", "Forecast", n, nl));
        x.append(ukItem("o", "Outlook", nl, WeatherModel.at(lowest.get("lat").getAsDouble(), lowest.get("lon").getAsDouble(), next + 12 * 3_600_000L)));
        x.append("    </b60>\n");
        x.append("  </b>\n</rpt>\n");
        h.xml(x.toString());
    }

    private static String ukItem(String tag, String title, WeatherModel.Sample s, WeatherModel.Sample later) {
        return "      <" + tag + ">\n"
                + "        <tx>" + title + "</tx>\n"
                + "        <w>" + esc(WeatherModel.windText(s, later)) + "</w>\n"
                + "        <ss>" + WeatherModel.seaState(Math.max(s.waveHeight, later.waveHeight)) + "</ss>\n"
                + "        <wt>" + WeatherModel.weatherText(later) + "</wt>\n"
                + "        <v>" + WeatherModel.visibilityText(Math.min(s.visibility, later.visibility)) + "</v>\n"
                + "      </" + tag + ">\n";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- FMI

    /**
     * WFS "simple" features, one per parameter and hour between starttime and endtime: surface
     * weather (hirlam::surface) or waves (wam, sea only).
     */
    private void fmi(Http h) {
        String query = h.query.get("storedquery_id");
        if (query == null || !query.contains("::")) {
            throw new Http.Error(400, "No storedquery_id");
        }
        boolean waves = query.contains("::wam::");
        if (!waves && !query.contains("::hirlam::surface::")) {
            throw new Http.Error(400, "Unknown stored query " + query);
        }
        String[] latlon = String.valueOf(h.query.get("latlon")).split(",");
        if (latlon.length != 2) {
            throw new Http.Error(400, "latlon must be lat,lon");
        }
        double lat = Double.parseDouble(latlon[0].trim());
        double lon = Double.parseDouble(latlon[1].trim());
        long now = System.currentTimeMillis();
        long start = fmiTime(h.query.get("starttime"), now);
        long end = fmiTime(h.query.get("endtime"), start + 24 * 3_600_000L);
        long first = start - start % 3_600_000L + (start % 3_600_000L == 0 ? 0 : 3_600_000L);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // numberMatched and numberReturned stay 0 however many members follow. FMI's WFS, like WFS
        // 2.0 in general, reports the count of returned members there.
        x.append("<wfs:FeatureCollection timeStamp=\"").append(iso(now)).append("\" numberMatched=\"0\" numberReturned=\"0\"")
                .append(" xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" xmlns:gml=\"http://www.opengis.net/gml/3.2\"")
                .append(" xmlns:BsWfs=\"http://xml.fmi.fi/schema/wfs/2.0\">\n");
        int id = 0;
        // Steps are always one hour and the parameter list is fixed by the query type. FMI's
        // stored queries honour the timestep and parameters arguments, which this handler ignores.
        for (long t = first; t <= end; t += 3_600_000L) {
            WeatherModel.Sample s = WeatherModel.at(lat, lon, t);
            String[][] values = waves
                    ? new String[][]{{"SigWaveHeight", WeatherModel.round(s.waveHeight, 1)}, {"SigWavePeriod", WeatherModel.round(s.wavePeriod, 1)},
                    {"WaveDirection", WeatherModel.round(s.windDirection, 0)}}
                    : new String[][]{{"Temperature", WeatherModel.round(s.temperature, 1)}, {"Humidity", WeatherModel.round(s.humidity, 0)},
                    {"Pressure", WeatherModel.round(s.pressure, 1)}, {"WindSpeedMS", WeatherModel.round(s.windSpeed, 1)},
                    {"WindDirection", WeatherModel.round(s.windDirection, 0)}, {"WindGust", WeatherModel.round(s.gust, 1)},
                    {"MaximumWind", WeatherModel.round(s.windSpeed * 1.15, 1)}, {"Precipitation1h", WeatherModel.round(s.precipitation, 1)},
                    {"PrecipitationAmount", WeatherModel.round(s.precipitation, 1)}, {"WeatherSymbol3", String.valueOf(fmiSymbol(s))}};
            for (String[] v : values) {
                id++;
                x.append("  <wfs:member>\n    <BsWfs:BsWfsElement gml:id=\"BsWfsElement.1.").append(id).append("\">\n")
                        .append("      <BsWfs:Location><gml:Point gml:id=\"BsWfsElementP.1.").append(id)
                        .append("\" srsName=\"http://www.opengis.net/def/crs/EPSG/0/4258\" srsDimension=\"2\"><gml:pos>")
                        .append(lat).append(' ').append(lon).append(" </gml:pos></gml:Point></BsWfs:Location>\n")
                        .append("      <BsWfs:Time>").append(iso(t)).append("</BsWfs:Time>\n")
                        .append("      <BsWfs:ParameterName>").append(v[0]).append("</BsWfs:ParameterName>\n")
                        .append("      <BsWfs:ParameterValue>").append(v[1]).append("</BsWfs:ParameterValue>\n")
                        .append("    </BsWfs:BsWfsElement>\n  </wfs:member>\n");
            }
        }
        x.append("</wfs:FeatureCollection>\n");
        h.xml(x.toString());
    }

    /** FMI's WeatherSymbol3: 1 clear, 2 partly cloudy, 3 cloudy, 21-22 showers, 31-33 rain. */
    private static int fmiSymbol(WeatherModel.Sample s) {
        if (s.precipitation > 2) {
            return 33;
        } else if (s.precipitation > 0.5) {
            return 32;
        } else if (s.precipitation > 0) {
            return s.cloud > 0.85 ? 31 : 21;
        }
        return s.cloud > 0.75 ? 3 : s.cloud > 0.3 ? 2 : 1;
    }

    /** An ISO time with zone, or without (read as UTC); the fallback when absent. */
    private static long fmiTime(String s, long fallback) {
        if (s == null || s.isEmpty()) {
            return fallback;
        }
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            try {
                return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (RuntimeException e2) {
                throw new Http.Error(400, "Bad time " + s);
            }
        }
    }
}
