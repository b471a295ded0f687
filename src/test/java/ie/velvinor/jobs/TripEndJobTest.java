/*
 * End-to-end Robolectric tests of ending a trip in progress. In the first, the member ends the
 * trip after two GPS fixes reached the server. The test checks that the trip closes at the server,
 * tracking stops and the local trip is cleared, then follows the SMS offer to the summary screen,
 * with its track, distance and share text. In the second, the operator closes the trip at the
 * server first, and ending it sends the app back to the splash screen. Waits use TripRun.until,
 * which also runs the services the app starts, so the tracking service can post fixes and stop.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.activity.TripSummaryActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.services.TrackTripService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import safetrx.R;
import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class TripEndJobTest {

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
        // The process is reset before device, so the permissions, location fix and 80 percent
        // battery apply to the new Application.
        TripRun.reset();
        TripRun.device(80);
    }

    /** Nothing of this test's app stays for the next one. */
    @After
    public void fresh() throws Exception {
        TripRun.reset();
    }

    @Test
    public void endingTheTripClosesItAtTheServerOffersTheSmsAndShowsItsSummary() throws Exception {
        TripInProgressActivity screen = TripRun.start("ender@example.org", "MOTORING");
        TripDAO dao = TripDAO.getInstance(screen);
        String tripId = dao.getActiveTrip().getTripId();
        String token = dao.getActiveTrip().getTripToken();
        Store store = StandInServer.start().store();
        // Two fixes five minutes (300000 ms) apart, 0.01 degree of latitude apart, the second with
        // speed. Each waits until the server holds the point, so the summary's track has exactly
        // two points.
        long t = System.currentTimeMillis();
        TripRun.fix(53.28, -9.06, t, false);
        // TripRun.until rather than AppRun.until, so the tracking service's started intents are
        // run between idles.
        TripRun.until(() -> store.points(tripId).size() == 1);
        TripRun.fix(53.29, -9.06, t + 300000, true);
        TripRun.until(() -> store.points(tripId).size() == 2);

        AppRun.withText(screen.getWindow().getDecorView(), screen.getString(R.string.endTrip)).performClick();
        // Ending asks for confirmation first; the positive button confirms.
        assertEquals(screen.getString(R.string.endTripConfirmation), AppRun.messageOf(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String offer = screen.getString(R.string.endTripSmsMessage);
        // The SMS offer appears only after the end call to the server returns, so the test waits
        // for it while services keep running.
        TripRun.until(() -> offer.equals(AppRun.messageOf(ShadowAlertDialog.getLatestAlertDialog())));
        assertFalse(TripRun.running(TrackTripService.class));
        // The store records that the member, not the operator, closed the trip, and no active or
        // pending trip remains locally.
        assertEquals("MEMBER", store.closedBy(tripId));
        assertNull(dao.getActiveOrPendingTrip());

        // Yes: the SMS app opens for the emergency contact, then the summary follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(100);
        Intent sms = shadowOf(screen).getNextStartedActivity();
        // The SMS goes to the emergency contact's number that TripRun.start added, with the app
        // name and short store link filled into the body.
        assertEquals("smsto:+353861234567", sms.getDataString());
        assertEquals(String.format(screen.getString(R.string.endTripSmsBody), screen.getString(R.string.app_name),
                screen.getString(R.string.shortedPlayStoreLink)), sms.getStringExtra("sms_body"));
        // After the SMS app the summary is the next started activity, and the trip screen
        // finishes.
        Intent summaryIntent = shadowOf(screen).getNextStartedActivity();
        assertTrue(screen.isFinishing());

        TripSummaryActivity summary = (TripSummaryActivity) AppRun.start(summaryIntent);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) summary.getSupportFragmentManager().findFragmentById(R.id.tripMapView)).getMapAsync(map::set);
        AppRun.until(() -> map.get() != null && !map.get().getPolylines().isEmpty());
        assertEquals(2, map.get().getPolylines().get(0).getPoints().size());
        // The vessel was added as "Saoirse" and appears upper-cased on the summary.
        assertEquals("SAOIRSE", AppRun.text(summary, R.id.name));
        // 0.01 degree of latitude: 1.11 km, 0.6 nautical miles
        assertEquals("0.6 " + summary.getString(R.string.nmUnitLabel), AppRun.text(summary, R.id.dataFieldValue2));
        // The pattern pins hours and minutes to zero, even though the second fix was stamped five
        // minutes after the first.
        assertTrue(AppRun.text(summary, R.id.dataFieldValue3).matches("00:00:\\d\\d"));

        summary.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(summary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share link is built from the server URL, the trip id and the trip token read at the
        // start.
        String url = summary.getString(R.string.safetrxServerUrl) + "share/trip/" + tripId + "/" + token;
        assertEquals(String.format(summary.getString(R.string.shareTripFromSummaryMessage), url), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTripTheOperatorClosedAlreadyIsClosedHereTooAndTheAppStartsAgain() throws Exception {
        TripInProgressActivity screen = TripRun.start("closed@example.org", "MOTORING");
        TripDAO dao = TripDAO.getInstance(screen);
        String tripId = dao.getActiveTrip().getTripId();
        // The operator's close happens at the store before the member presses End trip.
        StandInServer.start().store().closeTripAsOperator(tripId);

        AppRun.withText(screen.getWindow().getDecorView(), screen.getString(R.string.endTrip)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String closed = screen.getString(R.string.operatorAlreadyClosedTripMessage);
        TripRun.until(() -> closed.equals(AppRun.messageOf(ShadowAlertDialog.getLatestAlertDialog())));
        // The closed-trip message is dismissed with its neutral button, after which the splash
        // screen is the next started activity and no trip or tracking remains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.settle(100);
        assertEquals(SplashscreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(dao.getActiveOrPendingTrip());
        assertFalse(TripRun.running(TrackTripService.class));
    }
}
