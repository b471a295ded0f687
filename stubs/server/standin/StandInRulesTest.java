package standin;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Server rules that no job of the app reaches, so no job test covers them: the purchase calls
 * (nothing in the app calls them) and the vessel page's token (the page's script does not run
 * under Robolectric).
 */
public class StandInRulesTest {

    private static final String BASE = "http://localhost:" + StandInServer.HTTP_PORT + "/";
    private static String auth;
    private static String userId;

    @BeforeClass
    public static void startAndRegister() throws IOException {
        StandInServer.start();
        call("POST", "mobile/users", null, null, "{\"username\":\"rules@example.org\",\"password\":\"secret\"}");
        auth = "Basic " + Base64.getEncoder().encodeToString("rules@example.org:secret".getBytes(StandardCharsets.UTF_8));
        userId = StandInServer.start().store().user("rules@example.org").getUserId();
    }

    @AfterClass
    public static void stop() {
        StandInServer.stop();
    }

    @Test
    public void purchasesAreAnsweredUnpaid() throws IOException {
        assertEquals(402, call("POST", "mobile/subscriptions/play", auth, null,
                "{\"purchaseState\":\"0\",\"orderId\":\"GPA.1\",\"purchaseTime\":1,\"purchaseToken\":\"t\"}"));
        assertEquals(402, call("PUT", "mobile/users/sku", auth, null, "{}"));
    }

    @Test
    public void aVesselTokenSavesOneVesselOnly() throws IOException {
        String token = text("POST", "mobile/users/vessels/token/new", auth);
        assertEquals(200, call("POST", "mobile/users/vessels/" + userId, null, token, "{\"name\":\"Tern\",\"type\":\"KAYAK\"}"));
        // The token now belongs to Tern: it can't add a second vessel.
        assertEquals(403, call("POST", "mobile/users/vessels/" + userId, null, token, "{\"name\":\"Other\"}"));
        assertEquals(1, StandInServer.start().store().user("rules@example.org").getVessels().size());
    }

    private static String text(String method, String path, String authorization) throws IOException {
        HttpURLConnection c = open(method, path, authorization, null, "{}");
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static int call(String method, String path, String authorization, String vesselToken, String json) throws IOException {
        return open(method, path, authorization, vesselToken, json).getResponseCode();
    }

    private static HttpURLConnection open(String method, String path, String authorization, String vesselToken, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        if (vesselToken != null) {
            c.setRequestProperty("X-Vessel-Token", vesselToken);
        }
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
