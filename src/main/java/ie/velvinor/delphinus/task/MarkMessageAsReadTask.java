/*
 * Marks one message as read, first on the server and then on the in-memory user, showing a short
 * dialog meanwhile.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;

import safetrx.R;

public class MarkMessageAsReadTask extends DelphinusRoboAsyncTask<Void> {

    private final String messageId;
    private final String userId;
    private final User user;
    private final AppPreferences prefs;

    public MarkMessageAsReadTask(Context context, String messageId, User user, PostActionCommand<Void> command) {
        super(context);
        this.command = command;
        this.messageId = messageId;
        this.user = user;
        this.userId = user.getUserId();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.simpleOneMomentPlease));
        prefs = AppPreferences.getInstance(context);
    }

    @Override
    public Void doCall() {
        //Some defensive code
        prefs.put("MESSAGE_" + messageId, "VIEWED");
        serviceClient.markMessageAsRead(messageId, userId);
        // The local user is updated only after the server call returns.
        user.markMessageAsViewed(messageId);
        prefs.put("MESSAGE_" + messageId, "MARKED");

        return null;
    }
}
