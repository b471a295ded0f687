package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.onesignal.PushDelivery;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.activity.ActiveTripMapActivity;
import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.safetrx.activities.MessageCentreDetailActivity;
import ie.velvinor.safetrx.activities.MessageCentreListActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * Set in freshInstall after the process reset, so each test reads the application object of
     * its own run.
     */
    private Application app;

    /**
     * A fresh install: the app's singletons (database, preferences, user, server client) and the
     * local broadcast manager, with the receivers of earlier tests' screens, outlive a test in the
     * same JVM, so they are dropped before each one.
     */
    @Before
    public void freshInstall() {
        AppRun.newProcess();
        // Read only after newProcess, so the field never keeps the application of a previous test.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void appLeft() {
        // The focus flag is set through a static call, so clearing it stops a test that set it to
        // true from leaking an in-focus app into the next test.
        PushDelivery.inFocus(false);
    }

    @Test
    public void aMessagePushWhileTheAppIsOpenRaisesTheBadgeAndItsDialogOpensTheMessage() throws Exception {
        Activity home = AppRun.startAs("paul@example.org", "secret1");
        AppRun.fix(53.27, -9.05);
        // With focus set, the push below is expected as an in-app dialog and a badge, not as a
        // tray notification.
        PushDelivery.inFocus(true);

        receive(new JSONObject().put("messageId", "msg-galway-firing"), "Firing practice", "Naval firing practice south of Galway Bay.");
        // The dialog is raised asynchronously, so the test polls for it before looking it up.
        AppRun.until(() -> dialogTitled("Firing practice") != null);
        AlertDialog dialog = dialogTitled("Firing practice");
        assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).contains("Naval firing practice south of Galway Bay."));
        // The unread count is kept in the default shared preferences under NOTIFICATION_COUNT; one
        // push takes it from 0 to 1, and the home badge becomes visible with the same value as
        // text.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("NOTIFICATION_COUNT", 0));
        TextView badge = home.findViewById(R.id.navigationCountTextPanel);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        // Idling the main looper runs the work posted by the click, so the start of the message
        // list is recorded before AppRun.next takes it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Activity list = AppRun.next(home);
        assertEquals(MessageCentreListActivity.class, list.getClass());
        // The list screen starts the detail screen itself. peekNextStartedActivity leaves that
        // intent in the queue, so AppRun.next can still consume it.
        AppRun.until(() -> shadowOf(list).peekNextStartedActivity() != null);
        Activity detail = AppRun.next(list);
        assertEquals(MessageCentreDetailActivity.class, detail.getClass());
        assertEquals("Firing practice", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // The detail body is longer than the push's alert text, so the detail screen does not just
        // repeat what the push carried.
        assertEquals("Naval firing practice south of Galway Bay. Small craft are asked to keep 5 NM clear.",
                ((TextView) detail.findViewById(R.id.message)).getText().toString());
        // Opening the message brings the unread count back from 1 to 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("NOTIFICATION_COUNT", 0));
    }

    @Test
    public void tappingAMessageNotificationStartsTheAppOnThatMessage() throws Exception {
        AppRun.startAs("petra@example.org", "secret1");
        // Out of focus, the same kind of push is expected in the tray, found by its title.
        PushDelivery.inFocus(false);

        receive(new JSONObject().put("messageId", "msg-lifejackets"), "Wear a lifejacket", "Most drownings happen close to shore.");
        Notification notification = trayNotification("Wear a lifejacket");
        assertEquals("Most drownings happen close to shore.", shadowOf(notification).getContentText().toString());

        // tap returns the first screen the open handler starts; here that is the splash screen,
        // with the push's messageId passed on in an extra.
        Activity splash = tap(notification);
        assertEquals(SplashscreenActivity.class, splash.getClass());
        assertEquals("msg-lifejackets", splash.getIntent().getStringExtra("safetrx.EXTRA_MESSAGE_CENTRE_MESSAGE_ID"));
        // From the splash screen the app carries on to the detail of the message with that id.
        Activity detail = AppRun.follow(splash, 2000);
        assertEquals(MessageCentreDetailActivity.class, detail.getClass());
        assertEquals("Wear a lifejacket", ((TextView) detail.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tappingANotificationWithoutDataOpensTheAppAtItsStart() throws Exception {
        AppRun.startAs("pia@example.org", "secret1");
        PushDelivery.inFocus(false);

        // A null data object leaves the "a" key out of the custom JSON, because JSONObject.put
        // with a null value removes the key; the push then has neither a messageId nor a deeplink.
        receive(null, "Good sailing", "Winds are light today.");
        trayNotification("Good sailing").contentIntent.send();
        // The notification's intent opens OneSignal's receiving screen; starting it lets the open
        // handler run, and the next recorded start is the app's splash screen.
        AppRun.start(shadowOf(app).getNextStartedActivity());
        AppRun.settle(500);
        assertEquals(SplashscreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAGroupAlertOpensTheTripMapOnTheAlertedTrip() throws Exception {
        // Location permissions and high-accuracy location mode are granted so that track-only mode
        // can start a trip.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        AppRun.fix(53.27, -9.05);
        Activity home = AppRun.startAs("grace@example.org", "secret1");
        ((ViewGroup) home.findViewById(R.id.sailAndTrackModeContainer)).getChildAt(1).performClick();
        // The second child (index 1) of the sail-and-track container opens the tracking screen.
        Activity tracking = AppRun.next(home);
        Spinner activities = tracking.findViewById(R.id.activitySP);
        // Picks the second activity type, marks the user on board and starts track-only mode. The
        // trip reaches TripDAO asynchronously, so the test polls for it.
        activities.setSelection(1);
        tracking.findViewById(R.id.onBoardToggle).performClick();
        tracking.findViewById(R.id.startTrackOnlyModeBtn).performClick();
        AppRun.until(() -> TripDAO.getInstance(app).getPerformanceTrip() != null);
        // The test keeps the sailor's own trip id because the map intent must carry both this id
        // and the alerted trip's id, each in its own extra.
        String ownTrip = TripDAO.getInstance(app).getPerformanceTrip().getTripId();
        PushDelivery.inFocus(false);

        // The inAppMap deeplink, together with a tripId, sends the tap to the trip map rather than
        // the message centre.
        receive(new JSONObject().put("deeplink", "inAppMap").put("tripId", "trip-in-distress"), "Group alert", "A member of your group raised an alert.");
        Activity deeplinked = tap(trayNotification("Group alert"));
        assertEquals(PerformanceModeActivity.class, deeplinked.getClass());
        // The deeplinked PerformanceModeActivity then starts ActiveTripMapActivity. The test reads
        // that start from the activity's own queue.
        Intent map = shadowOf(deeplinked).getNextStartedActivity();
        assertEquals(ActiveTripMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(ownTrip, map.getStringExtra("TRIP_ID_EXTRA"));
        assertEquals("trip-in-distress", map.getStringExtra("EMERGENCY_ALERT_TRIP_ID_EXTRA"));
    }

    /** The notification with that title that OneSignal puts in the tray. */
    private Notification trayNotification(String title) {
        // Each poll scans every posted notification and keeps the last one whose title matches.
        // The one-element array lets the lambda write its result.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] found = new Notification[1];
        AppRun.until(() -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                // String.valueOf turns a missing title into "null", so equals never sees a null
                // content title.
                if (title.equals(String.valueOf(shadowOf(n).getContentTitle()))) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Taps a notification as the system does: its intent opens OneSignal's receiving screen, which
     * hands the open to the app's handler; returns the screen the handler starts.
     */
    private Activity tap(Notification notification) throws Exception {
        // The loop has no body; each getNextStartedActivity call removes one queued intent. After
        // the loop, the next start read comes from this tap alone.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what the app started before
        }
        // Robolectric records the started activity instead of launching it. AppRun.start brings up
        // OneSignal's screen, whose handler then starts the app screen that is polled for and
        // returned.
        notification.contentIntent.send();
        AppRun.start(shadowOf(app).getNextStartedActivity());
        AppRun.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return AppRun.start(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Returns the first shown AlertDialog that is still showing and has that exact title, or null.
     * The null lets the method serve as an AppRun.until condition.
     */
    private static AlertDialog dialogTitled(String title) {
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** A push as FCM hands it over, in OneSignal's format. */
    private void receive(JSONObject data, String title, String body) throws Exception {
        Bundle push = new Bundle();
        // Fields as FCM delivers them: a sender under "from", and a message id kept unique per
        // call by System.nanoTime.
        push.putString("from", "123456789");
        push.putString("google.message_id", "0:" + System.nanoTime());
        // The custom JSON holds a fresh random UUID under "i" on every call, so no two pushes
        // share that value. The caller's data goes under "a".
        push.putString("custom", new JSONObject().put("i", UUID.randomUUID().toString()).put("a", data).toString());
        push.putString("title", title);
        push.putString("alert", body);
        PushDelivery.receive(app, push);
    }
}
