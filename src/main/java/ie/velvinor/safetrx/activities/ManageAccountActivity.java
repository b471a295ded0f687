package ie.velvinor.safetrx.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

/**
 * The logged-in user's account details, opened from ProfileActivity. It hosts ManageAccountFragment
 * in edit mode (set in the layout); the click handlers of the fragment's layout arrive here and are
 * passed on to the fragment, as in RegisterAccountActivity.
 */
public class ManageAccountActivity extends DelphinusRoboSherlockActivity {

    private ManageAccountFragment manageAccountFragment;

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_manage_account);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        // The fragment is declared in the layout, so it exists once the layout is set. It sets
        // this screen's analytics event itself.
        manageAccountFragment = (ManageAccountFragment) getSupportFragmentManager().findFragmentById(R.id.manageAccountFragment);
    }

    /**
     * The fragment steps back out of its vehicle, password and email panels, and closes the screen
     * from the main form. It always handles the press.
     */
    @Override
    protected boolean doOnBackPressed() {
        return manageAccountFragment.doOnBackPressed();
    }

    public void howEmailUsed(View view) {
        manageAccountFragment.howEmailUsed(view);
    }

    public void howMobileUsed(View view) {
        manageAccountFragment.howMobileUsed(view);
    }

    public void addVehicleDetails(View view) {
        FlurryAgentUtils.logEvent(this, "AddVechicleDetailsButton", ImmutableMap.<String, String>builder().put("Action", "Pressed").put("CurrentScreen", "AccountDetailsScreen").build());
        manageAccountFragment.addVehicleDetails(view);
    }

    public void saveAccount(View view) {
        manageAccountFragment.saveAccount(view);
    }

    public void okVehicle(View view) {
        manageAccountFragment.okVehicle();
    }

    public void cancelVehicle(View view) {
        manageAccountFragment.cancelVehicle();
    }

    public void callPermissionYes(View view) {
        manageAccountFragment.callPermissionYes(view);
    }

    public void callPermissionNo(View view) {
        manageAccountFragment.callPermissionNo(view);
    }

    public void showChangeEmailView(View view) {
        manageAccountFragment.showChangeEmailView(view);
    }

    public void saveChangeEmail(View view) {
        manageAccountFragment.saveChangeEmail(view);
    }

    public void showChangePasswordView(View view) {
        manageAccountFragment.showChangePasswordView(view);
    }

    public void saveChangePassword(View view) {
        manageAccountFragment.saveChangePassword(view);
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
