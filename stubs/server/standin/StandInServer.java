/*
 * Stand-in for the servers the app talks to, which can't be had here:
 *  - the REST API of ServiceClient on baseUrl / altBaseUrl (accounts, vessels, trips, pings,
 *    photos, emergency contacts, transports, assets, message centre, AIS, diving flags, share
 *    points, out-of-trip emergency calls, logs, purchases) and the flotilla API on flotillaBaseUrl;
 *  - the web side on safetrxServerUrl (vessel registration page, trip photos, share pages), the
 *    map tiles of altMapTileServerUrl and the tileset metadata;
 *  - the weather services: ZeeWeer, yr.no, UK Met Office and FMI over HTTP, and Met Eireann's
 *    and DWD's files over FTP.
 * HTTP on localhost:8089, FTP on localhost:21. Every answer is worked out from the request and
 * the in-memory store; what only the server holds comes from seed.json beside this file.
 * Run: see README ("stand-in servers"); tests call StandInServer.start() and stop().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.internal.UnsafeAllocator;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

    public static final int HTTP_PORT = 8089;
    public static final int FTP_PORT = 21;

    /** A request handler; it answers through the Http it is given or throws Http.Error. */
    interface Handler {
        void handle(Http h) throws Exception;
    }

    /** Routes by method and path. A pattern matches the end of the path, after any base path. */
    static final class Router {
        private static final class Route {
            final String method;
            final Pattern pattern;
            final Handler handler;
            final Object lock;

            Route(String method, Pattern pattern, Handler handler, Object lock) {
                this.method = method;
                this.pattern = pattern;
                this.handler = handler;
                this.lock = lock;
            }
        }

        private final List<Route> routes = new ArrayList<>();

        void on(String method, String pathPattern, Handler handler) {
            on(method, pathPattern, handler, null);
        }

        /** As on, with the handler run while holding lock. */
        void on(String method, String pathPattern, Handler handler, Object lock) {
            routes.add(new Route(method, Pattern.compile("^(?:.*/)?" + pathPattern + "$"), handler, lock));
        }

        void dispatch(Http h) {
            boolean pathKnown = false;
            try {
                for (Route r : routes) {
                    Matcher m = r.pattern.matcher(h.path);
                    if (!m.matches()) {
                        continue;
                    }
                    pathKnown = true;
                    if (!r.method.equals(h.method)) {
                        continue;
                    }
                    h.match = m;
                    if (r.lock != null) {
                        synchronized (r.lock) {
                            r.handler.handle(h);
                        }
                    } else {
                        r.handler.handle(h);
                    }
                    return;
                }
                h.text(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "Not found");
            } catch (Http.Error e) {
                h.text(e.status, e.body);
            } catch (Exception e) {
                e.printStackTrace();
                h.text(500, String.valueOf(e));
            }
        }
    }

    private static StandInServer running;

    private final Store store;
    private final HttpServer http;
    private final ExecutorService executor;
    private final FtpWeather ftp;
    /** While true the HTTP side answers every request with 503, as a server that is down. */
    private volatile boolean down;

    private StandInServer(Path dir) throws IOException {
        Gson gson = gson();
        store = new Store(gson, dir.resolve("seed.json"));
        Router router = new Router();
        new Rest(store).register(router);
        new Web(store).register(router);
        new WeatherHttp(store).register(router);
        http = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 50);
        executor = Executors.newFixedThreadPool(16);
        http.setExecutor(executor);
        http.createContext("/", exchange -> {
            Http h = new Http(exchange, gson);
            if (down) {
                h.text(503, "Service unavailable");
            } else {
                router.dispatch(h);
            }
        });
        ftp = new FtpWeather(store);
        http.start();
        try {
            ftp.start(FTP_PORT);
        } catch (Exception e) {
            http.stop(0);
            executor.shutdownNow();
            throw new IOException("Cannot start the FTP stand-in on port " + FTP_PORT, e);
        }
    }

    /**
     * Gson for the wire. Trip and DeviceDiagnostics are made without running their constructors:
     * on the device those read the device, which a server has not.
     */
    static Gson gson() {
        GsonBuilder b = new GsonBuilder();
        for (String name : new String[]{"ie.velvinor.delphinus.domain.Trip", "ie.velvinor.delphinus.util.DeviceDiagnostics"}) {
            try {
                Class<?> type = Class.forName(name, false, StandInServer.class.getClassLoader());
                b.registerTypeAdapter(type, (InstanceCreator<Object>) t -> {
                    try {
                        return UnsafeAllocator.create().newInstance(type);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return b.create();
    }

    /** The folder of seed.json and the web page: -Dstandin.dir, else stubs/server/standin. */
    static Path dir() {
        Path dir = Paths.get(System.getProperty("standin.dir", "stubs/server/standin"));
        if (!Files.isDirectory(dir)) {
            throw new IllegalStateException("No stand-in folder at " + dir.toAbsolutePath() + " (set -Dstandin.dir)");
        }
        return dir;
    }

    /** Starts the stand-in (HTTP 8089, FTP 21) if it is not running, and returns it. */
    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                running = new StandInServer(dir());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    /** Stops the stand-in and forgets its data. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.executor.shutdownNow();
            running.ftp.stop();
            running = null;
        }
    }

    /** Takes the HTTP side down (503 to every request) or brings it back, keeping what it holds. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** What the server holds, for tests to look at. */
    public Store store() {
        return store;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in servers running: HTTP http://localhost:" + HTTP_PORT + "/ and FTP ftp://localhost:" + FTP_PORT + "/");
        Thread.currentThread().join();
    }
}
