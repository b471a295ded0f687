/*
 * Asks the server for a developer payload for a user and purchase SKU, and passes the returned
 * string to the command.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;

import safetrx.R;

public class GenerateDeveloperPayloadTask extends DelphinusRoboAsyncTask<String> {
    private final String userId;
    private final String sku;

    public GenerateDeveloperPayloadTask(Context activity, String userId, String sku, PostActionCommand<String> command) {
        super(activity);
        this.userId = userId;
        this.sku = sku;
        // Unlike the other dialogs here, this one keeps the default cancelable setting.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.processingPurchaseRequestMessage));
        this.command = command;
    }

    @Override
    public String doCall() {
        return serviceClient.generateDeveloperPayload(userId, sku);
    }
}
