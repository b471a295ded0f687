/*
 * Follows an emergency call and an assistance call, each made from home outside a trip, into the
 * tracking screen that PerformanceModeActivity opens. Each test confirms the call and picks the
 * tracking intent out of what home started. It then starts that screen and checks in the
 * StandInServer store that an emergency-mode trip was created and that its pings carry the
 * expected state bits. Services the app starts are brought up by TripRun.runOwnServices into the
 * running map, and @After destroys each one so no service outlives its test. fixTime dates the
 * pushed fixes and is moved forward by hand along with the looper.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripMode;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.repository.AppPreferences;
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

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTrackingJobTest {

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
     * Starts at the wall clock and is only ever increased, so each new fix is later than the one
     * before.
     */
    private long fixTime = System.currentTimeMillis();
    /**
     * The map is keyed by service class, so containsKey tells whether a service of that class is
     * held.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    @Before
    public void phoneWithGps() throws Exception {
        AppRun.newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Location mode is set to high accuracy, and every location permission is granted above,
        // so a GPS position is available.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // A first fix is pushed before any screen opens.
        AppRun.fix(53.270, -9.050, fixTime, 2);
    }

    @After
    public void stopServices() {
        // Each held service is destroyed at the end of the test.
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
    }

    @Test
    public void anEmergencyCallOutsideATripTracksEveryFiveMinutesUntilSlidToCancel() throws Exception {
        Activity home = AppRun.startAs("niamh@example.org", "secret1");
        home.findViewById(R.id.emergencyCallLaunchPadItem).performClick();
        AppRun.settle(300);
        // The same place and time are pushed again once the overlay is open.
        AppRun.fix(53.270, -9.050, fixTime, 2);
        AppRun.settle(300);
        home.findViewById(R.id.emergencyBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(300);
        // The call is dialled and the tracking screen opened.
        Intent tracking = null;
        boolean dialled = false;
        // Every started intent is drained. Any ACTION_CALL sets dialled, and the intent with the
        // emergency tracking extra is kept, whatever the order.
        for (Intent i = shadowOf(home).getNextStartedActivity(); i != null; i = shadowOf(home).getNextStartedActivity()) {
            dialled |= Intent.ACTION_CALL.equals(i.getAction());
            tracking = i.getBooleanExtra("safetrx.EXTRA_EMERGENCY_TRACKING", false) ? i : tracking;
        }
        assertTrue(dialled);

        // The tracking screen starts a trip by itself, at the five-minute setting.
        PerformanceModeActivity screen = (PerformanceModeActivity) AppRun.start(tracking);
        String userId = DelphinusApplication.getInstance(app).getUser().getUserId();
        // The condition holds once the store has a trip for this user, which the screen creates by
        // itself.
        AppRun.until(() -> !StandInServer.start().store().trips(userId).isEmpty());
        Trip trip = StandInServer.start().store().trips(userId).get(0);
        assertEquals(TripMode.EMERGENCY, trip.getMode());
        assertEquals(app.getString(R.string.emergencyTrackingVesselName), trip.getVesselName());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emergencyTrackingLayout).getVisibility());
        AppRun.until(() -> {
            // Services are started through TripRun on each poll until the tracking service is
            // among them.
            TripRun.runOwnServices(running);
            return running.containsKey(TrackPerformanceTripService.class);
        });
        // 5 * 60 * 1000 = 300000 ms, the five-minute interval that must be among the requested
        // ones.
        assertTrue(TripRun.requestIntervals().contains(5 * 60 * 1000L));

        // The first ping raises the emergency; the next fixes are sent as emergency tracking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        fixTime += 5 * 60 * 1000;
        AppRun.fix(53.272, -9.050, fixTime, 2);
        AppRun.until(() -> {
            TripRun.runOwnServices(running);
            // The condition waits for two points: the one that raises the emergency and the next
            // tracking ping.
            return StandInServer.start().store().points(trip.getTripId()).size() == 2;
        });
        List<TripPoint> points = StandInServer.start().store().points(trip.getTripId());
        // has needs every bit of the mask, so the first point must carry both EMERGENCY_CALL and
        // EMERGENCY_TRACKING.
        assertTrue(has(points.get(0), PingStateDecorator.EMERGENCY_CALL | PingStateDecorator.EMERGENCY_TRACKING));
        assertTrue(has(points.get(1), PingStateDecorator.EMERGENCY_TRACKING));

        // Slide to cancel, confirm: a last ping cancels the emergency, the trip ends, home again.
        SeekBar slider = screen.findViewById(R.id.slideToCancelSeekbar);
        // Setting the bar to 100 and calling the listener's onStopTrackingTouch plays a full
        // slide, which brings up the cancel confirmation.
        slider.setProgress(100);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cancelAlertMessage), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(300);
        fixTime += 60 * 1000;
        // A later fix is pushed after the cancel is confirmed.
        AppRun.fix(53.273, -9.050, fixTime, 2);
        // The condition waits until the store records the trip as closed by MEMBER.
        AppRun.until(() -> "MEMBER".equals(StandInServer.start().store().closedBy(trip.getTripId())));
        AppRun.until(screen::isFinishing);
        points = StandInServer.start().store().points(trip.getTripId());
        // The newest point must carry EMERGENCY_CANCEL.
        assertTrue(has(points.get(points.size() - 1), PingStateDecorator.EMERGENCY_CANCEL));
        TripRun.runOwnServices(running);
        // Once cancelled, no tracking service is held, the app has no performance trip, and no
        // emergency trip is active.
        assertFalse(running.containsKey(TrackPerformanceTripService.class));
        assertNull(TripDAO.getInstance(app).getPerformanceTrip());
        assertFalse(AppPreferences.getInstance(app).hasActiveEmergencyTrip());
        // The screen's next started activity opens SafeTrxActivity.
        assertEquals(SafeTrxActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAssistanceCallOutsideATripTracksByItselfAndBackDoesNotLeaveIt() throws Exception {
        Activity home = AppRun.startAs("oisin@example.org", "secret1");
        home.findViewById(R.id.emergencyCallLaunchPadItem).performClick();
        AppRun.settle(300);
        AppRun.fix(53.270, -9.050, fixTime, 2);
        AppRun.settle(300);
        home.findViewById(R.id.assistanceBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(300);
        Intent tracking = null;
        for (Intent i = shadowOf(home).getNextStartedActivity(); i != null; i = shadowOf(home).getNextStartedActivity()) {
            // Only the intent carrying the assistance tracking extra is kept; the call is not
            // checked here.
            tracking = i.getBooleanExtra("safetrx.EXTRA_ASSISTANCE_TRACKING", false) ? i : tracking;
        }

        PerformanceModeActivity screen = (PerformanceModeActivity) AppRun.start(tracking);
        String userId = DelphinusApplication.getInstance(app).getUser().getUserId();
        AppRun.until(() -> !StandInServer.start().store().trips(userId).isEmpty());
        Trip trip = StandInServer.start().store().trips(userId).get(0);
        assertEquals(TripMode.EMERGENCY, trip.getMode());
        assertEquals(app.getString(R.string.assistanceTrackingVesselName), trip.getVesselName());
        // A fix one minute later gives the first ping of the assistance trip.
        fixTime += 60 * 1000;
        AppRun.fix(53.271, -9.050, fixTime, 2);
        AppRun.until(() -> StandInServer.start().store().points(trip.getTripId()).size() == 1);
        assertTrue(has(StandInServer.start().store().points(trip.getTripId()).get(0),
                PingStateDecorator.ASSISTANCE_CALL | PingStateDecorator.ASSISTANCE_TRACKING));
        // The app records an active assistance trip.
        assertTrue(AppPreferences.getInstance(app).hasActiveAssistanceTrip());

        screen.onBackPressed();
        // Back is swallowed, so the screen stays open.
        assertFalse(screen.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private static boolean has(TripPoint point, int bits) {
        // The check is true only when every bit of the mask is set. For example, state 0b0110 with
        // mask 0b0100 gives 0b0100, a match; the same state with mask 0b1100 also gives 0b0100,
        // which is not the mask.
        return (point.getPingState() & bits) == bits;
    }
}
