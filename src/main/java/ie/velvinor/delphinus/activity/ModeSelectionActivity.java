/*
 * Shows two mode options and starts the chosen one. One option opens TripCreationActivity
 * directly; the other first asks for a yes or no, and on yes opens PerformanceModeActivity. Either
 * way this screen finishes after starting the next one. The base-class hooks are answered with
 * fixed values: the help screen is initialised, the menu and navigation report handled, and back
 * and null-user handling return false.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import safetrx.R;

public class ModeSelectionActivity extends DelphinusRoboSherlockActivity {

    private TextView safeTrxModeOptionTV;
    private TextView performanceModeOptionTV;

    private void initializeView() {
        safeTrxModeOptionTV = (TextView) findViewById(R.id.safeTrxModeOptionTV);
        performanceModeOptionTV = (TextView) findViewById(R.id.performanceModeOptionTV);
    }

    @Override
    protected boolean doOnBackPressed() {
        return false;
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return true;
    }

    @Override
    protected void clearAppAssistant() {
        //NoOp
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_mode_selection);
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Looks up the views before attaching listeners; both handlers take a View argument and are
     * called here with null, which they don't use.
     */
    @Override
    public void doCreate(Bundle bundle) {
        initializeView();
        safeTrxModeOptionTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSafeTrxMode(null);
            }
        });

        performanceModeOptionTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPerformanceMode(null);
            }
        });

    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return true;
    }

    /**
     * Only this mode asks for confirmation; "no" just closes the dialog and leaves this screen
     * open.
     */
    public void startPerformanceMode(View target) {
        new AlertDialog.Builder(this).setTitle(R.string.confirmModeSelectionTitle)
                .setMessage(R.string.confirmModeSelectionMessage)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startChosenMode(PerformanceModeActivity.class);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();

    }

    public void startSafeTrxMode(View target) {
        startChosenMode(TripCreationActivity.class);
    }

    /**
     * Starts the target from the application context with the from_left/from_right transition. It
     * then finishes, so going back from the new mode doesn't return here.
     */
    private void startChosenMode(Class targetClass) {
        Intent startModeCheckIntent = new Intent(getApplicationContext(), targetClass);
        startActivity(startModeCheckIntent);
        overridePendingTransition(R.anim.from_left, R.anim.from_right);
        finish();

    }
}
