/*
 * Sets the inherited broadcast action and extra keys for safety info. They are assigned after
 * super returns, so these are the values the fields hold once construction ends.
 */
package ie.velvinor.safetrx.widget;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

public class SafetyInfoListAdapter extends BasicSafetrxBroadcastListAdapter {
    public SafetyInfoListAdapter(Context context, int resource, List<String> objects, LocalBroadcastManager localBroadcastManager) {
        super(context, resource, objects, localBroadcastManager);
        broadcastAction = "safetrx.ACTION_SAFETY_INFO_POSITION";
        broadcastExtra = "safetrx.EXTRA_SAFETY_INFO_POSITION";
    }
}
