/*
 * Builds the list of runtime permissions the app needs, checks whether any is not yet granted and
 * asks for the whole set at once. The list has five permissions, and on API 33 or above it gains
 * two more: media images and notifications.
 */
package ie.velvinor.delphinus.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

public class PermissionsUtil {

    /**
     * Starts from the emergency-call permission, grows the array by four for location, phone
     * state, camera and storage, and by two more on API 33 or above, giving 5 or 7 entries.
     */
    private String[] requiredPermissions() {
        String[] requiredEmergencyPermissions =  requiredEmergencyCallPermissions();
        String[] allPermissions = Arrays.copyOf(
                requiredEmergencyPermissions,
                requiredEmergencyPermissions.length + 4);
        allPermissions[allPermissions.length - 4] = Manifest.permission.ACCESS_FINE_LOCATION;
        allPermissions[allPermissions.length - 3] = Manifest.permission.READ_PHONE_STATE;
        allPermissions[allPermissions.length - 2] = Manifest.permission.CAMERA;
        allPermissions[allPermissions.length - 1] = Manifest.permission.READ_EXTERNAL_STORAGE;

        if (Build.VERSION.SDK_INT >= 33) {
            allPermissions = Arrays.copyOf(
                    allPermissions,
                    allPermissions.length + 2);
            allPermissions[allPermissions.length - 2] = Manifest.permission.READ_MEDIA_IMAGES;
            allPermissions[allPermissions.length - 1] = Manifest.permission.POST_NOTIFICATIONS;
        }

        return allPermissions;
    }


    private String[] requiredEmergencyCallPermissions() {
        return new String[] {Manifest.permission.CALL_PHONE};
    }


    /**
     * Returns true at the first permission not granted, so one denial is enough to report the set
     * as missing.
     */
    public boolean requiredPermissionsMissing(Activity activity) {
        for (String action : requiredPermissions()) {
            if (!permissionGranted(activity, action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses request code 0, so the activity's permission-result callback sees 0 for this request.
     */
    public void requestRequiredPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, requiredPermissions(), 0);
    }

    public boolean permissionGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
