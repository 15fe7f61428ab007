// Stand-in for Play Services' LocationServices (not served by Maven Central): a is the API token,
// b the fused location API, which hands on the fixes of Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.f;

import java.util.HashMap;
import java.util.Map;

public class e {
    public static final com.google.android.gms.common.api.a a = new com.google.android.gms.common.api.a();
    public static final FusedLocationApi b = new FusedLocationApi();

    public static class FusedLocationApi {
        private final Map<d, LocationListener> listeners = new HashMap<>();

        // requestLocationUpdates: every enabled provider of LocationManager feeds the listener
        public synchronized void a(f client, LocationRequest request, final d listener) {
            LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
            LocationListener forward = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.a(location);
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
                    manager.requestLocationUpdates(provider, request.intervalMs, 0, forward, Looper.getMainLooper());
                }
            }
        }

        // removeLocationUpdates
        public synchronized void a(f client, d listener) {
            LocationListener forward = listeners.remove(listener);
            if (forward != null) {
                ((LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forward);
            }
        }
    }
}
