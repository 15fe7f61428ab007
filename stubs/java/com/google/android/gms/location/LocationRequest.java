// Stand-in for Play Services' LocationRequest (not served by Maven Central).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long intervalMs;
    long fastestIntervalMs;
    /**
     * Starts at 0 here; the library's request defaults to balanced power accuracy.
     */
    int priority;

    public LocationRequest setInterval(long millis) {
        intervalMs = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestIntervalMs = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
