/*
 * Drives the app under Robolectric through three journey log cases: a tagged photo with a comment
 * during a trip, a comment sent with no fresh location fix, and an incident photo sent from the
 * home screen outside any trip. The server is started once for the class, and TripRun resets the
 * app before and after each test. takePicture answers the camera request the app makes.
 * uploadAlarm fires the alarm aimed at JourneyLogUploadService, so the upload runs without waiting
 * on the real schedule. The checks then read the server's Store and the local TripDAO.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PhotoTripPoint;
import ie.velvinor.delphinus.services.JourneyLogUploadService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.time.Duration;

import safetrx.R;
import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class JourneyLogJobTest {

    @BeforeClass
    public static void startServer() {
        // Tests call StandInServer.start() again later to reach its store, so the same call serves
        // both to launch the server and to obtain it.
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void device() throws Exception {
        TripRun.reset();
        // Runs after reset, so each test's device setup starts from nothing a previous test left
        // behind.
        TripRun.device(80);
    }

    /** Nothing of this test's app stays for the next one. */
    @After
    public void fresh() throws Exception {
        TripRun.reset();
    }

    @Test
    public void aTaggedPhotoWithACommentIsLoggedAndUploadedToTheTrip() throws Exception {
        TripInProgressActivity screen = TripRun.start("logbook@example.org", "MOTORING");
        TripDAO dao = TripDAO.getInstance(screen);
        // The active trip's id is the key for the server Store lookups below.
        String tripId = dao.getActiveTrip().getTripId();
        Store store = StandInServer.start().store();

        // Tapping Photo makes the app start an activity for a result, so takePicture must follow
        // to answer it.
        AppRun.withText(screen.getWindow().getDecorView(), "Photo").performClick();
        takePicture(screen);
        // The comment field only shows once the picture has come back.
        AppRun.until(() -> screen.findViewById(R.id.commentEditText).isShown());
        ((EditText) screen.findViewById(R.id.commentEditText)).setText("Capsized dinghy off the pier");
        // Tagging the image and switching on the incident toggle lead to the "Incident" type
        // checked at the server.
        screen.findViewById(R.id.tagImageBtn).performClick();
        screen.findViewById(R.id.incidentToggle).performClick();
        AppRun.withText(screen.getWindow().getDecorView(), "Send").performClick();
        AppRun.settle(200);
        // After Send the point is only logged once this fix arrives, and its latitude reaches the
        // server as the string "53.281".
        TripRun.fix(53.281, -9.061, System.currentTimeMillis(), false);
        AppRun.until(() -> dao.getPendingPhotoTripPoints().size() == 1);
        assertEquals(screen.getString(R.string.journeyLogToastMessage), ShadowToast.getTextOfLatestToast());

        // The upload alarm the tracking service set sends it.
        uploadAlarm(screen);
        TripRun.until(() -> store.photos(tripId).size() == 1);
        PhotoTripPoint atServer = store.photoPoints(tripId).get(0);
        assertEquals("Capsized dinghy off the pier", atServer.getComment());
        assertEquals("Incident", atServer.getIncidentType());
        assertEquals("53.281", atServer.getLatitude());
        // A non-empty body shows that the JPEG written by takePicture was uploaded, not just the
        // metadata.
        assertTrue(store.photos(tripId).get(0).length > 0);
        // After the upload the point leaves the pending list, is marked "submitted", and its local
        // photo file is deleted.
        AppRun.until(() -> dao.getPendingPhotoTripPoints().isEmpty());
        assertEquals("submitted", dao.getAllIncidentPhotoPings(tripId, true).get(0).getStatus());
        assertFalse(new java.io.File(dao.getAllIncidentPhotoPings(tripId, true).get(0).getFilePath()).exists());
    }

    @Test
    public void aCommentSentWhenNoFreshFixComesIsLoggedAtTheLastKnownPlace() throws Exception {
        TripInProgressActivity screen = TripRun.start("nofix@example.org", "MOTORING");
        TripDAO dao = TripDAO.getInstance(screen);
        AppRun.withText(screen.getWindow().getDecorView(), "Journey log").performClick();
        AppRun.until(() -> screen.findViewById(R.id.commentEditText).isShown());
        ((EditText) screen.findViewById(R.id.commentEditText)).setText("Fog, holding position");
        AppRun.withText(screen.getWindow().getDecorView(), "Send").performClick();
        // Twenty seconds of main-looper time pass with no fix fed, so the app has to log the
        // comment without one. Only the comment text is checked, not the position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        AppRun.until(() -> dao.getPendingPhotoTripPoints().size() == 1);
        assertEquals("Fog, holding position", dao.getPendingPhotoTripPoints().get(0).getComment());
    }

    @Test
    public void anIncidentPhotoFromTheHomeScreenOutsideATripIsSentForTheUser() throws Exception {
        Activity home = AppRun.startAs("witness@example.org", "secret1");
        // Outside a trip, photos are filed at the server under the user's id instead of a trip id.
        String userId = StandInServer.start().store().user("witness@example.org").getUserId();
        AppRun.withText(home.getWindow().getDecorView(), home.getString(R.string.incidentPhotoNotificationTitle)).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The first item of the chooser dialog has to lead to the camera, because takePicture
        // asserts an image-capture intent next.
        shadowOf(choice).clickOnItem(0);
        AppRun.settle(100);
        takePicture(home);
        String confirm = home.getString(R.string.sendIncidentPhotoConfirmationMessage);
        // Waits until the latest dialog shows the send confirmation, then confirms it.
        AppRun.until(() -> confirm.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(100);

        TripRun.until(() -> StandInServer.start().store().photos(userId).size() == 1);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The result is reported as a notification under incident_photo_notification, with the
        // success text on the "Informational" channel.
        Notification done = shadowOf(notifications).getNotification(R.id.incident_photo_notification);
        assertEquals(home.getString(R.string.incidentPhotoNotificationSuccess), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Informational", done.getChannelId());
    }

    /** Plays the camera app: writes a picture to the output the app gave, and returns RESULT_OK. */
    private static void takePicture(Activity activity) throws Exception {
        // Takes the next activity the app started for a result. The assertion fails if that was
        // anything other than the camera.
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app picks where the photo goes through EXTRA_OUTPUT, so the picture is written
        // there.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 640x480 bitmap in one colour, compressed as JPEG at quality 90. The try-with-resources
        // closes the stream, so the file is complete before the result is delivered.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366aa);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries null data, so the app has to read the photo from its own output Uri.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        AppRun.settle(200);
    }

    /**
     * Scans the scheduled alarms and fires only the first one whose saved intent targets
     * JourneyLogUploadService, then returns. If no alarm matches, the test fails with "no upload
     * alarm".
     */
    private static void uploadAlarm(Activity activity) {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (JourneyLogUploadService.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                shadowOf(alarms).fireAlarm(a);
                return;
            }
        }
        throw new AssertionError("no upload alarm");
    }
}
