/*
 * Sends an edited transport to the service on a background task. The constructor uses the
 * one-argument base constructor and then sets the inherited progress dialog and command fields
 * itself. It also reads an error string from the activity's resources. doCall logs the transport's
 * name and passes the request to the service client, returning null instead of an updated
 * Transport.
 */
package ie.velvinor.safetrx.tasks;

import android.app.Activity;
import android.app.ProgressDialog;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Transport;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.safetrx.model.UpdateTransportRequest;

import safetrx.R;

public class UpdateTransportTask extends DelphinusRoboAsyncTask<Transport> {

    private static final String TAG = "UpdateTransportTask";

    private String vehicleUpdateErrorMessage;
    private UpdateTransportRequest transport;

    public UpdateTransportTask(Activity activity, UpdateTransportRequest transport, PostActionCommand aCommand, ProgressDialog progressDialog) {
        super(activity);
        // Resolved once here from the activity's resources, so the text is fixed when the task is
        // built.
        this.vehicleUpdateErrorMessage = activity.getString(R.string.vehicleUpdateError);
        this.progressDialog = progressDialog;
        this.command = aCommand;
        this.transport = transport;
    }

    @Override
    public Transport doCall() {
        Bugfender.d(TAG, "Updating vehicle named " + transport.getName());
        serviceClient.updateTransport(transport);
        // The result is always null, even when the update succeeds, so the command never receives
        // a Transport from this task.
        return null;
    }

}
