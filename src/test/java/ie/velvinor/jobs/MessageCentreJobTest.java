package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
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
        AppRun.fix(53.30, -6.13);

        // The Galway message is out of range and the storm warning has expired. The table keeps the
        // server's order, oldest first; the list shows the newest on top.
        ListView list = openMessageCentre(home);
        assertEquals(Arrays.asList("msg-lifejackets", "msg-dublin-bay-regatta"), ids(TripDAO.getInstance(app).getBroadcasts()));
        assertEquals(Arrays.asList("Regatta in Dublin Bay", "Wear a lifejacket"), AppRun.rowTexts(list, R.id.title));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Activity detail = AppRun.next((Activity) list.getContext());
        assertEquals(MessageCentreDetailActivity.class, detail.getClass());
        assertEquals("Wear a lifejacket", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("Most drownings happen close to shore. Wear a lifejacket every time you go afloat.",
                ((TextView) detail.findViewById(R.id.message)).getText().toString());

        AppRun.withText(detail.findViewById(R.id.rootLayout), "Delete message").performClick();
        AppRun.until(detail::isFinishing);
        assertEquals(Arrays.asList("msg-dublin-bay-regatta"), ids(TripDAO.getInstance(app).getBroadcasts()));

        // The server still sends it; the next visit keeps it hidden.
        assertEquals(Arrays.asList("Regatta in Dublin Bay"), AppRun.rowTexts(openMessageCentre(home), R.id.title));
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

    private static List<String> ids(List<SafeTrxBroadcast> broadcasts) {
        List<String> ids = new ArrayList<>();
        for (SafeTrxBroadcast b : broadcasts) {
            ids.add(b.get_id());
        }
        return ids;
    }
}
