/*
 * Exercises what the app does on its own during a trip, with the test playing the system's part.
 * Robolectric does not run services or jobs itself, so runServices creates, starts and destroys
 * services from the app's requests, and runJob binds a queued JobScheduler job and feeds it work.
 * device() starts each test in a fresh process with location permissions, high-accuracy mode, an
 * 80 % battery on discharge and a first fix. reboot tears down the running services, alarms, jobs
 * and queued requests, then sends BOOT_COMPLETED and runs the start-tracking job. After any step
 * that may start or stop a service, runServices has to be called before its effects can be
 * checked.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.gson.Gson;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.Feature;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.receivers.TripExistanceChecker;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.StartTrackingIfNeededService;
import ie.velvinor.delphinus.services.TrackPerformanceTripService;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.task.CreateTripTask;
import ie.velvinor.delphinus.task.StartPerformanceTripTask;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import safetrx.R;
import standin.StandInServer;
import standin.Store;

/**
 * Background upkeep: what the app does on its own during a trip, driven by the system's
 * broadcasts (boot, power), the trip-existence alarm, and the event log they write.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpkeepJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    private Application app;
    /**
     * Live service controllers, keyed by class name. A second start of the same class reaches the
     * same instance, as it would on a device, and insertion order is the order in which reboot
     * destroys them.
     */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Class names of the services the app stopped, in order; tests clear it before the stretch
     * they check.
     */
    private final List<String> stopped = new ArrayList<>();

    @Before
    public void device() throws Exception {
        AppRun.newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        TripRun.battery(80, false);
        // The first fix sits at 53.27, -9.05, the same place startTrip uses as the trip's start
        // point.
        TripRun.fix(53.27, -9.05, System.currentTimeMillis(), true);
    }

    @Test
    public void afterARebootTheTripStillActiveIsTrackedAgain() throws Exception {
        Activity home = AppRun.startAs("boot@example.org", "secret1");
        reboot();
        // peekNextStartedService looks without consuming, so a request found later would still be
        // there for runServices.
        assertNull("no trip, nothing to track", shadowOf(app).peekNextStartedService());

        String tripId = startTrip(home);
        reboot();
        Intent restarted = shadowOf(app).peekNextStartedService();
        assertNotNull(restarted);
        assertEquals(TrackTripService.class.getName(), restarted.getComponent().getClassName());
        runServices();
        // The loop keeps running services until the server holds a point at the new latitude. The
        // latitude is compared as text, so the stored value must read exactly 53.28.
        TripRun.fix(53.28, -9.06, System.currentTimeMillis(), true);
        AppRun.until(() -> {
            runServices();
            return pointAt(tripId, "53.28");
        });
    }

    @Test
    public void afterARebootAPerformanceTripIsTrackedAgainWhenThereIsNoSailPlan() throws Exception {
        Activity home = AppRun.startAs("bootperf@example.org", "secret1");
        AtomicReference<Object> result = new AtomicReference<>();
        new StartPerformanceTripTask(home, TripRun.command(result), "Starting", SystemClock.elapsedRealtime(), "Saoirse", "1", "0",
                "SAILING", null, false, false, false, false).execute();
        // The task reports through the command held in result; a non-null value means it has
        // finished.
        AppRun.until(() -> result.get() != null);
        assertNotNull(TripDAO.getInstance(app).getActivePerformanceTrip());

        reboot();
        Intent restarted = shadowOf(app).peekNextStartedService();
        assertNotNull(restarted);
        assertEquals(TrackPerformanceTripService.class.getName(), restarted.getComponent().getClassName());
        // Half an hour is 30 × 60 × 1000 = 1,800,000 ms. The interval is absent before the
        // restarted service runs and present after it.
        long halfHour = 30 * 60 * 1000L;
        assertFalse(TripRun.requestIntervals().contains(halfHour));
        runServices();
        assertTrue(TripRun.requestIntervals().contains(halfHour));
    }

    @Test
    public void theTripCheckStopsTrackingOnceTheServerHasNoTripForTheUser() throws Exception {
        Activity home = AppRun.startAs("exists@example.org", "secret1");
        String tripId = startTrip(home);
        ScheduledAlarm check = alarmFor(TripExistanceChecker.class);
        // The trip check repeats every 5 × 60 × 1000 = 300,000 ms.
        assertEquals(5 * 60 * 1000L, check.getIntervalMs());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cleared so that only stops caused by the checks are counted below.
        stopped.clear();

        // The server still has the trip: tracking goes on.
        shadowOf(alarms).fireAlarm(check);
        // Gives the check's request to the server time to complete before the stopped list is
        // read.
        AppRun.settle(1500);
        runServices();
        assertTrue(stopped.toString(), stopped.isEmpty());
        assertTrue(running.containsKey(TrackTripService.class.getName()));

        // The rescue operator closes it: at the next check both tracking services are stopped and the checks end.
        StandInServer.start().store().closeTripAsOperator(tripId);
        shadowOf(alarms).fireAlarm(alarmFor(TripExistanceChecker.class));
        // Services are run on every round, because the stop requests arrive only after the check's
        // response.
        AppRun.until(() -> {
            runServices();
            return !running.containsKey(TrackTripService.class.getName());
        });
        assertTrue(stopped.toString(), stopped.contains(TrackPerformanceTripService.class.getName()));
        // Once the trip is gone, the app has no alarm left for the checker.
        assertNull(alarmFor(TripExistanceChecker.class));
    }

    @Test
    public void unpluggingAndPluggingInSwitchTheLocationProvidersAsTheBatteryRulesSay() throws Exception {
        TripRun.battery(80, true);
        Activity home = AppRun.startAs("power@example.org", "secret1");
        startTrip(home);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While plugged in at 80 %, the distance requested is 1000 m.
        assertEquals(1000f, TripRun.distanceRequest(), 0f);

        // Unplugged with the battery at 80 %: tracking goes on as it was.
        TripRun.battery(80, false);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        AppRun.settle(300);
        runServices();
        assertEquals(1000f, TripRun.distanceRequest(), 0f);
        assertNull(shadowOf(notifications).getNotification(R.id.battery_notification));
        assertFalse(AppPreferences.getInstance(app).hasSuspendedTrip());

        // Run down to 8 %: the battery rules switch the providers off.
        TripRun.battery(8, false);
        AppRun.settle(300);
        runServices();
        // No pending intents for GPS means the location updates were removed.
        assertTrue(shadowOf(TripRun.locationManager()).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
        assertNotNull(shadowOf(notifications).getNotification(R.id.battery_notification));

        // Plugged in: the providers are back (the battery still low: fewer fixes), the warning gone.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        AppRun.settle(300);
        runServices();
        // Plugged in at 8 %, the distance requested is 2000 m, double the 1000 m requested at 80
        // %.
        assertEquals(2000f, TripRun.distanceRequest(), 0f);
        assertNull(shadowOf(notifications).getNotification(R.id.battery_notification));
    }

    @Test
    public void theEventLogRecordsWhatTheReceiversAndServicesLogOnceTheUserHasLogging() throws Exception {
        Activity home = AppRun.startAs("log@example.org", "secret1");
        startTrip(home);
        TripDAO dao = TripDAO.getInstance(app);
        assertTrue("no logging feature, no log", dao.getAllEvents().isEmpty());

        // The server gives the user the logging feature; the app learns it at its next start.
        Store store = StandInServer.start().store();
        // The user's features are changed while holding the store's monitor.
        synchronized (store) {
            store.user("log@example.org").getFeatures().setLogging(
                    new Gson().fromJson("{\"name\":\"safetrx.FEATURE_LOGGING\",\"order\":14}", Feature.class));
        }
        // Relaunching from the launcher lets the app fetch the user again and so learn of the new
        // feature.
        AppRun.follow(AppRun.start(AppRun.launcher()), 1500);
        runServices();
        AppRun.settle(300);
        runServices();
        assertTrue(events(dao).contains("ON_LOCATION_SERVICES_START"));
        // Only the events logged after this count are compared below.
        int before = events(dao).size();

        TripRun.fix(53.28, -9.06, System.currentTimeMillis(), true);
        AppRun.settle(300);
        runServices();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        AppRun.settle(300);
        runServices();

        List<String> events = events(dao);
        assertEquals(Arrays.asList("ON_LOCATION_UPDATE", "ON_LOCATION_ACCEPTED", "ON_CHARGING", "ON_DISCHARGING"),
                events.subList(before, events.size()));
        // Events are ordered the same way as in events(), so index before + 1 is the second new
        // event, ON_LOCATION_ACCEPTED, whose JSON carries the fix.
        String accepted = new TreeMap<>(dao.getAllEvents()).values().toArray(new String[0])[before + 1];
        assertTrue(accepted, accepted.contains("\"latitude\":53.28") && accepted.contains("\"longitude\":-9.06"));
    }

    // ------------------------------------------------------------------ helpers


    /**
     * The device restarts: the app's services and alarms are gone and its process is new; then the
     * system sends BOOT_COMPLETED and runs the work the app queued with JobScheduler.
     */
    private void reboot() throws Exception {
        // Pending start and stop requests are handled first, so every service the app started is
        // in running and gets destroyed.
        runServices();
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        running.clear();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only alarms that carry a PendingIntent are cancelled.
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (a.operation != null) {
                alarms.cancel(a.operation);
            }
        }
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobs.cancelAll();
        // The loop has no body: each condition call consumes one queued request until both queues
        // are empty.
        while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStoppedService() != null) {
            // what the old process asked for goes with it
        }
        stopped.clear();
        // stopped is cleared and a new process begun, so nothing from before the reboot leaks into
        // what the test checks after it.
        AppRun.newProcess();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the boot receiver run and queue its job before runJob looks
        // for it.
        ShadowLooper.idleMainLooper();
        runJob(StartTrackingIfNeededService.JOB_ID);
    }

    /**
     * Plays JobScheduler's part for a queued job, as Android runs a JobIntentService: binds the
     * job's service, starts the job through the binder it returns, and hands out the queued work
     * (Robolectric's JobScheduler keeps the job but not its work item, so the item is the intent
     * the app queues, rebuilt) until the service asks for more and there is none.
     */
    private void runJob(int jobId) throws Exception {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The assertion fails if the app queued no job with this id.
        JobInfo job = jobs.getPendingJob(jobId);
        assertNotNull("job " + jobId + " queued", job);
        Class<? extends Service> cls = serviceClass(job.getService().getClassName());
        Deque<JobWorkItem> work = new ArrayDeque<>();
        // One work item: an intent aimed at the job's service.
        work.add(new JobWorkItem(new Intent().setComponent(job.getService())));
        AtomicBoolean drained = new AtomicBoolean();
        IJobCallback callback = new IJobCallback.Default() {
            @Override
            public JobWorkItem dequeueWork(int id) {
                synchronized (work) {
                    // A null item means the service asked again after the queue was empty; that
                    // sets drained, which ends the wait below.
                    JobWorkItem next = work.poll();
                    drained.set(next == null);
                    return next;
                }
            }

            @Override
            public boolean completeWork(int id, int workId) {
                return true;
            }
        };
        Binder systemSide = new Binder();
        // With the callback attached locally, the JobParameters built on this binder resolve
        // straight to the callback above.
        systemSide.attachInterface(callback, "android.app.job.IJobCallback");
        JobParameters params = new JobParameters(systemSide, null, jobId, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null);
        ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
        // onBind returns the job-service binder, and startJob on it starts the job as the system
        // would.
        IJobService.Stub.asInterface(service.get().onBind(new Intent().setComponent(job.getService()))).startJob(params);
        AppRun.until(drained::get);
        // Runs anything the job posted to the main thread before the service is unbound and
        // destroyed.
        ShadowLooper.idleMainLooper();
        service.unbind().destroy();
        // Cancelled so the job is no longer pending for a later runJob or reboot.
        jobs.cancel(jobId);
    }

    /** The names of the events in table event_log, oldest first. */
    private static List<String> events(TripDAO dao) throws Exception {
        List<String> names = new ArrayList<>();
        // The map from getAllEvents is sorted by key, and each value is JSON whose event field
        // holds the name.
        for (String json : new TreeMap<>(dao.getAllEvents()).values()) {
            names.add(new org.json.JSONObject(json).getString("event"));
        }
        return names;
    }

    private static boolean pointAt(String tripId, String latitude) {
        for (TripPoint p : StandInServer.start().store().points(tripId)) {
            if (latitude.equals(p.getLatitude())) {
                return true;
            }
        }
        return false;
    }

    /** Starts a sail-plan trip as TripCreationActivity.startTrip does: CreateTripTask, then TrackTripService. */
    private String startTrip(Activity home) throws Exception {
        User user = DelphinusApplication.getInstance(app).getUser();
        Trip trip = new Trip();
        trip.setStartPoint(TripRun.point(53.27, -9.05));
        trip.setEndpoint(TripRun.point(53.22, -9.30));
        // The ETA is 3 × 3600 × 1000 = 10,800,000 ms from now.
        trip.setEta(new Date(System.currentTimeMillis() + 3 * 3600 * 1000L));
        trip.setVesselName("Saoirse");
        trip.setAdultSouls("2");
        trip.setChildSouls("0");
        trip.setType("MOTORING");
        trip.setUserId(user.getUserId());
        trip.setStartDateTime(DateTimeFormatter.formatNow());
        AtomicReference<Object> result = new AtomicReference<>();
        new CreateTripTask(home, TripRun.command(result), trip, "Starting").execute();
        AppRun.until(() -> result.get() != null);
        // The failure message includes whatever the task returned in place of a
        // CreateTripResponse.
        assertTrue("trip not started: " + result.get(), result.get() instanceof CreateTripResponse);
        // The tracking service is started only after the trip exists at the server.
        home.startService(new Intent(home, TrackTripService.class));
        runServices();
        return ((CreateTripResponse) result.get()).getTripId();
    }

    /**
     * Plays the system's part for the services the app started or stopped: a started service is
     * created and given the intent (an IntentService handles it on the spot and ends), a stopped one destroyed.
     */
    private void runServices() {
        Intent intent;
        // Stop requests are handled before start requests. A stopped service that is not in
        // running is still recorded in stopped.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            String name = intent.getComponent().getClassName();
            stopped.add(name);
            ServiceController<? extends Service> service = running.remove(name);
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Class<? extends Service> cls = serviceClass(name);
            // An IntentService gets a fresh instance that handles the intent and is destroyed at
            // once; it is never kept in running.
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                continue;
            }
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create();
                running.put(name, service);
            }
            // Delivers the intent to the new or existing instance with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an AssertionError, so the test fails rather than throwing a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /** The alarm the app set for the receiver, or null. */
    private ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // An alarm matches when its PendingIntent's saved intent targets the receiver class;
            // alarms with no PendingIntent are skipped.
            if (a.operation != null && receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                return a;
            }
        }
        return null;
    }
}
