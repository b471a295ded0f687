/*
 * Reports an emergency or assistance call made while no trip is active. The constructor records
 * the location, dialled number, app version and fix time, and it derives a type label from bit
 * flags. doCall then builds an OutOfTripEmergencyCall from those values plus live battery, network
 * and signal readings and the current user id, and posts it through the service client.
 */
package ie.velvinor.safetrx.tasks;

import android.content.Context;
import android.location.Location;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.util.BatteryLevelUtil;
import ie.velvinor.safetrx.model.Loc;
import ie.velvinor.safetrx.model.OutOfTripEmergencyCall;
import ie.velvinor.safetrx.utils.SMSClient;

public class OutOfTripEmergencyCallTask extends DelphinusRoboAsyncTask<Void> {

    private static final String TAG = OutOfTripEmergencyCallTask.class.getSimpleName();

    private final Location location;
    private final String number;
    private final int type;
    private final String typeString;
    private final String appVersion;
    private final String locationDateTime;

    protected SMSClient smsClient;

    public OutOfTripEmergencyCallTask(Context activity, Location loc, String aVersion, String aDateTime, int aType, String aNumber){
        // Uses the base constructor without a command or progress dialog, so the call runs without
        // a completion action or a dialog.
        super(activity);

        this.location = loc;
        this.type = aType;
        // Only when every bit of EMERGENCY_CALL is set in type is the label EMERGENCY_SERVICE.
        // Other bits set alongside it do not change this. If any bit of it is missing, the label
        // is ASSISTIVE_SERVICE.
        typeString = (this.type & PingStateDecorator.EMERGENCY_CALL) == PingStateDecorator.EMERGENCY_CALL ? "EMERGENCY_SERVICE" : "ASSISTIVE_SERVICE";
        this.number = aNumber;
        this.appVersion = aVersion;
        this.locationDateTime = aDateTime;

        smsClient = SMSClient.getInstance(getContext());
    }

    @Override
    public Void doCall() {

        OutOfTripEmergencyCall c = new OutOfTripEmergencyCall();
        // Battery, network name and signal strength are read now, when the task runs, rather than
        // when the location was recorded.
        c.setBattery(BatteryLevelUtil.getRealTimeBatteryLevel(context));

        // Set the (optional) heading value.
        if (location.hasBearing()) {
            c.setHeading(location.getBearing());
        }

        // The location must not be null; each read here and above would throw otherwise.
        c.setHorizontalAccuracy(location.getAccuracy());
        c.setLocation(new Loc(location.getLatitude(), location.getLongitude()));
        c.setNetwork(getNetworkName());
        c.setNumberDialled(number);
        c.setSignalStrength(getSignalStrength());
        c.setType(typeString);
        c.setAppVersion(appVersion);
        c.setLocationDateTime(locationDateTime);
        // Needs a logged-in user on the application instance, because the user id is read from it
        // at send time.
        c.setUserId(DelphinusApplication.getInstance(getContext()).getUser().getUserId());

        serviceClient.createOutOfTripEmergencyCall(c);

        return null;
    }

}
