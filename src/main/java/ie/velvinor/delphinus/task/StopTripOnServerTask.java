package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;

import ie.velvinor.delphinus.command.PostActionCommand;

import safetrx.R;

/**
 * Ends a trip on the server only. No local state is changed, and an exception from endTrip
 * propagates out of doCall.
 */
public class StopTripOnServerTask extends DelphinusRoboAsyncTask<Void> {

    private final String tripId;
    private final String userId;

    /**
     * Creates a task that ends a trip on the server
     *
     * @param context The activity that executes this task
     * @param tripId  The id of the trip to end
     * @param userId  The id of the trip's user
     * @param command post action
     */
    public StopTripOnServerTask(Activity context, String tripId,
                                String userId, PostActionCommand<Void> command) {
        super(context);
        this.tripId = tripId;
        this.userId = userId;
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(context.getString(R.string.endTripProgress));
        this.command = command;
    }

    @Override
    public Void doCall() {
        serviceClient.endTrip(tripId, userId);
        return null;
    }

}
