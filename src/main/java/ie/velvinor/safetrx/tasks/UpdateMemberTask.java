/*
 * Saves a member's changed details and then returns a fresh User. doCall first sends the update
 * and then logs in again with the username and password held in AppPreferences. The order matters:
 * the login runs after the update, so the returned user reflects the saved changes.
 */
package ie.velvinor.safetrx.tasks;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.safetrx.model.UpdateMemberRequest;

public class UpdateMemberTask extends DelphinusRoboAsyncTask<User> {

    private UpdateMemberRequest updateMemberRequest;

    public UpdateMemberTask(Context activity, PostActionCommand aCommand, ProgressDialog progressDialog, UpdateMemberRequest r) {
        super(activity, aCommand, progressDialog);
        this.updateMemberRequest = r;
    }

    @Override
    public User doCall() {
        // If this call throws, the login below is skipped and the task produces no user.
        serviceClient.updateMember(updateMemberRequest);
        // Log in again with the stored credentials to get the updated user
        AppPreferences prefs = AppPreferences.getInstance(context);
        // Depends on the stored credentials still being valid; if the update changed them without
        // updating the preferences, this login uses the old ones.
        return serviceClient.login(new LoginRequest(prefs.getUsername(), prefs.getPassword()));
    }

}
