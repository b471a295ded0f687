/*
 * Robolectric tests of what happens when the app is launched from its launcher intent. They cover
 * the EULA on a first run, automatic login for a stored user, and the failure path for a wrong
 * stored password. One StandInServer runs for the whole class, and AppRun.newProcess starts a new
 * app process before each test. Each test follows the chain of activities with AppRun.follow and
 * checks which screen class it lands on.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.activity.EULAActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.safetrx.activities.SafeTrxActivity;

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
public class StartupJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void newProcess() {
        AppRun.newProcess();
    }

    @Test
    public void firstRunShowsTheEulaAndAcceptingItWithoutCredentialsLeadsToLogin() {
        // With a new process and nothing stored, the launch is expected to end on the EULA screen.
        Activity eula = AppRun.follow(AppRun.start(AppRun.launcher()), 1500);
        assertEquals(EULAActivity.class, eula.getClass());

        AppRun.withText(eula.getWindow().getDecorView(), eula.getString(R.string.acceptBtnLabel)).performClick();
        Activity login = AppRun.follow(eula, 1500);
        assertEquals(LoginActivity.class, login.getClass());
        // Acceptance is stored in AppPreferences as well, read here through the application
        // context.
        assertTrue(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).hasAcceptedEULA());
    }

    @Test
    public void returningUserLogsInByItselfAndReachesHome() throws Exception {
        // AppRun.startAs hands back the home screen; the stored username shows that the login used
        // these credentials.
        Activity home = AppRun.startAs("anne@example.org", "secret1");
        assertEquals(SafeTrxActivity.class, home.getClass());
        assertEquals("anne@example.org", AppPreferences.getInstance(home).getUsername());
    }

    @Test
    public void aWrongStoredPasswordShowsTheFailureAndLeadsToLogin() throws Exception {
        // The account exists at the server with one password, while the preferences set below hold
        // a different one.
        AppRun.register("brian@example.org", "right-one");
        Context app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = AppPreferences.getInstance(app);
        // The EULA is marked accepted for the installed versionCode, read from the package
        // manager. The launch should then pass the EULA screen and try the stored credentials.
        prefs.setAcceptedEULA(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        prefs.setUsername("brian@example.org");
        prefs.setPassword("wrong-one");
        Activity splash = AppRun.start(AppRun.launcher());

        String failure = splash.getString(R.string.loginErrorMessage);
        // Waits for a dialog whose message is the login error. The null check comes first because
        // no dialog exists at the start, and any other dialog is ignored until this one appears.
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failure.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissing with the neutral button should send the user on to the login screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(LoginActivity.class, AppRun.follow(splash, 500).getClass());
    }
}
