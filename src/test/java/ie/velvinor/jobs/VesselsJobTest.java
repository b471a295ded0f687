package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.safetrx.activities.ManageVesselsWebActivity;
import ie.velvinor.safetrx.activities.VesselListActivity;
import ie.velvinor.safetrx.widget.SafeTrxJSInterface;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import safetrx.R;
import standin.StandInServer;

/**
 * The user's vessels (profile -> vessel list) and the vessel registration page. WebView runs
 * no JavaScript under Robolectric, so the test does what the page's script does: it reads the
 * cookies the app set, saves the vessel at the server with the vessel token, and calls the
 * "safetrx" interface the app added to the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class VesselsJobTest {

    private static final String SERVER = "http://localhost:8089/";

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void aVesselAddedAndEditedOnTheRegistrationPageShowsInTheVesselList() throws Exception {
        Activity home = AppRun.startAs("vera@example.org", "sails-1");
        String userId = StandInServer.start().store().user("vera@example.org").getUserId();
        ActivityController<VesselListActivity> list = AppRun.fromProfile(home, R.id.vesselAndCraftsOption, VesselListActivity.class);
        ListView vessels = list.get().findViewById(R.id.vesselsListView);
        assertEquals(0, vessels.getAdapter().getCount());

        // Add: the page gets a token for a new vessel and the user's cookies.
        AppRun.withText(list.get().getWindow().getDecorView(), "Add vessel").performClick();
        ManageVesselsWebActivity page = openPage(list);
        WebView web = page.findViewById(R.id.webView);
        assertEquals(SERVER + "vesselregistration.html", shadowOf(web).getLastLoadedUrl());
        String basic = "Basic " + Base64.getEncoder().encodeToString("vera@example.org:sails-1".getBytes(StandardCharsets.UTF_8));
        assertEquals(basic, shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        String cookies = CookieManager.getInstance().getCookie(SERVER);
        assertEquals(SERVER + "mobile/", cookie(cookies, "safetrxServer"));
        assertEquals(userId, cookie(cookies, "safetrxUserId"));
        assertEquals("en", cookie(cookies, "clientlanguage"));
        assertEquals(null, cookie(cookies, "safetrxVesselId"));
        String token = cookie(cookies, "safetrxVesselAuth");
        assertNotNull(token);
        assertTrue(get(SERVER + "vesselregistration.html", cookies, basic).contains("New vessel"));

        String newId = savePageForm(cookies, "{\"name\":\"Sea Breeze\",\"type\":\"SAILING\",\"length\":7}");
        confirmSaved(page, list);
        assertEquals("Sea Breeze", AppRun.firstLine(vessels, 0));
        assertEquals(newId, DelphinusApplication.getInstance(home).getUser().getVessels().get(0).getReferenceId());

        // Edit: a tap on the row opens the page for that vessel.
        AppRun.touch(vessels.getChildAt(0));
        page = openPage(list);
        cookies = CookieManager.getInstance().getCookie(SERVER);
        assertEquals(newId, cookie(cookies, "safetrxVesselId"));
        assertTrue(get(SERVER + "vesselregistration.html", cookies, basic).contains("Vessel Sea Breeze"));
        savePageForm(cookies, "{\"referenceId\":\"" + newId + "\",\"name\":\"Sea Breeze II\",\"type\":\"SAILING\"}");
        confirmSaved(page, list);
        assertEquals(1, vessels.getAdapter().getCount());
        assertEquals("Sea Breeze II", AppRun.firstLine(vessels, 0));
        List<Vessel> held = StandInServer.start().store().user("vera@example.org").getVessels();
        assertEquals("Sea Breeze II", held.get(0).getName());
    }

    @Test
    public void aSaveThePageReportsAsFailedShowsTheErrorAndStillRefreshesTheVessels() throws Exception {
        Activity home = AppRun.startAs("walt@example.org", "sails-2");
        ActivityController<VesselListActivity> list = AppRun.fromProfile(home, R.id.vesselAndCraftsOption, VesselListActivity.class);
        AppRun.withText(list.get().getWindow().getDecorView(), "Add vessel").performClick();
        ManageVesselsWebActivity page = openPage(list);

        WebView web = page.findViewById(R.id.webView);
        SafeTrxJSInterface js = (SafeTrxJSInterface) shadowOf(web).getJavascriptInterface("safetrx");
        // WebView calls this on its JavaBridge thread and the app shows its dialog from there;
        // Robolectric ties every window to the main thread, so the call is made on it here.
        page.runOnUiThread(js::onVesselSavedError);
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(AppRun.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains(page.getString(R.string.unableToCompleteOperationMessage)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.until(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the page the list asked for (the list pauses) and waits for the web view to load. */
    private static ManageVesselsWebActivity openPage(ActivityController<VesselListActivity> list) {
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(ManageVesselsWebActivity.class.getName(), intent.getComponent().getClassName());
        list.pause();
        ManageVesselsWebActivity page = (ManageVesselsWebActivity) AppRun.start(intent);
        WebView web = page.findViewById(R.id.webView);
        AppRun.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        return page;
    }

    /** The page's script reports success through the "safetrx" interface; the app re-logs in and closes. */
    private static void confirmSaved(ManageVesselsWebActivity page, ActivityController<VesselListActivity> list) {
        WebView web = page.findViewById(R.id.webView);
        SafeTrxJSInterface js = (SafeTrxJSInterface) shadowOf(web).getJavascriptInterface("safetrx");
        onJavaBridge(js::onVesselSavedSuccess);
        AppRun.until(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        list.resume();
        AppRun.settle(200);
    }

    /**
     * Runs the call as WebView runs a page's calls into a JavaScript interface: on its own looper
     * thread, which lives on (a dialog shown from it gets its clicks there).
     */
    private static void onJavaBridge(Runnable call) {
        android.os.HandlerThread bridge = new android.os.HandlerThread("JavaBridge");
        bridge.start();
        new android.os.Handler(bridge.getLooper()).post(call);
        AppRun.settle(300);
    }

    /** As the page's save(): POST the form to cookie safetrxServer + "users/vessels/" + user id with the token. */
    private static String savePageForm(String cookies, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(cookie(cookies, "safetrxServer") + "users/vessels/"
                + cookie(cookies, "safetrxUserId")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Vessel-Token", cookie(cookies, "safetrxVesselAuth"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        return read(c.getInputStream());
    }

    /** The page as the web view fetches it: its cookies and the Authorization header. */
    private static String get(String url, String cookies, String authorization) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", cookies);
        c.setRequestProperty("Authorization", authorization);
        assertEquals(200, c.getResponseCode());
        return read(c.getInputStream());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String cookie(String cookies, String name) {
        if (cookies == null) {
            return null;
        }
        for (String part : cookies.split(";\\s*")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        return null;
    }
}
