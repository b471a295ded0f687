package ie.velvinor.delphinus.util;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Helpers for the support action bar.
 */
public class ActionBarHelper {

    /**
     * Asks the activity to rebuild its options menu, so badge and item changes show at once.
     */
    public static void refreshActionBarMenu(AppCompatActivity activity) {
        activity.supportInvalidateOptionsMenu();
    }
}
