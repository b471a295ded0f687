package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.safetrx.activities.SafeTrxActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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

    @Test
    public void aNewUserAcceptsTheEulaLogsInAndReachesHome() {
        AppRun.register("lara@example.org", "Secret-1a");
        Activity eula = AppRun.follow(AppRun.start(AppRun.launcher()), 1500);
        AppRun.withText(eula.getWindow().getDecorView(), eula.getString(R.string.acceptBtnLabel)).performClick();
        Activity login = AppRun.follow(eula, 1500);
        assertEquals(LoginActivity.class, login.getClass());

        type(login, R.id.usernameET, "lara@example.org");
        type(login, R.id.passwordET, "Secret-1a");
        login.findViewById(R.id.loginBT).performClick();
        Activity home = AppRun.follow(login, 2000);
        System.out.println(home.getClass() + "\n" + AppRun.texts(home.getWindow().getDecorView()));
        assertEquals(SafeTrxActivity.class, home.getClass());
    }

    @Test
    public void theLoginScreenRefusesMissingAndWrongCredentialsAndLinksOut() {
        AppRun.register("mark@example.org", "Secret-1a");
        Activity login = AppRun.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity.class));
        type(login, R.id.usernameET, "mark@example.org");
        login.findViewById(R.id.loginBT).performClick();
        AppRun.settle(300);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("EMPTY: " + AppRun.texts(d.getWindow().getDecorView()));
        d.dismiss();
        type(login, R.id.passwordET, "wrong-one");
        login.findViewById(R.id.loginBT).performClick();
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
        AlertDialog w = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("WRONG: " + AppRun.texts(w.getWindow().getDecorView()));
        w.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.settle(300);
        System.out.println("CALL: " + login.findViewById(R.id.callForHelpButton).getVisibility());
        login.findViewById(R.id.txt_forgot).performClick();
        System.out.println("FORGOT: " + shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.registerBtn).performClick();
        System.out.println("REG: " + shadowOf(login).getNextStartedActivity() + " " + login.isFinishing());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
