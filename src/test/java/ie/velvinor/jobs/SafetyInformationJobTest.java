/*
 * Opens the safety information screen from a signed-in home screen and walks its single list view.
 * Tapping a top entry either replaces the rows with a sub-list or opens that entry's leaflet. Each
 * back press removes the latest step, so the leaflet closes first and then the list returns to the
 * top level. Under a French device locale, the leaflet opened is still the English file.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import ie.velvinor.AppRun;
import ie.velvinor.safetrx.activities.SafetyInformationActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SafetyInformationJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * A fresh install: the app's singletons (database, preferences, user, server client) and the
     * local broadcast manager, with the receivers of earlier tests' screens, outlive a test in the
     * same JVM, so they are dropped before each one.
     */
    @Before
    public void freshInstall() {
        // Drops the state an earlier test's screens left in the JVM, so each test starts from a
        // new install.
        AppRun.newProcess();
    }

    @Test
    public void theSafetyListOpensSubListsAndTheirLeafletsAndBackStepsOut() throws Exception {
        Activity safety = openSafetyInformation("sara@example.org");
        ListView list = safety.findViewById(R.id.safetyInfoListView);
        View leaflet = safety.findViewById(R.id.pdfViewContainer);
        // The same list view shows each level; only its rows change, read through the rowName text
        // of each row.
        assertEquals(Arrays.asList("Before you go", "Lifejackets", "Cold water"), AppRun.rowTexts(list, R.id.rowName));

        AppRun.touchRow(list, 0);
        assertEquals(Arrays.asList("Check the weather", "Tell someone your plans"), AppRun.rowTexts(list, R.id.rowName));
        // The second row of the first entry's sub-list opens safety_info_en_1_2.pdf, so the file
        // name carries both row positions counted from 1.
        AppRun.touchRow(list, 1);
        assertEquals(View.VISIBLE, leaflet.getVisibility());
        assertTrue(AppRun.texts(leaflet).contains("safety_info_en_1_2.pdf"));

        // The first back press closes only the leaflet and leaves the sub-list in place; the
        // second back press returns to the top list.
        safety.onBackPressed();
        assertEquals(View.GONE, leaflet.getVisibility());
        assertEquals(Arrays.asList("Check the weather", "Tell someone your plans"), AppRun.rowTexts(list, R.id.rowName));
        safety.onBackPressed();
        assertEquals(Arrays.asList("Before you go", "Lifejackets", "Cold water"), AppRun.rowTexts(list, R.id.rowName));

        // An entry without a sub-list opens its leaflet straight away.
        AppRun.touchRow(list, 1);
        assertEquals(View.VISIBLE, leaflet.getVisibility());
        assertTrue(AppRun.texts(leaflet).contains("safety_info_en_2.pdf"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void aDeviceLanguageWithoutLeafletsGetsTheDefaultLanguagesOnes() throws Exception {
        Activity safety = openSafetyInformation("francois@example.org");
        ListView list = safety.findViewById(R.id.safetyInfoListView);
        View leaflet = safety.findViewById(R.id.pdfViewContainer);

        AppRun.touchRow(list, 2);
        assertEquals(View.VISIBLE, leaflet.getVisibility());
        assertTrue(AppRun.texts(leaflet).contains("safety_info_en_3.pdf"));
    }

    /**
     * Signs the user in and taps the safety information option; fails unless the screen started is
     * SafetyInformationActivity.
     */
    private static Activity openSafetyInformation(String email) throws Exception {
        Activity home = AppRun.startAs(email, "secret1");
        home.findViewById(R.id.safetyInfoNavOption).performClick();
        Activity safety = AppRun.next(home);
        assertEquals(SafetyInformationActivity.class, safety.getClass());
        return safety;
    }
}
