/*
 * Fills the parent's doOnReceive hook with an empty body, adding no behaviour.
 */
package ie.velvinor.delphinus.receivers;

import android.content.Context;
import android.content.Intent;

public class TrackOnlyModeLocationChangedReceiver extends AbstractTrackOnlyModeLocationChangedReciever {


	@Override
	public void doOnReceive(Context context, Intent intent) {
	}
	
}
