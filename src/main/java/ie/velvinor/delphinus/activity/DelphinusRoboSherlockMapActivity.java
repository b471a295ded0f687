/*
 * Base for map activities: it finds the map type radio buttons and the group tracking legend views
 * in doCreate, turns a radio click into a map type change through mapTypePresenter, and saves the
 * chosen type in the app preferences. setMapType later reapplies the saved type to a map and
 * checks the matching radio button. Subclasses must assign mapTypePresenter before a map type
 * button can be clicked.
 */
package ie.velvinor.delphinus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.maps.GoogleMap;

import ie.velvinor.delphinus.repository.AppPreferences;

import safetrx.R;

/**
 * Base for the map activities: holds the map type switching and the
 * group tracking legend views.
 */
public abstract class DelphinusRoboSherlockMapActivity extends
        DelphinusRoboSherlockActivity implements
        ActionBar.OnNavigationListener {

    /**
     * Resolved on the runtime class, so each subclass logs under its own simple name.
     */
    protected final String logTag = getClass().getSimpleName();

    protected LinearLayout groupTrackingLegendContainer;
    protected RadioButton satTypeBtn;
    protected RadioButton rightMostTypeBtn;
    protected IMapTypePresenter mapTypePresenter;

    protected ToggleButton groupTrackLegendToggleBtn;

    private void initializeView() {
        satTypeBtn = (RadioButton) findViewById(R.id.satTypeBtn);
        rightMostTypeBtn = (RadioButton) findViewById(R.id.rightMostTypeBtn);
        groupTrackLegendToggleBtn = (ToggleButton) findViewById(R.id.groupTrackToggleBtn);
        groupTrackingLegendContainer = (LinearLayout) findViewById(R.id.groupTrackLegendContainer);

    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        initializeView();

    }


    /**
     * Takes the clicked view, matching a layout click handler; only a button that ends up checked
     * changes the map type.
     */
    public void switchMapType(View view) {
        // Is the toggle on?
        RadioButton radioButton = (RadioButton) view;
        boolean isChecked = radioButton.isChecked();
        AppPreferences appPreferences = AppPreferences.getInstance(this);

        if (view.getId() == R.id.satTypeBtn) {
            if (isChecked) {
                mapTypePresenter.switchMapType(GoogleMap.MAP_TYPE_HYBRID);
                appPreferences.put("safetrx.PREFS_SELECTED_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID);

            }
        } else if (view.getId() == R.id.rightMostTypeBtn) {
            if (isChecked) {

                // The right-most button's label decides its meaning: when it equals the navigation
                // label, the presenter receives 10001 and nothing is saved; otherwise it stands
                // for the normal map type.
                if (radioButton.getText().equals(getString(R.string.mapTypeNav))) {
                    // navigation map type; not stored in the preferences
                    mapTypePresenter.switchMapType(10001);
                } else {
                    mapTypePresenter.switchMapType(GoogleMap.MAP_TYPE_NORMAL);
                    appPreferences.put("safetrx.PREFS_SELECTED_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL);
                }

            }
        }

    }

    protected void setMapType(GoogleMap googleMap) {
        AppPreferences appPreferences = AppPreferences.getInstance(this);

        // A value of 0 falls back to hybrid, so hybrid is the default map type.
        int mapType = appPreferences.getInt("safetrx.PREFS_SELECTED_MAP_TYPE");
        if (mapType == 0) mapType = GoogleMap.MAP_TYPE_HYBRID;
        googleMap.setMapType(mapType);
        // Hybrid checks the satellite button and every other type checks the right-most one; the
        // navigation type is never restored because it is never saved.
        if (mapType == GoogleMap.MAP_TYPE_HYBRID) {
            ((RadioButton) findViewById(R.id.satTypeBtn)).setChecked(true);
        } else {

            ((RadioButton) findViewById(R.id.rightMostTypeBtn)).setChecked(true);
        }
    }


}
