/*
 * Consumes one Play Store purchase on the server and returns the credit balance the server reports
 * afterwards.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Credit;
import ie.velvinor.delphinus.domain.PlayStorePurchaseItem;

public class ConsumePurchaseItemTask extends DelphinusRoboAsyncTask<Credit> {

    private final PlayStorePurchaseItem playStorePurchaseItem;

    public ConsumePurchaseItemTask(Context context,
                                   PlayStorePurchaseItem consumedPurchase,
                                   PostActionCommand<Credit> postActionCommand) {
        super(context);
        this.playStorePurchaseItem = consumedPurchase;
        this.command = postActionCommand;
    }

    @Override
    public Credit doCall() {
        Credit postTransactionCredit = null;
        // Any exception from the service client propagates out of doCall.
        postTransactionCredit = serviceClient.consumeCreditPurchase(playStorePurchaseItem);
        return postTransactionCredit;
    }
}
