/*
 * Walks a signed-in member through managing the account against the server: editing details,
 * changing email and password, and deleting the account. It then checks that a wrong or missing
 * password is refused and changes nothing. Each test reaches home with AppRun.startAs and
 * AppRun.reach, opens the profile from the drawer and the account screen through openAccount.
 * Results are checked in three places: the server's store, the app's preferences and its in-memory
 * user.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.safetrx.activities.ManageAccountActivity;
import ie.velvinor.safetrx.activities.ProfileActivity;
import ie.velvinor.safetrx.activities.SafeTrxActivity;
import ie.velvinor.safetrx.model.GenderEnum;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import safetrx.R;
import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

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
    public void aMemberEditsTheAccountChangesEmailAndPasswordThenDeletesIt() throws Exception {
        // start() is called again for its return value, whose store() lets the test read users as
        // the server holds them.
        Store server = StandInServer.start().store();
        Activity home = AppRun.reach(AppRun.startAs("quinn@example.org", "Secret-1a"), SafeTrxActivity.class);
        // No phone verification is asked for (VerifyPhoneNumberPresenter.phoneVerificationRequired).
        assertEquals(View.GONE, home.findViewById(R.id.verifyPhoneNumberContainer).getVisibility());
        home.findViewById(R.id.profileNavOption).performClick();
        Activity profile = AppRun.next(home);
        assertEquals(ProfileActivity.class, profile.getClass());

        // Details
        Activity account = openAccount(profile);
        // Sailor is the last name that AppRun.register gives every test user.
        assertEquals("Sailor", ((EditText) account.findViewById(R.id.lastName)).getText().toString());
        AppRun.type(account, R.id.lastName, "Quinlan");
        AppRun.type(account, R.id.address, "Cork");
        // withText matches only visible views and returns the first hit, so the search is kept to
        // the save container.
        AppRun.withText(account.findViewById(R.id.saveBtnContainer), "Save").performClick();
        // The server checks below run only after the screen finishes; until idles the main looper
        // meanwhile and fails after 20 s.
        AppRun.until(account::isFinishing);
        assertEquals("Quinlan", server.user("quinn@example.org").getLastName());
        assertEquals("Cork", server.user("quinn@example.org").getAddress());
        // Gender was not touched in the form, so this shows the save kept the DECLINE value that
        // registration set.
        assertEquals(GenderEnum.DECLINE, server.user("quinn@example.org").getGender());
        // The user the application holds in memory must follow the server too.
        assertEquals("Quinlan", DelphinusApplication.getInstance(home).getUser().getLastName());

        // Email
        account = openAccount(profile);
        // The first account screen finished on save, so a second one is opened; it stays open for
        // the password change as well.
        AppRun.withText(account.getWindow().getDecorView(), "Change email").performClick();
        AppRun.type(account, R.id.newEmail, "quinn.q@example.org");
        AppRun.type(account, R.id.confirmNewEmail, "quinn.q@example.org");
        // Each section has its own Save button; scoping the search to the email layout picks the
        // right one.
        AppRun.withText(account.findViewById(R.id.changeEmailLayout), "Save").performClick();
        assertEquals(account.getString(R.string.emailUpdatedSuccessMessage), AppRun.awaitMessage());
        assertNotNull(server.user("quinn.q@example.org"));
        // The server moves the user to the new address rather than adding one beside the old.
        assertNull(server.user("quinn@example.org"));
        // The stored username must follow, or the next start would log in with the old address.
        assertEquals("quinn.q@example.org", AppPreferences.getInstance(home).getUsername());

        // Password
        AppRun.withText(account.getWindow().getDecorView(), "Change password").performClick();
        AppRun.type(account, R.id.oldPassword, "Secret-1a");
        AppRun.type(account, R.id.newPassword, "Secret-2b");
        AppRun.type(account, R.id.repeatNewPassword, "Secret-2b");
        AppRun.withText(account.findViewById(R.id.changePasswordLayout), "Save").performClick();
        assertEquals(account.getString(R.string.passwordUpdatedSuccessMessage), AppRun.awaitMessage());
        assertEquals("Secret-2b", AppPreferences.getInstance(home).getPassword());
        // A direct login with the new credentials shows the server took the new password, and the
        // returned user keeps the earlier name change.
        User again = ServiceClient.getInstance(home).login(new LoginRequest("quinn.q@example.org", "Secret-2b"));
        assertEquals("Quinlan", again.getLastName());
        account.finish();

        // Delete
        profile.findViewById(R.id.deleteAccountOption).performClick();
        // The delete confirmation is part of the profile screen itself, so no new screen is
        // started for it.
        AppRun.type(profile, R.id.enterDeletePassword, "Secret-2b");
        AppRun.withText(profile.findViewById(R.id.confirmDeleteLayout), "Delete account").performClick();
        Activity login = AppRun.reach(profile, LoginActivity.class);
        // After deletion the account is gone from the server, both earlier screens are finishing,
        // and the stored username and the local database file are removed.
        assertNull(server.user("quinn.q@example.org"));
        assertTrue(profile.isFinishing());
        assertTrue(home.isFinishing());
        assertNull(AppPreferences.getInstance(login).getUsername());
        assertFalse(login.getDatabasePath("delphinus.db").exists());
        // again was read before deletion; its phone is the one register set, unchanged by the
        // edits.
        assertEquals("+353871234567", again.getPhone());
    }

    @Test
    public void aWrongPasswordIsRefusedWhenChangingItOrDeletingTheAccount() throws Exception {
        Store server = StandInServer.start().store();
        Activity home = AppRun.reach(AppRun.startAs("rory@example.org", "Secret-1a"), SafeTrxActivity.class);
        home.findViewById(R.id.profileNavOption).performClick();
        Activity profile = AppRun.next(home);

        Activity account = openAccount(profile);
        AppRun.withText(account.getWindow().getDecorView(), "Change password").performClick();
        AppRun.type(account, R.id.oldPassword, "Not-mine-1");
        AppRun.type(account, R.id.newPassword, "Secret-2b");
        AppRun.type(account, R.id.repeatNewPassword, "Secret-2b");
        AppRun.withText(account.findViewById(R.id.changePasswordLayout), "Save").performClick();
        // A wrong old password brings the incorrect-password message and leaves the stored
        // password as it was.
        assertEquals(account.getString(R.string.incorrectPassword), AppRun.awaitMessage());
        assertEquals("Secret-1a", AppPreferences.getInstance(home).getPassword());
        account.finish();

        profile.findViewById(R.id.deleteAccountOption).performClick();
        AppRun.withText(profile.findViewById(R.id.confirmDeleteLayout), "Delete account").performClick();
        // An empty delete password is refused with the required-field message, which names the
        // Password field.
        assertEquals(profile.getString(R.string.requiredField, "Password"), AppRun.awaitMessage());
        AppRun.type(profile, R.id.enterDeletePassword, "Not-mine-1");
        AppRun.withText(profile.findViewById(R.id.confirmDeleteLayout), "Delete account").performClick();
        assertEquals(profile.getString(R.string.incorrectPassword), AppRun.awaitMessage());
        // After both refusals the account stays at the server and the profile screen stays open.
        assertNotNull(server.user("rory@example.org"));
        assertFalse(profile.isFinishing());
        // The closing login uses the original password, so it checks that the refused change left
        // that password in force at the server.
        ServiceClient.getInstance(home).login(new LoginRequest("rory@example.org", "Secret-1a"));
    }

    /**
     * Each call consumes the profile screen's next started intent; the profile stays open under
     * the account screen it starts.
     */
    private static Activity openAccount(Activity profile) {
        profile.findViewById(R.id.accountDetailsOption).performClick();
        Activity account = AppRun.next(profile);
        assertEquals(ManageAccountActivity.class, account.getClass());
        return account;
    }
}
