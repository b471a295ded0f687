/*
 * Runs the app's login under Robolectric against the local server. One test covers a new user who
 * accepts the EULA, logs in and reaches home. The other covers how the login screen handles
 * missing, wrong and unreachable credentials, and where its links lead. The server is started once
 * for the class, and AppRun.newProcess runs before each test.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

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
        // The account is registered at the server first, so these credentials can succeed.
        AppRun.register("lara@example.org", "Secret-1a");
        // For a user who has not accepted it yet, the launcher leads to the EULA screen first.
        Activity eula = AppRun.follow(AppRun.start(AppRun.launcher()), 1500);
        AppRun.withText(eula.getWindow().getDecorView(), eula.getString(R.string.acceptBtnLabel)).performClick();
        Activity login = AppRun.reach(eula, LoginActivity.class);

        AppRun.type(login, R.id.usernameET, "lara@example.org");
        AppRun.type(login, R.id.passwordET, "Secret-1a");
        login.findViewById(R.id.loginBT).performClick();
        Activity home = AppRun.reach(login, SafeTrxActivity.class);

        // The login screen finishes itself once home is reached.
        assertTrue(login.isFinishing());
        AppPreferences prefs = AppPreferences.getInstance(home);
        // A successful login stores both the username and the password in the preferences.
        assertEquals("lara@example.org", prefs.getUsername());
        assertEquals("Secret-1a", prefs.getPassword());
    }

    @Test
    public void theLoginScreenRefusesMissingOrWrongCredentialsAndLinksOut() {
        AppRun.register("mark@example.org", "Secret-1a");
        // Opened directly rather than through the launcher, so the EULA step is skipped.
        Activity login = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        View callForHelp = login.findViewById(R.id.callForHelpButton);

        AppRun.type(login, R.id.usernameET, "mark@example.org");
        // With only a username typed, the app answers with the missingCredentials message.
        login.findViewById(R.id.loginBT).performClick();
        assertEquals(login.getString(R.string.missingCredentials), AppRun.awaitMessage());

        AppRun.type(login, R.id.passwordET, "Not-his-1");
        login.findViewById(R.id.loginBT).performClick();
        assertEquals(login.getString(R.string.credentialsIssue), AppRun.awaitMessage());
        // A wrong password alone leaves the emergency-call button hidden.
        assertEquals(View.GONE, callForHelp.getVisibility());

        // Without the server the failure leads to the emergency-call button.
        StandInServer.stop();
        // The finally block restarts the server even if the assertion fails, so the remaining
        // steps and the next tests still have it.
        try {
            login.findViewById(R.id.loginBT).performClick();
            assertEquals(login.getString(R.string.loginErrorMessage), AppRun.awaitMessage(DialogInterface.BUTTON_NEUTRAL));
        } finally {
            StandInServer.start();
        }
        assertEquals(View.VISIBLE, callForHelp.getVisibility());
        // None of the failed attempts stored a username.
        assertNull(AppPreferences.getInstance(login).getUsername());

        login.findViewById(R.id.txt_forgot).performClick();
        // Forgot password opens the forgotPasswordUrl resource with ACTION_VIEW.
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals(login.getString(R.string.forgotPasswordUrl), forgot.getDataString());

        // The register button opens RegisterNewAccountActivity and finishes the login screen.
        login.findViewById(R.id.registerBtn).performClick();
        assertEquals(RegisterNewAccountActivity.class, AppRun.next(login).getClass());
        assertTrue(login.isFinishing());
    }
}
