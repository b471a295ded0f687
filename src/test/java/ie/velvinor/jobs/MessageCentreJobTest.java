package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.safetrx.activities.MessageCentreDetailActivity;
import ie.velvinor.safetrx.activities.MessageCentreListActivity;
import ie.velvinor.safetrx.model.SafeTrxBroadcast;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessageCentreJobTest {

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
    public void theMessageCentreListsTheMessagesForThePositionAndDeletesOneForGood() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity home = AppRun.startAs("mona@example.org", "secret1");
        at(53.30, -6.13);

        // The Galway message is out of range and the storm warning has expired. The table keeps the
        // server's order, oldest first; the list shows the newest on top.
        ListView list = openMessageCentre(home);
        assertEquals(Arrays.asList("msg-lifejackets", "msg-dublin-bay-regatta"), ids(TripDAO.getInstance(app).getBroadcasts()));
        assertEquals(Arrays.asList("Regatta in Dublin Bay", "Wear a lifejacket"), rows(list));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Activity detail = AppRun.next((Activity) list.getContext());
        assertEquals(MessageCentreDetailActivity.class, detail.getClass());
        assertEquals("Wear a lifejacket", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("Most drownings happen close to shore. Wear a lifejacket every time you go afloat.",
                ((TextView) detail.findViewById(R.id.message)).getText().toString());

        button(detail.findViewById(R.id.rootLayout), "Delete message").performClick();
        AppRun.until(detail::isFinishing);
        assertEquals(Arrays.asList("msg-dublin-bay-regatta"), ids(TripDAO.getInstance(app).getBroadcasts()));

        // The server still sends it; the next visit keeps it hidden.
        assertEquals(Arrays.asList("Regatta in Dublin Bay"), rows(openMessageCentre(home)));
    }

    /** Opens the message centre from the drawer and waits for its list. */
    private static ListView openMessageCentre(Activity home) {
        home.findViewById(R.id.messageCentreNavOption).performClick();
        Activity screen = AppRun.next(home);
        assertEquals(MessageCentreListActivity.class, screen.getClass());
        ListView list = screen.findViewById(R.id.messageCentreListView);
        AppRun.until(() -> list.getAdapter() != null);
        return list;
    }

    /** The titles the rows show, top to bottom. */
    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static List<String> ids(List<SafeTrxBroadcast> broadcasts) {
        List<String> ids = new ArrayList<>();
        for (SafeTrxBroadcast b : broadcasts) {
            ids.add(b.get_id());
        }
        return ids;
    }

    private static View button(View root, String text) {
        if (root instanceof android.widget.Button && ((android.widget.Button) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = button(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void at(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }
}
