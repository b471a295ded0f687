/*
 * Exercises group activity: joining a private group by its code, creating and sharing a code, and
 * checking flotilla codes at the server. Each test starts from a new app process that has location
 * permissions granted and a fix at the same longitude the other members use. otherMemberOnTheWater
 * plays another phone through StandInServer's HTTP API: it registers, creates or joins a share
 * code, opens a trip carrying that code and posts one position. The tests wait with AppRun.until,
 * and they advance the main looper by five minutes so the group map's next poll picks up members
 * added later. dialogShowing checks Robolectric's latest alert dialog for a given text.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.ActiveTripMapActivity;
import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.repository.AppPreferences;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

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

@RunWith(RobolectricTestRunner.class)
public class GroupActivityJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
        // As on Android, URLConnection.getContent gives the body's stream (the JVM would decode an image).
        try {
            // setContentHandlerFactory can be called only once per JVM and throws an Error after
            // that, which is why the call sits in a try block.
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test class in this JVM
        }
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * The Robolectric application of the current test, fetched again after each newProcess; it
     * serves preferences, strings and the DAO.
     */
    private Application app;

    @Before
    public void deviceWithGps() throws Exception {
        // newProcess comes first, so the permissions, high-accuracy location mode and the fix at
        // the current time are set on the new process's application.
        AppRun.newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        AppRun.fix(53.27, -9.05, System.currentTimeMillis(), 0);
    }

    @Test
    public void aPaddlerJoinsAPrivateGroupByItsCodeAndSeesTheGroupOnTheMap() throws Exception {
        // Another member creates the group first, passing a null code, so the code this user
        // enters already exists at the server.
        String code = otherMemberOnTheWater("brid@example.org", null, 53.275);

        PerformanceModeActivity screen = groupActivityScreen("cian@example.org");
        ((EditText) screen.findViewById(R.id.flotillaTextInput)).setText(code.toLowerCase());
        AppRun.withText(screen.getWindow().getDecorView(), "Enter").performClick();
        // Not a flotilla event (liveinfo), so the code is joined as a private group.
        AppRun.until(() -> dialogShowing(code));
        AlertDialog joined = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the join dialog hides the share layout, stores the code info as the code
        // followed by "::", and marks the event private.
        joined.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(200);
        assertEquals(View.GONE, screen.findViewById(R.id.groupShareLayout).getVisibility());
        assertTrue(AppPreferences.getInstance(app).getGroupCodeInfo().startsWith(code + "::"));
        assertTrue(AppPreferences.getInstance(app).getIsPrivateEvent());

        // Off on the water without a vessel, with the group's code.
        screen.findViewById(R.id.onBoardToggle).performClick();
        TripRun.chooseActivity(screen, "paddling");
        screen.findViewById(R.id.startTrackOnlyModeBtn).performClick();
        String userId = DelphinusApplication.getInstance(app).getUser().getUserId();
        // Waits until both the server holds a trip for this user and the local DAO holds the
        // performance trip, since either of them can finish first.
        AppRun.until(() -> !StandInServer.start().store().trips(userId).isEmpty() && TripDAO.getInstance(app).getPerformanceTrip() != null);
        Trip trip = StandInServer.start().store().trips(userId).get(0);
        assertEquals(code, trip.getEventCode());

        // The map's group layer shows the other member, and picks up a new one at its next poll.
        AppRun.until(() -> screen.findViewById(R.id.mapBtn).hasOnClickListeners());
        screen.findViewById(R.id.mapBtn).performClick();
        Activity map = AppRun.next(screen);
        assertEquals(ActiveTripMapActivity.class, map.getClass());
        // The count starts at 1, the member who created the group; one more member plus five
        // minutes of looper time must raise it to 2.
        AppRun.until(() -> app.getString(R.string.activeUsers, "1").equals(AppRun.text(map, R.id.amountOfUsers)));
        assertEquals(View.VISIBLE, map.findViewById(R.id.groupTrackToggleBtn).getVisibility());
        otherMemberOnTheWater("dara@example.org", code, 53.276);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        AppRun.until(() -> app.getString(R.string.activeUsers, "2").equals(AppRun.text(map, R.id.amountOfUsers)));

        // A group larger than the legend's five pins is still shown.
        for (String member : new String[] {"eimear", "fionn", "grainne", "hugh"}) {
            // Four more members bring the others on the water to six, one above the legend's five
            // pins.
            otherMemberOnTheWater(member + "@example.org", code, 53.277);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        AppRun.until(() -> app.getString(R.string.activeUsers, "6").equals(AppRun.text(map, R.id.amountOfUsers)));
    }

    @Test
    public void aPrivateGroupCodeIsCreatedAtTheServerAndShared() throws Exception {
        PerformanceModeActivity screen = groupActivityScreen("orla@example.org");
        AppRun.withText(screen.getWindow().getDecorView(), "Create a private group code").performClick();
        // Creating a code shows it and stores it as the group code info, followed by "::".
        AppRun.until(() -> screen.findViewById(R.id.privateGroupCodeDisplayLayout).getVisibility() == View.VISIBLE);
        String code = AppRun.text(screen, R.id.privateGroupCode);
        assertTrue(AppPreferences.getInstance(app).getGroupCodeInfo().startsWith(code + "::"));

        AppRun.withText(screen.getWindow().getDecorView(), "Share code").performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND intent; its text is
        // sharePrivateCodeString filled with the app name and the code.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.sharePrivateCodeString, app.getString(R.string.app_name), code),
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Whoever receives it can join the group at the server.
        otherMemberOnTheWater("ronan@example.org", code, 53.275);
    }

    @Test
    public void aFlotillaCodeIsValidatedAtTheServerAndAnEventNotYetOpenIsRefused() throws Exception {
        PerformanceModeActivity screen = groupActivityScreen("eoin@example.org");
        ((EditText) screen.findViewById(R.id.flotillaTextInput)).setText("autumncup");
        AppRun.withText(screen.getWindow().getDecorView(), "Enter").performClick();
        AppRun.until(() -> dialogShowing(app.getString(R.string.flotillaErrorEventNotOpenTitle)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(null, AppPreferences.getInstance(app).getGroupCodeInfo());

        ((EditText) screen.findViewById(R.id.flotillaTextInput)).setText("regatta1");
        AppRun.withText(screen.getWindow().getDecorView(), "Enter").performClick();
        AppRun.until(() -> screen.findViewById(R.id.flotillaEventInfoContainer).getVisibility() == View.VISIBLE);
        assertEquals("Bay Regatta", AppRun.text(screen, R.id.flotillaInfoTitleView));
        // The event image arrives after the title, so it is awaited on its own.
        AppRun.until(() -> ((android.widget.ImageView) screen.findViewById(R.id.flotillaInfoImageView)).getDrawable() != null);
        assertTrue(AppPreferences.getInstance(app).getGroupCodeInfo().startsWith("REGATTA1::"));
        assertEquals(false, AppPreferences.getInstance(app).getIsPrivateEvent());
    }

    // ------------------------------------------------------------------ helpers


    /** Registers a user, starts the app and opens group activity from the home screen's drawer. */
    private PerformanceModeActivity groupActivityScreen(String email) throws Exception {
        Activity home = AppRun.startAs(email, "secret1");
        home.findViewById(R.id.groupActivityNavOption).performClick();
        PerformanceModeActivity screen = (PerformanceModeActivity) AppRun.next(home);
        // The share layout must be visible on arrival; the join test depends on it turning GONE
        // afterwards.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.groupShareLayout).getVisibility());
        return screen;
    }

    /**
     * What another member's phone sent: registered, in the private group (a new one, or the given
     * code), on a track-only trip with the group's code and one position. Returns the group's code.
     */
    private static String otherMemberOnTheWater(String email, String code, double latitude) throws Exception {
        AppRun.register(email, "secret2");
        String userId = StandInServer.start().store().user(email).getUserId();
        // The group share calls authenticate with a fixed API credential, while the trip and ping
        // calls use the member's own email and password.
        String api = "safetrx-api:YOUR_API_PASSWORD";
        JsonObject share = new JsonObject();
        share.addProperty("userId", userId);
        if (code == null) {
            // With no code, generategroupsharecode returns a new one under data.shareCode;
            // otherwise joingroupshare adds the user to the given code.
            code = AppRun.callServer("POST", "/api/events/generategroupsharecode/ie", api, share).getAsJsonObject("data").get("shareCode").getAsString();
        } else {
            share.addProperty("shareCode", code);
            AppRun.callServer("POST", "/api/events/joingroupshare/ie", api, share);
        }
        String member = email + ":secret2";
        JsonObject trip = new JsonObject();
        trip.addProperty("userId", userId);
        trip.addProperty("mode", "PERFORMANCE");
        trip.addProperty("vesselName", "Kayak");
        trip.addProperty("eventCode", code);
        trip.addProperty("eventPrivate", true);
        // The trip carries the group's code and eventPrivate true, which places it in the group;
        // its tripId from the response addresses the ping below.
        String tripId = AppRun.callServer("POST", "/mobile/users/" + userId + "/trips", member, trip).get("tripId").getAsString();
        JsonObject point = new JsonObject();
        point.addProperty("latitude", String.valueOf(latitude));
        point.addProperty("longitude", "-9.05");
        // The timestamp uses the day/month/year pattern with a numeric zone offset, formatted in
        // English for the current moment so the position counts as fresh.
        point.addProperty("dateTime", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date()));
        point.addProperty("pingState", 2);
        JsonObject ping = new JsonObject();
        ping.addProperty("tripId", tripId);
        // transId is the tripId with a "t-" prefix, and the single point is sent as a one-element
        // tripPoints array.
        ping.addProperty("transId", "t-" + tripId);
        ping.add("tripPoints", new Gson().toJsonTree(new JsonObject[]{point}));
        AppRun.callServer("POST", "/apix/v2018/ping", member, ping);
        return code;
    }

    /** Whether the latest dialog is up and shows the text. */
    private static boolean dialogShowing(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null before any dialog has been shown; the dialog must also still be showing, so an
        // already dismissed one with the same text does not count.
        return d != null && d.isShowing() && AppRun.texts(d.getWindow().getDecorView()).contains(text);
    }
}
