package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.AbstractTripModePresenter;
import ie.velvinor.delphinus.activity.TripCreationActivity;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.receivers.TripExistanceChecker;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.safetrx.activities.ManageVesselsWebActivity;
import ie.velvinor.safetrx.activities.SafeTrxActivity;
import ie.velvinor.safetrx.widget.SafeTrxMapLayout;

import java.util.Calendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import safetrx.R;
import standin.StandInServer;

/** A sail plan made on TripCreationActivity's pages, and the trip it starts. */
@RunWith(RobolectricTestRunner.class)
public class SailPlanJobTest {

    /**
     * Positions of pages in the trip creation flipper, compared with getDisplayedChild to tell
     * which page a refusal left showing.
     */
    private static final int DETAILS = 0;
    private static final int CONTACTS = 1;
    private static final int START_POINT = 2;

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
    public void deviceWithAFix() {
        // Every permission the app may ask for is granted up front, so no permission prompt stops
        // a page.
        app = RuntimeEnvironment.getApplication();
        // a user who has granted what the app asks for
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.POST_NOTIFICATIONS);
        AppRun.fix(53.27, -9.05, System.currentTimeMillis(), 0);
    }

    @Test
    public void aSailorPlansATripFromHomeAndSetsSail() throws Exception {
        // A vessel and an active emergency contact are in place before the plan opens, so no page
        // refuses to continue.
        TripCreationActivity plan = openSailPlan(withVesselAndContact(newUser("aoife@example.org"), true));

        // One tap on the adult plus button; the confirmation page and the server trip then show 2
        // adults.
        plan.findViewById(R.id.adultPlusBT).performClick();
        next(plan);
        assertTrue(AppRun.texts(flipper(plan)).contains("Maeve"));
        next(plan);
        // The start point, waypoint and end point are set in turn by a long press on each page's
        // map. Their latitudes (53.28, 53.30 and 53.32) are checked later on the server's trip.
        longPress(plan, 53.28, -9.06);
        next(plan);
        longPress(plan, 53.30, -9.10);
        next(plan);
        longPress(plan, 53.32, -9.12);
        next(plan);
        // the checklist of the vessel's type, from the server
        AppRun.until(() -> plan.findViewById(R.id.checklistItemToggle) != null && plan.findViewById(R.id.checklistItemToggle).isShown());
        assertTrue(AppRun.texts(flipper(plan)).contains("Reefing lines rove"));
        plan.findViewById(R.id.checklistItemToggle).performClick();
        plan.findViewById(R.id.saveAndContinueBtn).performClick();
        AppRun.settle(300);
        assertEquals("Saoirse", AppRun.text(plan, R.id.txt_vesselName));
        assertEquals("Sailing", AppRun.text(plan, R.id.txt_tripType));
        assertEquals("2", AppRun.text(plan, R.id.txt_adultCount));

        // Setting sail passes the disclaimer and ends on TripInProgressActivity, which shows the
        // vessel name.
        setSail(plan);
        Activity running = awaitStarted(plan, TripInProgressActivity.class);
        assertTrue(AppRun.texts(running.getWindow().getDecorView()).contains("Saoirse"));

        String userId = DelphinusApplication.getInstance(app).getUser().getUserId();
        // The server holds exactly one trip for the user, and it is active. The coordinates arrive
        // as strings and are parsed before they are compared with a 1e-9 tolerance.
        List<Trip> atServer = StandInServer.start().store().trips(userId);
        assertEquals(1, atServer.size());
        Trip trip = atServer.get(0);
        assertEquals("active", trip.getStatus());
        assertEquals("Saoirse", trip.getVesselName());
        assertEquals("2", trip.getAdultSouls());
        assertEquals(53.28, Double.parseDouble(trip.getStartPoint().getLatitude()), 1e-9);
        assertEquals(53.30, Double.parseDouble(trip.getWaypoint().getLatitude()), 1e-9);
        assertEquals(53.32, Double.parseDouble(trip.getEndpoint().getLatitude()), 1e-9);
        assertEquals(trip.getTripId(), TripDAO.getInstance(app).getActiveTrip().getTripId());

        // Setting sail also starts TrackTripService and schedules a repeating alarm aimed at
        // TripExistanceChecker for this user, with an interval of 5 × 60 × 1000 = 300000 ms.
        assertEquals(TrackTripService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm checker = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Intent check = shadowOf(checker.operation).getSavedIntent();
        assertEquals(TripExistanceChecker.class.getName(), check.getComponent().getClassName());
        assertEquals(userId, check.getStringExtra("user_id"));
        assertEquals(5 * 60 * 1000, checker.getIntervalMs());
    }

    @Test
    public void aSailPlanIsRefusedUntilThereIsAVesselALaterEtaAContactAndAConnection() throws Exception {
        // The first part uses a user with no vessel; the plan screen then starts the vessel form
        // for a result under the ADD_VESSEL request code.
        Activity home = newUser("brendan@example.org");
        // without a vessel the plan sends the user to the vessel form first
        ((ViewGroup) home.findViewById(R.id.sailAndTrackModeContainer)).getChildAt(0).performClick();
        awaitStarted(home, TripCreationActivity.class);
        ShadowActivity.IntentForResult[] form = new ShadowActivity.IntentForResult[1];
        // Each poll keeps the last intent taken from the queue and stops only once it names the
        // vessel form.
        AppRun.until(() -> (form[0] = shadowOf(home).getNextStartedActivityForResult()) != null
                && form[0].intent.getComponent().getClassName().equals(ManageVesselsWebActivity.class.getName()));
        assertEquals(AbstractTripModePresenter.ADD_VESSEL, form[0].requestCode);

        // The vessel is added, but the contact is saved inactive, so the contacts page refuses
        // until the contact is switched on.
        TripCreationActivity plan = openSailPlan(withVesselAndContact(home, false));

        // An ETA of now is refused with etaErrorMessage and the details page stays. An ETA 2 hours
        // later is accepted.
        pickEta(plan, Calendar.getInstance());
        next(plan);
        assertEquals(plan.getString(R.string.etaErrorMessage), shownMessage());
        assertEquals(DETAILS, flipper(plan).getDisplayedChild());

        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        pickEta(plan, later);
        next(plan);
        assertEquals(CONTACTS, flipper(plan).getDisplayedChild());
        next(plan);
        assertEquals(plan.getString(R.string.emergencyContactInstructionMessage), shownMessage());
        assertEquals(CONTACTS, flipper(plan).getDisplayedChild());

        // Switching the contact on updates the user asynchronously, so the test waits until the
        // user has a valid emergency contact before pressing Next.
        plan.findViewById(R.id.isActiveToggle).performClick();
        AppRun.until(() -> DelphinusApplication.getInstance(app).getUser().hasValidEmergencyContact());
        AppRun.settle(300);
        next(plan);
        assertEquals(START_POINT, flipper(plan).getDisplayedChild());
        toConfirmation(plan);

        ConnectivityManager cm = (ConnectivityManager) plan.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the set-sail tap below is expected to show the connection
        // message, not the disclaimer that setSail expects, so the tap is made directly.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((ViewGroup) plan.findViewById(R.id.set_sail_container)).getChildAt(1).performClick();
        AppRun.settle(300);
        assertEquals(plan.getString(R.string.dataConnectionRequiredToStartTripMessage), shownMessage());
        // The refused start leaves no trip at the server and no active trip in TripDAO.
        assertTrue(StandInServer.start().store().trips(DelphinusApplication.getInstance(app).getUser().getUserId()).isEmpty());
        assertNull(TripDAO.getInstance(app).getActiveTrip());
    }

    @Test
    public void aTripStillOpenAtTheServerIsEndedWhenTheSailorChoosesSo() throws Exception {
        Activity home = withVesselAndContact(newUser("ciara@example.org"), true);
        // a trip opened elsewhere (another device) after this one started up
        User user = DelphinusApplication.getInstance(app).getUser();
        // A trip is opened at the server through ServiceClient after the app is already running,
        // so the app learns of it only when it sets sail.
        Trip elsewhere = new Trip();
        elsewhere.setUserId(user.getUserId());
        elsewhere.setVesselName("Saoirse");
        elsewhere.setStartDateTime(DateTimeFormatter.formatNow());
        String openTripId = ServiceClient.getInstance(app).createTrip(elsewhere).getTripId();

        TripCreationActivity plan = openSailPlan(home);
        // Two Next taps move from details through contacts to the start point page, where
        // toConfirmation takes over.
        next(plan);
        next(plan);
        toConfirmation(plan);

        setSail(plan);
        // Choosing the negative button leaves the other trip open (closedBy is null), and the
        // server still holds only that one trip.
        AlertDialog conflict = awaitDialog(R.string.activeTripErrorMessage);
        conflict.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle(300);
        assertEquals(1, StandInServer.start().store().trips(user.getUserId()).size());
        assertNull(StandInServer.start().store().closedBy(openTripId));

        // Choosing the positive button closes the open trip, with "MEMBER" recorded as the closer.
        // It then creates a second trip, which is active and is the one TripDAO holds; index 1 is
        // the trip made last.
        setSail(plan);
        awaitDialog(R.string.activeTripErrorMessage).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStarted(plan, TripInProgressActivity.class);
        assertEquals("MEMBER", StandInServer.start().store().closedBy(openTripId));
        List<Trip> atServer = StandInServer.start().store().trips(user.getUserId());
        assertEquals(2, atServer.size());
        assertEquals("active", atServer.get(1).getStatus());
        assertEquals(atServer.get(1).getTripId(), TripDAO.getInstance(app).getActiveTrip().getTripId());
    }

    // ---------------------------------------------------------------- as the user does it

    /** A new user at the home screen, the welcome message read. */
    private static Activity newUser(String email) throws Exception {
        // The welcome message a new user sees on the home screen is dismissed here, so later taps
        // reach the home screen.
        Activity home = AppRun.reach(AppRun.startAs(email, "secret1"), SafeTrxActivity.class);
        continueWelcome();
        return home;
    }

    /**
     * Gives the user a vessel and an emergency contact (saved at the server through the app's own
     * ServiceClient, as the vessel and contact screens do), then starts the app afresh so that it
     * logs in with them; returns the new home screen.
     */
    private Activity withVesselAndContact(Activity oldHome, boolean contactActive) throws Exception {
        User user = DelphinusApplication.getInstance(app).getUser();
        ServiceClient client = ServiceClient.getInstance(app);
        Vessel vessel = new Vessel();
        vessel.setName("Saoirse");
        vessel.setType("SAIL_WITH_ENGINE");
        // The vessel's type decides which checklist the plan shows later; the contact's active
        // flag decides whether the contacts page lets the user through.
        client.addVessel(user, vessel, null);
        Ice ice = new Ice();
        ice.setName("Maeve");
        ice.setPhone("+353861234567");
        ice.setActive(contactActive);
        client.addIce(user.getUserId(), ice);
        // screens the old session asked for are left behind
        while (shadowOf(oldHome).getNextStartedActivity() != null) {
            AppRun.settle(10);
        }
        return AppRun.reach(AppRun.start(AppRun.launcher()), SafeTrxActivity.class);
    }

    /** Taps the sail plan tile on the home screen. */
    private static TripCreationActivity openSailPlan(Activity home) {
        ((ViewGroup) home.findViewById(R.id.sailAndTrackModeContainer)).getChildAt(0).performClick();
        // Fails if the same tap started a second TripCreationActivity. It then waits until the
        // details page shows with Next enabled and an ETA time filled in.
        TripCreationActivity plan = (TripCreationActivity) awaitStarted(home, TripCreationActivity.class);
        for (Intent again; (again = shadowOf(home).getNextStartedActivity()) != null; ) {
            assertNotEquals("one sail plan a tap", TripCreationActivity.class.getName(), again.getComponent().getClassName());
        }
        AppRun.until(() -> plan.findViewById(R.id.nextButton).isEnabled() && flipper(plan).getDisplayedChild() == DETAILS
                && ((TextView) plan.findViewById(R.id.etaTimeTV)).length() > 0);
        return plan;
    }

    /** Taps Continue on the welcome message, as a new user does once. */
    private static void continueWelcome() {
        // Taps Continue on every showing dialog that has a continueBtn, which is how the welcome
        // message is identified.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.continueBtn) != null) {
                dialog.findViewById(R.id.continueBtn).performClick();
            }
        }
        AppRun.settle(100);
    }

    private static ViewFlipper flipper(Activity plan) {
        return plan.findViewById(R.id.tripCreationFlipper);
    }

    /** Taps Next once the page has settled. */
    private static void next(Activity plan) {
        View next = plan.findViewById(R.id.nextButton);
        // Next may be disabled while a page loads, so the tap waits for it to be enabled, then
        // settles for 300 so the page change completes.
        AppRun.until(next::isEnabled);
        next.performClick();
        AppRun.settle(300);
    }

    /**
     * Long-clicks the page's GoogleMap at the given coordinates, as a user sets a point, then
     * settles for 200.
     */
    private static void longPress(Activity plan, double latitude, double longitude) {
        ((SafeTrxMapLayout) plan.findViewById(R.id.safetrxMap)).getGoogleMap().performMapLongClick(new LatLng(latitude, longitude));
        AppRun.settle(200);
    }

    /** From the start point page, keeping the points the map gives, past the checklist. */
    private static void toConfirmation(Activity plan) {
        // Three Next taps accept the start, waypoint and end points as the map gives them. The
        // checklist is then skipped, and the method waits for the set-sail container.
        next(plan);
        next(plan);
        next(plan);
        // the vessel's checklist, skipped
        AppRun.until(() -> plan.findViewById(R.id.skip).isShown());
        plan.findViewById(R.id.skip).performClick();
        AppRun.until(() -> plan.findViewById(R.id.set_sail_container).isShown());
    }

    /** Sets the ETA's date and then its time with the screen's pickers. */
    private static void pickEta(Activity plan, Calendar when) {
        plan.findViewById(R.id.etaDateTV).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH counts from 0, as DatePickerDialog.updateDate expects, so the month goes
        // through unchanged.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        plan.findViewById(R.id.etaTimeTV).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(100);
    }

    /** Set sail, then OK on the disclaimer. */
    private static void setSail(Activity plan) {
        ((ViewGroup) plan.findViewById(R.id.set_sail_container)).getChildAt(1).performClick();
        // The disclaimer must be the latest alert and carry the disclaimer title before its
        // positive button is tapped.
        AppRun.settle(200);
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(plan.getString(R.string.disclaimer), shadowOf(disclaimer).getTitle().toString());
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest alert is still showing, so a message from an earlier step cannot
        // pass for a new one.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static AlertDialog awaitDialog(int message) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        // The message resource is resolved once; the test then polls until the latest alert is
        // showing with that exact text.
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(shownMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The activity of that class that from started, created and resumed; others started meanwhile are passed over. */
    private static Activity awaitStarted(Activity from, Class<? extends Activity> cls) {
        return AppRun.start(awaitIntent(from, cls));
    }

    /** The next intent that starts an activity of that class; others started meanwhile are passed over. */
    private static Intent awaitIntent(Activity from, Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        AppRun.until(() -> {
            // Each poll removes intents from the queue until one names the class. Non-matching
            // intents are dropped for good, and once a match is found, later starts stay queued
            // for other checks.
            for (Intent intent; found[0] == null && (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
