/*
 * Drives the Nearby information screen under Robolectric for signed-in users with location on. It
 * checks which categories are offered according to the account's features, that lists are filtered
 * and ordered by distance, that a phone number dials or calls depending on the permission, and the
 * detail views. It also checks that the two nearest entries are listed when nothing is in range.
 * rows taps a category, feeds a fix, waits for a fresh, visible list and returns its text. home
 * turns location on and signs the user in.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.safetrx.activities.NearbyInformationActivity;
import ie.velvinor.safetrx.activities.SafeTrxActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NearbyInformationJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void nearbyInformationListsWhatIsWithinReachOfTheDevice() throws Exception {
        Activity home = home("nora@example.org");
        AppRun.tile(home, "Nearby information").performClick();
        Activity nearby = AppRun.next(home);
        assertEquals(NearbyInformationActivity.class, nearby.getClass());
        // the user's features (vhf_channels, port_information, lifeboat_stations) and the raw data the app ships
        for (int id : new int[]{R.id.vhfChannelsOption, R.id.portInformationOption, R.id.lifeboatStationsOption,
                R.id.busyWaterwaysJunctionOption, R.id.fuelOption, R.id.marinaOption}) {
            // All six of these categories are offered.
            assertEquals(View.VISIBLE, nearby.findViewById(id).getVisibility());
        }
        for (int id : new int[]{R.id.doctorsOption, R.id.vetsOption, R.id.shipyardsOption, R.id.mooringBuoysOption}) {
            // These four categories are hidden.
            assertEquals(View.GONE, nearby.findViewById(id).getVisibility());
        }
        ListView list = nearby.findViewById(R.id.nearbyListView);

        // VHF channels within 10 NM, grouped by station: Dublin (5.7 NM), not Wicklow Head (20.7 NM)
        String vhf = rows(nearby, R.id.vhfChannelsOption, list);
        assertTrue(vhf, vhf.contains("Area: Dublin\n") && vhf.contains("Call sign: Dublin Coast Guard\n") && vhf.contains("16\n*\n24h\n83\n24h"));
        assertTrue(vhf, !vhf.contains("Wicklow"));

        // ports within 10 NM, nearest first, with their call and links
        nearby.onBackPressed();
        String ports = rows(nearby, R.id.portInformationOption, list);
        // (?s) lets . match newlines, so the whole text must list the three ports in this order,
        // each followed by its distance.
        assertTrue(ports, ports.matches("(?s)Dun Laoghaire Harbour\n.* 0.2 NM\n.*Dublin Port\n.* 3.6 NM\n.*Howth Harbour\n.* 6.0 NM\n.*"));
        assertTrue(ports, !ports.contains("Rosslare"));
        // Without the call permission the number opens in the dialler; with it, the call is placed.
        list.getChildAt(0).findViewById(R.id.phoneNumber).performClick();
        Intent dial = shadowOf(nearby).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+35312800000", dial.getDataString());
        shadowOf(nearby.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // After the grant, the same tap places the call to the same number.
        list.getChildAt(0).findViewById(R.id.phoneNumber).performClick();
        Intent call = shadowOf(nearby).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+35312800000", call.getDataString());
        // Tapping the first row opens its detail layout.
        shadowOf(list).performItemClick(0);
        View port = nearby.findViewById(R.id.portInfoDetailLayout);
        assertEquals(View.VISIBLE, port.getVisibility());
        String detail = AppRun.texts(port);
        assertTrue(detail, detail.contains("VHF channel: 14\n") && detail.contains("Phone: +35312800000\n")
                && detail.contains("Web: http://localhost:8089/places/dun-laoghaire\n"));
        TextView web = port.findViewById(R.id.web);
        // The web address is a real link: its first URLSpan holds the URL.
        assertEquals("http://localhost:8089/places/dun-laoghaire", ((URLSpan[]) ((Spanned) web.getText()).getSpans(0, web.length(), URLSpan.class))[0].getURL());
        nearby.onBackPressed();
        // Two presses are needed, one to leave the detail view and one to leave the list.
        nearby.onBackPressed();

        // lifeboat stations of the zone the device is in (ISA), within 25 NM, each with its phone
        rows(nearby, R.id.lifeboatStationsOption, list);
        assertEquals(3, list.getAdapter().getCount());
        String stations = AppRun.texts(list);
        // The plus signs are escaped because + is a quantifier in a regex.
        assertTrue(stations, stations.matches("(?s)Dun Laoghaire\n.*0.2 NM\n\\+35312800000\nHowth\n.*5.8 NM\n\\+35318390000\n.*"));
        shadowOf(list).performItemClick(0);
        assertTrue(AppRun.texts(nearby.findViewById(R.id.stationInfoDetailLayout)).startsWith("Dun Laoghaire\nAll-weather and inshore lifeboats\n"));
    }

    @Test
    public void categoriesTheAccountsFeaturesLeaveOutAreNotOffered() throws Exception {
        home("olive@example.org");
        // the account loses VHF channels and lifeboat stations at the server; the app learns it at its next start
        User account = StandInServer.start().store().user("olive@example.org");
        account.getFeatures().setVhfChannels(null);
        account.getFeatures().setLifeboatStations(null);
        Activity home = AppRun.reach(AppRun.start(AppRun.launcher()), SafeTrxActivity.class);
        AppRun.tile(home, "Nearby information").performClick();
        Activity nearby = AppRun.next(home);
        assertEquals(View.GONE, nearby.findViewById(R.id.vhfChannelsOption).getVisibility());
        assertEquals(View.GONE, nearby.findViewById(R.id.lifeboatStationsOption).getVisibility());
        // Port information, which was not removed, is still offered.
        assertEquals(View.VISIBLE, nearby.findViewById(R.id.portInformationOption).getVisibility());
    }

    @Test
    public void withNothingInRangeTheTwoNearestAreListed() throws Exception {
        Activity home = home("rory@example.org");
        AppRun.tile(home, "Nearby information").performClick();
        Activity nearby = AppRun.next(home);
        // from Rosslare: Dun Laoghaire 61 NM and Howth 67 NM, not Kinsale 89 NM
        String fuel = rows(nearby, R.id.fuelOption, (ListView) nearby.findViewById(R.id.nearbyListView), 52.28, -6.30);
        assertTrue(fuel, fuel.contains("Dun Laoghaire") && fuel.contains("Howth") && !fuel.contains("Kinsale"));
    }

    /** Taps a category at the device position and returns the rows it lists. */
    private static String rows(Activity nearby, int option, ListView list) {
        // Every category that does not name a position is read at 53.30, -6.13.
        return rows(nearby, option, list, 53.30, -6.13);
    }

    private static String rows(Activity nearby, int option, ListView list, double lat, double lon) {
        // Remembers the current adapter, so the wait below only ends on a new list and never reads
        // the previous category's rows.
        Object before = list.getAdapter();
        nearby.findViewById(option).performClick();
        AppRun.settle(200);
        // The fix is fed after the tap and the short settle.
        AppRun.fix(lat, lon);
        // Waits until a new, non-empty adapter has laid out rows and the list container is
        // visible.
        AppRun.until(() -> list.getAdapter() != before && list.getAdapter().getCount() > 0 && list.getChildCount() > 0
                && nearby.findViewById(R.id.listViewContainer).getVisibility() == View.VISIBLE);
        return AppRun.texts(list);
    }

    /** The home screen of a returning user who allowed location, with location on. */
    private static Activity home(String email) throws Exception {
        // Location is turned on before the app starts.
        AppRun.locationOn();
        return AppRun.reach(AppRun.startAs(email, "secret1"), SafeTrxActivity.class);
    }
}
