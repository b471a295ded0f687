/*
 * Restores a user when the app has none set. It reads the saved username and password and logs in
 * again with LoginTask. On success it stores the user in the application and then replays the
 * activity's restore of its saved state. On failure, or when no credentials are saved, it shows a
 * modal dialog that closes the activity, in the second case first opening the login screen.
 */
package ie.velvinor.delphinus.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.LoginTask;

import org.springframework.http.HttpStatus;

import safetrx.R;

public class NullUserHelper {

    /**
     * Credentials count as present when both are non-null, so empty strings still start a login
     * attempt.
     */
    public void retrieveAndPopulateUser(final Context context, final DelphinusActivity delphinusActivity, final Bundle savedInstanceState) {
        final AppPreferences appPrefs = AppPreferences.getInstance(context);
        final String userName = appPrefs.getUsername();
        final String password = appPrefs.getPassword();
        if (appPrefs.getUsername() != null && appPrefs.getPassword() != null) {
            LoginTask loginTask = new LoginTask(delphinusActivity, userName, password,
                    new PostActionCommand<User>() {

                        // Both error callbacks show the same message, and pressing OK finishes the
                        // activity, since it cannot continue without a user.
                        @Override
                        public void onError(String errorMessage) {
                            showDialog(delphinusActivity,
                                    delphinusActivity.getString(R.string.unableToRetrieveUserInformationMessage),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            delphinusActivity.finish();
                                            dialog.dismiss();
                                        }
                                    });
                        }

                        @Override
                        public void onError(HttpStatus httpStatusCode, String errorMessage) {
                            showDialog(delphinusActivity,
                                    delphinusActivity.getString(R.string.unableToRetrieveUserInformationMessage),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            delphinusActivity.finish();
                                            dialog.dismiss();
                                        }
                                    });
                        }

                        // The user must be set on the application before doOnRestoreInstanceState
                        // runs, as the restored state is applied only once a user exists.
                        @Override
                        public void executeAction(User responseUser) {
                            DelphinusApplication.getInstance(context).setUser(responseUser);
                            delphinusActivity.doOnRestoreInstanceState(savedInstanceState);

                } }, delphinusActivity.getString(R.string.retrievingUserInformationMessage));
            loginTask.execute();
        } else {
            // With no saved credentials, OK opens the login screen and finishes this activity so
            // that it is not left in the back stack.
            showDialog(delphinusActivity,
                    delphinusActivity.getString(R.string.noValidUserCredentialsFound),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(delphinusActivity, LoginActivity.class);
                            delphinusActivity.startActivity(intent);
                            delphinusActivity.finish();
                            dialog.dismiss();
                }});
        }
    }

    /**
     * Not cancellable, so back or an outside tap cannot dismiss it; the dialog closes only through
     * OK, which makes the listener's finish() always run.
     */
    public void showDialog(Activity activity, String errorMessage,
                           DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.loginErrorTitle)
                .setMessage(errorMessage)
                .setNeutralButton(R.string.OK, onClickListener)
                .setCancelable(false)
                .create().show();
    }
}
