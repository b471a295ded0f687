/*
 * Drives the trip screen end to end under Robolectric against the local server reached through
 * StandInServer. Each test starts a trip through TripRun, feeds it location fixes or battery
 * levels, and then polls with until or settle. The polling waits for the server's Store, the app's
 * TripDAO or the screen to catch up, since the app does this work asynchronously. The server is
 * shared by the whole class. Every test begins from TripRun.reset followed by TripRun.device and
 * ends with the server set back up, so one test's outage or trip state does not reach the next.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.activity.ActiveTripMapActivity;
import ie.velvinor.delphinus.activity.FlagAlphaActivity;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.receivers.TimeElapsedReciever;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.safetrx.widget.SafeTrxMapLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import safetrx.R;
import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class TripTrackingJobTest {

    /**
     * Started once for the class rather than per test, so each test's trip points go to the same
     * running server and are told apart by trip id.
     */
    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void device() throws Exception {
        // Reset comes before device so the device setting applies to a cleared TripRun.
        TripRun.reset();
        TripRun.device(80);
    }

    /** Nothing of this test's app stays for the next one. */
    @After
    public void fresh() throws Exception {
        // The server is brought back up before the reset, because a test that failed after
        // setDown(true) would otherwise leave the next test unable to reach it.
        StandInServer.start().setDown(false);
        TripRun.reset();
    }

    @Test
    public void fixesReachTheServerAndTheScreenAndPingsKeptInAnOutageGoWithTheNext() throws Exception {
        // The trip id of the active trip is the key used to look up the server's stored points and
        // the app's local pings.
        TripInProgressActivity screen = TripRun.start("track@example.org", "MOTORING");
        TripDAO dao = TripDAO.getInstance(screen);
        String tripId = dao.getActiveTrip().getTripId();
        Store store = StandInServer.start().store();
        long t = System.currentTimeMillis();

        TripRun.fix(53.28, -9.06, t, false);
        // Waiting on the server's count, not a fixed delay, makes sure the fix was sent before the
        // screen is read.
        TripRun.until(() -> store.points(tripId).size() == 1);
        AppRun.settle(300);
        String shown = AppRun.texts(screen.getWindow().getDecorView());
        // The screen shows degrees and decimal minutes, for example 0.28 × 60 = 16.80 gives
        // 53°16.80'N and 0.06 × 60 = 3.60 gives 009°03.60'W.
        assertTrue(shown, shown.contains("53°16.80'N, 009°03.60'W") && shown.contains("Very good"));

        // Under way (the fixes carry a speed), the server down: the ping is kept.
        StandInServer.start().setDown(true);
        TripRun.fix(53.29, -9.07, t + 60000, true);
        // With the server down the send fails, so the ping waits in the DAO's pending list instead
        // of being lost.
        TripRun.until(() -> dao.getAllPendingPings().size() == 1);
        StandInServer.start().setDown(false);
        TripRun.fix(53.30, -9.08, t + 120000, true);
        // Three points means the next fix carried the kept ping along with it, and index 1 holding
        // 53.29 shows the kept one is stored before the new one.
        TripRun.until(() -> store.points(tripId).size() == 3);
        assertEquals("53.29", store.points(tripId).get(1).getLatitude());
        AppRun.settle(300);
        // Once sent, the pending list empties, yet the trip still holds all three pings locally.
        assertEquals(0, dao.getAllPendingPings().size());
        assertEquals(3, dao.getAllTripPings(tripId, false).size());
    }

    @Test
    public void theTripSmsGivesTheContactsTheStartWaypointAndEnd() throws Exception {
        TripInProgressActivity screen = TripRun.start("sms@example.org", "MOTORING", DialogInterface.BUTTON_POSITIVE);
        // Passing BUTTON_POSITIVE to start leads to an smsto intent as the next started activity,
        // whose body is then checked.
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals("smsto:+353861234567", sms.getDataString());
        MapHelper helper = new MapHelper(screen);
        // The body must run start longitude, then the waypoint 53.25, -9.15 in the same format,
        // then End, in that order.
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(helper.decimalToDDM(TripRun.START_LON, false)
                + " Waypoint: " + helper.decimalToDDM(53.25, true) + ", " + helper.decimalToDDM(-9.15, false) + " End: "));
    }

    @Test
    public void etaAlarmsPostTheirNotificationsAtTheThresholds() throws Exception {
        TripInProgressActivity screen = TripRun.start("eta@example.org", "MOTORING");
        long eta = TripDAO.getInstance(screen).getActiveTrip().getEtaDate().getTime();
        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> etaAlarms = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // Only alarms whose saved intent targets TimeElapsedReciever are ETA alarms. Other
            // alarms the trip schedules are ignored.
            if (TimeElapsedReciever.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                etaAlarms.add(a);
            }
        }
        etaAlarms.sort(Comparator.comparingLong(ScheduledAlarm::getTriggerAtMs));
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm a : etaAlarms) {
            times.add(a.getTriggerAtMs() - eta);
        }
        // The offsets from the ETA in milliseconds are -15, 0, +15, +30 and +45 minutes, and the
        // last one repeats every fifteen minutes.
        assertEquals(Arrays.asList(-900000L, 0L, 900000L, 1800000L, 2700000L), times);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, etaAlarms.get(4).getIntervalMs());

        int[] messages = {R.string.etaMessageWarning, R.string.etaExpired, R.string.etaMessageLate,
                R.string.etaMessageOverdue, R.string.etaRepeatingNotification};
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing in trigger order pairs alarm i with messages[i]. Each posts under the same
        // notification id, so the text read is the latest one.
        for (int i = 0; i < etaAlarms.size(); i++) {
            shadowOf(alarms).fireAlarm(etaAlarms.get(i));
            AppRun.settle(100);
            Notification shown = shadowOf(notifications).getNotification(R.id.time_elapsed_notification);
            assertEquals(screen.getString(messages[i]), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("escalation_channel_id", shown.getChannelId());
        }
    }

    @Test
    public void batteryRulesSwitchTheProvidersAndSendAOneOffPing() throws Exception {
        TripInProgressActivity screen = TripRun.start("battery@example.org", "MOTORING");
        String tripId = TripDAO.getInstance(screen).getActiveTrip().getTripId();
        Store store = StandInServer.start().store();
        LocationManager lm = TripRun.locationManager();
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        TripRun.fix(53.28, -9.06, System.currentTimeMillis(), false);
        TripRun.until(() -> store.points(tripId).size() == 1);
        // At full charge, GPS updates are requested with a 1000 m minimum distance.
        assertEquals(1000f, TripRun.distanceRequest(), 0f);

        // 30 % or less: GPS fixes asked for less often, and a ping from the last fix at once.
        TripRun.battery(25, false);
        // At 25 % the request widens to 2000 m and one extra ping goes out at once, carrying the
        // battery level 25.
        TripRun.until(() -> store.points(tripId).size() == 2 && TripRun.distanceRequest() == 2000f);
        assertEquals(25f, Float.parseFloat(store.points(tripId).get(1).getBattery()), 0f);

        // 10 % or less: no more fixes, a warning notification and one more ping.
        TripRun.battery(8, false);
        // At 8 % the GPS requests are removed entirely and a third ping is sent.
        TripRun.until(() -> store.points(tripId).size() == 3 && shadowOf(lm).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(notifications).getNotification(R.id.battery_notification) != null);
        assertTrue(AppPreferences.getInstance(screen).hasSuspendedTrip());

        // Above 30 % again: fixes as before, the notification gone.
        TripRun.battery(40, false);
        // Back above 30 %, the 1000 m request returns without another ping, so the server still
        // holds three points.
        TripRun.until(() -> TripRun.distanceRequest() == 1000f);
        assertEquals(null, shadowOf(notifications).getNotification(R.id.battery_notification));
        assertTrue(!AppPreferences.getInstance(screen).hasSuspendedTrip());
        assertEquals(3, store.points(tripId).size());
    }

    @Test
    public void aPingNearARaisedDiveFlagShowsTheWarningAndItsMapShowsTheTrip() throws Exception {
        TripInProgressActivity screen = TripRun.start("flag@example.org", "MOTORING");
        String tripId = TripDAO.getInstance(screen).getActiveTrip().getTripId();
        Store store = StandInServer.start().store();
        long t = System.currentTimeMillis();
        TripRun.fix(53.28, -9.06, t, false);
        TripRun.until(() -> store.points(tripId).size() == 1);
        // Under way into the waters of a raised diving flag (the seed holds one off Dublin).
        TripRun.fix(53.2710, -6.0900, t + 60000, true);
        String message = screen.getString(R.string.flag_alpha_notification_message_1);
        // The wait compares the message text because an earlier dialog could still be the latest
        // one.
        TripRun.until(() -> message.equals(AppRun.messageOf(ShadowAlertDialog.getLatestAlertDialog())));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getNotification(R.id.flag_alpha_notification) != null);

        // The positive button starts the active trip map. Its intent is taken from the application
        // and built by hand, since Robolectric does not launch it.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(100);
        Intent mapIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ActiveTripMapActivity> mapRun = Robolectric.buildActivity(ActiveTripMapActivity.class, mapIntent).setup();
        GoogleMap googleMap = ((SafeTrxMapLayout) mapRun.get().findViewById(R.id.safetrxMap)).getGoogleMap();
        AppRun.until(() -> !googleMap.getPolylines().isEmpty());
        // The track is the last polyline added. Its two points are the two fixes so far, from
        // -9.06 to -6.09 longitude.
        Polyline track = googleMap.getPolylines().get(googleMap.getPolylines().size() - 1);
        assertEquals(2, track.getPoints().size());
        assertEquals(-9.06, track.getPoints().get(0).longitude, 0.001);
        assertEquals(-6.09, track.getPoints().get(1).longitude, 0.001);

        // Pings taken while the map was away extend the track, on its return, in the order they were taken.
        mapRun.pause();
        // These two fixes arrive while the map is paused. The track only gains them after resume,
        // and in fix order, so points 2 and 3 are -6.05 then -6.01.
        TripRun.fix(53.2712, -6.05, t + 120000, true);
        TripRun.until(() -> store.points(tripId).size() == 3);
        TripRun.fix(53.2714, -6.01, t + 180000, true);
        TripRun.until(() -> store.points(tripId).size() == 4);
        mapRun.resume();
        AppRun.until(() -> googleMap.getPolylines().get(googleMap.getPolylines().size() - 1).getPoints().size() == 4);
        List<LatLng> points = googleMap.getPolylines().get(googleMap.getPolylines().size() - 1).getPoints();
        assertEquals(-6.05, points.get(2).longitude, 0.001);
        assertEquals(-6.01, points.get(3).longitude, 0.001);
    }

    @Test
    public void onADivingTripTheDiversDownFlagIsRaisedAndLowered() throws Exception {
        TripInProgressActivity screen = TripRun.start("diver@example.org", "DIVING");
        String tripId = TripDAO.getInstance(screen).getActiveTrip().getTripId();
        Store store = StandInServer.start().store();
        // Divers down opens FlagAlphaActivity, and raising the flag there finishes it.
        AppRun.withText(screen.getWindow().getDecorView(), "Divers down").performClick();
        FlagAlphaActivity flag = (FlagAlphaActivity) AppRun.next(screen);
        flag.findViewById(R.id.raiseFlagAlphaBtn).performClick();
        assertTrue(flag.isFinishing());
        AppRun.settle(200);
        TripRun.fix(53.28, -9.06, System.currentTimeMillis(), false);
        // The raise reaches the server only with the next fix, as a bit in that point's ping
        // state.
        TripRun.until(() -> pointWith(store.points(tripId), PingStateDecorator.RAISE_FLAG_ALPHA));
        assertTrue(AppPreferences.getInstance(screen).hasActiveFlagAlpha());

        // Back on the trip screen: divers up, confirmed, lowers the flag.
        TripRun.backToTripScreen();
        View up = screen.findViewById(R.id.diversUpButton);
        assertEquals(View.VISIBLE, up.getVisibility());
        // Divers up needs its dialog confirmed before the flag is lowered.
        up.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(200);
        // The extra second keeps this fix distinct in time from the previous one.
        TripRun.fix(53.281, -9.061, System.currentTimeMillis() + 1000, false);
        TripRun.until(() -> pointWith(store.points(tripId), PingStateDecorator.LOWER_FLAG_ALPHA));
        assertTrue(!AppPreferences.getInstance(screen).hasActiveFlagAlpha());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.diversDownButton).getVisibility());
    }

    /**
     * Returns true if any point's ping state has every bit of stateBit set, so other bits in the
     * state do not matter. For example, state 0b0110 with stateBit 0b0100 gives 0b0100 and
     * matches. An empty list gives false.
     */
    private static boolean pointWith(List<TripPoint> points, int stateBit) {
        for (TripPoint p : points) {
            if ((p.getPingState() & stateBit) == stateBit) {
                return true;
            }
        }
        return false;
    }
}
