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

import ie.velvinor.AppRun;
import ie.velvinor.safetrx.activities.SafeTrxActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void weatherTileShowsTheForecastForTheDevicePosition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = AppRun.startAs("wendy@example.org", "secret1");
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + (d == null ? null : AppRun.texts(d.getWindow().getDecorView())));
        System.out.println("TEXTS " + AppRun.texts(home.getWindow().getDecorView()));
        assertEquals(SafeTrxActivity.class, home.getClass());
        View weather = home.findViewById(R.id.weatherContainer);
        // tap the weather tile
        View tile = findByOnClick(home.getWindow().getDecorView(), "Weather");
        tile.performClick();
        AppRun.settle(300);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.30);
        fix.setLongitude(-6.13);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        AppRun.until(() -> weather.getVisibility() == View.VISIBLE);
        System.out.println(AppRun.texts(weather));
    }

    private static View findByOnClick(View root, String text) {
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c.isClickable() && AppRun.texts(c).trim().equals(text)) {
                    return c;
                }
                View f = findByOnClick(c, text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
