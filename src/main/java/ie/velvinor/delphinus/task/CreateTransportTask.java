/*
 * Registers a transport with the server, sending its request and image data, and gives the
 * post-action command no result.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.RegisterTransportRequest;

import safetrx.R;

public class CreateTransportTask extends DelphinusRoboAsyncTask<Void> {

    private static final String TAG = "CreateTransportTask";
	private RegisterTransportRequest vehicle;
	private String vehicleCreationErrorMessage;
	byte [] imageData;
	
	public CreateTransportTask(Activity context, RegisterTransportRequest vehicle, 
			PostActionCommand command, ProgressDialog progressDialog, byte [] imageData) {
		super(context);
		this.vehicleCreationErrorMessage = context.getString(R.string.vehicleCreationError);
		// Unlike the other creation tasks, this one takes its progress dialog from the caller
		// instead of building it.
		this.progressDialog = progressDialog;
		this.command = command;
		this.vehicle = vehicle;
		this.imageData = imageData;
	}
	
	@Override
	public Void doCall() {
		Bugfender.d(TAG,"Creating vehicle named "+vehicle.getName());
		// The return value of createTransport is discarded, and doCall returns null.
		serviceClient.createTransport(vehicle,imageData);
        return null;
	}
}
