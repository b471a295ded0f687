package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import ie.velvinor.AppRun;
import ie.velvinor.safetrx.model.OutOfTripEmergencyCall;

import java.util.List;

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
public class EmergencyCallJobTest {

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
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    @Test
    public void fromHomeOutsideATripWithoutLocationTheCallIsReportedAndDialled() throws Exception {
        Activity home = AppRun.startAs("eimear@example.org", "secret1");
        home.findViewById(R.id.emergencyCallLaunchPadItem).performClick();
        AppRun.settle(300);
        System.out.println("OVERLAY\n" + AppRun.texts(home.findViewById(R.id.panPan)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.panPan).getVisibility());
        assertEquals(app.getString(R.string.ie_default_emergencycall_title), text(home, R.id.emerSubDesc));

        home.findViewById(R.id.emergencyBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.ie_default_emergencycall_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppRun.until(() -> !StandInServer.start().store().emergencyCalls().isEmpty());
        List<OutOfTripEmergencyCall> calls = StandInServer.start().store().emergencyCalls();
        System.out.println(new com.google.gson.Gson().toJson(calls));
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:112", call.getDataString());
    }

    @Test
    public void fromTheDrawerWithAFixInIrishWatersTheZoneNumbersShowAndEmergencyTrackingStarts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        fix(53.27, -9.05);
        Activity home = AppRun.startAs("fionn@example.org", "secret1");
        home.findViewById(R.id.emergencyCallNavOption).performClick();
        AppRun.settle(300);
        fix(53.27, -9.05);
        AppRun.settle(300);
        System.out.println("OVERLAY\n" + AppRun.texts(home.findViewById(R.id.panPan)));
        assertEquals(app.getString(R.string.ie_zone_1_emergencycall_title), text(home, R.id.emerSubDesc));
        assertEquals(app.getString(R.string.ie_zone_1_secondary_emergencycall_title), text(home, R.id.secondaryEmerSubDesc));

        home.findViewById(R.id.emergencyBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent tracking = shadowOf(home).getNextStartedActivity();
        System.out.println(tracking);
        assertTrue(tracking.getBooleanExtra("safetrx.EXTRA_EMERGENCY_TRACKING", false));
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals("tel:112", call.getDataString());
    }

    private void fix(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
