/*
 * Shows the member's profile menu, opens the screen picked from a tapped option row, and deletes
 * the account behind a password confirmation. launchActivity maps the tapped view's id to a target
 * screen and logs an analytics event first for most rows. The delete option instead swaps the menu
 * for the confirmation panel. deleteAccount sends the password to the server in a background task,
 * clears local data, then returns to login and broadcasts a logout action. showDeleteConfirmation,
 * cancelDeleteAccount and onBackPressed toggle the menu and the panel together, so showing one
 * hides the other.
 */
package ie.velvinor.safetrx.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.joanzapata.iconify.widget.IconTextView;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.activity.TripHistoryActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.view.TypefacedEditTextView;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

/**
 * This activity is the touch listener of the option rows set in doCreate, which lets onTouch swap
 * each row's chevron while it is pressed; taps that pick a screen are handled in launchActivity.
 */
public class ProfileActivity extends DelphinusRoboSherlockActivity
        implements View.OnTouchListener, Assistable {

    /**
     * Option rows of the profile menu; each one has a child tagged "chevron" that onTouch swaps on
     * press and release.
     */
    private LinearLayout vesselAndCraftsOption;
    private LinearLayout emergencyContactsOption;
    private LinearLayout manageDevicesOption;
    private LinearLayout accountDetailsOption;
    private LinearLayout tripHistoryOption;

    // Confirm delete view
    private Button deleteAccountOption;
    /**
     * Panel holding the password field and the warning; it is visible only while a deletion is
     * being confirmed.
     */
    private LinearLayout confirmDeleteLayout;
    private TypefacedEditTextView enterDeletePassword;
    private TextView deleteWarningMessage;

    /**
     * Field name passed to requiredFieldErrorMessage when the delete password is left empty;
     * appName fills the warning text.
     */
    private String passwordHint;
    private String appName;

    /**
     * Container of the profile menu; it is hidden while the delete confirmation shows, and its
     * visibility decides whether back leaves the screen.
     */
    RelativeLayout viewContainer;

    /**
     * Assigned to the inherited helpScreenName field in doCreate.
     */
    public static final String HELP_SCREEN_PROFILE = "HELP_SCREEN_PROFILE";

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_profile_layout);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {

        initializeView();
        // Must run before the warning text is formatted below, because that step reads appName.
        initializeResources();

        // Set this activity as the listener for the buttons
        vesselAndCraftsOption.setOnTouchListener(this);
        emergencyContactsOption.setOnTouchListener(this);
        manageDevicesOption.setOnTouchListener(this);
        accountDetailsOption.setOnTouchListener(this);
        tripHistoryOption.setOnTouchListener(this);

        // Add the app name to the warning message
        deleteWarningMessage.setText(
                String.format(deleteWarningMessage.getText().toString(), appName));

        helpScreenName = HELP_SCREEN_PROFILE;
        flurryEvent = "MyProfileScreen";

        // The devices row is hidden even though it keeps its touch listener and its branch in
        // launchActivity.
        manageDevicesOption.setVisibility(View.GONE);
    };

    /**
     * Initialize the UI component.
     */
    private void initializeView() {

        viewContainer = (RelativeLayout) findViewById(R.id.viewContainer);
        vesselAndCraftsOption = (LinearLayout) findViewById(R.id.vesselAndCraftsOption);
        emergencyContactsOption = (LinearLayout) findViewById(R.id.emergencyContactsOption);
        manageDevicesOption = (LinearLayout) findViewById(R.id.manageAssetsOption);
        accountDetailsOption = (LinearLayout) findViewById(R.id.accountDetailsOption);
        tripHistoryOption = (LinearLayout) findViewById(R.id.tripHistoryOption);

        // Delete account components.
        deleteAccountOption = (Button) findViewById(R.id.deleteAccountOption);
        confirmDeleteLayout = (LinearLayout) findViewById(R.id.confirmDeleteLayout);
        enterDeletePassword = (TypefacedEditTextView) findViewById(R.id.enterDeletePassword);
        deleteWarningMessage = (TextView) findViewById(R.id.deleteWarningMessage);
    }

    /**
     * Initialize strings.
     */
    private void initializeResources() {

        // Resources
        passwordHint = getResources().getString(R.string.password);
        appName = getResources().getString(R.string.app_name);
    }

    /**
     * This will start the specified activity unless it is the delete option.
     *
     * @param v The view for the option.
     */
    public void launchActivity(View v) {

        // i stays null for the delete option, so that branch only shows the confirmation panel and
        // no activity starts.
        Intent i = null;
        int id = v.getId();

        if (id == R.id.vesselAndCraftsOption) {
            // Each logged event carries the pressed action and the screen's analytics name, which
            // doCreate sets to "MyProfileScreen".
            FlurryAgentUtils.logEvent(this, "VesselListButton",
                    ImmutableMap.<String, String>builder()
                            .put("Action", "Pressed")
                            .put("CurrentScreen", flurryEvent)
                            .build());
            i = new Intent(this, VesselListActivity.class);
        } else if (id == R.id.emergencyContactsOption) {
            FlurryAgentUtils.logEvent(this, "EmergencyContactListButton",
                    ImmutableMap.<String, String>builder()
                            .put("Action", "Pressed")
                            .put("CurrentScreen", flurryEvent)
                            .build());
            i = new Intent(this, EmergencyContactsActivity.class);
        } else if (id == R.id.manageAssetsOption) {
            // The assets screen opens without logging an analytics event, unlike the other rows.
            i = new Intent(this, AssetsActivity.class);
        } else if (id == R.id.accountDetailsOption) {
            FlurryAgentUtils.logEvent(this, "AccountDetailsButton",
                    ImmutableMap.<String, String>builder()
                            .put("Action", "Pressed")
                            .put("CurrentScreen", flurryEvent)
                            .build());
            i = new Intent(this, ManageAccountActivity.class);
        } else if (id == R.id.tripHistoryOption) {
            FlurryAgentUtils.logEvent(this, "TripHistoryButton",
                    ImmutableMap.<String, String>builder()
                            .put("Action", "Pressed")
                            .put("CurrentScreen", flurryEvent)
                            .build());
            i = new Intent(this, TripHistoryActivity.class);
        } else if (id == R.id.deleteAccountOption) {
            showDeleteConfirmation(v);
        } else {
            // Any id not matched above opens the emergency contacts screen and logs the same event
            // as that row.
            FlurryAgentUtils.logEvent(this, "EmergencyContactListButton",
                    ImmutableMap.<String, String>builder()
                            .put("Action", "Pressed")
                            .put("CurrentScreen", flurryEvent)
                            .build());
            i = new Intent(this, EmergencyContactsActivity.class);
        }

        if (i != null) {
            startActivity(i);
        }
    }

    /**
     * Show the confirm delete view.
     */
    public void showDeleteConfirmation(View view) {

        // The menu, the delete button and the panel change together so that only one state shows;
        // cancelDeleteAccount reverses all three.
        viewContainer.setVisibility(View.GONE);
        deleteAccountOption.setVisibility(View.GONE);
        confirmDeleteLayout.setVisibility(View.VISIBLE);

        // Focus the delete password text view.
        enterDeletePassword.requestFocus();
    }


    /**
     * Delete the account.
     */
    public void deleteAccount(View view) {

        // TextUtils.isEmpty treats both null and zero-length text as missing, so no request is
        // sent without a password.
        if (TextUtils.isEmpty(enterDeletePassword.getText())) {

            showAlertDialog(requiredFieldErrorMessage(passwordHint));

        } else {

            // Progress dialog shown while the account is deleted.
            ProgressDialog progressDialog = new ProgressDialog(ProfileActivity.this);
            progressDialog.setMessage(
                    getString(R.string.deletingAccount));
            // Not cancellable, so the back key cannot dismiss the dialog while the deletion runs.
            progressDialog.setCancelable(false);

            // The task is given the progress dialog and this command; doCall does the deletion,
            // and the result comes back through executeAction or one of the onError methods.
            new DelphinusRoboAsyncTask<Void>(this,
                    new PostActionCommand<Void>() {

                        @Override
                        public void onError(String message) {

                            showGenericErrorMessage();
                        }

                        @Override
                        public void onError(HttpStatus statusCode, String message) {

                            // Check if the password is correct.
                            if (HttpStatus.UNAUTHORIZED.equals(statusCode)) {

                                // A 401 response is taken as a wrong password and gets its own
                                // dialog. Its OK button only dismisses it, so the confirmation
                                // panel stays open for another try.
                                final AlertDialog alertDialog = new AlertDialog.Builder(
                                        ProfileActivity.this)
                                        .setTitle(R.string.changePasswordError)
                                        .setMessage(R.string.incorrectPassword)
                                        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create();
                                alertDialog.show();

                            } else {

                                showGenericErrorMessage();
                            }
                        }

                        @Override
                        public void executeAction(Void result) {

                            // Return to the login screen if the member was deleted.
                            Intent toLogin = new Intent(ProfileActivity.this, LoginActivity.class);
                            // finish removes the profile screen, so the user cannot go back from
                            // login to the profile of the deleted account.
                            startActivity(toLogin);
                            finish();

                            // Send broadcast to any other running instances of the application.
                            // Any running instance will be logged out.
                            Intent logoutIntent = new Intent();
                            logoutIntent.setAction("safetrx.ACTION_LOGOUT");
                            // LocalBroadcastManager delivers this ACTION_LOGOUT intent only to
                            // receivers registered within this app's process.
                            LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(logoutIntent);
                        }
                    }, progressDialog) {

                // The local database and preferences are cleared only after deleteMember returns
                // without throwing, so a call that throws leaves local data in place.
                @Override
                public Void doCall() {

                    // Try to delete the member from the server.
                    serviceClient.deleteMember(enterDeletePassword.getText().toString());

                    // Deletion is successful at this point.
                    // Drop the database and shared preferences
                    tripDAO.dropDatabase(context);
                    AppPreferences.getInstance(ProfileActivity.this).clearOnLogout();

                    return null;
                }
            }.execute();
        }
    }

    /**
     * Close the delete confirmation if it is showing, otherwise
     * leave the screen.
     */
    @Override
    public void onBackPressed() {

        // Back first closes the confirmation panel; if the menu is showing, it finishes the
        // screen; if neither is visible, it does nothing, because the default back handling is
        // never called.
        if (confirmDeleteLayout.getVisibility() == View.VISIBLE) {

            cancelDeleteAccount();

        } else if (viewContainer.getVisibility() == View.VISIBLE) {

            // Kill the activity
            finish();
        }
    }

    /**
     * Cancel delete account operation.
     */
    private void cancelDeleteAccount() {

        // Restores the menu state that showDeleteConfirmation hid; the typed password stays in the
        // field.
        confirmDeleteLayout.setVisibility(View.GONE);
        viewContainer.setVisibility(View.VISIBLE);
        deleteAccountOption.setVisibility(View.VISIBLE);
    }

    /**
     * Swap the chevron icon while an option is pressed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Masking removes the pointer-index bits, so only the action code is compared.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                // Display the highlighted chevron icon
                IconTextView iconTextView = (IconTextView) v.findViewWithTag("chevron");
                // The "{icm-...}" text is an Iconify token that IconTextView draws as an icon
                // glyph.
                iconTextView.setText("{icm-chevron-on}");
                break;

            case MotionEvent.ACTION_UP:

                iconTextView = (IconTextView) v.findViewWithTag("chevron");
                iconTextView.setText("{icm-chevron}");
                break;

        }

        // Returning false leaves the event unconsumed, so the row's own touch and click handling
        // still runs.
        return false;
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Back for this screen is handled in the onBackPressed override above; these base-class hooks
     * do nothing here.
     */
    @Override
    protected boolean doOnBackPressed() {
        return false;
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

    @Override
    protected void clearAppAssistant() {}
}
