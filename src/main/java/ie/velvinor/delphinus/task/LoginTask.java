/*
 * Logs a user in through the service client and returns the user to the command. On success it
 * stores the credentials in preferences. If the vessel type list is not loaded yet, it also
 * fetches that once for the whole application.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.DelphinusConstants;
import ie.velvinor.delphinus.activity.LoginException;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;

import safetrx.R;

public class LoginTask extends DelphinusRoboAsyncTask<User> {

    private static final String TAG = LoginTask.class.getName();

    private String username;
    private String password;
    private User user;
    private String loginErrorMessage;

    public LoginTask(Activity activity, String username, String password, PostActionCommand command, String loadingMessage) {
        super(activity);
        loginErrorMessage = activity.getString(R.string.loginErrorMessage);
        this.username = username;
        this.password = password;
        this.command = command;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(loadingMessage);
        progressDialog.setCancelable(false);
    }

    @Override
    public User doCall() {
        Bugfender.d(TAG, "Logging in user " +username);
        user = serviceClient.login(new LoginRequest(username, password));
        // A null user counts as failure. The LoginException reaches onException, and nothing is
        // stored.
        if(user == null) {
            throw new LoginException(loginErrorMessage);
        }

        //If we got this far, we can persist our username and password
        final AppPreferences appPreferences = AppPreferences.getInstance(context);
        // Credentials are saved only after the server has accepted them.
        appPreferences.put("DELPHINUS_USERNAME", username);
        appPreferences.put(DelphinusConstants.PASSWORD, password);

        // The list is loaded once per process. A failure is printed and ignored so the login still
        // succeeds, leaving the list null for a later login to retry.
        if(DelphinusApplication.getVesselTypes() == null) {
            try {
                DelphinusApplication.setVesselTypes(serviceClient.vesselTypes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return user;
    }

}
