/*
 * Changes the account password on a background task, sending the old and new passwords together to
 * the service client; the task returns no value.
 */
package ie.velvinor.safetrx.tasks;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;

public class ChangePasswordTask extends DelphinusRoboAsyncTask<Void>{

    private String oldPassword;
    private String newPassword;

    public ChangePasswordTask(Context activity, PostActionCommand aCommand, ProgressDialog progressDialog, String oldPassword, String newPassword) {
        super(activity, aCommand, progressDialog);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public Void doCall() {
        // Both values go to the service in a single call; this task does no checking of either
        // one.
        serviceClient.changePassword(oldPassword, newPassword);
        return null;
    }
}
