/*
 * Hosts the account registration screen. onCreate sets the layout, installs the toolbar as the
 * action bar with a logo icon and no title text, and finds the ManageAccountFragment. The public
 * methods that take a View pass button presses on to that fragment, and back presses go to it as
 * well.
 */
package ie.velvinor.delphinus.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import ie.velvinor.safetrx.activities.ManageAccountFragment;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class RegisterAccountActivity extends DelphinusRoboActionBarActivity implements InsecureContext {

    private ManageAccountFragment manageAccountFragment;
    private Toolbar toolbar;

    private void initializeView() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * findFragmentById can only find the fragment after setContentView has inflated the layout,
     * and every forwarding method below relies on onCreate having set it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_account_layout);

        initializeView();

        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.launch_logo);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        manageAccountFragment = (ManageAccountFragment) getSupportFragmentManager().findFragmentById(R.id.manageAccountFragment);
    }



    public void howEmailUsed(View view) {
        manageAccountFragment.howEmailUsed(view);
    }

    public void howMobileUsed(View view) {
        manageAccountFragment.howMobileUsed(view);
    }

    public void addVehicleDetails(View view) {
        // The press is logged as an analytics event before the fragment handles it.
        FlurryAgentUtils.logEvent(this, "AddVechicleDetailsButton", ImmutableMap.<String, String> builder().put("Action", "Pressed").put("CurrentScreen", "RegisterationScreen").build());
        manageAccountFragment.addVehicleDetails(view);
    }

    /**
     * super.onBackPressed is not called, so the fragment alone decides what back does.
     */
    public void onBackPressed() {
        manageAccountFragment.doOnBackPressed();
    }

    public void saveAccount(View view) {
        manageAccountFragment.saveAccount(view);
    }

    public void okVehicle(View view){
        manageAccountFragment.okVehicle();
    }

    public void cancelVehicle(View view ) {
        manageAccountFragment.cancelVehicle();
    }

    public void callPermissionYes(View view) {
        manageAccountFragment.callPermissionYes(view);
    }

    public void callPermissionNo(View view) {
        manageAccountFragment.callPermissionNo(view);
    }
}
