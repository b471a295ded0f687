/*
 * Reuses the help-centre list adapter, but after its constructor runs it sets the broadcast action
 * and extra-key fields, so the values set here are the ones in effect for row selections.
 */
package ie.velvinor.safetrx.widget;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

public class AboutMenuListAdapter extends HelpCentreListAdapter {

    public AboutMenuListAdapter(Context context, int layoutResource, List<String> helpSections, LocalBroadcastManager localBroadcastManager) {
        super(context, layoutResource, helpSections, localBroadcastManager);
        broadcastAction = "safetrx.ACTION_ABOUT_MENU_POSITION";
        broadcastExtra = "safetrx.EXTRA_ABOUT_MENU_POSITION";
    }
}
