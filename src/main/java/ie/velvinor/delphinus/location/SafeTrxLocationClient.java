package ie.velvinor.delphinus.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A connection to the fused location provider. connect(action) fetches the last known location
 * and then runs the action; getLastLocation() answers from that fix, kept up to date by every
 * update delivered since. Location listeners are called on the main thread. detach() removes every
 * registered listener; disconnect() does the same, marks the client as not connected and drops a
 * connect action that has not run yet.
 */
public class SafeTrxLocationClient {

    private static final String TAG = "SafeTrxLocationClient";

    public interface IOnConnectedAction {
        void executeAction();
    }

    private final FusedLocationProviderClient fusedLocationClient;
    private final Map<LocationListener, LocationCallback> registeredCallbacks = new LinkedHashMap<LocationListener, LocationCallback>();
    private volatile IOnConnectedAction pendingAction;
    private volatile boolean connected;
    private volatile Location lastLocation;

    public SafeTrxLocationClient(Context context) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public void connect(final IOnConnectedAction action) {
        pendingAction = action;
        fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(Task<Location> task) {
                if (pendingAction != action) {
                    // disconnected (or connected again) before the connection completed
                    return;
                }
                pendingAction = null;
                connected = true;
                if (task.isSuccessful() && task.getResult() != null) {
                    lastLocation = task.getResult();
                } else if (!task.isSuccessful()) {
                    Bugfender.w(TAG, "Last known location unavailable.");
                }
                action.executeAction();
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void requestLocationUpdates(LocationRequest locationRequest, final LocationListener listener) {
        removeLocationUpdates(listener);
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    // a listener may detach or disconnect the client while a batch is delivered
                    if (registeredCallbacks.get(listener) != this) {
                        return;
                    }
                    lastLocation = location;
                    listener.onLocationChanged(location);
                }
            }
        };
        registeredCallbacks.put(listener, callback);
        fusedLocationClient.requestLocationUpdates(locationRequest, callback, Looper.getMainLooper());
    }

    public boolean hasLocationUpdatesRegistered() {
        return !registeredCallbacks.isEmpty();
    }

    public void detach() {
        for (LocationListener listener : new ArrayList<LocationListener>(registeredCallbacks.keySet())) {
            removeLocationUpdates(listener);
        }
    }

    public void disconnect() {
        detach();
        pendingAction = null;
        connected = false;
    }

    private void removeLocationUpdates(LocationListener listener) {
        LocationCallback callback = registeredCallbacks.remove(listener);
        if (callback != null) {
            fusedLocationClient.removeLocationUpdates(callback);
        }
    }
}
