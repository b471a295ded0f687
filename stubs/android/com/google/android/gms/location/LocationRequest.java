// Stand-in for com.google.android.gms.location.LocationRequest of Google Play services (play-services-location):
// how often and how exactly to locate, with the real defaults and priority values.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private boolean fastestIntervalSet;
    private float smallestDisplacement;
    private int numUpdates = Integer.MAX_VALUE;
    private long maxWaitTime;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** As the real one: the fastest interval follows the interval down unless it was set itself. */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        if (!fastestIntervalSet) {
            this.fastestInterval = (long) (millis / 6.0);
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestIntervalSet = true;
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    /** After this many fixes the request ends by itself. */
    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    /** Fixes may be held back and delivered together, up to this long. */
    public LocationRequest setMaxWaitTime(long millis) {
        this.maxWaitTime = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    public int getNumUpdates() {
        return numUpdates;
    }

    public long getMaxWaitTime() {
        return maxWaitTime;
    }
}
