package ie.velvinor.delphinus.listeners;

import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Keeps the last reported signal strength as a level from 0 (none or unknown) to 4 (great), the
 * scale the status bar uses; -1 until the first report arrives. The value is shared by every
 * instance, so the readers need no reference to the listener the tracking services register.
 */
public class DelphinusPhoneStateListener extends PhoneStateListener {

    private static volatile int signalStrength = -1;

    public static int getSignalStrength() {
        return signalStrength;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength strength) {
        super.onSignalStrengthsChanged(strength);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            signalStrength = strength.getLevel();
        } else {
            signalStrength = gsmAsuToLevel(strength.getGsmSignalStrength());
        }
    }

    /**
     * The platform's GSM mapping: ASU 2 or less (or 99, unknown) is 0, 12 or more is 4.
     */
    private static int gsmAsuToLevel(int asu) {
        if (asu <= 2 || asu == 99) {
            return 0;
        } else if (asu >= 12) {
            return 4;
        } else if (asu >= 8) {
            return 3;
        } else if (asu >= 5) {
            return 2;
        }
        return 1;
    }
}
