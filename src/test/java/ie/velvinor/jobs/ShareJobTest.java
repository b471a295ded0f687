/*
 * Robolectric tests of sharing. Each test starts the app signed in, triggers a share and checks
 * two things: what the StandInServer's store recorded, and the text handed to the system chooser.
 * One server runs for the whole class. Before each test, TripRun.reset gives a fresh app process
 * and location permissions are granted. The position tests feed a GPS fix through AppRun, let the
 * UI settle and click the share button by its label. The sent helper unwraps the chooser intent to
 * reach the shared text.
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
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.safetrx.model.SharePointRequest;

import java.util.ArrayList;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import safetrx.R;
import standin.StandInServer;

/** Share the current position (a token from the server in the link) and share a trip in progress. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    /**
     * Runs once for the class, so every test shares one server and one store. The tests therefore
     * compare counts or take the newest entry, and never assume the store is empty.
     */
    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    private Application app;

    @Before
    public void aPhoneWithLocation() throws Exception {
        TripRun.reset(); // a fresh app process
        app = RuntimeEnvironment.getApplication();
        // Fine and coarse location are granted before any screen starts, so every test runs with
        // the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void theCurrentPositionIsSharedWithALinkHoldingTheServersToken() throws Exception {
        Activity home = AppRun.startAs("kate@example.org", "secret1");
        // A fix at 53.27, -9.05 stamped with the current time; the same coordinates are checked
        // against the server's share point below.
        AppRun.fix(53.27, -9.05, System.currentTimeMillis(), 0);
        AppRun.settle(200);
        AppRun.withText(home.getWindow().getDecorView(), "Share position").performClick();

        // Waits until an activity start is queued, which means the chooser was launched. Peeking
        // leaves it in place for getNextStartedActivity below.
        AppRun.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        Map<String, SharePointRequest> shared = StandInServer.start().store().sharePoints();
        // The test treats the last key in the map's iteration order as the share just made,
        // because earlier tests may have added points to the same store.
        String token = new ArrayList<>(shared.keySet()).get(shared.size() - 1);
        // Gson turns the stored request into a JSON tree, so its fields are read by their
        // serialized names. Position holds latitude at index 0 and longitude at index 1, each
        // compared within 1e-4.
        JsonObject point = new Gson().toJsonTree(shared.get(token)).getAsJsonObject();
        assertEquals("Test", point.get("firstName").getAsString());
        assertEquals(53.27, point.getAsJsonArray("position").get(0).getAsDouble(), 1e-4);
        assertEquals(-9.05, point.getAsJsonArray("position").get(1).getAsDouble(), 1e-4);

        String text = sent(shadowOf(home).getNextStartedActivity());
        // The expected link is the shareLocationUrl format filled with the server URL and then the
        // token, and it must appear verbatim in the text.
        assertTrue(text, text.contains(String.format(app.getString(R.string.shareLocationUrl), app.getString(R.string.safetrxServerUrl), token)));
        // The text must also hold the location text shown on the home screen, trimmed of
        // surrounding whitespace.
        assertTrue(text, text.contains(AppRun.texts(home.findViewById(R.id.currentLocationValue)).trim()));
    }

    @Test
    public void withoutAConnectionSharingThePositionSaysSoAndAsksTheServerNothing() throws Exception {
        Activity home = AppRun.startAs("liam@example.org", "secret1");
        AppRun.fix(53.27, -9.05, System.currentTimeMillis(), 0);
        AppRun.settle(200);
        // Counted before the network is taken away, so an equal count afterwards shows no new
        // share point reached the server.
        int sharedBefore = StandInServer.start().store().sharePoints().size();
        // With no active network info, the ConnectivityManager reports no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppRun.withText(home.getWindow().getDecorView(), "Share position").performClick();
        AppRun.settle(300);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.connectionRequiredForFeature), shadowOf(dialog).getMessage().toString());
        assertEquals(sharedBefore, StandInServer.start().store().sharePoints().size());
        // Neither the chooser nor any other activity was started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aTripInProgressIsSharedWithALinkHoldingItsIdAndToken() throws Exception {
        TripRun.device(80);
        TripInProgressActivity screen = TripRun.start("maire@example.org", "Sailing");
        // The user's first trip in the store is the one just started; its id and token make up the
        // expected link.
        Trip trip = StandInServer.start().store().trips(StandInServer.start().store().user("maire@example.org").getUserId()).get(0);
        AppRun.withText(screen.getWindow().getDecorView(), "Share").performClick();

        String text = sent(shadowOf(screen).getNextStartedActivity());
        // shareTripUrl is filled with the server URL, the trip id and the trip token, in that
        // order.
        assertTrue(text, text.contains(String.format(app.getString(R.string.shareTripUrl), app.getString(R.string.safetrxServerUrl),
                trip.getTripId(), trip.getTripToken())));
        assertTrue(text, text.contains("Test Sailor"));
    }

    /** The text the chooser offers to send as plain text. */
    private static String sent(Intent chooser) {
        // Fails the test unless the app started a chooser whose target is an ACTION_SEND intent of
        // type text/plain, then returns that intent's EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
