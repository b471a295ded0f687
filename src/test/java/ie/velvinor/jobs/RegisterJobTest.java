package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.safetrx.activities.RegisterNewAccountActivity;
import ie.velvinor.safetrx.activities.SafeTrxActivity;
import ie.velvinor.safetrx.model.GenderEnum;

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
public class RegisterJobTest {

    /**
     * Started once for the class; each test then uses its own email, so users stored by one test
     * do not collide with another's.
     */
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
    public void aNewUserRegistersFromTheLoginScreenAndReachesHome() {
        // The gender spinner is set on the next line to its third entry (index 2); the server
        // later holds that entry as FEMALE.
        Activity reg = registrationFromLogin();
        ((Spinner) reg.findViewById(R.id.genderSP)).setSelection(2);
        AppRun.type(reg, R.id.firstNameEditText, "Niamh");
        AppRun.type(reg, R.id.lastNameEditText, "Byrne");
        AppRun.type(reg, R.id.emailEditText, "niamh@example.org ");
        AppRun.type(reg, R.id.repeatEmailEditText, "niamh@example.org ");
        AppRun.type(reg, R.id.phoneEditText, "+353871112223");
        // Continue leads to the password page. Create account is clicked only after the privacy
        // box is checked, and it leads to the address page that Save submits.
        reg.findViewById(R.id.continueBtn).performClick();
        AppRun.type(reg, R.id.createPasswordEditText, "Secret-1a");
        AppRun.type(reg, R.id.reEnterCreatePasswordEditText, "Secret-1a");
        ((CheckBox) reg.findViewById(R.id.privacyPolicyCheckbox)).setChecked(true);
        reg.findViewById(R.id.createAccountBtn).performClick();
        AppRun.type(reg, R.id.streetEditText, "Quay Street");
        AppRun.type(reg, R.id.houseNumberEditText, "4");
        AppRun.type(reg, R.id.cityEditText, "Galway");
        AppRun.type(reg, R.id.postCodeEditText, "H91 AB12");
        AppRun.type(reg, R.id.countryEditText, "Ireland");
        reg.findViewById(R.id.saveBtn).performClick();

        // Registration ends on the home screen with the NEW_USER_REGISTRATION extra set, and the
        // registration screen is finishing.
        Activity home = AppRun.reach(reg, SafeTrxActivity.class);
        assertTrue(home.getIntent().getBooleanExtra("NEW_USER_REGISTRATION", false));
        assertTrue(reg.isFinishing());
        // start() is called here only to reach the running server's store; the user is looked up
        // by the trimmed email.
        User stored = StandInServer.start().store().user("niamh@example.org");
        assertEquals("Byrne", stored.getLastName());
        assertEquals("Galway", stored.getAddress());
        assertEquals(GenderEnum.FEMALE, stored.getGender());
        assertEquals("niamh@example.org", AppPreferences.getInstance(home).getUsername());
    }

    @Test
    public void aMissingFieldOrMismatchedPasswordIsRefusedOnItsPage() {
        // Starts at the login screen directly, skipping the launcher and EULA that
        // registrationFromLogin goes through.
        Activity reg = registrationFrom(AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)));
        AppRun.type(reg, R.id.firstNameEditText, "Ruth");
        AppRun.type(reg, R.id.emailEditText, "ruth@example.org");
        AppRun.type(reg, R.id.repeatEmailEditText, "ruth@example.org");
        AppRun.type(reg, R.id.phoneEditText, "+353871112224");
        reg.findViewById(R.id.continueBtn).performClick();
        // The last name is left empty, so Continue shows the requiredField text filled with "Last
        // name", and the first page stays visible.
        assertEquals(reg.getString(R.string.requiredField, "Last name"), message());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.registrationScreen1).getVisibility());

        AppRun.type(reg, R.id.lastNameEditText, "Kelly");
        reg.findViewById(R.id.continueBtn).performClick();
        AppRun.type(reg, R.id.createPasswordEditText, "Secret-1a");
        // The passwords differ only in their last character, which is enough for the
        // passwordsDontMatch message on the second page.
        AppRun.type(reg, R.id.reEnterCreatePasswordEditText, "Secret-1b");
        ((CheckBox) reg.findViewById(R.id.privacyPolicyCheckbox)).setChecked(true);
        reg.findViewById(R.id.createAccountBtn).performClick();
        assertEquals(reg.getString(R.string.passwordsDontMatch), message());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.registrationScreen2).getVisibility());
        // Neither refusal sent anything: the server holds no user for this email.
        assertNull(StandInServer.start().store().user("ruth@example.org"));
    }

    /** A fresh install reaches the login screen and chooses to register. */
    private static Activity registrationFromLogin() {
        // A fresh install opens at the launcher and arrives at the EULA; its accept button is
        // found by its label text.
        Activity eula = AppRun.follow(AppRun.start(AppRun.launcher()), 1500);
        AppRun.withText(eula.getWindow().getDecorView(), eula.getString(R.string.acceptBtnLabel)).performClick();
        return registrationFrom(AppRun.reach(eula, LoginActivity.class));
    }

    private static Activity registrationFrom(Activity login) {
        login.findViewById(R.id.registerBtn).performClick();
        Activity reg = AppRun.next(login);
        assertEquals(RegisterNewAccountActivity.class, reg.getClass());
        return reg;
    }

    /**
     * Idling the main looper lets a dialog posted by the click appear. The text is trimmed before
     * comparison, and the dialog is dismissed as a user would before trying again.
     */
    private static String message() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        String text = AppRun.texts(dialog.findViewById(android.R.id.message)).trim();
        dialog.dismiss();
        return text;
    }
}
