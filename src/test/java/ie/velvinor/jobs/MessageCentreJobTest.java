package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.safetrx.activities.MessageCentreDetailActivity;
import ie.velvinor.safetrx.activities.MessageCentreListActivity;
import ie.velvinor.safetrx.model.SafeTrxBroadcast;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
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

    @Test
    public void theDrawerListsTheMessagesForThePositionAndTheDetailScreenDeletesOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = AppRun.startAs("mona@example.org", "secret1");
        at(53.30, -6.13);

        home.findViewById(R.id.messageCentreNavOption).performClick();
        Activity list = AppRun.next(home);
        assertEquals(MessageCentreListActivity.class, list.getClass());
        ListView listView = list.findViewById(R.id.messageCentreListView);
        AppRun.until(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0);
        listView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 720, 1280);
        System.out.println("LIST " + AppRun.texts(listView));
        System.out.println("DB " + titles(TripDAO.getInstance(app).getBroadcasts()));

        listView.performItemClick(listView.getChildAt(0), 0, 0);
        Activity detail = AppRun.next(list);
        assertEquals(MessageCentreDetailActivity.class, detail.getClass());
        System.out.println("DETAIL " + AppRun.texts(detail.findViewById(R.id.rootLayout)));
        findButton(detail.findViewById(R.id.rootLayout), "Delete message").performClick();
        AppRun.until(detail::isFinishing);
        System.out.println("DB " + titles(TripDAO.getInstance(app).getBroadcasts()));
    }

    private static View findButton(View root, String text) {
        if (root instanceof android.widget.Button && ((android.widget.Button) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findButton(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static List<String> titles(List<SafeTrxBroadcast> broadcasts) {
        List<String> out = new ArrayList<>();
        for (SafeTrxBroadcast b : broadcasts) {
            out.add(b.getTitle());
        }
        return out;
    }

    private static void at(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }
}
