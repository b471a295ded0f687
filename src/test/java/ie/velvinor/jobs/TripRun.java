package ie.velvinor.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Spinner;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.task.CreateTripTask;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.springframework.http.HttpStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import safetrx.R;

/**
 * A sail-plan trip in progress for the trip jobs: a device with location and a charged battery,
 * a user with a vessel and an emergency contact at the server, and the trip started the way
 * TripCreationActivity.startTrip does it (CreateTripTask, then TrackTripService, then
 * TripInProgressActivity). Also plays the system's part for services: runs what the app started.
 */
final class TripRun {

    static final double START_LAT = 53.27;
    static final double START_LON = -9.05;

    private static final Map<String, ServiceController<? extends Service>> RUNNING = new HashMap<>();
    private static ActivityController<TripInProgressActivity> screen;

    private TripRun() {
    }

    /**
     * A fresh app process for each test: forgets the services of an earlier test and the app's
     * process-wide singletons, which would otherwise keep the earlier test's Application (its
     * database, preferences and logged-in user).
     */
    static void reset() throws Exception {
        RUNNING.clear();
        screen = null;
        AppRun.newProcess();
    }

    /** Location permission and fixes on (GPS and network: high accuracy), battery at the given level. */
    static void device(int batteryPercent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // From Android 9 a device with location on reports LOCATION_MODE_ON (high accuracy).
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        battery(batteryPercent, false);
        fix(START_LAT, START_LON, System.currentTimeMillis(), false);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The battery state the system broadcasts (sticky ACTION_BATTERY_CHANGED). */
    static void battery(int percent, boolean charging) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, percent);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                : BatteryManager.BATTERY_STATUS_DISCHARGING);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    /** A GPS fix, as the location provider delivers it. */
    static void fix(double lat, double lon, long time, boolean withSpeed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(8);
        l.setTime(time);
        l.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + time - System.currentTimeMillis()) * 1000000L);
        if (withSpeed) {
            l.setSpeed(3);
        }
        shadowOf(locationManager()).simulateLocation(l);
    }

    /**
     * Logs in as a new user with a vessel and an emergency contact, and starts a trip of the given
     * activity type from the home screen as TripCreationActivity.startTrip does; returns the trip
     * screen, with the tracking service running, after No on its trip SMS offer.
     */
    static TripInProgressActivity start(String email, String activityType) throws Exception {
        return start(email, activityType, DialogInterface.BUTTON_NEGATIVE);
    }

    /** As above, answering the trip SMS offer with the given dialog button. */
    static TripInProgressActivity start(String email, String activityType, int smsAnswer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.startAs(email, "secret1");
        User user = DelphinusApplication.getInstance(app).getUser();
        ServiceClient client = ServiceClient.getInstance(app);
        Vessel vessel = new Vessel();
        vessel.setName("Saoirse");
        vessel.setType("MOTORBOAT_INBOARD");
        client.addVessel(user, vessel, null);
        Ice ice = new Ice();
        ice.setName("Maeve Walsh");
        ice.setPhone("+353861234567");
        ice.setActive(true);
        client.addIce(user.getUserId(), ice);
        // The next start logs in again and so holds the vessel and the contact.
        Activity home = AppRun.follow(AppRun.start(AppRun.launcher()), 1500);
        user = DelphinusApplication.getInstance(app).getUser();

        Trip trip = new Trip();
        trip.setStartPoint(point(START_LAT, START_LON));
        trip.setWaypoint(point(53.25, -9.15));
        trip.setEndpoint(point(53.22, -9.30));
        trip.setEta(new Date(System.currentTimeMillis() + 3 * 3600 * 1000L));
        trip.setVesselName(user.getVessels().get(0).getName());
        trip.setVesselReferenceId(user.getVessels().get(0).getReferenceId());
        trip.setAdultSouls("2");
        trip.setChildSouls("1");
        trip.setType(activityType);
        trip.setUserId(user.getUserId());
        trip.setStartDateTime(DateTimeFormatter.formatNow());

        AtomicReference<Object> result = new AtomicReference<>();
        new CreateTripTask(home, command(result), trip, "Starting").execute();
        AppRun.until(() -> result.get() != null);
        if (!(result.get() instanceof CreateTripResponse)) {
            throw new AssertionError("trip not started: " + result.get());
        }
        // TripCreationActivity.executeStartTripSteps
        home.startService(new Intent(home, TrackTripService.class));
        runServices();
        Intent intent = new Intent(home, TripInProgressActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A past run showed the trip screen's help, so the screen offers the trip SMS at once.
        AppPreferences.getInstance(app).setHelpScreenViewed("tripInProgress", true);
        screen = Robolectric.buildActivity(TripInProgressActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        if (offer == null || !offer.isShowing()) {
            throw new AssertionError("no trip SMS offer");
        }
        offer.getButton(smsAnswer).performClick();
        AppRun.settle(200);
        return screen.get();
    }

    /** A command that keeps what the task hands back: its result, or its error. */
    static <T> PostActionCommand<T> command(AtomicReference<Object> result) {
        return new PostActionCommand<T>() {
            @Override
            public void executeAction(T response) {
                result.set(response);
            }

            @Override
            public void onError(String message) {
                result.set(message);
            }

            @Override
            public void onError(HttpStatus status, String message) {
                result.set(status);
            }
        };
    }

    /** The trip screen comes back to the front (after another screen of the app was on top). */
    static void backToTripScreen() {
        screen.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    static TripPoint point(double lat, double lon) {
        TripPoint p = new TripPoint();
        p.setLatLon(new double[]{lat, lon});
        return p;
    }

    /**
     * Plays the system's part for the services the app started or stopped: a started service is
     * created and given the intent (an IntentService handles it), a stopped one is destroyed.
     */
    @SuppressWarnings("unchecked")
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> running = RUNNING.remove(stopped.getComponent().getClassName());
            if (running != null) {
                running.destroy();
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, started).create().handleIntent().destroy();
            } else {
                ServiceController<? extends Service> running = RUNNING.get(name);
                if (running == null) {
                    running = Robolectric.buildService(cls, started).create();
                    RUNNING.put(name, running);
                }
                running.withIntent(started).startCommand(0, 1);
            }
        }
        // ActivityManager lists the services that run (the app asks it whether tracking runs).
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : RUNNING.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** Like runServices, but into the caller's map: an IntentService gets startCommand and is forgotten; ActivityManager is not told. */
    static void runOwnServices(Map<Class<?>, ServiceController<? extends Service>> running) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = running.remove(classOf(intent.getComponent().getClassName()));
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) classOf(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = running.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create();
                running.put(cls, service);
            }
            service.withIntent(intent).startCommand(0, 1);
            if (service.get() instanceof IntentService) {
                running.remove(cls); // it stops itself once its intent is handled
            }
        }
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static boolean running(Class<? extends Service> cls) {
        return RUNNING.containsKey(cls.getName());
    }

    /** Lets the app run (idling the main looper) while playing the system's part for services. */
    static void until(java.util.function.BooleanSupplier cond) {
        AppRun.until(() -> {
            try {
                runServices();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return cond.getAsBoolean();
        });
    }

    /** The intervals of the app's GPS requests. */
    static List<Long> requestIntervals() {
        List<Long> intervals = new ArrayList<>();
        for (LocationRequest r : shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER)) {
            intervals.add(r.getIntervalMillis());
        }
        return intervals;
    }

    /** The smallest distance of the app's GPS requests (the distance-based one). */
    static float distanceRequest() {
        float min = Float.MAX_VALUE;
        for (LocationRequest r : shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER)) {
            if (r.getMinUpdateDistanceMeters() > 0) {
                min = Math.min(min, r.getMinUpdateDistanceMeters());
            }
        }
        return min;
    }

    /** Picks the activity with the id from the track-only screen's list; returns the id as listed. */
    static String chooseActivity(Activity screen, String activityId) {
        Spinner activities = screen.findViewById(R.id.activitySP);
        for (int i = 0; i < activities.getCount(); i++) {
            String id = ((ie.velvinor.safetrx.domain.Activity) activities.getItemAtPosition(i)).get_id();
            if (activityId.equalsIgnoreCase(id)) {
                activities.setSelection(i);
                return id;
            }
        }
        throw new AssertionError("no activity " + activityId);
    }
}
