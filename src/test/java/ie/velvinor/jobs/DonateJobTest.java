/*
 * Drives the donate flow under Robolectric against the StandInServer store. Each test starts from
 * a reset app, sets the SIM operator, logs in an account whose stored features include SMS donate,
 * and opens DonateActivity from the home screen's drawer through openDonate. The operator code
 * chooses the branch. A code whose country part is supportedMCC leads to a text message, checked
 * through ShadowSmsManager and its sent PendingIntent. Any other code leads to the page that names
 * altDonationUrl. The server is started once for the class, so all tests share its store.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.gson.Gson;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.DelphinusConstants;
import ie.velvinor.delphinus.activity.DonateActivity;
import ie.velvinor.delphinus.domain.Feature;
import ie.velvinor.delphinus.repository.AppPreferences;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import safetrx.R;
import standin.StandInServer;

/**
 * Donating from the drawer. The app ships basicDonateView false, so the drawer opens
 * DonateActivity: a text message on a SIM of the supported country, else the other donation site.
 */
@RunWith(RobolectricTestRunner.class)
public class DonateJobTest {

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
    public void aPhone() throws Exception {
        TripRun.reset(); // a fresh app process
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    @Test
    public void onASupportedNetworkTheDonationGoesByTextAndAFailedSendSaysSo() throws Exception {
        // A SIM operator string is the mobile country code followed by the network code, so
        // appending "01" to supportedMCC gives an operator in the supported country.
        sim(app.getString(R.string.supportedMCC) + "01");
        DonateActivity donate = openDonate("nuala@example.org");

        donate.findViewById(R.id.donatebtn).performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(app.getString(R.string.donateNumber), sms.getDestinationAddress());
        assertEquals(app.getString(R.string.donateSmsMessage), sms.getText());
        // Firing the sent PendingIntent with RESULT_ERROR_NO_SERVICE plays the radio reporting a
        // failed send. The screen must answer with the failure dialog, not the thank-you.
        sms.getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
        AppRun.settle(300);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failed.isShowing());
        assertEquals(app.getString(R.string.failedToDonateMessage), shadowOf(failed).getMessage().toString());
        // Dismissed so the retry below starts with no dialog showing.
        failed.dismiss();

        donate.findViewById(R.id.donatebtn).performClick();
        // The retry sends again, and this time the sent intent reports RESULT_OK, the code for a
        // successful send.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        AppRun.settle(1000);
        assertEquals(app.getString(R.string.donateThankYouMessage), AppRun.text(donate, R.id.donateText));
        // After success the same button reads Close, so the third click finishes the activity
        // instead of sending again.
        assertEquals(app.getString(R.string.closeBtnLabel), AppRun.text(donate, R.id.donatebtn));
        donate.findViewById(R.id.donatebtn).performClick();
        assertTrue(donate.isFinishing());
    }

    @Test
    public void onAnotherNetworkTheScreenPointsToTheDonationSiteAndSendsNothing() throws Exception {
        // Any operator whose country part differs from supportedMCC takes this branch.
        sim("23410");
        DonateActivity donate = openDonate("oisin@example.org");
        // donateNotAvailable is a format string, and the site URL is filled into it.
        assertEquals(String.format(app.getString(R.string.donateNotAvailable), app.getString(R.string.altDonationUrl)),
                AppRun.text(donate, R.id.donateText));
        assertEquals(app.getString(R.string.okBtnLabel), AppRun.text(donate, R.id.donatebtn));

        donate.findViewById(R.id.donatebtn).performClick();
        assertTrue(donate.isFinishing());
        // No text was sent in this test, so the shadow has no last message to return.
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void theDrawerOfTheDonateScreenOpensTheEmergencyCall() throws Exception {
        sim("23410");
        DonateActivity donate = openDonate("padraig@example.org");
        // The donate screen carries the same drawer, and its emergency option opens the overlay on
        // this screen.
        donate.findViewById(R.id.emergencyCallNavOption).performClick();
        AppRun.settle(200);
        assertEquals(View.VISIBLE, donate.findViewById(R.id.panPan).getVisibility());
        // No location permission is granted here, so the home country's default title is shown.
        assertEquals(app.getString(R.string.ie_default_emergencycall_title), AppRun.text(donate, R.id.emerSubDesc));
    }

    /** A user whose account has the donate feature logs in, and picks Donate in the home screen's drawer. */
    private DonateActivity openDonate(String email) throws Exception {
        AppRun.register(email, "secret1");
        // Gson fills the Feature's name and order fields straight from the JSON text.
        Feature smsDonate = new Gson().fromJson("{\"name\":\"" + DelphinusConstants.FEATURE_SMS_DONATE + "\",\"order\":14}", Feature.class);
        // The feature is attached to the stored account before the app is launched, so the account
        // already has it when the app logs in.
        StandInServer.start().store().user(email).getFeatures().setSmsDonate(smsDonate);
        AppPreferences prefs = AppPreferences.getInstance(app);
        // The installed versionCode is stored as the accepted EULA version, alongside the
        // credentials, before the launcher starts.
        prefs.setAcceptedEULA(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        prefs.setUsername(email);
        prefs.setPassword("secret1");
        Activity home = AppRun.follow(AppRun.start(AppRun.launcher()), 2000);

        View option = home.findViewById(R.id.donateNavOption);
        // Visibility is checked first, because performClick fires the listener even on a hidden
        // view, which would hide a missing feature.
        assertEquals(View.VISIBLE, option.getVisibility());
        option.performClick();
        // If the next activity is not DonateActivity, the cast throws and the test fails.
        return (DonateActivity) AppRun.next(home);
    }

    private void sim(String operator) {
        // This sets what TelephonyManager.getSimOperator returns, the operator string that the
        // donate screen branches on.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
    }
}
