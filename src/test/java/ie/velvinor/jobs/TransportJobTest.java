/*
 * Drives ManageTransportActivity through Robolectric. The form is filled in, photo sources are
 * picked from the app's source dialog, and the camera or gallery is answered with receiveResult.
 * Each step is checked in the StandInServer's store, keyed by the user's id and the transport's
 * reference id. Edit screens are opened with the vessel id extra and waited on until the update
 * button shows. The photos are small solid-colour bitmaps, so two different colours give different
 * stored image bytes.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.domain.Transport;
import ie.velvinor.safetrx.activities.ManageTransportActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import safetrx.R;
import standin.StandInServer;

/**
 * A transport is created with a camera photo, read back, updated, given a new photo from the
 * gallery and deleted at the server. Nothing in the app starts ManageTransportActivity,
 * so the test starts it by its intent, as its own image update does.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void aTransportIsCreatedWithAPhotoReadUpdatedGivenANewPhotoAndDeleted() throws Exception {
        Activity home = AppRun.startAs("tom@example.org", "ribs-1");
        String userId = StandInServer.start().store().user("tom@example.org").getUserId();
        // Camera and storage permissions are granted before the photo steps, so no permission
        // prompt comes between a choice and its result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the package manager can resolve the
        // capture intent the form sends.
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");

        // Create, with a photo from the camera.
        ManageTransportActivity form = (ManageTransportActivity) AppRun.start(new Intent(home, ManageTransportActivity.class));
        AppRun.type(form, R.id.vehicleName, "Rib One");
        ((Spinner) form.findViewById(R.id.vehicleTypeSpinner)).setSelection(0);
        // A nine-digit MMSI that the form accepts, unlike the 200999999 that the second test
        // refuses.
        AppRun.type(form, R.id.vehicleMMSI, "250123456");
        AppRun.type(form, R.id.vehicleSailColour, "Orange");
        form.findViewById(R.id.vehiclePhotoButton).performClick();
        choose(form.getString(R.string.camera));
        Intent capture = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera result carries a red 40x30 bitmap in the data extra, after which the image
        // container must be visible.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo(Color.RED)));
        assertEquals(View.VISIBLE, form.findViewById(R.id.vehicleImageContainer).getVisibility());
        form.findViewById(R.id.saveVehicleBtn).performClick();
        // Polls until the form has finished and exactly one transport is stored for this user.
        AppRun.until(() -> form.isFinishing() && StandInServer.start().store().transports(userId).size() == 1);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Transport saved = StandInServer.start().store().transports(userId).values().iterator().next();
        assertEquals("Rib One", saved.getName());
        assertEquals("250123456", saved.getMmsi());
        assertNotNull(StandInServer.start().store().transportImage(userId, saved.getReferenceId()));

        // Read: the form is filled from the server, with the stored image.
        ManageTransportActivity edit = openTransport(home, saved.getReferenceId());
        AppRun.until(() -> edit.findViewById(R.id.vehicleImageContainer).getVisibility() == View.VISIBLE);
        assertEquals("Orange", ((EditText) edit.findViewById(R.id.vehicleSailColour)).getText().toString());
        // With an id the form is in edit mode: delete is shown and save is hidden.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.deleteVehicleBtn).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.saveVehicleBtn).getVisibility());

        // Update the details.
        AppRun.type(edit, R.id.vehicleName, "Rib Two");
        edit.findViewById(R.id.updateVehicleBtn).performClick();
        AppRun.until(() -> edit.isFinishing()
                && "Rib Two".equals(StandInServer.start().store().transports(userId).get(saved.getReferenceId()).getName()));
        // Only the name was changed, so the sail colour must still be the one saved at creation.
        assertEquals("Orange", StandInServer.start().store().transports(userId).get(saved.getReferenceId()).getSailColour());

        // Update the image from the gallery: it is uploaded at once and the form reopens.
        ManageTransportActivity again = openTransport(home, saved.getReferenceId());
        AppRun.until(() -> again.findViewById(R.id.updateVehicleBtn).getVisibility() == View.VISIBLE);
        // The stored bytes are kept so the gallery upload can be shown to replace them.
        byte[] before = StandInServer.start().store().transportImage(userId, saved.getReferenceId());
        Uri picked = Uri.parse("content://media/internal/images/media/7");
        // The content resolver will return the PNG bytes of a blue bitmap for this URI, which the
        // form reads after the pick.
        shadowOf(again.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(photo(Color.BLUE))));
        again.findViewById(R.id.updateVehiclePhotoButton).performClick();
        choose(again.getString(R.string.photoLibrary));
        Intent pick = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        AppRun.until(again::isFinishing);
        // After the upload the form reopens itself for the same transport, and that intent is
        // started below.
        Intent reopened = shadowOf(again).getNextStartedActivity();
        assertEquals(saved.getReferenceId(), reopened.getStringExtra("safetrx.EXTRA_VESSEL_ID"));
        byte[] after = StandInServer.start().store().transportImage(userId, saved.getReferenceId());
        // The new image must be present, non-empty and different from the red one stored before.
        assertTrue(after != null && after.length > 0 && !java.util.Arrays.equals(before, after));

        // Delete, after confirming.
        ManageTransportActivity last = (ManageTransportActivity) AppRun.start(reopened);
        AppRun.until(() -> last.findViewById(R.id.deleteVehicleBtn).getVisibility() == View.VISIBLE);
        last.findViewById(R.id.deleteVehicleBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the form has finished and no transport is left for this user.
        AppRun.until(() -> last.isFinishing() && StandInServer.start().store().transports(userId).isEmpty());
    }

    @Test
    public void aFormWithoutANameOrWithAnMmsiOutOfRangeIsRefusedBeforeAnythingIsSent() throws Exception {
        Activity home = AppRun.startAs("tess@example.org", "ribs-2");
        String userId = StandInServer.start().store().user("tess@example.org").getUserId();
        ManageTransportActivity form = (ManageTransportActivity) AppRun.start(new Intent(home, ManageTransportActivity.class));
        AppRun.type(form, R.id.vehicleMMSI, "200999999");
        form.findViewById(R.id.saveVehicleBtn).performClick();
        // A short settle gives a wrong request time to reach the server before the store is
        // checked.
        AppRun.settle(300);

        String shown = AppRun.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // The dialog's texts must include the invalid MMSI message, and the name field must carry
        // an error.
        assertTrue(shown, shown.contains(form.getString(R.string.invalidMMSI)));
        assertNotNull(((EditText) form.findViewById(R.id.vehicleName)).getError());
        assertTrue(!form.isFinishing());
        // The form stays open and nothing is stored for this user.
        assertTrue(StandInServer.start().store().transports(userId).isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    private static ManageTransportActivity openTransport(Activity from, String id) {
        ManageTransportActivity edit = (ManageTransportActivity) AppRun.start(
                new Intent(from, ManageTransportActivity.class).putExtra("safetrx.EXTRA_VESSEL_ID", id));
        // The update button showing marks the stored transport as loaded into the form.
        AppRun.until(() -> edit.findViewById(R.id.updateVehicleBtn).getVisibility() == View.VISIBLE);
        return edit;
    }

    /** Picks the item with this label in the photo source dialog. */
    private static void choose(String label) {
        // Matches items with contentEquals, since dialog items are CharSequences, and clicks the
        // first match by its index. Throws AssertionError when no item has the label.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (label.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static void installApp(Intent intent, String packageName) {
        // A ResolveInfo naming the given package and an activity called package plus .Main, added
        // for exactly this intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static Bitmap photo(int color) {
        // A 40x30 ARGB_8888 bitmap filled with one colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 does not change the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
