package ie.velvinor.safetrx.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;

import safetrx.R;

/**
 * The About entry of the navigation drawer: the app's name and the installed version.
 */
public class AboutActivity extends DelphinusRoboSherlockActivity {

    private TextView appNameTextView;
    private TextView versionTextView;

    private void initializeView() {
        appNameTextView = (TextView) findViewById(R.id.aboutAppName);
        versionTextView = (TextView) findViewById(R.id.aboutVersion);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_about);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        initializeView();
        this.flurryEvent = "AboutScreen";

        appNameTextView.setText(R.string.app_name);
        // Same text as the version dialog: the versionName template filled with the installed
        // package's version, or "Unknown" when the package cannot be looked up.
        String versionName = "Unknown";
        try {
            versionName = String.format(getString(R.string.versionName), getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        versionTextView.setText(versionName);
    }

    @Override
    protected void clearAppAssistant() {
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    @Override
    protected boolean doOnBackPressed() {
        return false;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return false;
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }
}
