/*
 * Sends a subscription purchase to the server once for each new purchase token, then records when
 * the check last succeeded. The last token sent is kept in AppPreferences under a fixed key. The
 * first purchase is stored, a changed token is updated, and a repeated token causes no server
 * call. The constructor gives the base task its progress dialog message and post-action command.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.repository.AppPreferences;

public class RecordPurchaseResponseOnServerTask extends DelphinusRoboAsyncTask<Boolean>
{
  private static final String TAG = RecordPurchaseResponseOnServerTask.class.getSimpleName();
  private String itemId;
  private long purchaseTime;
  private String purchaseToken;

  public RecordPurchaseResponseOnServerTask(Context context, String itemId, long purchaseTime, String purchaseToken, String message, PostActionCommand command)
  {
    super(context);
    this.command = command;
    this.progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(message);
    this.itemId = itemId;
    this.purchaseTime = purchaseTime;
    this.purchaseToken = purchaseToken;
  }

  @Override
  public Boolean doCall()
  {
    AppPreferences appPreferences = AppPreferences.getInstance(context);
    // The token is saved only after the server call returns, so if storing throws, no token is
    // saved and the next run takes this branch again.
    if (!appPreferences.containsPurchaseToken("delphinus_sar_subscription")) {
      String username = appPreferences.getUsername();
      Bugfender.i(TAG, "Storing purchase information for " + username + ", " + itemId + ", " + purchaseTime);
      serviceClient.storePurchaseInformation(username, itemId, purchaseTime, purchaseToken);
      appPreferences.setPurchaseToken("delphinus_sar_subscription", purchaseToken);
    } else {
      String existingPurchaseToken = appPreferences.getPurchaseToken("delphinus_sar_subscription");
      if (!existingPurchaseToken.equals(purchaseToken)) {
        String username = appPreferences.getUsername();
        Bugfender.i(TAG, "Updating purchase information for " + username + ", " + itemId + ", " + purchaseTime);
        serviceClient.updatePurchaseInformation(username, itemId, purchaseTime, purchaseToken);
        appPreferences.setPurchaseToken("delphinus_sar_subscription", purchaseToken);
      }
    }
    // This runs for a new, changed or unchanged token alike, but an exception from either server
    // call skips it.
    long currentTimeMillis = System.currentTimeMillis();
    appPreferences.put("LAST_SUCCESSFUL_SUB_CHECK_TIMESTAMP", currentTimeMillis);
    return true;
  }
}
