package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.activity.EditTripPointActivity;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.activity.TripReviewActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.receivers.TimeElapsedReciever;
import ie.velvinor.safetrx.widget.SafeTrxMapLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TripEditJobTest {

    /**
     * The server is started once for the class and stopped in stopServer; the tests call
     * StandInServer.start() again later to reach its store.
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
        // Resetting first matters: device grants permissions, sets location and sends the battery
        // broadcast on the current Application, so it must follow the new process. The battery is
        // at 80 percent.
        TripRun.reset();
        TripRun.device(80);
    }

    /** Nothing of this test's app stays for the next one. */
    @After
    public void fresh() throws Exception {
        TripRun.reset();
    }

    @Test
    public void theNewEtaPeopleAndEndPointReachTheServerTheDatabaseAndTheTripScreen() throws Exception {
        TripInProgressActivity screen = TripRun.start("editor@example.org", "MOTORING");
        TripDAO dao = TripDAO.getInstance(screen);
        String tripId = dao.getActiveTrip().getTripId();
        Calendar newEta = Calendar.getInstance();
        newEta.setTime(dao.getActiveTrip().getEtaDate());
        // TripRun.start sets the ETA three hours ahead, so the new ETA lies about four and a half
        // hours ahead, well past the quarter-hour minimum tested below.
        newEta.add(Calendar.MINUTE, 90);

        AppRun.withText(screen.getWindow().getDecorView(), "Review trip").performClick();
        // The started intent is kept so the review screen's result can later be handed back to the
        // trip screen with the same intent.
        Intent reviewIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        TripReviewActivity review = (TripReviewActivity) AppRun.start(reviewIntent);
        // One press on the adult plus button turns the trip's two adults into three, the "3"
        // expected at the server and locally.
        review.findViewById(R.id.adultPlusBT).performClick();
        review.findViewById(R.id.txt_eta).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(newEta.get(Calendar.HOUR_OF_DAY), newEta.get(Calendar.MINUTE));
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // Lets the time picker's callback update the review screen before the next screen opens.
        AppRun.settle(100);

        // The end point moves by a long press on the map of the point screen.
        review.findViewById(R.id.endPointBT).performClick();
        // The point screen is started by hand from the recorded intent, so its result is delivered
        // to the review screen by hand after saving.
        Intent pointIntent = shadowOf(review).getNextStartedActivityForResult().intent;
        EditTripPointActivity point = (EditTripPointActivity) AppRun.start(pointIntent);
        SafeTrxMapLayout map = point.findViewById(R.id.safetrxMap);
        // The map arrives asynchronously; the long press needs it to exist.
        AppRun.until(() -> map.getGoogleMap() != null);
        // The new end point is 53.21, -9.40; as a double, -9.40 turns into "-9.4", the string
        // later checked for the local longitude.
        map.getGoogleMap().performMapLongClick(new LatLng(53.21, -9.40));
        AppRun.settle(100);
        AppRun.withText(point.getWindow().getDecorView(), point.getString(R.string.screen_save)).performClick();
        // Result code 1 is what the point screen sets on save; it is then passed to the review
        // screen together with the result intent.
        assertEquals(1, shadowOf(point).getResultCode());
        shadowOf(review).receiveResult(pointIntent, shadowOf(point).getResultCode(), shadowOf(point).getResultIntent());

        AppRun.withText(review.getWindow().getDecorView(), "Update trip").performClick();
        AppRun.until(review::isFinishing);
        // Result code 2 is the review screen's result after a successful update; it is replayed to
        // the trip screen further down.
        assertEquals(2, shadowOf(review).getResultCode());

        // The user has only this trip, so the first trip the store holds for the user is the
        // edited one.
        Trip atServer = StandInServer.start().store().trips(dao.getActiveTrip().getUserId()).get(0);
        assertEquals("3", atServer.getAdultSouls());
        assertEquals("53.21", atServer.getEndpoint().getLatitude());
        // ETAs are compared in whole minutes, because the picker sets only hour and minute and the
        // seconds differ.
        assertEquals(newEta.getTimeInMillis() / 60000, atServer.getEtaDate().getTime() / 60000);
        Trip local = dao.getActiveTrip();
        assertEquals(tripId, local.getTripId());
        assertEquals("3", local.getAdultSouls());
        assertEquals("-9.4", local.getEndpoint().getLongitude());
        assertEquals(newEta.getTimeInMillis() / 60000, local.getEtaDate().getTime() / 60000);
        // The ETA alarms follow: the first, a quarter of an hour before the new ETA.
        assertEquals(newEta.getTimeInMillis() / 60000 - 15, firstEtaAlarm(screen) / 60000);

        // Back on the trip screen the clock counts down to the new ETA.
        shadowOf(screen).receiveResult(reviewIntent, 2, null);
        TripRun.backToTripScreen();
        AppRun.settle(1100);
        // For example, 4 h 29 min shown gives 4 × 60 + 29 = 269 minutes; the delta of 1 allows for
        // a minute boundary passing between the screen's refresh and this line.
        long minutesLeft = (newEta.getTimeInMillis() - System.currentTimeMillis()) / 60000;
        long shown = Long.parseLong(AppRun.text(screen, R.id.etaHoursTV)) * 60 + Long.parseLong(AppRun.text(screen, R.id.etaMinutesTV));
        assertEquals(minutesLeft, shown, 1);
    }

    /**
     * The review screen must refuse an ETA under fifteen minutes ahead, keep itself open and send
     * nothing.
     */
    @Test
    public void anEtaLessThanAQuarterOfAnHourAheadIsRefusedAndNothingIsSent() throws Exception {
        TripInProgressActivity screen = TripRun.start("late@example.org", "MOTORING");
        Trip before = TripDAO.getInstance(screen).getActiveTrip();
        Calendar soon = Calendar.getInstance();
        // Five minutes ahead is under the quarter hour. The date is set too, so a time just past
        // midnight still lands on the right day.
        soon.add(Calendar.MINUTE, 5);

        AppRun.withText(screen.getWindow().getDecorView(), "Review trip").performClick();
        TripReviewActivity review = (TripReviewActivity) AppRun.start(shadowOf(screen).getNextStartedActivityForResult().intent);
        review.findViewById(R.id.txt_date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(soon.get(Calendar.YEAR), soon.get(Calendar.MONTH), soon.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(100);
        review.findViewById(R.id.txt_eta).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(100);
        AppRun.withText(review.getWindow().getDecorView(), "Update trip").performClick();
        // Gives the refusal dialog time to appear after the update press.
        AppRun.settle(300);

        assertEquals(review.getString(R.string.etaErrorMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The screen stays open, so no result went back to the trip screen.
        assertFalse(review.isFinishing());
        Trip atServer = StandInServer.start().store().trips(before.getUserId()).get(0);
        // The ETA is unchanged both at the server and in the local database.
        assertEquals(before.getEtaDate(), atServer.getEtaDate());
        assertEquals(before.getEtaDate(), TripDAO.getInstance(screen).getActiveTrip().getEtaDate());
    }

    /** The trigger time of the earliest ETA alarm set (the warning a quarter of an hour before). */
    private static long firstEtaAlarm(Activity activity) {
        // Goes through every scheduled alarm and keeps the earliest trigger time among those whose
        // pending intent targets TimeElapsedReciever. It returns Long.MAX_VALUE if there is none,
        // which makes the caller's assertion fail.
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        long first = Long.MAX_VALUE;
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (TimeElapsedReciever.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                first = Math.min(first, a.getTriggerAtMs());
            }
        }
        return first;
    }
}
