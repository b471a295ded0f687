/*
 * Creates a vessel for a user on the server, uploading its image data, and returns the vessel id
 * the server assigns.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;

import safetrx.R;

public class AddVesselTask extends DelphinusRoboAsyncTask<String> {

	private static final String TAG = AddVesselTask.class.getName();
	
	private Vessel vessel;
	private byte [] imageData;
	private User user;
	private String vesselCreationErrorMessage;
	
	public AddVesselTask(Activity context, User user, Vessel vessel, byte [] imageData, 
			PostActionCommand command, String pleaseWait) {
		super(context);

		this.vesselCreationErrorMessage = context.getString(R.string.vesselCreationError);
		// Builds its own progress dialog showing the message passed in by the caller.
		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setMessage(pleaseWait);	
		this.command = command;
		this.vessel = vessel;		
		this.imageData = imageData;
		this.user = user;
	}
	
	@Override
	public String doCall() {
		Bugfender.d(TAG,"Creating vessel named "+vessel.getName());
		// The id returned by the service client becomes the task's result unchanged, so the
		// post-action command receives the server's vessel id.
		String vesselId = serviceClient.addVessel(user, vessel, imageData);
		return vesselId;
	}
}
