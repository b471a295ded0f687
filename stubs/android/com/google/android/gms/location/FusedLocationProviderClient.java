// Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Google Play services
// (play-services-location), whose fused provider lives in the Play services app: hands on to android.location.LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class FusedLocationProviderClient {

    /** The platform listener standing for each LocationCallback, process-wide as the real service's registry. */
    private static final Map<LocationCallback, android.location.LocationListener> LISTENERS =
            Collections.synchronizedMap(new IdentityHashMap<LocationCallback, android.location.LocationListener>());

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newer of the GPS and network providers' last known locations (null if neither has one). */
    public Task<Location> getLastLocation() {
        Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location last = gps;
        if (network != null && (last == null || network.getTime() > last.getTime())) {
            last = network;
        }
        return Tasks.forResult(last);
    }

    /**
     * Each fix reaches callback.onLocationResult on the looper (null: the calling thread's). Asking again
     * with the same callback replaces its request.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        final Handler handler = new Handler(looper != null ? looper : Looper.myLooper());
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        android.location.LocationListener previous = LISTENERS.put(callback, listener);
        if (previous != null) {
            locationManager.removeUpdates(previous);
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, platformRequest(request), new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        }, listener);
        return Tasks.forResult(null);
    }

    /**
     * Each fix fires the PendingIntent, with the location in the LocationManager extras that
     * LocationResult.extractResult reads.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, platformRequest(request), callbackIntent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = LISTENERS.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        locationManager.removeUpdates(callbackIntent);
        return Tasks.forResult(null);
    }

    /** The same request for the platform (whose quality values are the priority values), for GPS fixes. */
    private static android.location.LocationRequest platformRequest(LocationRequest request) {
        return new android.location.LocationRequest.Builder(request.getInterval())
                .setQuality(request.getPriority())
                .setMinUpdateIntervalMillis(request.getFastestInterval())
                .setMinUpdateDistanceMeters(request.getSmallestDisplacement())
                .setMaxUpdates(request.getNumUpdates())
                .setMaxUpdateDelayMillis(request.getMaxWaitTime())
                .build();
    }
}
