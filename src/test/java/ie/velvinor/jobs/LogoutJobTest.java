/*
 * Checks logging out through the drawer under Robolectric. The first test is a plain logout from
 * the profile screen. The second logs out with a trip still open, which must be closed at the
 * server first. Each test begins with AppRun.newProcess. startTrip creates the trip through
 * CreateTripTask and keeps the id its callback returns, so the server's record of who closed the
 * trip can be matched. logOut confirms the dialog and returns the LoginActivity that follows.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.task.CreateTripTask;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.safetrx.activities.SafeTrxActivity;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.springframework.http.HttpStatus;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * Each test is a new run of the app: the process-wide singletons of an earlier test (user,
     * settings, database helper, server client) are dropped, as a new process would start without them.
     */
    @Before
    public void newProcess() {
        AppRun.newProcess();
    }

    @Test
    public void aUserLogsOutFromTheDrawerAndSeesTheLoginScreen() throws Exception {
        Activity home = AppRun.reach(AppRun.startAs("olive@example.org", "Secret-1a"), SafeTrxActivity.class);
        // The logout here starts from the profile screen's drawer, not from the home screen's.
        home.findViewById(R.id.profileNavOption).performClick();
        Activity profile = AppRun.next(home);
        Activity login = logOut(profile);

        // The first stopped service Robolectric recorded must be the trip tracking service.
        assertEquals(TrackTripService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Both screens under the login screen are finishing, so back does not return into the
        // logged-out session.
        assertTrue(profile.isFinishing());
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class, login.getClass());
        AppPreferences prefs = AppPreferences.getInstance(home);
        // Username and password are cleared, but the EULA acceptance is kept.
        assertNull(prefs.getUsername());
        assertNull(prefs.getPassword());
        assertTrue(prefs.hasAcceptedEULA());
        assertEquals("", ((EditText) login.findViewById(R.id.usernameET)).getText().toString());
    }

    @Test
    public void loggingOutWithATripStillOpenEndsItAtTheServer() throws Exception {
        Activity home = AppRun.reach(AppRun.startAs("peter@example.org", "Secret-1a"), SafeTrxActivity.class);
        // The home screen stays under the trip's screens, its drawer as it was set up before the trip.
        String tripId = startTrip(home);
        // A trip must be active or pending locally before logout, otherwise the closing step below
        // would not be exercised.
        assertNotNull(TripDAO.getInstance(home).getActiveOrPendingTrip());

        home.findViewById(R.id.logoutNavOption).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the app show its follow-up dialog after the logout is
        // confirmed.
        ShadowLooper.idleMainLooper();
        AlertDialog closing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.closingActiveTripOnLogoutMessage),
                AppRun.texts(closing.findViewById(android.R.id.message)).trim());
        // The dialog about closing the active trip is dismissed with its neutral button before the
        // login screen appears.
        closing.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Activity login = AppRun.reach(home, LoginActivity.class);

        // The server records the trip as closed by "MEMBER".
        assertEquals("MEMBER", StandInServer.start().store().closedBy(tripId));
        // The local trip is gone as well as the server's.
        assertNull(TripDAO.getInstance(home).getActiveOrPendingTrip());
        assertTrue(home.isFinishing());
        assertNull(AppPreferences.getInstance(login).getUsername());
    }

    /** Logout from the drawer, confirmed; returns the screen shown after it. */
    private static Activity logOut(Activity from) {
        from.findViewById(R.id.logoutNavOption).performClick();
        // Checks that the confirmation dialog carries the logout message before accepting it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(from.getString(R.string.logoutConfirmationMessage),
                AppRun.texts(confirm.findViewById(android.R.id.message)).trim());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return AppRun.reach(from, LoginActivity.class);
    }

    /** Starts a sail-plan trip through the app's CreateTripTask, as the sail-plan screen does; returns its id. */
    private static String startTrip(Activity activity) {
        Trip trip = new Trip();
        trip.setUserId(DelphinusApplication.getInstance(activity).getUser().getUserId());
        trip.setStartDateTime(DateTimeFormatter.formatNow());
        trip.setStartPoint(point("53.27", "-9.05"));
        trip.setEndpoint(point("53.20", "-9.10"));
        // The ETA is 3600000 ms, that is one hour, after now.
        trip.setEta(new Date(System.currentTimeMillis() + 3600000L));
        trip.setVesselName("Saoirse");
        trip.setAdultSouls("1");
        trip.setChildSouls("0");
        trip.setType("SAILING");
        // A one-element array lets the anonymous callback write the id, since it can only capture
        // effectively final locals.
        String[] id = {null};
        new CreateTripTask(activity, new PostActionCommand<CreateTripResponse>() {
            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }

            @Override
            public void onError(HttpStatus status, String body) {
                throw new AssertionError(status + " " + body);
            }

            @Override
            public void executeAction(CreateTripResponse response) {
                id[0] = response.getTripId();
            }
        }, trip, "").execute();
        // Waits for the callback to fill in the id.
        AppRun.until(() -> id[0] != null);
        return id[0];
    }

    /**
     * Builds a TripPoint from latitude and longitude strings.
     */
    private static TripPoint point(String latitude, String longitude) {
        TripPoint point = new TripPoint();
        point.setLatitude(latitude);
        point.setLongitude(longitude);
        return point;
    }
}
