/*
 * Runs the login screen: it checks the entered credentials with LoginTask, then stores the
 * returned User in the application and runs HasActiveTripTask. A CONFLICT reply from that task is
 * compared with the trip stored on the device before the chain continues.
 * storeCredentialsAndProceed saves the credentials and runs DeterminePostStartupActionTask, whose
 * result class is the next activity started, and this screen then closes. Most failures show error
 * dialogs whose OK handlers reveal the emergency call button and its presenter, which is created
 * on first use. An emergency call needs CALL_PHONE and then ACCESS_FINE_LOCATION, asked for one at
 * a time through the request codes handled in onRequestPermissionsResult.
 */
package ie.velvinor.delphinus.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Map;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.DelphinusConstants;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DeterminePostStartupActionTask;
import ie.velvinor.delphinus.task.HasActiveTripTask;
import ie.velvinor.delphinus.task.LoginTask;
import ie.velvinor.delphinus.util.UIHelper;
import ie.velvinor.safetrx.activities.RegisterNewAccountActivity;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

public class LoginActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read only in the CONFLICT branch, to find the trip that this device
     * already holds as active for the user.
     */
    private TripDAO tripDAO;

    private Button loginButton;
    private Button longLoginButton;
    /**
     * The button that gets the login click listener; onCreate points it at loginButton.
     */
    private Button theLoginButton;
    private EditText usernameET;
    private EditText passwordET;
    private Button callForHelpButton;
    private Button registerBtn;
    private RelativeLayout panPanDotContainer;
    TextView clientHelperMessage;
    TextView forgotText;
    /**
     * Number to dial once CALL_PHONE is granted under request code 2; it is set to null again
     * after dialing so it is never dialed twice.
     */
    private String pendingCallNumber;
    private ProgressDialog dialog;

    /**
     * Null until showEmergencyCallButton(true) first runs, then reused; closePanPan and the
     * request-code-2 branch rely on it.
     */
    protected PanPanPresenterLogin panPanPresenter;

    /**
     * Must run after setContentView(R.layout.login), because findViewById looks up these ids in
     * that layout and the rest of the class uses the fields without null checks.
     */
    private void initializeView() {
        usernameET = (EditText) findViewById(R.id.usernameET);
        passwordET = (EditText) findViewById(R.id.passwordET);
        loginButton = (Button) findViewById(R.id.loginBT);
        longLoginButton = (Button) findViewById(R.id.longLoginBT);
        registerBtn = (Button) findViewById(R.id.registerBtn);
        forgotText=(TextView)findViewById(R.id.txt_forgot);
        clientHelperMessage=(TextView)findViewById(R.id.txt_helperMessage);
        panPanDotContainer = (RelativeLayout) findViewById(R.id.panPanDotContainer);
        callForHelpButton = (Button) findViewById(R.id.callForHelpButton);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);
        this.initializeView();

        // The launching intent decides whether the emergency button starts visible; if the extra
        // is missing, the value is false and the button is hidden.
        showEmergencyCallButton(getIntent().getBooleanExtra("showEmergencyButton", false));

        tripDAO = TripDAO.getInstance(this);

        theLoginButton=loginButton;
        clientHelperMessage.setVisibility(View.VISIBLE);


        // Credentials saved by an earlier successful login, used only to prefill the fields.
        AppPreferences appPreferences = AppPreferences.getInstance(this);
        final String previousUsername = appPreferences.getUsername();
        final String previousPassword = appPreferences.getPassword();

        // Populate the usernameET/passwordET text fields with the username and password used previously, if they
        // are available.
        if (previousUsername != null && previousUsername.length() > 0 && previousPassword != null && previousPassword.length() > 0) {
            usernameET.setText(previousUsername);
            passwordET.setText(previousPassword);
        }

        // Login chain: LoginTask, then HasActiveTripTask, then storeCredentialsAndProceed, then
        // DeterminePostStartupActionTask, each started from the success callback of the step
        // before.
        theLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String action = "Pressed";
                Map<String, String> buttonParams = ImmutableMap
                        .<String, String>builder()
                        .put("Action", action)
                        .put("CurrentScreen", "LoginScreen").build();
                FlurryAgentUtils.logEvent(LoginActivity.this, "LoginButton", buttonParams);
                // Captured as finals so the nested callbacks can save exactly what was typed, even
                // if the fields change while the tasks run.
                final String username = usernameET.getText().toString();
                final String password = passwordET.getText().toString();

                // TextUtils.isEmpty treats null and "" as empty but not whitespace, so a username
                // of " " still starts the login.
                boolean credentialsProvided = !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
                if (credentialsProvided) {
                    // The LoginTask callback has two onError overloads, one for a plain message
                    // and one for an HTTP status with its body, plus executeAction, which receives
                    // the authenticated User.
                    PostActionCommand<User> command = new PostActionCommand<User>() {

                        @Override
                        public void onError(String message) {
                            showDialog(getString(R.string.loginErrorMessage), new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showEmergencyCallButton(true);
                                    dialog.dismiss();
                                }
                            });
                        }

                        @Override
                        public void onError(HttpStatus status, String responseBody) {
                            // A 401 means the credentials were wrong, so only a plain dialog
                            // appears; any other status is treated as missing connectivity, and
                            // dismissing that dialog reveals the emergency button.
                            if (HttpStatus.UNAUTHORIZED.equals(status)) {
                                showAlertDialog(R.string.credentialsIssue, null);
                            } else {
                                showAlertDialog(R.string.connectionRequiredForFeature, new OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showEmergencyCallButton(true);
                                        dialog.dismiss();
                                    }

                                });
                            }

                        }

                        @Override
                        public void executeAction(final User user) {
                            final AppPreferences appPreferences = AppPreferences.getInstance(LoginActivity.this);

                            FlurryAgentUtils.setUserId(user.getUserId());

                            DelphinusApplication app = DelphinusApplication.getInstance(LoginActivity.this);
                            // The user is registered with the application before the active-trip
                            // check, so it is already set when a later screen opens.
                            app.setUser(user);

                            // The HasActiveTripTask callback: on success the server's trip id goes
                            // straight to storeCredentialsAndProceed.
                            PostActionCommand<String> hasActiveTripTaskCommand = new PostActionCommand<String>() {

                                @Override
                                public void onError(String message) {
                                    showAlertDialog(R.string.loginErrorMessage, new OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showEmergencyCallButton(true);
                                            dialog.dismiss();
                                        }
                                    });
                                }

                                @Override
                                public void onError(HttpStatus status, final String responseBody) {
                                    // CONFLICT carries the server's active trip id in the body.
                                    // The local id is the trip stored for this user, falling back
                                    // to the active performance trip. Example: body "A" and local
                                    // "A" go on without a prompt; local null or "B" shows the
                                    // conflict dialog.
                                    if (HttpStatus.CONFLICT.equals(status)) {

                                        String activeTripId = tripDAO.getActiveTripIdByUserId(user.getUserId());

                                        if (activeTripId == null) {
                                            PerformanceTrip performanceTrip = tripDAO.getActivePerformanceTrip();
                                            if (performanceTrip != null) {
                                                activeTripId = performanceTrip.getTripId();
                                            }
                                        }
                                        // When activeTripId is null, equals returns false, so a
                                        // device with no local trip always shows the conflict
                                        // dialog.
                                        if (responseBody != null && responseBody.equals(activeTripId)) {
                                            storeCredentialsAndProceed(username, password, responseBody, user);
                                        } else {
                                            // Cancel clears the stored preferences and empties
                                            // both fields, leaving the user on this screen; the
                                            // end-trip button goes on with the server's trip id.
                                            showActiveTripErrorDialog(new OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    appPreferences.clearOnLogout();
                                                    usernameET.setText("");
                                                    usernameET.requestFocus();
                                                    passwordET.setText("");

                                                }
                                            }, new OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    storeCredentialsAndProceed(username, password, responseBody, user);
                                                }
                                            });
                                        }
                                    } else {
                                        showAlertDialog(R.string.loginErrorMessage, new OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showEmergencyCallButton(true);
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void executeAction(String activeTripId) {
                                    storeCredentialsAndProceed(username, password, activeTripId, user);
                                }
                            };
                            // Runs only after LoginTask has succeeded and uses its own progress
                            // message.
                            new HasActiveTripTask(LoginActivity.this, user.getUserId(), hasActiveTripTaskCommand, getString(R.string.hasActiveTripProgress)).execute();
                        }
                    };
                    String progressMessage = getString(R.string.loginProgress);
                    // The whole login chain starts here; nothing is saved to preferences until a
                    // later step succeeds.
                    new LoginTask(LoginActivity.this, username, password, command, progressMessage).execute();
                } else {
                    // Reached when either field is empty; the null listener means OK only closes
                    // the dialog and the emergency button stays as it is.
                    showDialog(LoginActivity.this.getString(R.string.missingCredentials), null);
                }
            }
        });
    }

    /**
     * Hides the keyboard first. While the activity is finishing the dialog is skipped, so a
     * callback that arrives late shows nothing. Every dialog uses the same error title and a
     * single OK button.
     */
    private void showDialog(String message, OnClickListener onClickListener) {
        UIHelper.hideKeyboard(LoginActivity.this, passwordET);
        if (!isFinishing()) {
            Builder builder = new Builder(LoginActivity.this);
            builder.setTitle(R.string.loginErrorTitle);
            builder.setMessage(message);
            builder.setNeutralButton(R.string.OK, onClickListener);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Resolves a string resource and passes it to showDialog.
     */
    private void showAlertDialog(int id, OnClickListener onClickListener) {
        showDialog(getString(id), onClickListener);
    }

    /**
     * Because of setCancelable(false), Back and outside touches do not close it, so the user must
     * pick cancel or end trip.
     */
    private void showActiveTripErrorDialog(OnClickListener cancel, OnClickListener okay) {
        UIHelper.hideKeyboard(LoginActivity.this, passwordET);
        Builder builder = new Builder(this);
        builder.setMessage(R.string.activeTripErrorMessage);
        builder.setTitle(R.string.activeTripErrorTitle);
        builder.setNegativeButton(R.string.cancel, cancel);
        builder.setPositiveButton(R.string.endTrip, okay);
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows or hides the button and its dot container together. Each time it is shown, setUp runs
     * again on the same presenter, which is made only once.
     */
    private void showEmergencyCallButton(boolean displayNow) {
        if (!displayNow) {
            callForHelpButton.setVisibility(View.GONE);
            panPanDotContainer.setVisibility(View.GONE);
        } else {
            callForHelpButton.setVisibility(View.VISIBLE);
            panPanDotContainer.setVisibility(View.VISIBLE);

            if (panPanPresenter == null)
                panPanPresenter = new PanPanPresenterLogin(this);
            panPanPresenter.setUp();
        }
    }


    /**
     * Bound from the layout. CALL_PHONE is requested first (code 4), then ACCESS_FINE_LOCATION
     * (code 1); the call starts at once only when both are already granted.
     */
    public void launchEmergencyCall(View view) {
        if (permissionGranted(Manifest.permission.CALL_PHONE)) {
            if (permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION))
                makeEmergencyCall();
            else
                requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 1);
        } else
            requestPermission(Manifest.permission.CALL_PHONE, 4);
    }

    /**
     * Logs the press, then starts an immediate call only while the presenter's view is not
     * visible.
     */
    private void makeEmergencyCall() {
        Map<String, String> buttonParams = ImmutableMap
                .<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", "LoginScreen").build();
        FlurryAgentUtils.logEvent(LoginActivity.this, "EmergencyCallButton", buttonParams);
        if (!panPanPresenter.isVisible())
            panPanPresenter.launchEmergencyCallImmediately();
    }

    /**
     * True only for PERMISSION_GRANTED; any other result counts as not granted.
     */
    public boolean permissionGranted(String permission) {
        int result = ActivityCompat.checkSelfPermission(this, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * permissionName is the request code that comes back as requestCode in
     * onRequestPermissionsResult.
     */
    public void requestPermission(String permission, int permissionName) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, permissionName);
    }

    public String getPendingCallNumber() {
        return pendingCallNumber;
    }

    public void setPendingCallNumber(String pendingCallNumber) {
        this.pendingCallNumber = pendingCallNumber;
    }

    // Request codes: 1 = location, 2 = pending call, 4 = call phone
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes drive the permission chain: 4 continues to location, 1 goes on to the
        // call, and 2 dials a stored number.
        switch (requestCode) {
            case 1:
                // Final step of the location request; it goes straight to makeEmergencyCall.
                makeEmergencyCall();
                break;
            case 4:
                // Permissions are checked again instead of reading grantResults; if CALL_PHONE was
                // refused, the chain stops here without a message.
                if (permissionGranted(Manifest.permission.CALL_PHONE)) {
                    if (permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION))
                        makeEmergencyCall();
                    else
                        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 1);
                }
                break;
            case 2: {
                // The stored number is dialed only if CALL_PHONE is now granted and a number was
                // set; otherwise it stays pending.
                boolean permissionLevel = permissionGranted(Manifest.permission.CALL_PHONE);
                if (permissionLevel && getPendingCallNumber() != null) {
                    panPanPresenter.makeCall(getPendingCallNumber());
                    setPendingCallNumber(null);
                }
            }
            default:
                break;
        }
    }


    /**
     * Runs on every successful path: plain success, a matching CONFLICT id, or the user choosing
     * to end the trip. Credentials are saved only at this point, then the next screen is decided.
     */
    private void storeCredentialsAndProceed(final String username, final String password, final String activeTripId, final User user) {
        final AppPreferences appPreferences = AppPreferences.getInstance(LoginActivity.this);
        appPreferences.put("DELPHINUS_USERNAME", username);
        appPreferences.put(DelphinusConstants.PASSWORD, password);

        DeterminePostStartupActionTask determinePostStartupActionTask = getDeterminePostStartupActionTask(activeTripId, user.getUserId());
        FlurryAgentUtils.setUserId(user.getUserId());
        determinePostStartupActionTask.execute();
    }

    public void closePanPan(View view) {
        if (panPanPresenter != null)
            panPanPresenter.close();
    }

    /**
     * The parameter named user holds the user id string passed from storeCredentialsAndProceed.
     */
    private DeterminePostStartupActionTask getDeterminePostStartupActionTask(String activeTripId, String user) {
        PostActionCommand<Class> determinePostStartupActionCommand = new PostActionCommand<Class>() {
            @Override
            public void onError(String message) {
                showAlertDialog(R.string.loginErrorMessage, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        showEmergencyCallButton(true);
                        d.dismiss();
                    }
                });
            }

            @Override
            public void executeAction(Class activityClass) {
                startNextActivity(activityClass);
            }

            @Override
            public void onError(HttpStatus status, String responseBody) {
                // CONFLICT here means the trip is already closed. The body "OPERATOR CLOSED" picks
                // the operator message and any other body the member message; OK then opens
                // TripCreationActivity. Other statuses go to the generic error dialog.
                if (HttpStatus.CONFLICT.equals(status)) {
                    String message = "OPERATOR CLOSED".equals(responseBody) ? getString(R.string.operatorAlreadyClosedTripMessage) : getString(R.string.memberAlreadyClosedTripMessage);
                    showDialog(message, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            startNextActivity(TripCreationActivity.class);
                        }
                    });
                } else {
                    onError(responseBody);
                }
            }

            // finish() takes the login screen off the back stack, so Back from the next screen
            // does not return here.
            private void startNextActivity(Class activityClass) {
                Intent activityIntent = new Intent(LoginActivity.this, activityClass);
                startActivity(activityIntent);
                finish();
            }
        };
        return new DeterminePostStartupActionTask(this, activeTripId, user, determinePostStartupActionCommand, getString(R.string.hasActiveTripProgress));
    }




    /**
     * Logs the press, opens registration and finishes this screen, so Back from registration does
     * not return to login.
     */
    public void registerAccount(View view){
        final String action = "Pressed";
        Map<String, String> buttonParams = ImmutableMap
                .<String, String>builder()
                .put("Action", action)
                .put("CurrentScreen", "LoginScreen").build();
        FlurryAgentUtils.logEvent(LoginActivity.this, "RegisterButton", buttonParams);

        Intent i = new Intent(this, RegisterNewAccountActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Opens the forgot-password URL from resources with ACTION_VIEW, so whatever app handles links
     * on the device shows the page.
     */
    public void goToForgotPasswordPage(View view)
    {
        final String action = "Pressed";
        Map<String, String> buttonParams = ImmutableMap
                .<String, String>builder()
                .put("Action", action)
                .put("CurrentScreen", "LoginScreen").build();
        FlurryAgentUtils.logEvent(LoginActivity.this, "ForgotPasswordButton", buttonParams);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.forgotPasswordUrl))));
    }

    /**
     * Logs a screen view on every resume, so coming back to this screen is counted again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Map<String, String> params = ImmutableMap
                .<String, String>builder()
                .put("Action", "Viewed")
                .put("Depth", "0")
                .build();
        FlurryAgentUtils.logEvent(LoginActivity.this, "LoginScreen", params);
    }

    /**
     * Opens registration without finishing, unlike registerAccount, so Back returns to this
     * screen.
     */
    public void newRegister(View v)
    {
        Intent intent=new Intent(this, RegisterNewAccountActivity.class);
        startActivity(intent);
    }
}
