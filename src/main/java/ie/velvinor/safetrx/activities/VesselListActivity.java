/*
 * Lists the vessels of the application's current user and opens ManageVesselsWebActivity to add
 * one. The adapter is built once in doCreate over the list the user returns, and onResume asks it
 * to redraw on every return to the screen, so the rows follow that list's contents at that time.
 * The add screen is reached from a click handler and again after a permission result.
 */
package ie.velvinor.safetrx.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.widget.VesselsListAdapter;

import java.util.ArrayList;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class VesselListActivity extends DelphinusRoboSherlockActivity implements Assistable {

    private ListView vesselsListView;
    private static final String HELP_SCREEN_VESSEL_LIST = "HELP_SCREEN_VESSEL_LIST";

    private void initializeView() {
        vesselsListView = (ListView) findViewById(R.id.vesselsListView);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_vessels_list_layout);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        initializeView();
        User user = DelphinusApplication.getInstance(this).getUser();
        // A user with no vessel list gets an empty one stored on the user, so the adapter is not
        // given null.
        if( user.getVessels() == null ){
            user.setVessels( new ArrayList<>() );
        }
        VesselsListAdapter vesselListAdapter = new VesselsListAdapter(this, R.layout.vessel_list_row, user.getVessels());
        vesselsListView.setAdapter(vesselListAdapter);

        // helpScreenName and flurryEvent are base-activity fields; flurryEvent is also sent as
        // CurrentScreen when the add button is logged.
        this.helpScreenName = HELP_SCREEN_VESSEL_LIST;
        this.flurryEvent = "Vessels/CraftsListScreen";
    }

    @Override
    protected void onResume() {
        // Rows are redrawn on each resume from the list's current contents, not only at creation.
        super.onResume();
        ((BaseAdapter) vesselsListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void clearAppAssistant() {
        //no prior context to remove
    }

    @Override
    protected boolean doOnBackPressed() {
        return false;
    }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        //nothing to do
        return false;
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {
        //no view restore
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Public with a View parameter so a layout can bind it as a click handler; the view itself is
     * not used.
     */
    public void addNewVessel(View view) {
        showAddNewVessel();
    }

    private void showAddNewVessel() {
        FlurryAgentUtils.logEvent(this, "AddNewVesselButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", this.flurryEvent).build());
        startActivity(new Intent(this, ManageVesselsWebActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is not checked: once camera and external-storage read are both reported
        // granted, the add screen opens; otherwise the result goes to the base class.
        if (permissionGranted(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            showAddNewVessel();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return false;
    }
}
