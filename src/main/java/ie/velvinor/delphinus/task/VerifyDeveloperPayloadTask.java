package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;

import safetrx.R;

/**
 * Task to verify developer payload of inapp purchase
 */
public class VerifyDeveloperPayloadTask extends DelphinusRoboAsyncTask<Void> {
	
	/** User Id of purchaser*/
	private final String userId;
	

	/** SKU of item purchased*/
	private final String sku;
	
	/** Developers payload */
	private final String payload;	
	

	/**
	 * Constructor 
	 * @param cntxt 
	 * @param userId 
	 * @param sku 
	 * @param payload 
	 * @param command 
	 */
	public VerifyDeveloperPayloadTask(Context cntxt,
			                          String userId, 
			            			  String sku,
			            			  String payload,			 
			                          PostActionCommand command) {
		super(cntxt);
		this.command = command;
		this.userId = userId;
		this.sku = sku;	
		this.payload = payload;
		
		// The dialog shows a fixed verification message from resources.
		progressDialog = new ProgressDialog(cntxt);		
		progressDialog.setMessage(cntxt.getString(R.string.verifyPurchaseInformationMessage));
	}

	/**
	 * Success is signalled only by verifyDeveloperPayload returning without throwing; there is no
	 * result value.
	 */
	@Override
	public Void doCall() {
		serviceClient.verifyDeveloperPayload(userId, sku, payload);		
		return null;
	}
}
