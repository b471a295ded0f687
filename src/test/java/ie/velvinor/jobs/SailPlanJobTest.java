package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.TripCreationActivity;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.safetrx.widget.SafeTrxMapLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SailPlanJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    private Application app;

    @Before
    public void deviceWithAFix() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.27);
        here.setLongitude(-9.05);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
    }

    @Test
    public void aSailorPlansATripAndSetsSail() throws Exception {
        Activity home = AppRun.startAs("sailor@example.org", "secret1");
        giveVesselAndContact();
        home = AppRun.follow(AppRun.start(AppRun.launcher()), 2000);

        ((ViewGroup) home.findViewById(R.id.sailAndTrackModeContainer)).getChildAt(0).performClick();
        TripCreationActivity plan = (TripCreationActivity) AppRun.next(home);
        AppRun.settle(1000);
        System.out.println("SCREEN1\n" + AppRun.texts(plan.getWindow().getDecorView()));
        ViewFlipper flipper = plan.findViewById(R.id.tripCreationFlipper);
        View next = plan.findViewById(R.id.nextButton);
        for (int page = 0; page < 6; page++) {
            AppRun.until(next::isEnabled);
            System.out.println("PAGE " + flipper.getDisplayedChild());
            if (flipper.getDisplayedChild() >= 2 && flipper.getDisplayedChild() <= 4) {
                map(plan).performMapLongClick(new LatLng(53.27 + 0.01 * page, -9.05 - 0.01 * page));
                AppRun.settle(300);
            }
            if (flipper.getDisplayedChild() == 5) {
                break;
            }
            next.performClick();
            AppRun.settle(500);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing()) {
                System.out.println("DIALOG " + AppRun.texts(d.getWindow().getDecorView()));
            }
        }
        System.out.println("SCREEN2\n" + AppRun.texts(plan.getWindow().getDecorView()));
    }

    private static com.google.android.gms.maps.GoogleMap map(Activity plan) {
        return ((SafeTrxMapLayout) plan.findViewById(R.id.safetrxMap)).getGoogleMap();
    }

    /** A vessel and an emergency contact, saved at the server through the app's ServiceClient. */
    private void giveVesselAndContact() throws Exception {
        User user = DelphinusApplication.getInstance(app).getUser();
        ServiceClient client = ServiceClient.getInstance(app);
        Vessel vessel = new Vessel();
        vessel.setName("Saoirse");
        vessel.setType("SAIL_WITH_ENGINE");
        client.addVessel(user, vessel, null);
        Ice ice = new Ice();
        ice.setName("Maeve");
        ice.setPhone("+353861234567");
        ice.setActive(true);
        client.addIce(user.getUserId(), ice);
    }
}
