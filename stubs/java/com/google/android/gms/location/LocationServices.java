// Stand-in for Play Services' LocationServices (not served by Maven Central): API is the token,
// FusedLocationApi the fused location API, which hands on the fixes of Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<com.google.android.gms.location.LocationListener, LocationListener> listeners = new HashMap<>();

        // every enabled provider of LocationManager feeds the listener
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final com.google.android.gms.location.LocationListener listener) {
            // The client's connection is not checked here; the library throws
            // IllegalStateException for a client that is not yet connected.
            LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
            LocationListener forward = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            listeners.put(listener, forward);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    // Only the interval is passed on: the fastest interval and priority are
                    // ignored. A provider that is disabled at this call is never listened to,
                    // unlike the library's fused provider.
                    manager.requestLocationUpdates(provider, request.intervalMs, 0, forward, Looper.getMainLooper());
                }
            }
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, com.google.android.gms.location.LocationListener listener) {
            LocationListener forward = listeners.remove(listener);
            if (forward != null) {
                ((LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forward);
            }
        }
    }
}
