package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ie.velvinor.AppRun;
import ie.velvinor.safetrx.activities.SafetyInformationActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        AppRun.newProcess();
    }

    @Test
    public void theSafetyListOpensSubListsAndTheirLeafletsAndBackStepsOut() throws Exception {
        Activity safety = openSafetyInformation("sara@example.org");
        ListView list = safety.findViewById(R.id.safetyInfoListView);
        View leaflet = safety.findViewById(R.id.pdfViewContainer);
        assertEquals(Arrays.asList("Before you go", "Lifejackets", "Cold water"), rows(list));

        touch(list, 0);
        assertEquals(Arrays.asList("Check the weather", "Tell someone your plans"), rows(list));
        touch(list, 1);
        assertEquals(View.VISIBLE, leaflet.getVisibility());
        assertTrue(AppRun.texts(leaflet).contains("safety_info_en_1_2.pdf"));

        safety.onBackPressed();
        assertEquals(View.GONE, leaflet.getVisibility());
        assertEquals(Arrays.asList("Check the weather", "Tell someone your plans"), rows(list));
        safety.onBackPressed();
        assertEquals(Arrays.asList("Before you go", "Lifejackets", "Cold water"), rows(list));

        // An entry without a sub-list opens its leaflet straight away.
        touch(list, 1);
        assertEquals(View.VISIBLE, leaflet.getVisibility());
        assertTrue(AppRun.texts(leaflet).contains("safety_info_en_2.pdf"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void aDeviceLanguageWithoutLeafletsGetsTheDefaultLanguagesOnes() throws Exception {
        Activity safety = openSafetyInformation("francois@example.org");
        ListView list = safety.findViewById(R.id.safetyInfoListView);
        View leaflet = safety.findViewById(R.id.pdfViewContainer);

        touch(list, 2);
        assertEquals(View.VISIBLE, leaflet.getVisibility());
        assertTrue(AppRun.texts(leaflet).contains("safety_info_en_3.pdf"));
    }

    private static Activity openSafetyInformation(String email) throws Exception {
        Activity home = AppRun.startAs(email, "secret1");
        home.findViewById(R.id.safetyInfoNavOption).performClick();
        Activity safety = AppRun.next(home);
        assertEquals(SafetyInformationActivity.class, safety.getClass());
        return safety;
    }

    /** The texts of the rows, top to bottom. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.rowName)).getText().toString());
        }
        return rows;
    }

    /** A finger's tap on a row: the rows answer touches, not clicks. */
    private static void touch(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
    }
}
