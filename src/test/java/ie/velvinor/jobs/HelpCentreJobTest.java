/*
 * Covers the help centre and the support form, each test in a fresh process. helpCentre signs a
 * user in and starts the help centre by its intent, and supportForm goes on from there to the
 * contact form. The tests walk questions and headings with back navigation, then check the email
 * intent the form builds and the thank-you dialog after it returns. A last test checks that
 * invalid input is refused with its reasons and starts nothing.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import ie.velvinor.AppRun;
import ie.velvinor.safetrx.activities.CustSupportFormActivity;
import ie.velvinor.safetrx.activities.HelpCentreActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HelpCentreJobTest {

    @BeforeClass
    public static void startServer() {
        // The server runs for the whole class, so each fresh process can still sign in against it.
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * A fresh install: the app's singletons (database, preferences, user, server client) and the
     * local broadcast manager, with the receivers of earlier tests' screens, outlive a test in the
     * same JVM, so they are dropped before each one.
     */
    @Before
    public void freshInstall() {
        AppRun.newProcess();
    }

    @Test
    public void theHelpCentreAnswersTopQuestionsAndThoseUnderEachHeading() throws Exception {
        Activity help = helpCentre("hugh@example.org");
        ListView list = help.findViewById(R.id.helpCentreListView);
        View answer = help.findViewById(R.id.helpCentreContainer);
        // The first level lists six top questions; touching row 1 swaps the list for the answer
        // panel, and back swaps them again without leaving the screen.
        assertEquals("What is a sail plan?", AppRun.rowTexts(list, R.id.rowName).get(0));
        assertEquals(6, AppRun.rowTexts(list, R.id.rowName).size());

        AppRun.touchRow(list, 1);
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("How do I end my trip?", AppRun.text(help, R.id.helpCentreTextViewQuestion));
        assertEquals("Open the trip in progress screen and tap End trip.", AppRun.text(help, R.id.helpCentreTextViewAnswer));
        help.onBackPressed();
        assertEquals(View.GONE, answer.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());

        // More FAQs replaces the top questions with headings, and touching heading 3 lists that
        // heading's two questions.
        AppRun.withText(help.getWindow().getDecorView(), "More FAQs").performClick();
        assertEquals("Install and setup", AppRun.rowTexts(list, R.id.rowName).get(0));
        AppRun.touchRow(list, 3);
        assertEquals(Arrays.asList("How do I start a sail plan?", "Can I change my ETA?"), AppRun.rowTexts(list, R.id.rowName));
        AppRun.touchRow(list, 1);
        assertEquals("Can I change my ETA?", AppRun.text(help, R.id.helpCentreTextViewQuestion));
        assertEquals("Yes. Open the trip in progress and tap Edit.", AppRun.text(help, R.id.helpCentreTextViewAnswer));

        // Back steps out one level at a time: answer, heading questions, headings, then top
        // questions with the button container shown; one more back finishes the activity.
        help.onBackPressed();
        assertEquals(Arrays.asList("How do I start a sail plan?", "Can I change my ETA?"), AppRun.rowTexts(list, R.id.rowName));
        help.onBackPressed();
        assertEquals("Install and setup", AppRun.rowTexts(list, R.id.rowName).get(0));
        help.onBackPressed();
        assertEquals("What is a sail plan?", AppRun.rowTexts(list, R.id.rowName).get(0));
        assertEquals(View.VISIBLE, help.findViewById(R.id.buttonContainer).getVisibility());
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void theSupportFormEmailsSupportWithTheUsersDetailsAndThanksThem() throws Exception {
        Activity form = supportForm("hanna@example.org");
        // The form arrives filled in with the signed-in account's email, name and phone.
        assertEquals("hanna@example.org", AppRun.text(form, R.id.email));
        assertEquals("Test Sailor", AppRun.text(form, R.id.name));
        assertEquals("+353871234567", AppRun.text(form, R.id.phoneNumber));
        ((Spinner) form.findViewById(R.id.supportQuestionSpinner)).setSelection(2);
        ((EditText) form.findViewById(R.id.message)).setText("My trip did not start at 100% battery.");

        AppRun.withText(form.getWindow().getDecorView(), "Send email").performClick();
        // Sending starts a chooser for a result, wrapping an ACTION_SEND email; spinner position 2
        // appears in the body as its question label.
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("SafeTrx support request", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Name: Test Sailor\nEmail: hanna@example.org\nPhone: +353871234567\n"));
        assertTrue(body, body.endsWith("\nQuestion: Trips and tracking\nMessage: My trip did not start at 100% battery."));

        // Back from the mail app, sent or not.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, null);
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thank you. We will reply by email.", shadowOf(thanks).getMessage().toString());
        // The positive button finishes the form once the main looper has run the work it queued.
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(form.isFinishing());
    }

    @Test
    public void aFormWithoutANameOrWithABadEmailIsRefusedWithTheReasons() throws Exception {
        Activity form = supportForm("ian@example.org");
        ((EditText) form.findViewById(R.id.name)).setText("");
        ((EditText) form.findViewById(R.id.email)).setText("ian.example.org");

        AppRun.withText(form.getWindow().getDecorView(), "Send email").performClick();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // Both reasons appear in one dialog, one per line; the email field carries its own error,
        // and no activity is started.
        assertEquals("Name is required\nEmail is not valid", shadowOf(refusal).getMessage().toString());
        assertEquals("Email is not valid", String.valueOf(((EditText) form.findViewById(R.id.email)).getError()));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /**
     * Nothing in the app starts the help centre, so it opens from its intent, as Android would,
     * for a user who has logged in.
     */
    private static Activity helpCentre(String email) throws Exception {
        // The user signs in first, so the help centre opens for a logged-in user; the intent is
        // built on the Robolectric application.
        AppRun.startAs(email, "secret1");
        Activity help = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), HelpCentreActivity.class));
        assertEquals(HelpCentreActivity.class, help.getClass());
        return help;
    }

    private static Activity supportForm(String email) throws Exception {
        Activity help = helpCentre(email);
        AppRun.withText(help.getWindow().getDecorView(), "Contact support").performClick();
        // Contact support opens the form as the next started activity.
        Activity form = AppRun.next(help);
        assertEquals(CustSupportFormActivity.class, form.getClass());
        return form;
    }
}
