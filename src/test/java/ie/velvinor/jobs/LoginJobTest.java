package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.safetrx.activities.RegisterNewAccountActivity;
import ie.velvinor.safetrx.activities.SafeTrxActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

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
    public void aNewUserAcceptsTheEulaLogsInAndReachesHome() {
        AppRun.register("lara@example.org", "Secret-1a");
        Activity eula = AppRun.follow(AppRun.start(AppRun.launcher()), 1500);
        AppRun.withText(eula.getWindow().getDecorView(), eula.getString(R.string.acceptBtnLabel)).performClick();
        Activity login = reach(eula, LoginActivity.class);

        type(login, R.id.usernameET, "lara@example.org");
        type(login, R.id.passwordET, "Secret-1a");
        login.findViewById(R.id.loginBT).performClick();
        Activity home = reach(login, SafeTrxActivity.class);

        assertTrue(login.isFinishing());
        AppPreferences prefs = AppPreferences.getInstance(home);
        assertEquals("lara@example.org", prefs.getUsername());
        assertEquals("Secret-1a", prefs.getPassword());
    }

    @Test
    public void theLoginScreenRefusesMissingOrWrongCredentialsAndLinksOut() {
        AppRun.register("mark@example.org", "Secret-1a");
        Activity login = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        View callForHelp = login.findViewById(R.id.callForHelpButton);

        type(login, R.id.usernameET, "mark@example.org");
        login.findViewById(R.id.loginBT).performClick();
        assertEquals(login.getString(R.string.missingCredentials), awaitMessage(null));

        type(login, R.id.passwordET, "Not-his-1");
        login.findViewById(R.id.loginBT).performClick();
        assertEquals(login.getString(R.string.credentialsIssue), awaitMessage(null));
        assertEquals(View.GONE, callForHelp.getVisibility());

        // Without the server the failure leads to the emergency-call button.
        StandInServer.stop();
        try {
            login.findViewById(R.id.loginBT).performClick();
            assertEquals(login.getString(R.string.loginErrorMessage), awaitMessage(DialogInterface.BUTTON_NEUTRAL));
        } finally {
            StandInServer.start();
        }
        assertEquals(View.VISIBLE, callForHelp.getVisibility());
        assertNull(AppPreferences.getInstance(login).getUsername());

        login.findViewById(R.id.txt_forgot).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals(login.getString(R.string.forgotPasswordUrl), forgot.getDataString());

        login.findViewById(R.id.registerBtn).performClick();
        assertEquals(RegisterNewAccountActivity.class, AppRun.next(login).getClass());
        assertTrue(login.isFinishing());
    }

    /** The message of the dialog the app shows; the dialog is then closed with the given button, or dismissed. */
    private static String awaitMessage(Integer button) {
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = AppRun.texts(dialog.findViewById(android.R.id.message)).trim();
        if (button != null) {
            dialog.getButton(button).performClick();
        } else {
            dialog.dismiss();
        }
        ShadowLooper.idleMainLooper();
        return text;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Follows the screens the app starts until one of the given class shows. */
    private static Activity reach(Activity from, Class<? extends Activity> target) {
        Activity[] current = {from};
        AppRun.until(() -> {
            Activity started = AppRun.next(current[0]);
            if (started != null) {
                current[0] = started;
            }
            return target.isInstance(current[0]);
        });
        return current[0];
    }
}
