/*
 * Gives drawer-hosted activities a shared creation path, logout handling and menu wiring. onCreate
 * registers an in-process receiver for the logout action, then either asks nullUserHelper to fetch
 * a missing user or sets up the drawer and calls the subclass's doCreate. The receiver finishes
 * the activity through a weak reference, and it is unregistered in onDestroy after
 * clearAppAssistant runs.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ie.velvinor.delphinus.DelphinusApplication;

import java.lang.ref.WeakReference;

import safetrx.R;

/**
 * Abstract class meant to provide functionality common to the Activities that are hosted in the NavigationDrawer.
 * Subclasses initialise and manage their own views and data in doCreate. The activity finishes itself when a
 * logout broadcast is received.
 */
public abstract class DelphinusRoboSherlockActivity extends DelphinusActivity implements ActionBar.OnNavigationListener {

    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private LogoutBroadcastReceiver logoutBroadcastReceiver;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the user check, so a logout broadcast finishes the activity on either
        // branch.
        registerForLogoutBroadcast();

        // With no user and no opt-out, the drawer setup and doCreate are skipped here and the user
        // is fetched instead.
        if (DelphinusApplication.getInstance(this).getUser() == null && !ignoreNullUser()) {
            nullUserHelper.retrieveAndPopulateUser(this, this, savedInstanceState);
        } else {
            // The drawer is set up before doCreate so subclasses can rely on it.
            safeTrxNavigationDrawer.setUp(this);
            doCreate(savedInstanceState);
        }
    }


    private void registerForLogoutBroadcast() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("safetrx.ACTION_LOGOUT");
        this.logoutBroadcastReceiver = new LogoutBroadcastReceiver(this);
        // The local manager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver, intentFilter);
    }

    private void unregisterFromLogoutBroadcast() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearAppAssistant();
        unregisterFromLogoutBroadcast();


        // Dropping the reference lets the receiver and its weak reference be collected.
        logoutBroadcastReceiver = null;
    }

    protected abstract void clearAppAssistant();

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return doOnNavigationItemSelected(itemPosition, itemId);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        delphinusActionBar.createOptionsMenu(menu, this);
        // The shared action bar items are added first, then the subclass adjusts the menu and
        // decides the return value.
        return doCreateOptionsMenu(menu);
    }

    /**
     * For subclasses that should not offer logout, called after the shared menu has been built.
     */
    protected void removeLogoutMenu(final Menu menu) {
        menu.removeItem(R.id.log_out_menu_item);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (DelphinusApplication.getInstance(this).getUser() == null) {
            // The same user fetch as in onCreate, applied when state is restored without a user.
            nullUserHelper.retrieveAndPopulateUser(this, this, savedInstanceState);
        }
    }

    public abstract boolean ignoreNullUser();

    private static final class LogoutBroadcastReceiver extends BroadcastReceiver {

        /**
         * Weak, so a registered receiver does not keep the activity alive.
         */
        private WeakReference<Activity> activityWeakReference;

        public LogoutBroadcastReceiver(final Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            activityWeakReference.get().finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer toggle gets the first chance to handle the item; only when it declines does
        // the superclass see it.
        final boolean actionBarToggleItemSelected = safeTrxNavigationDrawer.onOptionsItemSelected(item);
        return actionBarToggleItemSelected ? actionBarToggleItemSelected : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Lets the drawer sync its state once the activity's own creation has completed.
        safeTrxNavigationDrawer.onPostCreate();
    }

}
