/*
 * Checks the emergency overlay, the panPan view, as opened from the home launch pad, the home
 * drawer, a long press on home, a running trip and the login screen, and what its buttons then do.
 * The tests read the titles the overlay picks for the current position. They confirm the dialog
 * through confirm and inspect the started intents through started and onlyCall. They then check
 * what reached the StandInServer store, either a reported emergency call or a trip ping carrying
 * call bits. Positions come from AppRun.fix. wait moves the main looper on in 20 ms steps so that
 * timers and frames run.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.repository.AppPreferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import safetrx.R;
import standin.StandInServer;

/** The emergency (pan-pan) call from the home screen, the drawer, a long press, a trip and the login screen. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyCallJobTest {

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
    public void aPhone() throws Exception {
        TripRun.reset(); // a fresh app process
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    @Test
    public void fromHomeOutsideATripWithoutLocationTheCallIsReportedToTheServerAndDialled() throws Exception {
        Activity home = AppRun.startAs("eimear@example.org", "secret1");
        // The count before the click is kept so the new report can be found by index, whatever
        // earlier tests left in the store that all tests share.
        int reported = StandInServer.start().store().emergencyCalls().size();
        home.findViewById(R.id.emergencyCallLaunchPadItem).performClick();
        AppRun.settle(200);
        assertEquals(View.VISIBLE, home.findViewById(R.id.panPan).getVisibility());
        // No position: the home country's defaults, which have no secondary number.
        assertEquals(app.getString(R.string.ie_default_emergencycall_title), AppRun.text(home, R.id.emerSubDesc));
        assertEquals(app.getString(R.string.ie_default_assistance_title), AppRun.text(home, R.id.assistSubDesc));
        assertEquals(View.GONE, home.findViewById(R.id.secondaryEmergencyBtn).getVisibility());

        home.findViewById(R.id.emergencyBtn).performClick();
        // The dialog's message must be the default set's call message, and confirm also presses
        // Call, which leads to both the report and the dial.
        assertEquals(app.getString(R.string.ie_default_emergencycall_message), confirm());

        // The condition is true only once the store holds more calls than before the click.
        AppRun.until(() -> StandInServer.start().store().emergencyCalls().size() > reported);
        // Gson turns the stored record into a JSON tree, so its fields are read by name.
        JsonObject call = new Gson().toJsonTree(StandInServer.start().store().emergencyCalls().get(reported)).getAsJsonObject();
        assertEquals("112", call.get("numberDialled").getAsString());
        assertEquals("EMERGENCY_SERVICE", call.get("type").getAsString());
        assertEquals(StandInServer.start().store().user("eimear@example.org").getUserId(), call.get("userId").getAsString());
        // The default set dials 112, so the ACTION_CALL intent carries tel:112.
        assertEquals("tel:112", onlyCall(started(home)).getDataString());
    }

    @Test
    public void fromTheDrawerWithAFixInIrishWatersTheZoneNumbersShowAndAssistanceTrackingStarts() throws Exception {
        // Location is granted in this test so the overlay can take the fix pushed below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = AppRun.startAs("fionn@example.org", "secret1");
        home.findViewById(R.id.emergencyCallNavOption).performClick();
        AppRun.settle(200);
        // This position lies in a zone of the home country, so that zone's titles replace the
        // defaults, and here they include a secondary number.
        AppRun.fix(53.27, -9.05, System.currentTimeMillis(), 0);
        // A short wait lets the fix reach the overlay before its text is read.
        wait(100);
        assertEquals(app.getString(R.string.ie_zone_1_emergencycall_title), AppRun.text(home, R.id.emerSubDesc));
        assertEquals(app.getString(R.string.ie_zone_1_secondary_emergencycall_title), AppRun.text(home, R.id.secondaryEmerSubDesc));

        home.findViewById(R.id.assistanceBtn).performClick();
        assertEquals(app.getString(R.string.ie_zone_1_assistance_message), confirm());
        List<Intent> started = started(home);
        // The list is oldest first, so index 0 is the first intent launched: the tracking screen
        // comes before the call.
        Intent tracking = started.get(0);
        assertEquals(PerformanceModeActivity.class.getName(), tracking.getComponent().getClassName());
        // The assistance tracking extra must be set to true; the default false would fail the
        // check.
        assertTrue(tracking.getBooleanExtra("safetrx.EXTRA_ASSISTANCE_TRACKING", false));
        // The assistance button dials the zone's assistance number, which comes from the same
        // string resources.
        assertEquals("tel:" + app.getString(R.string.ie_zone_1_assistance_number), onlyCall(started).getDataString());
    }

    @Test
    public void theNumbersFollowThePositionThroughTheZonesOfTheRoamingCountries() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = AppRun.startAs("grainne@example.org", "secret1");
        home.findViewById(R.id.emergencyCallLaunchPadItem).performClick();
        AppRun.settle(200);
        AppRun.fix(51.0, 1.5, System.currentTimeMillis(), 0); // the Strait of Dover: a UK zone from the string resources
        wait(100);
        assertEquals(app.getString(R.string.uk_zone_1_emergencycall_title), AppRun.text(home, R.id.emerSubDesc));
        // The UK zone's set has no secondary number, so that button stays gone.
        assertEquals(View.GONE, home.findViewById(R.id.secondaryEmergencyBtn).getVisibility());
        wait(31000); // the overlay asks for a fix every 30 s
        AppRun.fix(52.9, 4.0, System.currentTimeMillis(), 0); // off the Dutch coast: a feature of the raw knrm_zones GeoJSON (type 1)
        wait(100);
        assertEquals(app.getString(R.string.knrm_1_emergencycall_title), AppRun.text(home, R.id.emerSubDesc));
        // Another 31 s passes so the next timed request takes the mid-Atlantic fix.
        wait(31000);
        AppRun.fix(40.0, -30.0, System.currentTimeMillis(), 0); // mid-Atlantic: no zone, the home country's defaults
        wait(100);
        assertEquals(app.getString(R.string.ie_default_emergencycall_title), AppRun.text(home, R.id.emerSubDesc));
    }

    @Test
    public void aLongPressOnHomeGrowsTheDotAndOpensTheOverlayButLiftingEarlyDoesNot() throws Exception {
        Activity home = AppRun.startAs("hugh@example.org", "secret1");
        View container = home.findViewById(R.id.viewContainer);
        View dot = home.findViewById(R.id.panPanDot);
        // Frames come only as the clock moves on, so the growth can be watched while the finger is down.
        ShadowChoreographer.setPaused(true);

        touch(container, MotionEvent.ACTION_DOWN);
        // After 700 ms held, the dot is showing but the overlay is not yet open.
        wait(700);
        assertEquals(View.VISIBLE, dot.getVisibility());
        touch(container, MotionEvent.ACTION_UP);
        // Lifting early cancels the press: 1.5 s later the dot is gone and the overlay never
        // opened.
        wait(1500);
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.panPan).getVisibility());

        touch(container, MotionEvent.ACTION_DOWN);
        // Held for 2 s, the press completes: the overlay is open and the dot is hidden again.
        wait(2000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.panPan).getVisibility());
        assertEquals(View.GONE, dot.getVisibility());
        touch(container, MotionEvent.ACTION_UP);
        // No location permission is granted in this test, so the overlay shows the defaults.
        assertEquals(app.getString(R.string.ie_default_emergencycall_title), AppRun.text(home, R.id.emerSubDesc));
    }

    @Test
    public void duringATripTheCallSendsAPingWithTheCallBitsAndDials() throws Exception {
        TripRun.device(80);
        TripInProgressActivity trip = TripRun.start("iseult@example.org", "Sailing");
        // The trip id is read from the store so the pings recorded for it can be checked below.
        String tripId = StandInServer.start().store().trips(StandInServer.start().store().user("iseult@example.org").getUserId()).get(0).getTripId();
        trip.findViewById(R.id.callForHelpButton).performClick();
        AppRun.settle(200);
        assertEquals(View.VISIBLE, trip.findViewById(R.id.panPan).getVisibility());

        trip.findViewById(R.id.emergencyBtn).performClick();
        confirm();
        // A single ping must carry all three bits. (state & call) == call holds only when each one
        // is set. For example, a state with EMERGENCY_CALL and LAND_CALL but not ALERT_MODE loses
        // that bit in the AND, and the result differs from call.
        int call = PingStateDecorator.EMERGENCY_CALL | PingStateDecorator.LAND_CALL | PingStateDecorator.ALERT_MODE;
        // The check runs over every stored point, since other pings of the trip can sit before or
        // after the call ping.
        AppRun.until(() -> pingStates(tripId).stream().anyMatch(state -> (state & call) == call));
        assertEquals("tel:112", onlyCall(started(trip)).getDataString());
    }

    @Test
    public void onTheLoginScreenAfterAFailedLoginTheCallIsDialled() throws Exception {
        // The account is registered with one password while the preferences below hold another, so
        // the stored login fails.
        AppRun.register("jarlath@example.org", "right-one");
        AppPreferences prefs = AppPreferences.getInstance(app);
        Activity splash = AppRun.start(AppRun.launcher());
        prefs.setAcceptedEULA(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        prefs.setUsername("jarlath@example.org");
        prefs.setPassword("wrong-one");
        String failed = app.getString(R.string.loginErrorMessage);
        // Waits for a showing dialog whose message is the login error. String.valueOf turns a null
        // message into "null", so the equals call cannot throw.
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The neutral button leads on from the error to LoginActivity, which the cast checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        LoginActivity login = (LoginActivity) AppRun.follow(splash, 500);

        // Without location the screen asks for it, and goes on whatever the answer.
        login.findViewById(R.id.callForHelpButton).performClick();
        // The login screen asks for location with request code 1, and the denial is fed back with
        // that same code.
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestCode);
        // Calling onRequestPermissionsResult directly plays the user's answer, because Robolectric
        // shows no system prompt.
        login.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AppRun.settle(200);
        assertEquals(View.VISIBLE, login.findViewById(R.id.panPan).getVisibility());

        login.findViewById(R.id.emergencyBtn).performClick();
        confirm();
        assertEquals("tel:112", onlyCall(started(login)).getDataString());
    }

    /** Confirms the latest dialog (Call); returns its message. */
    private static String confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        CharSequence message = shadowOf(dialog).getMessage();
        // The message is read first, then Call is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling after the press lets the work the button starts run before the caller checks
        // its effects.
        AppRun.settle(300);
        // A dialog without a message gives null instead of throwing.
        return message == null ? null : message.toString();
    }

    /** What the activity started, oldest first. */
    private static List<Intent> started(Activity activity) {
        List<Intent> list = new ArrayList<>();
        Intent intent;
        // Each call takes an intent off the shadow, so a second call of started finds none left.
        // Adding each one at the front reverses the order in which they come back.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            list.add(0, intent);
        }
        return list;
    }

    /** The one call intent among the started ones, checked for the telecom package. */
    private static Intent onlyCall(List<Intent> started) {
        Intent call = null;
        for (Intent intent : started) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) {
                // A second ACTION_CALL would find call already set and fail here, so exactly one
                // call intent is accepted.
                assertEquals(null, call);
                call = intent;
            }
        }
        assertNotNull(call);
        // The intent must name the telecom package explicitly instead of leaving the choice of
        // dialler open.
        assertEquals("com.android.server.telecom", call.getPackage());
        return call;
    }

    private static List<Integer> pingStates(String tripId) {
        List<Integer> states = new ArrayList<>();
        for (TripPoint p : StandInServer.start().store().points(tripId)) {
            // Only the state bits of each point are kept, in the store's order.
            states.add(p.getPingState());
        }
        return states;
    }

    /** A finger at a free spot of the view (its padding), going down or up. */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now. The point (3, 3) sits in the padding, and
        // metaState 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, 3, 3, 0);
        view.dispatchTouchEvent(event);
        // Recycling after dispatch returns the event to MotionEvent's pool.
        event.recycle();
    }

    /** Moves the main looper's clock on by this much, a frame at a time, running what falls due. */
    private static void wait(int millis) {
        // The wait runs in steps of 20 ms, so a total that is not a multiple of 20 is rounded up.
        // For example, wait(30) runs i = 0 and i = 20, which idles 40 ms.
        for (int i = 0; i < millis; i += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
