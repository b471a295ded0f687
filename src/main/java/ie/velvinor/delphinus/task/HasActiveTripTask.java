/*
 * Asks the server whether a user already has an active trip and passes the returned string to the
 * command, showing a dialog meanwhile.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.command.PostActionCommand;

public class HasActiveTripTask extends DelphinusRoboAsyncTask<String> {
    private static final String TAG = HasActiveTripTask.class.getName();

    private String userId;

    public HasActiveTripTask(Activity activity, String userId, PostActionCommand command, String loadingMessage) {
        super(activity);
        this.userId = userId;
        this.command = command;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(loadingMessage);
        // The back key cannot dismiss the dialog, so the user waits for the answer.
        progressDialog.setCancelable(false);
    }

    @Override
    public String doCall() {
        Bugfender.d(TAG, "Checking if " +userId +" has a pre-existing trip.");
        return serviceClient.hasActiveTrip(userId);
    }
}
