package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.model.Marker;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.safetrx.activities.AssetsActivity;
import ie.velvinor.safetrx.activities.ExplorerSelfTestActivity;
import ie.velvinor.safetrx.activities.ManageSingleAssetActivity;
import ie.velvinor.safetrx.activities.ProfileActivity;
import ie.velvinor.safetrx.widget.SafeTrxMapLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import safetrx.R;
import standin.StandInServer;

/**
 * The user's assets (beacons). The profile keeps its assets option hidden (ProfileActivity
 * sets it GONE on every create), so no user reaches AssetsActivity; the test clicks the hidden
 * option, which starts the screen through ProfileActivity's own launch code.
 * ManageSingleAssetActivity is the add/edit screen; a beacon's self-test transmission is played
 * by the server store.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsJobTest {

    /**
     * Package of the scanner app. It is used both to register a fake scanner activity and to check
     * that the scan intent is addressed to that package.
     */
    private static final String QR_SCANNER = "com.google.zxing.client.android";

    /**
     * One server serves every test in the class, so its store keeps state between tests; each test
     * therefore uses its own accounts.
     */
    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void aBeaconAddedByHandIsSelfTestedShownOnTheMapRenamedAndRemoved() throws Exception {
        Activity home = AppRun.startAs("una@example.org", "beacon-1");
        // The store's user id is what asset() matches against each asset's linked user id.
        String userId = StandInServer.start().store().user("una@example.org").getUserId();
        ActivityController<AssetsActivity> list = openAssets(home);
        ListView assets = list.get().findViewById(R.id.assetListView);
        // The account is new, so the list starts empty.
        assertEquals(0, assets.getAdapter().getCount());

        // Add by hand, with self-test on (the default for a new asset).
        AppRun.withText(list.get().getWindow().getDecorView(), "Add manually").performClick();
        // openFrom takes the intent the list queued, pauses the list and starts the form from that
        // intent.
        ManageSingleAssetActivity form = (ManageSingleAssetActivity) openFrom(list);
        assertTrue(((SwitchCompat) form.findViewById(R.id.selfTestModeToggle)).isChecked());
        AppRun.type(form, R.id.assetId, "12345E");
        AppRun.type(form, R.id.assetName, "Dinghy beacon");
        form.findViewById(R.id.saveAssetBtn).performClick();
        // Saving is asynchronous; the delete button becoming visible is the sign that the save
        // succeeded.
        AppRun.until(() -> form.findViewById(R.id.deleteAssetBtn).getVisibility() == View.VISIBLE);
        assertEquals(form.getString(R.string.saveEditAssetSuccessMessage, "Dinghy beacon"), ShadowToast.getTextOfLatestToast());
        // Provider and type are read from the server's copy, because the test never types them.
        Asset held = asset(userId);
        assertEquals("12345E", held.getAssetId());
        assertEquals("RS", held.getProviderId());
        assertEquals("SW", held.getAssetTypeId());
        assertTrue(held.getSelfTestEnabled());
        // This notice is visible while self-test is on and goes GONE once it is switched off, as
        // checked further down.
        assertEquals(View.VISIBLE, form.findViewById(R.id.selfTestAutoDisabled).getVisibility());

        // The beacon transmits; refreshing shows the last test, whose place opens the self-test map.
        StandInServer.start().store().assetTransmission("12345E", 53.35, -6.25);
        form.findViewById(R.id.refreshLastTestButton).performClick();
        TextView lastTest = form.findViewById(R.id.selfTestLastTest);
        // The label shows the empty placeholder until the refresh returns a test.
        AppRun.until(() -> !lastTest.getText().toString().equals(form.getString(R.string.selfTestLastTestEmpty)));
        // Location permission is granted before the link is followed, so the map screen starts
        // with it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Exactly one clickable span is expected: the place of the last test.
        ClickableSpan[] links = ((Spanned) lastTest.getText()).getSpans(0, lastTest.getText().length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(lastTest);
        // Robolectric only records the started activity, so the test starts it itself from the
        // recorded intent.
        Intent mapIntent = shadowOf(form).getNextStartedActivity();
        assertEquals(ExplorerSelfTestActivity.class.getName(), mapIntent.getComponent().getClassName());
        Activity map = AppRun.start(mapIntent);
        SafeTrxMapLayout mapLayout = map.findViewById(R.id.safetrxMap);
        // The map and its markers arrive asynchronously, so both are awaited before the first
        // marker is read.
        AppRun.until(() -> mapLayout.getGoogleMap() != null && !mapLayout.getGoogleMap().getMarkers().isEmpty());
        Marker marker = mapLayout.getGoogleMap().getMarkers().get(0);
        assertEquals(53.35, marker.getPosition().latitude, 1e-6);
        assertEquals(-6.25, marker.getPosition().longitude, 1e-6);

        // Self-test off, after confirming.
        SwitchCompat selfTest = form.findViewById(R.id.selfTestModeToggle);
        // The toggle asks for confirmation first; only after the positive button is pressed does
        // the flag change at the server.
        selfTest.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> !asset(userId).getSelfTestEnabled());
        AppRun.until(() -> form.findViewById(R.id.selfTestAutoDisabled).getVisibility() == View.GONE);
        assertEquals(form.getString(R.string.selfTestModeDisabled), ((TextView) form.findViewById(R.id.selfTestModeLabel)).getText().toString());

        // Back in the list, the asset shows; a tap opens it to rename.
        list.resume();
        AppRun.until(() -> assets.getAdapter().getCount() == 1);
        assertEquals("Dinghy beacon", AppRun.firstLine(assets, 0));
        AppRun.touch(assets.getChildAt(0));
        ManageSingleAssetActivity edit = (ManageSingleAssetActivity) openFrom(list);
        assertEquals("12345E", ((EditText) edit.findViewById(R.id.assetId)).getText().toString());
        // The rename also corrects a mistyped id: the one asset is updated, no second one is linked.
        AppRun.type(edit, R.id.assetId, "12346G");
        AppRun.type(edit, R.id.assetName, "Dinghy PLB");
        edit.findViewById(R.id.saveAssetBtn).performClick();
        AppRun.until(() -> "Dinghy PLB".equals(asset(userId).getAssetName()));
        assertEquals("12346G", asset(userId).getAssetId());

        // Remove, after confirming.
        edit.findViewById(R.id.deleteAssetBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete finishes the form. The store then holds no asset for the user, and
        // a resumed list shows no rows.
        AppRun.until(edit::isFinishing);
        assertNull(asset(userId));
        list.resume();
        AppRun.until(() -> assets.getAdapter().getCount() == 0);
    }

    @Test
    public void aScannedQrCodeOpensTheFormWithItsIdAndABeaconOfAnotherAccountIsRefused() throws Exception {
        // Another account has linked the beacon 54321Y already.
        AppRun.register("vic@example.org", "beacon-3");
        // Beacon 54321Y is linked to the second account before the test user signs in, so the
        // later save hits an id that is already taken.
        linkAsOtherUser("vic@example.org", "beacon-3", "54321Y");

        Activity home = AppRun.startAs("val@example.org", "beacon-2");
        ActivityController<AssetsActivity> list = openAssets(home);
        // A resolvable activity is registered for the SCAN intent, so the package manager can find
        // a scanner for it.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = QR_SCANNER;
        scanner.activityInfo.name = QR_SCANNER + ".CaptureActivity";
        scanner.isDefault = true;
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, scanner);

        // A code that is not channel-id is refused with a message.
        AppRun.withText(list.get().getWindow().getDecorView(), "Scan QR code").performClick();
        // The scan request is only recorded. receiveResult then hands the list a result as though
        // the scanner had returned it.
        Intent sent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", sent.getAction());
        assertEquals(QR_SCANNER, sent.getPackage());
        shadowOf(list.get()).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "NOT A CODE"));
        assertEquals(list.get().getString(R.string.invalidQRCodeMessage), ShadowToast.getTextOfLatestToast());
        // An invalid code starts no form.
        assertNull(shadowOf(list.get()).getNextStartedActivity());

        // A good code opens the form with its id; the server refuses a beacon linked elsewhere.
        AppRun.withText(list.get().getWindow().getDecorView(), "Scan QR code").performClick();
        // The earlier scan intent was consumed by getNextStartedActivity, so the second click
        // queues a new one.
        sent = shadowOf(list.get()).getNextStartedActivity();
        shadowOf(list.get()).receiveResult(sent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "RSSW-54321Y").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        ManageSingleAssetActivity form = (ManageSingleAssetActivity) openFrom(list);
        // The form's id field is filled with 54321Y, the part of the scanned text after the
        // hyphen.
        assertEquals("54321Y", ((EditText) form.findViewById(R.id.assetId)).getText().toString());
        AppRun.type(form, R.id.assetName, "Kayak beacon");
        form.findViewById(R.id.saveAssetBtn).performClick();
        // The refusal arrives as a dialog; the test waits until the latest dialog contains the
        // conflict message.
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && AppRun.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                        .contains(form.getString(R.string.deviceConflictMessage)));
        // The delete button stays GONE because the save did not succeed; after a successful save
        // it becomes visible.
        assertEquals(View.GONE, form.findViewById(R.id.deleteAssetBtn).getVisibility());
        String valId = StandInServer.start().store().user("val@example.org").getUserId();
        assertNull(asset(valId));
    }

    // ---------------------------------------------------------------- helpers

    /** The asset linked to the user at the server, or null. */
    private static Asset asset(String userId) {
        // Linear scan that returns the first asset linked to the user. Calling equals on userId
        // means an asset with no linked user simply fails to match.
        for (Asset a : StandInServer.start().store().assets()) {
            if (userId.equals(a.getLinkedUserId())) {
                return a;
            }
        }
        return null;
    }

    /** Links a beacon to another account through the server's API, as that user's app would. */
    private static void linkAsOtherUser(String email, String password, String assetId) throws Exception {
        // The beacon id goes into the request path, and the JSON body supplies provider, type and
        // name.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/asset/" + assetId + "/create_or_link").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Basic authentication: the UTF-8 bytes of email:password, Base64-encoded.
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"providerId\":\"RS\",\"assetTypeId\":\"SW\",\"assetName\":\"Vic's\"}").getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the answer; any status other than 201
        // fails the test.
        assertEquals(201, c.getResponseCode());
    }

    /**
     * Home -> drawer "My profile" -> the assets option. The option is hidden in the profile; its
     * click still runs ProfileActivity.launchActivity. The list stays controllable for resume.
     */
    private static ActivityController<AssetsActivity> openAssets(Activity home) {
        home.findViewById(R.id.profileNavOption).performClick();
        AppRun.settle(300);
        Activity profile = AppRun.next(home);
        assertEquals(ProfileActivity.class, profile.getClass());
        View option = profile.findViewById(R.id.manageAssetsOption);
        assertEquals(View.GONE, option.getVisibility());
        // performClick calls the click listener even when the view is GONE, so the profile's own
        // launch code runs.
        option.performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(AssetsActivity.class.getName(), intent.getComponent().getClassName());
        // The list is built from the profile's intent, keeping its extras. setup() carries it
        // through create, start and resume.
        ActivityController<AssetsActivity> list = Robolectric.buildActivity(AssetsActivity.class, intent).setup();
        // Gives the list time to load its assets before the test reads the adapter.
        AppRun.settle(500);
        return list;
    }

    /** Starts the screen the list asked for, the list pausing meanwhile. */
    private static Activity openFrom(ActivityController<? extends Activity> list) {
        // getNextStartedActivity consumes the queued intent; the assertion fails if the list asked
        // for nothing.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(ManageSingleAssetActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing stands in for the list going to the background; callers later call resume() on
        // it to make it reload.
        list.pause();
        Activity form = AppRun.start(intent);
        AppRun.settle(300);
        return form;
    }
}
