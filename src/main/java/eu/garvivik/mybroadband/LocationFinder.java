/*
 * Finds the device position by listening to the GPS and network providers for a fixed time and
 * reports through LocationCallback. locate resets the shared best-fix fields, may read last-known
 * positions, builds two listeners, starts a CountDownTimer, and only then requests updates. A GPS
 * fix goes to the caller as soon as it arrives. A network fix is only stored, and is reported when
 * the timer ends without any GPS fix. If neither provider delivered, the timer tries last-known
 * GPS, network and passive positions in turn, or calls onNoLocation.
 */
package eu.garvivik.mybroadband;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;

public class LocationFinder {
    /**
     * Set by the listeners and read when the timer finishes to choose which case applies. Reset at
     * the start of every locate call.
     */
    private boolean networkFixed = false;
    private boolean gpsFixed = false;
    /**
     * Latest fix from whichever listener ran last, with bestSource 1 for GPS or 2 for network. The
     * timer reports it only in the network-only case, so a network fix that overwrites an earlier
     * GPS one is never sent.
     */
    private Location bestLocation = null;
    private int bestSource = 0;
    /**
     * Age in nanoseconds. It stays 0 below API 17, where a Location has no elapsed-realtime stamp
     * to subtract.
     */
    private long bestAgeNanos = 0;
    /**
     * Total listening time in milliseconds. The timer's tick interval and the minimum gap between
     * continuous updates both use intervalMs, but onTick does nothing.
     */
    private int timeoutMs = 15000;
    private int intervalMs = 1000;
    private boolean useLastKnown = false;
    private boolean useSingleUpdates = false;
    /**
     * Kept on the instance so the timer's onFinish can read them after locate has returned.
     */
    private Location lastKnownGps = null;
    private Location lastKnownNetwork = null;
    private Location lastKnownPassive = null;

    public interface LocationCallback {
        // onLocation parameters:
        // lat/lng in degrees
        // accuracy in meters
        // ageNanos = age of measurement in nanos (SystemClock.elapsedRealtimeNanos - location.getElapsedRealtimeNanos)
        // 1 = gps, 2 = network, 3 = passive (last known)
        // isLastKnown = true when it is a last known location fallback (and not a freshly measured one)
        // mockType: 1 = mocked, 0 = normal, -1 = unknown (Android < 4.3)
        void onLocation(double latitude, double longitude, float accuracy, long ageNanos, int source, boolean isLastKnown, int mockType);
        void onNoLocation();
    }

    /**
     * The single flag turns on single-update mode, not the last-known fallback, which stays off.
     * Timeout and interval keep their 15 s and 1 s defaults.
     */
    public LocationFinder(boolean useLastKnownLocation) {
        timeoutMs = 15000;
        intervalMs = 1000;
        useSingleUpdates = useLastKnownLocation;
        useLastKnown = false;
    }

    /**
     * Values are stored as given, with no range check.
     */
    public LocationFinder(int timeout, int interval, boolean singleUpdate, boolean lastKnown) {
        timeoutMs = timeout;
        intervalMs = interval;
        useSingleUpdates = singleUpdate;
        useLastKnown = lastKnown;
    }

    /**
     * Results reach the caller only through the callback, from the listeners or the timer. The
     * timer and the listener requests without a Looper argument deliver on the calling thread's
     * Looper, so the calling thread needs one. A second call on the same instance before the timer
     * ends resets fields that the first run's listeners and timer still share.
     */
    public void locate(Context context, final LocationCallback callback) {
        networkFixed = false;
        gpsFixed = false;
        bestLocation = null;
        bestSource = 0;
        bestAgeNanos = 0;
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both flags are false when the system service is missing, so no updates are requested.
        final boolean isGpsProviderEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean isNetworkProviderEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Last-known locations are read only when the fallback is on; otherwise these fields keep
        // values from an earlier call, or null. A SecurityException stops the reads where it
        // occurs and leaves the rest as they were.
        if (locationManager != null && useLastKnown) {
            try {
                lastKnownGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                lastKnownNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                lastKnownPassive = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (SecurityException e) {
                // ignore
            }
        }

        // Each GPS fix is reported at once with isLastKnown false. In continuous mode this can
        // happen once per interval until the timer removes the listener.
        final LocationListener gpsLocationListener = new LocationListener() {
            @Override
            @SuppressLint("NewApi")
            public void onLocationChanged(Location location) {
                gpsFixed = true;
                long ageNanos = 0;
                // Example: a clock reading of 5,000,000,000 ns and a fix stamped 4,200,000,000 ns
                // give an age of 800,000,000 ns, which is 0.8 s.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ageNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                bestLocation = location;
                bestSource = 1;
                bestAgeNanos = ageNanos;
                // isFromMockProvider needs API 18, so earlier versions send -1 for unknown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) callback.onLocation(bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy(), bestAgeNanos, bestSource, false, bestLocation.isFromMockProvider() ? 1 : 0);
                else callback.onLocation(bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy(), bestAgeNanos, bestSource, false, -1);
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

        // Network fixes are only recorded here. The caller hears of one only if the timer ends
        // with no GPS fix.
        final LocationListener networkLocationListener = new LocationListener() {
            @Override
            @SuppressLint("NewApi")
            public void onLocationChanged(Location location) {
                networkFixed = true;
                long ageNanos = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ageNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                bestLocation = location;
                bestSource = 2;
                bestAgeNanos = ageNanos;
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

        // The timer starts before any update is requested, so the whole wait is measured from this
        // point.
        new CountDownTimer(timeoutMs, intervalMs) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public @SuppressLint (
                "NewApi"
            )
            void onFinish() {
                // Removing both listeners stops further callbacks after the timeout, including
                // repeated ones in continuous mode.
                if (gpsLocationListener != null) locationManager.removeUpdates(gpsLocationListener);
                if (networkLocationListener != null) locationManager.removeUpdates(networkLocationListener);
                // When both providers fixed, GPS has already reported, so nothing more is sent.
                // The GPS-only branch below is empty for the same reason.
                if (gpsFixed && networkFixed) { }
                else if (!gpsFixed && networkFixed) {
                    if (bestLocation != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) callback.onLocation(bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy(), bestAgeNanos, bestSource, false, bestLocation.isFromMockProvider() ? 1 : 0);
                        else callback.onLocation(bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy(), bestAgeNanos, bestSource, false, -1);
                    }
                }
                else if (gpsFixed && !networkFixed) { }
                else {
                    // No fix arrived from either provider. Last-known positions are tried in the
                    // order GPS, network, passive, and the first non-null one is sent with
                    // isLastKnown true and an age measured from now.
                    if (useLastKnown && lastKnownGps != null) {
                        long ageNanos = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ageNanos = SystemClock.elapsedRealtimeNanos() - lastKnownGps.getElapsedRealtimeNanos();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) callback.onLocation(lastKnownGps.getLatitude(), lastKnownGps.getLongitude(), lastKnownGps.getAccuracy(), ageNanos, 1, true, lastKnownGps.isFromMockProvider() ? 1 : 0);
                        else callback.onLocation(lastKnownGps.getLatitude(), lastKnownGps.getLongitude(), lastKnownGps.getAccuracy(), ageNanos, 1, true, -1);
                    } else if (useLastKnown && lastKnownNetwork != null) {
                        long ageNanos = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ageNanos = SystemClock.elapsedRealtimeNanos() - lastKnownNetwork.getElapsedRealtimeNanos();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) callback.onLocation(lastKnownNetwork.getLatitude(), lastKnownNetwork.getLongitude(), lastKnownNetwork.getAccuracy(), ageNanos, 2, true, lastKnownNetwork.isFromMockProvider() ? 1 : 0);
                        else callback.onLocation(lastKnownNetwork.getLatitude(), lastKnownNetwork.getLongitude(), lastKnownNetwork.getAccuracy(), ageNanos, 2, true, -1);
                    } else if (useLastKnown && lastKnownPassive != null) {
                        long ageNanos = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ageNanos = SystemClock.elapsedRealtimeNanos() - lastKnownPassive.getElapsedRealtimeNanos();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) callback.onLocation(lastKnownPassive.getLatitude(), lastKnownPassive.getLongitude(), lastKnownPassive.getAccuracy(), ageNanos, 3, true, lastKnownPassive.isFromMockProvider() ? 1 : 0);
                        else callback.onLocation(lastKnownPassive.getLatitude(), lastKnownPassive.getLongitude(), lastKnownPassive.getAccuracy(), ageNanos, 3, true, -1);
                    } else {
                        // Reached when no fix arrived and either the fallback is off or it found
                        // no last-known position.
                        callback.onNoLocation();
                    }
                }
            }
        }.start();

        // Single-update mode asks each provider for one position; otherwise updates come every
        // interval until the timer removes the listeners. A missing permission is ignored and
        // the timer ends the wait.
        if (isNetworkProviderEnabled) {
            // In single-update mode the system picks the provider that matches coarse accuracy,
            // rather than the network provider by name.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            if (useSingleUpdates) {
                try {
                    locationManager.requestSingleUpdate(criteria, networkLocationListener, null);
                } catch (SecurityException e) {
                    // ignore
                }
            } else {
                try {
                    // A minimum distance of 0 means updates are limited by time alone.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMs, 0, networkLocationListener);
                } catch (SecurityException e) {
                    // ignore
                }
            }
        }

        if (isGpsProviderEnabled) {
            Criteria criteria = new Criteria();
            // In single-update mode the provider is chosen by fine accuracy, not requested by
            // name.
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            if (useSingleUpdates) {
                try {
                    locationManager.requestSingleUpdate(criteria, gpsLocationListener, null);
                } catch (SecurityException e) {
                    // ignore
                }
            } else {
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0, gpsLocationListener);
                } catch (SecurityException e) {
                    // ignore
                }
            }
        }
    }
}
