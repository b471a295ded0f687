package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.TripHistoryActivity;
import ie.velvinor.delphinus.activity.TripSummaryActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.BaseTrip;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.safetrx.activities.ProfileActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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
public class TripHistoryJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void freshApp() throws Exception {
        // Each test gets a fresh process only; no trip is started here, so there is no device
        // setup and no reset afterwards.
        AppRun.newProcess();
    }

    @Test
    public void syncBringsTheServersTripsWhichOpenAndDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // startAs logs in with the password secret1, which tripMadeElsewhere reuses for its
        // credentials.
        Activity home = AppRun.startAs("aoife@example.org", "secret1");
        String userId = DelphinusApplication.getInstance(app).getUser().getUserId();
        // One sailing trip at latitude 53.27 and one track-only performance trip at 53.28, made in
        // that order.
        String sail = tripMadeElsewhere("aoife@example.org", userId, "SAILING", "Saoirse", 53.27);
        String track = tripMadeElsewhere("aoife@example.org", userId, "PERFORMANCE", "Kayak", 53.28);

        home.findViewById(R.id.profileNavOption).performClick();
        Activity profile = AppRun.next(home);
        assertEquals(ProfileActivity.class, profile.getClass());
        profile.findViewById(R.id.tripHistoryOption).performClick();
        TripHistoryActivity history = (TripHistoryActivity) AppRun.next(profile);
        ListView list = history.findViewById(R.id.tripHistoryList);
        // Trips at the server are not listed until a sync.
        assertEquals(0, list.getAdapter().getCount());

        // Sync: the trips made on the other phone are stored and listed. A trip made here still
        // carries this phone's details, not the other phone's.
        String thisPhone = new Gson().toJson(new ie.velvinor.delphinus.domain.Trip().getClientDevice());
        history.findViewById(R.id.syncTripsButton).performClick();
        AppRun.until(() -> ((ListView) history.findViewById(R.id.tripHistoryList)).getAdapter().getCount() == 2);
        assertEquals(thisPhone, new Gson().toJson(new ie.velvinor.delphinus.domain.Trip().getClientDevice()));
        // The rows keep the order in which the two trips were made: sailing first, track second.
        assertEquals(sail, trip(history, 0).getTripId());
        assertEquals(track, trip(history, 1).getTripId());
        assertEquals("Kayak", AppRun.text(row(history, 1), R.id.vesselName));
        // The sync stored one performance trip and one alert (sailing) trip in the database.
        assertEquals(1, TripDAO.getInstance(app).getAllPerformanceTrips().size());
        assertEquals(1, TripDAO.getInstance(app).getAllAlertTrips().size());

        // Open: the track-only trip's summary, with its track.
        row(history, 1).performClick();
        Activity summary = AppRun.next(history);
        assertEquals(TripSummaryActivity.class, summary.getClass());
        AppRun.settle(500);
        String shown = AppRun.texts(summary.getWindow().getDecorView());
        // Two points 0.01 degree of latitude apart make about 1.11 km, shown as 0.6 NM. The
        // duration comes from the server's own start and end times. The whole screen text is the
        // assertion message.
        assertTrue(shown, shown.contains("KAYAK") && shown.contains("0.6 NM") && shown.contains(durationAtServer(userId, track)));

        // Delete: gone at the server, in the database and from the list.
        row(history, 1).findViewById(R.id.deleteTripBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.deleteTripMessage), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> ((ListView) history.findViewById(R.id.tripHistoryList)).getAdapter().getCount() == 1);
        // After the delete the store reports no closer for the track trip and holds one trip for
        // the user, and the database holds no performance trip.
        assertNull(StandInServer.start().store().closedBy(track));
        assertEquals(1, StandInServer.start().store().trips(userId).size());
        assertEquals(0, TripDAO.getInstance(app).getAllPerformanceTrips().size());
        assertEquals(sail, trip(history, 0).getTripId());

        // A trip deleted at the server goes from the phone at the next sync.
        AppRun.callServer("DELETE", "/mobile/users/" + userId + "/" + sail, "aoife@example.org:secret1", null);
        history.findViewById(R.id.syncTripsButton).performClick();
        AppRun.until(() -> ((ListView) history.findViewById(R.id.tripHistoryList)).getAdapter().getCount() == 0);
        assertEquals(0, TripDAO.getInstance(app).getAllAlertTrips().size());
    }

    @Test
    public void aSyncBringsAtMostThreeTripsAndSaysHowManyRemain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity home = AppRun.startAs("padraig@example.org", "secret1");
        String userId = DelphinusApplication.getInstance(app).getUser().getUserId();
        List<String> made = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            made.add(tripMadeElsewhere("padraig@example.org", userId, "PERFORMANCE", "Kayak " + i, 53.27 + 0.01 * i));
        }
        home.findViewById(R.id.profileNavOption).performClick();
        Activity profile = AppRun.next(home);
        profile.findViewById(R.id.tripHistoryOption).performClick();
        TripHistoryActivity history = (TripHistoryActivity) AppRun.next(profile);

        history.findViewById(R.id.syncTripsButton).performClick();
        // The first sync stops at three rows, and the third row is the fifth trip made.
        AppRun.until(() -> ((ListView) history.findViewById(R.id.tripHistoryList)).getAdapter().getCount() == 3);
        assertEquals(made.get(4), trip(history, 2).getTripId());
        // The progress part is filled with 3 and 2: three trips brought, two of the five
        // remaining.
        assertEquals(app.getString(R.string.syncTripsLabel) + " " + app.getString(R.string.syncTripsProgressLabel, 3, 2),
                ((TextView) history.findViewById(R.id.syncTripsButton)).getText().toString());

        history.findViewById(R.id.syncTripsButton).performClick();
        AppRun.until(() -> ((ListView) history.findViewById(R.id.tripHistoryList)).getAdapter().getCount() == 5);
        // The second sync brings the last two, and the button goes back to its plain label.
        assertEquals(app.getString(R.string.syncTripsLabel), ((TextView) history.findViewById(R.id.syncTripsButton)).getText().toString());
    }

    // ------------------------------------------------------------------ helpers


    private static BaseTrip trip(TripHistoryActivity history, int position) {
        // The adapter's items are BaseTrip objects, so the cast exposes the trip id.
        return (BaseTrip) ((ListView) history.findViewById(R.id.tripHistoryList)).getAdapter().getItem(position);
    }

    /** The list's row for the position, as the adapter builds it. */
    private static View row(TripHistoryActivity history, int position) {
        ListView list = history.findViewById(R.id.tripHistoryList);
        ListAdapter adapter = list.getAdapter();
        // Passing no view to reuse makes the adapter build a new row on every call, so each call
        // returns a separate view.
        return adapter.getView(position, null, list);
    }

    /**
     * What the user's other phone sent: a trip of the mode, with two positions, ended. Returns its
     * id at the server.
     */
    private static String tripMadeElsewhere(String email, String userId, String mode, String vessel, double latitude) throws Exception {
        // The same password startAs used, sent as email:password.
        String credentials = email + ":secret1";
        JsonObject trip = new JsonObject();
        trip.addProperty("userId", userId);
        trip.addProperty("mode", mode);
        trip.addProperty("vesselName", vessel);
        trip.addProperty("clientVersion", DelphinusApplication.getVersionName());
        JsonObject device = new JsonObject();
        device.addProperty("modelAndProduct", "Other phone");
        trip.add("clientDevice", device);
        // Every trip starts an hour ago.
        trip.addProperty("startDateTime", date(-3_600_000));
        // Only a sailing trip gets a start point, one destination 0.05 degree further north and an
        // ETA of now; other modes have none of these.
        if (mode.equals("SAILING")) {
            trip.add("startPoint", position(latitude, date(-3_600_000)));
            com.google.gson.JsonArray destinations = new com.google.gson.JsonArray();
            destinations.add(position(latitude + 0.05, date(-3_600_000)));
            trip.add("destinationPoints", destinations);
            JsonObject eta = new JsonObject();
            eta.addProperty("dateTime", date(0));
            com.google.gson.JsonArray etas = new com.google.gson.JsonArray();
            etas.add(eta);
            trip.add("etas", etas);
        }
        // The create call answers with JSON carrying the server's trip id, which the ping and end
        // calls then use.
        String tripId = AppRun.callServer("POST", "/mobile/users/" + userId + "/trips", credentials, trip).get("tripId").getAsString();
        List<JsonObject> points = new ArrayList<>();
        // Two points, the first 50 minutes ago (-3_000_000 ms) and the second ten minutes later
        // (600_000 ms), 0.01 degree of latitude apart. Each has speed 4.0 and ping state 2.
        for (int i = 0; i < 2; i++) {
            JsonObject point = position(latitude + 0.01 * i, date(-3_000_000 + 600_000 * i));
            point.addProperty("speed", "4.0");
            point.addProperty("pingState", 2);
            points.add(point);
        }
        JsonObject ping = new JsonObject();
        ping.addProperty("tripId", tripId);
        // The ping's transaction id is "t-" followed by the trip id.
        ping.addProperty("transId", "t-" + tripId);
        ping.add("tripPoints", new Gson().toJsonTree(points));
        AppRun.callServer("POST", "/apix/v2018/ping", credentials, ping);
        // Ending at the server stamps the end with the server's clock, which is why
        // durationAtServer reads it back.
        AppRun.callServer("PUT", "/mobile/end/" + tripId + "/" + userId, credentials, null);
        return tripId;
    }

    /** The trip's length as the server holds it (its end is the server's clock), as HH:mm:ss. */
    private static String durationAtServer(String userId, String tripId) {
        for (BaseTrip trip : StandInServer.start().store().trips(userId)) {
            if (tripId.equals(trip.getTripId())) {
                // Whole seconds between start and end; for example, 3725 seconds gives hours 1,
                // minutes 62 % 60 = 2 and seconds 5, so "01:02:05".
                long seconds = (DateTimeFormatter.parse(trip.getEndDateTime()).getTime()
                        - DateTimeFormatter.parse(trip.getStartDateTime()).getTime()) / 1000;
                return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
            }
        }
        // Reached only when the user's trips at the server hold no trip with this id.
        throw new AssertionError("no trip " + tripId + " at the server");
    }

    private static JsonObject position(double latitude, String when) {
        JsonObject point = new JsonObject();
        point.addProperty("latitude", String.valueOf(latitude));
        // Every point shares longitude -9.05, so distances come from latitude alone. Coordinates
        // and accuracy are sent as strings.
        point.addProperty("longitude", "-9.05");
        point.addProperty("dateTime", when);
        point.addProperty("pingTime", when);
        point.addProperty("horizontalAccuracy", "5.0");
        return point;
    }

    private static String date(long fromNow) {
        // Formats the time now plus the given offset in milliseconds as dd/MM/yyyy HH:mm:ss with
        // zone offset; a negative offset gives a past time.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + fromNow));
    }
}
