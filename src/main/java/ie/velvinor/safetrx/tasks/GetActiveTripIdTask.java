/*
 * Asks the service, on a background task, whether a user already has an active trip and hands back
 * the trip id it finds. It uses the plain RoboAsyncTask base, so it gets its own ServiceClient in
 * the constructor and delivers the result to its command in onSuccess.
 */
package ie.velvinor.safetrx.tasks;

import android.content.Context;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.task.base.RoboAsyncTask;

public class GetActiveTripIdTask extends RoboAsyncTask<String> {

    private static final String TAG = GetActiveTripIdTask.class.getCanonicalName();

    private String userId;
    protected ServiceClient serviceClient;
    protected PostActionCommand<String> command;

    public GetActiveTripIdTask(Context activity, String userId, PostActionCommand<String> aCommand){
        super(activity);
        this.userId = userId;
        command = aCommand;
        // The client comes from the activity context passed in, because this base class does not
        // supply one.
        serviceClient = ServiceClient.getInstance(activity);
    }

    @Override
    public String call() throws Exception {
        Bugfender.d(TAG, "Checking if " + userId + " has a pre-existing trip.");
        // The id is returned exactly as the service gives it, with no check here.
        String tid = serviceClient.hasActiveTrip(userId);
        return tid;
    }

    @Override
    public void onSuccess(String tripId) {
        // The command is optional; when it is null, the result is dropped.
        if(command != null) {
            command.executeAction(tripId);
        }
    }
}
