/*
 * Consumes each given Play Store purchase on the server in list order and returns the credit
 * reported after the last one.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Credit;
import ie.velvinor.delphinus.domain.PlayStorePurchaseItem;

import java.util.List;

public class ConsumeMultiPurchaseItemTask extends DelphinusRoboAsyncTask<Credit> {

    private final List<PlayStorePurchaseItem> consumedPurchases;

    public ConsumeMultiPurchaseItemTask(Context context,
                                        List<PlayStorePurchaseItem> consumedPurchases,
                                        PostActionCommand<Credit> postActionCommand) {
        super(context);
        this.consumedPurchases = consumedPurchases;
        this.command = postActionCommand;
    }

    @Override
    public Credit doCall() {
        Credit postTransactionCredit = null;
        // Each call returns the balance after that purchase and only the final value is kept. An
        // empty list returns null, and an exception midway leaves the earlier purchases already
        // consumed.
        for (PlayStorePurchaseItem consumedPurchase : consumedPurchases) {
            postTransactionCredit = serviceClient.consumeCreditPurchase(consumedPurchase);
        }

        return postTransactionCredit;
    }
}
