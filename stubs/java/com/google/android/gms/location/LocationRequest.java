// Stand-in for Play Services' LocationRequest (not served by Maven Central).
package com.google.android.gms.location;

public class LocationRequest {
    long intervalMs;
    long fastestIntervalMs;
    int priority;

    // interval
    public LocationRequest a(long millis) {
        intervalMs = millis;
        return this;
    }

    // fastest interval
    public LocationRequest b(long millis) {
        fastestIntervalMs = millis;
        return this;
    }

    // priority
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }
}
