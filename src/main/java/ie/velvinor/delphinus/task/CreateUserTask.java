/*
 * Registers a new user account on the server and gives the post-action command no result.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.RegisterUserRequest;

import safetrx.R;

public class CreateUserTask extends DelphinusRoboAsyncTask<Void> {

	private static final String TAG = AddVesselTask.class.getName();
	
	private RegisterUserRequest user;
	private String userCreationErrorMessage;
	
	public CreateUserTask(Activity context, RegisterUserRequest user, 
			PostActionCommand command, String pleaseWait) {
		super(context);

		this.userCreationErrorMessage = context.getString(R.string.userCreationError);
		// Builds its own progress dialog showing the message passed in by the caller.
		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setMessage(pleaseWait);	
		this.command = command;
		this.user = user;
	}
	
	@Override
	public Void doCall() {
		Bugfender.d(TAG,"Creating user named "+user.getName());
		// The request is sent as given and doCall returns null.
		serviceClient.createUser(user);
        return null;
	}
}
