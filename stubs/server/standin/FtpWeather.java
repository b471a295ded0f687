/*
 * Serves generated weather files over FTP with Apache FtpServer, listening on the loopback address
 * at the given port, for as long as the server runs between start and stop. Every path lookup
 * walks down from a freshly built root, so listings, timestamps and file contents are recomputed
 * from the current clock each time they are asked for. Met Eireann XML is assembled from the
 * seed's place lists in the store and WeatherModel samples. DWD files are built as the app's
 * forecast model objects, filled through Obj.set, turned into JSON by the store's Gson and encoded
 * as ISO-8859-1. Every write, delete, move or directory creation is refused.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ie.velvinor.delphinus.weather.dgzrs.DWDForecast;
import ie.velvinor.delphinus.weather.dgzrs.Forecast;
import ie.velvinor.delphinus.weather.dgzrs.WeatherForecast;
import ie.velvinor.delphinus.weather.dgzrs.WeatherReport;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * The FTP weather services on localhost:21, for any user and password. The files are made when
 * they are read, from the time and WeatherModel:
 *  - Met Eireann: xml/Met-Sea-area.xml, xml/xWarningPage.xml, xml/xInland_Lake_Forecast.xml,
 *    xml/xcoastal.xml (the coast, lakes and stations of the seed);
 *  - DWD: one JSON forecast per 6-hour issue of the last day, named DWD_PREFIX + yyyyMMddHHmm +
 *    ".json" and dated at its issue, so the newest is the one the app picks.
 */
final class FtpWeather {

    /** How every DWD forecast file name starts; the app's weatherServiceFilePrefix ("forecast") matches it. */
    static final String DWD_PREFIX = "forecast_";

    private static final long HOUR = 3_600_000L;

    private final Store store;
    private FtpServer server;

    FtpWeather(Store store) {
        this.store = store;
    }

    void start(int port) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        listener.setServerAddress("localhost");
        factory.addListener("default", listener.createListener());
        factory.setUserManager(new AnyUser());
        factory.setFileSystem(user -> new View());
        server = factory.createServer();
        server.start();
    }

    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    // ---------------------------------------------------------------- users

    /** Lets in any user name and password (and anonymous). */
    private static final class AnyUser implements UserManager {
        private static User user(String name) {
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setHomeDirectory("/");
            user.setEnabled(true);
            List<org.apache.ftpserver.ftplet.Authority> authorities = new ArrayList<>();
            authorities.add(new ConcurrentLoginPermission(0, 0));
            user.setAuthorities(authorities);
            return user;
        }

        @Override
        public User getUserByName(String name) {
            return user(name);
        }

        @Override
        public String[] getAllUserNames() {
            return new String[0];
        }

        @Override
        public void delete(String name) {
        }

        @Override
        public void save(User user) {
        }

        @Override
        public boolean doesExist(String name) {
            return true;
        }

        @Override
        public User authenticate(Authentication authentication) {
            if (authentication instanceof UsernamePasswordAuthentication) {
                return user(((UsernamePasswordAuthentication) authentication).getUsername());
            }
            if (authentication instanceof AnonymousAuthentication) {
                return user("anonymous");
            }
            return null;
        }

        @Override
        public String getAdminName() {
            return "admin";
        }

        @Override
        public boolean isAdmin(String name) {
            return false;
        }
    }

    // ---------------------------------------------------------------- the file tree

    /** A read-only file or folder whose content is made when read. */
    private static final class Node implements FtpFile {
        final String path;
        final boolean directory;
        final long modified;
        final Supplier<byte[]> content;
        final Supplier<List<Node>> children;

        Node(String path, boolean directory, long modified, Supplier<byte[]> content, Supplier<List<Node>> children) {
            this.path = path;
            this.directory = directory;
            this.modified = modified;
            this.content = content;
            this.children = children;
        }

        static Node missing(String path) {
            return new Node(path, false, 0, null, null);
        }

        @Override
        public String getAbsolutePath() {
            return path;
        }

        @Override
        public String getName() {
            return path.equals("/") ? "/" : path.substring(path.lastIndexOf('/') + 1);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public boolean isDirectory() {
            return directory;
        }

        @Override
        public boolean isFile() {
            return !directory && content != null;
        }

        @Override
        public boolean doesExist() {
            return directory || content != null;
        }

        @Override
        public boolean isReadable() {
            return doesExist();
        }

        @Override
        public boolean isWritable() {
            return false;
        }

        @Override
        public boolean isRemovable() {
            return false;
        }

        @Override
        public String getOwnerName() {
            return "weather";
        }

        @Override
        public String getGroupName() {
            return "weather";
        }

        @Override
        public int getLinkCount() {
            return directory ? 2 : 1;
        }

        @Override
        public long getLastModified() {
            return modified;
        }

        @Override
        public boolean setLastModified(long time) {
            return false;
        }

        @Override
        public long getSize() {
            return isFile() ? content.get().length : 0;
        }

        @Override
        public Object getPhysicalFile() {
            return null;
        }

        @Override
        public boolean mkdir() {
            return false;
        }

        @Override
        public boolean delete() {
            return false;
        }

        @Override
        public boolean move(FtpFile destination) {
            return false;
        }

        @Override
        public List<? extends FtpFile> listFiles() {
            return directory ? children.get() : Collections.emptyList();
        }

        @Override
        public OutputStream createOutputStream(long offset) throws IOException {
            throw new IOException("Read-only");
        }

        @Override
        public InputStream createInputStream(long offset) throws IOException {
            if (!isFile()) {
                throw new IOException("No such file");
            }
            InputStream in = new ByteArrayInputStream(content.get());
            in.skip(offset);
            return in;
        }
    }

    private final class View implements FileSystemView {
        private String working = "/";

        private List<Node> root() {
            long now = System.currentTimeMillis();
            List<Node> list = new ArrayList<>();
            list.add(new Node("/xml", true, now - now % HOUR, null, this::xml));
            long issue = now - now % (6 * HOUR);
            for (int i = 0; i < 4; i++) {
                long issued = issue - i * 6 * HOUR;
                String name = DWD_PREFIX + Dates.format("yyyyMMddHHmm").format(new java.util.Date(issued)) + ".json";
                list.add(new Node("/" + name, false, issued, () -> dwd(issued), null));
            }
            return list;
        }

        private List<Node> xml() {
            long now = System.currentTimeMillis();
            long issued = now - now % (6 * HOUR);
            List<Node> list = new ArrayList<>();
            list.add(new Node("/xml/Met-Sea-area.xml", false, issued, () -> bytes(seaArea(issued)), null));
            list.add(new Node("/xml/xWarningPage.xml", false, issued, () -> bytes(warnings(issued)), null));
            list.add(new Node("/xml/xInland_Lake_Forecast.xml", false, issued, () -> bytes(lakes(issued)), null));
            list.add(new Node("/xml/xcoastal.xml", false, now - now % HOUR, () -> bytes(coastal(now - now % HOUR)), null));
            return list;
        }

        private String resolve(String name) {
            String p = name.startsWith("/") ? name : (working.endsWith("/") ? working : working + "/") + name;
            List<String> parts = new ArrayList<>();
            for (String s : p.split("/")) {
                if (s.isEmpty() || s.equals(".")) {
                    continue;
                }
                if (s.equals("..")) {
                    if (!parts.isEmpty()) {
                        parts.remove(parts.size() - 1);
                    }
                } else {
                    parts.add(s);
                }
            }
            return "/" + String.join("/", parts);
        }

        private Node node(String absolute) {
            if (absolute.equals("/")) {
                return new Node("/", true, System.currentTimeMillis(), null, this::root);
            }
            String parent = absolute.substring(0, absolute.lastIndexOf('/'));
            Node dir = node(parent.isEmpty() ? "/" : parent);
            if (dir.directory && dir.doesExist()) {
                for (Node n : dir.children.get()) {
                    if (n.path.equals(absolute)) {
                        return n;
                    }
                }
            }
            return Node.missing(absolute);
        }

        @Override
        public FtpFile getHomeDirectory() {
            return node("/");
        }

        @Override
        public FtpFile getWorkingDirectory() {
            return node(working);
        }

        @Override
        public boolean changeWorkingDirectory(String dir) {
            Node n = node(resolve(dir));
            if (n.directory) {
                working = n.path;
                return true;
            }
            return false;
        }

        @Override
        public FtpFile getFile(String file) {
            return node(resolve(file));
        }

        @Override
        public boolean isRandomAccessible() {
            return true;
        }

        @Override
        public void dispose() {
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- Met Eireann

    private JsonArray places(String list) {
        return store.seed.getAsJsonObject("weather").getAsJsonArray(list);
    }

    private static WeatherModel.Sample at(JsonObject place, long millis) {
        return WeatherModel.at(place.get("lat").getAsDouble(), place.get("lon").getAsDouble(), millis);
    }

    private static String esc(String s) {
        return WeatherHttp.esc(s);
    }

    private static String text(String tag, String value) {
        return "<" + tag + ">" + esc(value) + "</" + tag + ">";
    }

    /** The strongest wind (Beaufort) over the coast areas in the next 24 hours. */
    private int strongestCoastWind(long issued) {
        int max = 0;
        for (JsonElement e : places("ieCoastAreas")) {
            for (long t = issued; t <= issued + 24 * HOUR; t += 3 * HOUR) {
                max = Math.max(max, WeatherModel.beaufort(at(e.getAsJsonObject(), t).gust));
            }
        }
        return max;
    }

    private String seaArea(long issued) {
        long until = issued + 24 * HOUR;
        int strongest = strongestCoastWind(issued);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sea-area-forecast>\n");
        x.append("  ").append(text("title", "Sea area forecast for Irish coastal waters")).append('\n');
        x.append("  <until until-time=\"").append(Dates.isoOffset(until)).append("\"/>\n");
        x.append("  <issued issued-time=\"").append(Dates.isoOffset(issued)).append("\"/>\n");
        x.append("  <gale status=\"").append(strongest >= 8 ? "Gale warning in operation" : "No gale warning").append("\"/>\n");
        x.append("  <small-craft status=\"").append(strongest >= 6 ? "Small craft warning in operation" : "No small craft warning").append("\"/>\n");
        JsonObject first = places("ieCoastAreas").get(0).getAsJsonObject();
        WeatherModel.Sample s = at(first, issued);
        WeatherModel.Sample l = at(first, until);
        x.append("  <Swell status=\"").append(s.waveHeight > 2.5 ? "Swell warning in operation" : "No swell warning").append("\"/>\n");
        x.append("  <met-sit time=\"").append(Dates.isoOffset(issued)).append("\">\n    ").append(text("head", "Meteorological situation")).append("\n    ")
                .append(text("text", (s.pressure < 1005 ? "Low pressure" : "High pressure") + " of " + Math.round(s.pressure)
                        + " hPa near the coast will " + (l.pressure > s.pressure ? "fill" : "deepen") + " to " + Math.round(l.pressure) + " hPa."))
                .append("\n  </met-sit>\n");
        for (JsonElement e : places("ieCoastAreas")) {
            JsonObject area = e.getAsJsonObject();
            WeatherModel.Sample now = at(area, issued);
            WeatherModel.Sample later = at(area, issued + 12 * HOUR);
            x.append("  <coast>\n    ").append(text("area", area.get("name").getAsString())).append("\n    ")
                    .append(text("wind", WeatherModel.windText(now, later))).append("\n    ")
                    .append(text("weather", WeatherModel.weatherText(later))).append("\n    ")
                    .append(text("visibility", WeatherModel.visibilityText(Math.min(now.visibility, later.visibility)))).append("\n  </coast>\n");
        }
        WeatherModel.Sample o1 = at(first, until);
        WeatherModel.Sample o2 = at(first, until + 24 * HOUR);
        x.append("  <outlook outlook-time=\"").append(Dates.isoOffset(until + 24 * HOUR)).append("\">\n    ").append(text("head", "Outlook"))
                .append("\n    ").append(text("text", WeatherModel.windText(o1, o2) + ". " + WeatherModel.weatherText(o2) + "."))
                .append("\n  </outlook>\n</sea-area-forecast>\n");
        return x.toString();
    }

    private String warnings(long issued) {
        int strongest = strongestCoastWind(issued);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WebWarning>\n");
        if (strongest >= 6) {
            String level = strongest >= 10 ? "Red" : strongest >= 8 ? "Orange" : "Yellow";
            String header = strongest >= 8 ? "Gale warning" : "Small craft warning";
            x.append("  <WarnType name=\"Marine\">\n    <Warning-type>\n      ").append(text("awareness-level", level)).append("\n      ")
                    .append(text("IssueTime", Dates.isoOffset(issued))).append("\n      ").append(text("Header", header)).append("\n      ")
                    .append(text("WarnText", "Winds will reach force " + strongest + " at times on Irish coastal waters in the next 24 hours."))
                    .append("\n    </Warning-type>\n  </WarnType>\n");
        }
        x.append("</WebWarning>\n");
        return x.toString();
    }

    private String lakes(long issued) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<inland-lake-forecast>\n");
        x.append("  ").append(text("title", "Inland lakes forecast")).append('\n');
        x.append("  <issued issued-time=\"").append(Dates.isoOffset(issued)).append("\"/>\n");
        JsonObject first = places("ieLakes").get(0).getAsJsonObject();
        WeatherModel.Sample s = at(first, issued);
        x.append("  <lake-met-sit time=\"").append(Dates.isoOffset(issued)).append("\">\n    ").append(text("head", "General situation"))
                .append("\n    ").append(text("text", WeatherModel.weatherText(s) + ", " + Math.round(s.temperature) + " degrees, pressure "
                        + Math.round(s.pressure) + " hPa.")).append("\n  </lake-met-sit>\n");
        for (JsonElement e : places("ieLakes")) {
            JsonObject lake = e.getAsJsonObject();
            WeatherModel.Sample now = at(lake, issued);
            WeatherModel.Sample day = at(lake, issued + 9 * HOUR);
            WeatherModel.Sample night = at(lake, issued + 18 * HOUR);
            WeatherModel.Sample next = at(lake, issued + 30 * HOUR);
            x.append("  <lake>\n    ").append(text("area", lake.get("name").getAsString())).append("\n    ")
                    .append(text("wind", WeatherModel.windText(now, day))).append("\n    ")
                    .append(text("weather", WeatherModel.weatherText(day))).append("\n    ")
                    .append(text("visibility", WeatherModel.visibilityText(day.visibility))).append("\n    ")
                    .append(text("windsovernight", WeatherModel.windText(night, night))).append("\n    ")
                    .append(text("outlook", WeatherModel.windText(next, next) + ". " + WeatherModel.weatherText(next) + "."))
                    .append("\n  </lake>\n");
        }
        x.append("</inland-lake-forecast>\n");
        return x.toString();
    }

    private String coastal(long hour) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<coastal-reports>\n");
        x.append("  ").append(text("title", "Coastal reports")).append('\n');
        x.append("  <coastalvalid valid-time=\"").append(Dates.isoOffset(hour)).append("\"/>\n");
        for (JsonElement e : places("ieCoastalStations")) {
            JsonObject station = e.getAsJsonObject();
            WeatherModel.Sample s = at(station, hour);
            WeatherModel.Sample before = at(station, hour - 3 * HOUR);
            double change = s.pressure - before.pressure;
            x.append("  <report>\n    ").append(text("label", station.get("name").getAsString())).append("\n    ")
                    .append(text("text", WeatherModel.compass(s.windDirection) + " " + WeatherModel.beaufort(s.windSpeed) + ", "
                            + WeatherModel.weatherText(s).toLowerCase() + ", " + Math.round(s.visibility) + " km, "
                            + Math.round(s.pressure) + " hPa, " + (change > 0.5 ? "rising" : change < -0.5 ? "falling" : "steady")))
                    .append("\n  </report>\n");
        }
        x.append("</coastal-reports>\n");
        return x.toString();
    }

    // ---------------------------------------------------------------- DWD

    /** The sea-area forecast issued at that time, as DWDForecast JSON in ISO-8859-1. */
    private byte[] dwd(long issued) {
        List<Forecast> forecasts = new ArrayList<>();
        JsonArray areas = places("dwdAreas");
        for (JsonElement e : areas) {
            JsonObject area = e.getAsJsonObject();
            WeatherModel.Sample s = at(area, issued);
            WeatherModel.Sample l = at(area, issued + 12 * HOUR);
            Forecast f = new Forecast();
            Obj.set(f, "area", area.get("name").getAsString());
            Obj.set(f, "text", windDe(s, l) + ", Seegang " + WeatherModel.round(Math.max(s.waveHeight, l.waveHeight), 1).replace('.', ',')
                    + " Meter, " + weatherDe(l) + ", Sicht " + (l.visibility >= 10 ? "gut" : l.visibility >= 4 ? "mittel" : "schlecht") + ".");
            forecasts.add(f);
        }
        WeatherForecast wf = new WeatherForecast();
        Obj.set(wf, "until", Dates.format("dd.MM.yyyy HH:mm 'UTC'").format(new java.util.Date(issued + 24 * HOUR)));
        Obj.set(wf, "forecasts", forecasts);
        List<WeatherForecast> wfs = new ArrayList<>();
        wfs.add(wf);
        JsonObject first = areas.get(0).getAsJsonObject();
        WeatherModel.Sample s = at(first, issued);
        WeatherModel.Sample l = at(first, issued + 24 * HOUR);
        WeatherReport report = new WeatherReport();
        Obj.set(report, "situation", (s.pressure < 1008 ? "Tief" : "Hoch") + " " + Math.round(s.pressure) + " hPa, bis morgen "
                + (l.pressure > s.pressure ? "steigend" : "fallend") + " auf " + Math.round(l.pressure) + " hPa.");
        Obj.set(report, "weatherForecasts", wfs);
        List<WeatherReport> reports = new ArrayList<>();
        reports.add(report);
        DWDForecast forecast = new DWDForecast();
        forecast.setAuthor("Seewetterdienst (stand-in)");
        forecast.setSource("DWD stand-in server");
        forecast.setForecastArea("Nord- und Ostsee");
        forecast.setIssued(Dates.iso(issued));
        forecast.setWeatherReport(reports);
        return store.gson.toJson(forecast).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static final String[] DIRECTIONS_DE = {"Nord", "Nordost", "Ost", "Suedost", "Sued", "Suedwest", "West", "Nordwest"};

    private static String windDe(WeatherModel.Sample s, WeatherModel.Sample later) {
        int b1 = WeatherModel.beaufort(s.windSpeed);
        int b2 = WeatherModel.beaufort(later.windSpeed);
        String dir = DIRECTIONS_DE[(int) Math.round(s.windDirection / 45) % 8];
        return dir + " " + Math.min(b1, b2) + (b1 != b2 ? " bis " + Math.max(b1, b2) : "")
                + (WeatherModel.beaufort(later.gust) > Math.max(b1, b2) + 1 ? ", Boeen " + (Math.max(b1, b2) + 2) : "");
    }

    private static String weatherDe(WeatherModel.Sample s) {
        return s.precipitation > 2 ? "Regen" : s.precipitation > 0 ? "Schauer" : s.cloud > 0.6 ? "bewoelkt" : "heiter";
    }
}
