/*
 * Uses a toolbar as the action bar, showing only the launch logo, and finds the registration
 * fragment declared in the layout. Every screen button handler and back press is forwarded to that
 * fragment, which owns the registration steps.
 */
package ie.velvinor.safetrx.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import ie.velvinor.delphinus.activity.DelphinusRoboActionBarActivity;
import ie.velvinor.delphinus.activity.InsecureContext;

import safetrx.R;

/**
 * Hosts the account registration fragment. The click handlers of the
 * registration screens are passed on to the fragment.
 */
public class RegisterNewAccountActivity extends DelphinusRoboActionBarActivity
        implements InsecureContext {

    private Toolbar toolbar;

    // Fragment that will contain the registration steps
    private RegisterAccountFragment registerAccountFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_new_account_layout);
        initializeView();
        // setSupportActionBar must run before the getSupportActionBar calls, which configure the
        // toolbar-backed action bar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.launch_logo);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The fragment is declared in the layout, so it can be found once setContentView has run;
        // every handler below needs this field to be set.
        registerAccountFragment = (RegisterAccountFragment) getSupportFragmentManager()
                .findFragmentById(R.id.registerAccountFragment);
    }

    private void initializeView() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * Let the registration fragment handle back navigation.
     */
    @Override
    public void onBackPressed() {

        // super is not called, so the activity closes only if the fragment's own back handling
        // does it.
        registerAccountFragment.doOnBackPressed();
    }

    /**
     * Handlers named by the registration layouts; each passes the clicked view straight to the
     * fragment method of the same name.
     */
    public void howEmailUsed(View view) {

        registerAccountFragment.howEmailUsed(view);
    }

    public void howMobileUsed(View view) {

        registerAccountFragment.howMobileUsed(view);
    }

    public void addLater(View view) {

        registerAccountFragment.addLater(view);
    }

    public void saveAccount(View view) {

        registerAccountFragment.saveAccount(view);
    }

    public void screen1Complete(View view) {

        registerAccountFragment.screen1Complete(view);
    }

    public void screen2Complete(View view) {

        registerAccountFragment.screen2Complete(view);
    }

    public void screen3Complete(View view) {

        registerAccountFragment.screen3Complete(view);
    }

    /**
     * Handle the back button like the system back key.
     */
    public void backBtn(View view) {

        // Going through onBackPressed lets the fragment decide, as it does for the system back
        // key.
        onBackPressed();
    }
}
