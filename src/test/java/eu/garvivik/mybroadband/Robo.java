/*
 * Shapes the Robolectric device for the tests and waits on its main looper. It grants permissions,
 * sets the active network, enables location providers, simulates positions, filters scheduled
 * alarms, resets process-wide flags and reads back stored results. Most helpers change shadows of
 * the current Application's system services, so setup order matters. onlineWithServers points
 * SpeedTestApi at the StubServers before it resets flags, grants permissions and brings up Wi-Fi.
 * waitFor links real background threads to the main looper, which only runs posted work when a
 * test idles it.
 */
package eu.garvivik.mybroadband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import java.util.List;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubserver.StubServers;

/** What a device and the passing of time give the app; shared by the tests. */
class Robo {
    /** A gateway address on this machine where nothing listens. */
    static final String NO_GATEWAY = "http://127.0.0.1:9/apps/gateway.php";

    /**
     * Robolectric builds a new Application for each test, so shadow state set through it does not
     * carry between tests, unlike static fields of app classes.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Tests that skip this call see the permission prompt on launch, as SignalAndNavigationTest's
     * prompt test relies on.
     */
    static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Connected mobile gets the LTE subtype and every other type gets subtype 0; connected=false
     * sets no active network at all, which is how tests model being offline.
     */
    static void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                type == ConnectivityManager.TYPE_MOBILE ? TelephonyManager.NETWORK_TYPE_LTE : 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The newest row of ResultsDatabase. */
    static SpeedResult newestResult() {
        // Ordering by id descending puts the newest row at cursor position 0.
        ResultsDatabase db = new ResultsDatabase(app()).open();
        android.database.Cursor cursor = db.queryOrdered("id", "DESC");
        SpeedResult newest = db.readResult(cursor, 0);
        // The SpeedResult has already been read, so the cursor and database can close before it is
        // returned.
        cursor.close();
        db.close();
        return newest;
    }

    /** Main as the launcher starts it: the manifest's launcher intent. */
    static ActivityController<Main> launcher() {
        // Resolving through the package manager makes the test fail if the manifest stops naming
        // Main as the launcher, and Main receives the same intent a real launch would deliver.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(Main.class, launch);
    }

    /** A fresh install on Wi-Fi with every permission, talking to newly started stand-in servers. */
    static StubServers onlineWithServers() throws Exception {
        StubServers servers = new StubServers().start();
        // gatewayUrl is a static that outlives the test, so it must be set before any activity is
        // built; other test classes reset it to NO_GATEWAY in @Before.
        SpeedTestApi.gatewayUrl = servers.gatewayUrl();
        freshProcess();
        grantAll();
        network(ConnectivityManager.TYPE_WIFI, true);
        return servers;
    }

    /** A new process: no test is running. */
    static void freshProcess() {
        // These statics survive between tests in the same class loader, so a run left flagged by
        // an earlier test would otherwise carry into this one.
        MainActivity.testRunning = false;
        BackgroundTestService.testRunning = false;
    }

    /** Robolectric gives each context its own LocationManager; a device has one. */
    static void enableGps(Context context) {
        // Pass the same context the code under test reads location from, such as the start tab's
        // activity in SpeedTestJobTest.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    static void fix(Context context, double lat, double lon) {
        // Defaults to the GPS provider.
        fix(context, LocationManager.GPS_PROVIDER, lat, lon);
    }

    static void fix(Context context, String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The position is stamped with the current wall time and elapsed-realtime and given 5 m
        // accuracy, so it is as recent as the moment it is simulated.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation reaches only listeners registered on this context's LocationManager.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The alarms of the context's AlarmManager that broadcast to the receiver with the request code. */
    static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context context, int requestCode, Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Keeps an alarm only if its PendingIntent has this request code and targets this receiver
        // class; for example, request code 10 with SignalMonitoringServiceAlarmReceiver keeps only
        // the signal-monitoring alarm.
        alarms.removeIf(a -> shadowOf(a.operation).getRequestCode() != requestCode
                || !shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()));
        return alarms;
    }

    /** Runs the main looper, and whatever each round asks of the device, until the condition holds. */
    static void waitFor(String what, long timeoutMs, Callable<Boolean> condition, Runnable eachRound) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Idling first lets UI work posted by background threads run before the condition is
            // checked.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            // Runs only after a failed check; SpeedTestJobTest uses it to simulate a new position
            // each round.
            if (eachRound != null) {
                eachRound.run();
            }
            // The 50 ms pause gives real socket threads time to progress between rounds.
            Thread.sleep(50);
        }
        // One last check after the deadline, without idling, so a condition that became true
        // during the final sleep still passes; otherwise the failure message names what was
        // awaited.
        assertTrue("timed out waiting for " + what, condition.call());
    }

    static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        waitFor(what, timeoutMs, condition, null);
    }
}
