/*
 * Robolectric tests of track-only (performance) mode. A signed-in sailor with a vessel opens the
 * mode from the home screen, picks an activity and interval, and starts tracking. Location fixes
 * are then fed through AppRun while the main looper advances in five-minute steps.
 * TripRun.runOwnServices starts the app's own services into the running map; the tests poll it
 * until the tracking service appears and expect it empty once a trip ends. Results are checked in
 * the local TripDAO and in the StandInServer's store, covering normal sending, resending after an
 * outage, a refused start and a trip closed by the operator.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Spinner;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.TripSummaryActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripMode;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.services.TrackPerformanceTripService;
import ie.velvinor.safetrx.activities.SafeTrxActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackOnlyJobTest {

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
     * Timestamp of the latest fix. It starts at the current time and each simulated fix adds
     * 300000 ms, so fixes arrive with increasing times five minutes apart.
     */
    private long fixTime = System.currentTimeMillis();
    /**
     * ServiceControllers keyed by service class, filled by TripRun.runOwnServices and destroyed
     * after each test.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    @Before
    public void deviceWithGps() throws Exception {
        AppRun.newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // High-accuracy location mode is set in secure settings, together with the permissions
        // above, before any fix is delivered.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The first fix, at 53.270, -9.050, is in place before the trip starts.
        AppRun.fix(53.270, -9.050, fixTime, 3);
    }

    @After
    public void stopServices() {
        // Destroys every service the test left running. The server's down flag is then cleared, so
        // a test that failed mid-outage does not leave the next one without a server.
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        StandInServer.start().setDown(false);
    }

    @Test
    public void aSailorTracksATripEveryFiveMinutesAndSeesItsSummary() throws Exception {
        PerformanceModeActivity screen = trackOnlyScreen("tracker@example.org");
        String sailing = TripRun.chooseActivity(screen, "sailing");
        // The adult count starts at 1. One tap on each plus button gives 2 adults and 1 child, and
        // the server stores both counts as strings.
        assertEquals("1", AppRun.text(screen, R.id.adultsTV));
        screen.findViewById(R.id.adultPlusBT).performClick();
        screen.findViewById(R.id.childrenPlusBT).performClick();
        assertEquals("2", AppRun.text(screen, R.id.adultsTV));
        screen.findViewById(R.id.intervalFiveMin).performClick();
        screen.findViewById(R.id.startTrackOnlyModeBtn).performClick();
        // Polls until the local performance trip record exists, which shows the start went
        // through.
        AppRun.until(() -> TripDAO.getInstance(app).getPerformanceTrip() != null);
        User user = DelphinusApplication.getInstance(app).getUser();
        Trip atServer = StandInServer.start().store().trips(user.getUserId()).get(0);
        assertEquals("2", atServer.getAdultSouls());
        assertEquals("1", atServer.getChildSouls());
        assertEquals(TripMode.PERFORMANCE, atServer.getMode());
        assertEquals(sailing, atServer.getType());
        assertEquals("Saoirse", atServer.getVesselName());
        String tripId = atServer.getTripId();
        // The local record carries the same trip id as the one created at the server.
        assertEquals(tripId, TripDAO.getInstance(app).getPerformanceTrip().getTripId());

        // Each poll runs any services the app has asked to start, until the tracking service is
        // among them.
        AppRun.until(() -> {
            TripRun.runOwnServices(running);
            return running.containsKey(TrackPerformanceTripService.class);
        });
        // The five-minute choice must appear as a location request interval of 5 * 60 * 1000 =
        // 300000 ms.
        assertTrue(TripRun.requestIntervals().contains(5 * 60 * 1000L));
        // Three rounds: idle the main looper five minutes, move the fix time on by the same
        // amount, then deliver a fix 0.002 degrees further north. This gives latitudes 53.272,
        // 53.274 and 53.276.
        for (int i = 1; i <= 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            fixTime += 5 * 60 * 1000;
            AppRun.fix(53.270 + 0.002 * i, -9.050, fixTime, 3);
        }
        // Each fix is stored in performance_ping and sent (the first one also by the start's one-off ping).
        AppRun.until(() -> {
            TripRun.runOwnServices(running);
            // Any ping not yet marked submitted makes the poll return false. The wait therefore
            // ends only when all four pings, the starting fix plus three, are submitted and the
            // server holds four points.
            List<SinglePing> pings = TripDAO.getInstance(app).getAllTripPings(TripDAO.getInstance(app).getPerformanceTrip().get_id());
            for (SinglePing p : pings) {
                if (!"submitted".equals(p.getTransmissionStatus())) {
                    return false;
                }
            }
            return pings.size() == 4 && StandInServer.start().store().points(tripId).size() == 4;
        });
        // Each of the three later latitudes must be among the server's points, matched within
        // 1e-6.
        assertTrue(pointsAt(tripId, 53.272) && pointsAt(tripId, 53.274) && pointsAt(tripId, 53.276));
        assertEquals("5.8 kts", AppRun.text(screen, R.id.speed));
        // The chronometer counts real seconds since the start, so its first second may not be over yet.
        AppRun.until(() -> AppRun.text(screen, R.id.chronometer).matches("00:00\\.\\d\\d") && !"00:00.00".equals(AppRun.text(screen, R.id.chronometer)));

        // Stopping asks for confirmation first, and the positive button confirms it.
        screen.findViewById(R.id.stopTrackOnlyModeBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.stopRecordingConfirmationMessage), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's record of who closed the trip comes first, and the screen finishing comes
        // after it.
        AppRun.until(() -> StandInServer.start().store().closedBy(tripId) != null);
        AppRun.until(screen::isFinishing);
        // One more pass of runOwnServices; the map must then be empty, meaning no tracking service
        // is left.
        TripRun.runOwnServices(running);
        assertTrue(running.isEmpty());
        assertNull(TripDAO.getInstance(app).getPerformanceTrip());
        // A trip the member stopped is closed by MEMBER, unlike the OPERATOR case below.
        assertEquals("MEMBER", StandInServer.start().store().closedBy(tripId));

        Activity summary = AppRun.next(screen);
        assertEquals(TripSummaryActivity.class, summary.getClass());
        AppRun.settle(1000);
        String shown = AppRun.texts(summary.getWindow().getDecorView());
        // The summary shows the vessel name in capitals and the distance covered.
        assertTrue(shown.contains("SAOIRSE") && shown.contains("0.2 NM"));
        // The track drawn on the summary's map runs through the fixes.
        List<com.google.android.gms.maps.GoogleMap> map = new java.util.ArrayList<>();
        ((com.google.android.gms.maps.SupportMapFragment) ((androidx.fragment.app.FragmentActivity) summary)
                .getSupportFragmentManager().findFragmentById(R.id.tripMapView)).getMapAsync(map::add);
        // getMapAsync hands the map to the callback, which adds it to the list; the poll waits for
        // that.
        AppRun.until(() -> !map.isEmpty());
        boolean drawn = false;
        // Any one polyline with four points whose last point lies at 53.276 (within 1e-6) is
        // enough, hence the or-assignment over all lines.
        for (com.google.android.gms.maps.model.Polyline line : map.get(0).getPolylines()) {
            drawn |= line.getPoints().size() == 4 && Math.abs(line.getPoints().get(3).latitude - 53.276) < 1e-6;
        }
        assertTrue(drawn);
    }

    @Test
    public void aPointThatFailedWhileTheServerWasUnreachableIsSentOnReconnect() throws Exception {
        PerformanceModeActivity screen = trackOnlyScreen("patchy@example.org");
        TripRun.chooseActivity(screen, "sailing");
        screen.findViewById(R.id.intervalFiveMin).performClick();
        screen.findViewById(R.id.startTrackOnlyModeBtn).performClick();
        AppRun.until(() -> TripDAO.getInstance(app).getPerformanceTrip() != null);
        PerformanceTrip trip = TripDAO.getInstance(app).getPerformanceTrip();
        AppRun.until(() -> {
            TripRun.runOwnServices(running);
            return running.containsKey(TrackPerformanceTripService.class);
        });

        // The server is set down before the next fix, so sending that point fails.
        StandInServer.start().setDown(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        fixTime += 5 * 60 * 1000;
        AppRun.fix(53.280, -9.060, fixTime, 3);
        AppRun.until(() -> {
            TripRun.runOwnServices(running);
            // Exactly one point, the fix at 53.280, must be queued for resubmission, and the
            // server must not have it.
            return TripDAO.getInstance(app).getAllFailedTripPointsForResubmission(trip.get_id()).size() == 1;
        });
        assertTrue(!pointsAt(trip.getTripId(), 53.280));

        StandInServer.start().setDown(false);
        // A connectivity broadcast is the signal for the app to resend failed points now that the
        // server is back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.until(() -> {
            TripRun.runOwnServices(running);
            return pointsAt(trip.getTripId(), 53.280);
        });
        // Once sent, the point leaves the resubmission queue.
        AppRun.until(() -> TripDAO.getInstance(app).getAllFailedTripPointsForResubmission(trip.get_id()).isEmpty());
    }

    @Test
    public void noTripStartsBeforeAnActivityIsChosen() throws Exception {
        PerformanceModeActivity screen = trackOnlyScreen("undecided@example.org");
        ((Spinner) screen.findViewById(R.id.activitySP)).setSelection(0); // the "Activity type" placeholder
        screen.findViewById(R.id.startTrackOnlyModeBtn).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.activitySelectedRequiredMessage), shadowOf(refused).getMessage().toString());
        // The pause gives any wrongly started work a chance to run before checking that no trip
        // exists locally or at the server.
        AppRun.settle(500);
        assertNull(TripDAO.getInstance(app).getPerformanceTrip());
        assertTrue(StandInServer.start().store().trips(DelphinusApplication.getInstance(app).getUser().getUserId()).isEmpty());
    }

    @Test
    public void aTripTheOperatorClosedEndsOnTheDeviceWithTheOperatorsMessage() throws Exception {
        PerformanceModeActivity screen = trackOnlyScreen("closed@example.org");
        TripRun.chooseActivity(screen, "sailing");
        screen.findViewById(R.id.startTrackOnlyModeBtn).performClick();
        AppRun.until(() -> {
            TripRun.runOwnServices(running);
            return running.containsKey(TrackPerformanceTripService.class);
        });
        String tripId = TripDAO.getInstance(app).getPerformanceTrip().getTripId();
        // The trip is closed at the server before the member stops it.
        StandInServer.start().store().closeTripAsOperator(tripId);

        screen.findViewById(R.id.stopTrackOnlyModeBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // String.valueOf turns a missing message into the text "null", so the comparison simply
        // fails until the operator's message is shown.
        AppRun.until(() -> app.getString(R.string.operatorHasEndedTripMessage).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The negative button dismisses the operator dialog, and idling the main looper runs the
        // work that follows from it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        TripRun.runOwnServices(running);
        assertTrue(running.isEmpty());
        assertNull(TripDAO.getInstance(app).getPerformanceTrip());
        assertEquals("OPERATOR", StandInServer.start().store().closedBy(tripId));
        // After an operator close, the app returns to the home screen rather than a trip summary.
        assertEquals(SafeTrxActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers

    /** Registers a sailor with a vessel, starts the app and taps the track-only tile of the home screen. */
    private PerformanceModeActivity trackOnlyScreen(String email) throws Exception {
        // Signs in, then adds a vessel named Saoirse through ServiceClient. The app is then
        // launched again and followed to the home screen, where child 1 of the mode container is
        // tapped.
        AppRun.startAs(email, "secret1");
        User user = DelphinusApplication.getInstance(app).getUser();
        Vessel vessel = new Vessel();
        vessel.setName("Saoirse");
        vessel.setType("SAIL_WITH_ENGINE");
        ServiceClient.getInstance(app).addVessel(user, vessel, null);
        Activity home = AppRun.follow(AppRun.start(AppRun.launcher()), 2000);
        ((ViewGroup) home.findViewById(R.id.sailAndTrackModeContainer)).getChildAt(1).performClick();
        PerformanceModeActivity screen = (PerformanceModeActivity) AppRun.next(home);
        windowShown(screen);
        return screen;
    }

    /**
     * The window manager's part: tells the screen's views that their window is shown (Robolectric
     * leaves an app window hidden, so the dashboard's chronometer would not tick).
     */
    private static void windowShown(Activity activity) {
        // Tells the decor view its window is visible, then idles the main looper so the work
        // posted by that change runs.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(android.view.View.VISIBLE);
        ShadowLooper.idleMainLooper();
    }

    private static boolean pointsAt(String tripId, double latitude) {
        // Latitudes are stored as strings and parsed before comparing within 1e-6. A trip with no
        // points gives false.
        for (TripPoint p : StandInServer.start().store().points(tripId)) {
            if (Math.abs(Double.parseDouble(p.getLatitude()) - latitude) < 1e-6) {
                return true;
            }
        }
        return false;
    }
}
