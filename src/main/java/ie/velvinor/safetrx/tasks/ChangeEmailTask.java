/*
 * Changes the account email on a background task by passing the new address to the service client;
 * the task itself returns no value.
 */
package ie.velvinor.safetrx.tasks;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;

public class ChangeEmailTask extends DelphinusRoboAsyncTask<Void> {

    private String newEmail;

    public ChangeEmailTask(Context activity, PostActionCommand aCommand, ProgressDialog progressDialog, String newEmail) {
        super(activity, aCommand, progressDialog);
        this.newEmail = newEmail;
    }

    @Override
    public Void doCall() {
        // Any exception from the service client stops the call before it returns.
        serviceClient.changeEmail(newEmail);
        return null;
    }

}
