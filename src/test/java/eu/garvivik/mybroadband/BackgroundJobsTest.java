/*
 * Robolectric tests for the two alarm-driven background jobs, signal monitoring and the periodic
 * speed test, run against stub servers. Each test sets preferences and fires a job through its
 * alarm receiver with alarmStarts. It then feeds location fixes while Robo.waitFor polls for the
 * expected stored or submitted data, and finally checks alarms, preferences and server traffic.
 * Two tests check that the boot broadcast re-arms the alarms only when the settings allow it.
 */
package eu.garvivik.mybroadband;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private StubServers servers;
    /**
     * Set by alarmStarts, so a test can destroy the latest service before starting the next one.
     */
    private ServiceController<?> controller;

    @Before public void setUp() throws Exception {
        // Each test gets fresh stub servers, which tearDown stops.
        servers = Robo.onlineWithServers();
    }

    @After public void tearDown() {
        servers.stop();
    }

    /**
     * The alarm's broadcast reaches the manifest's receiver, which starts the service as Android would,
     * keeping the device awake until the service holds its own wake lock.
     */
    private <T extends Service> T alarmStarts(Class<?> receiver, Class<T> service) {
        Robo.app().sendBroadcast(new Intent(Robo.app(), receiver));
        // Runs the receiver on the main looper before the wake lock and the started service are
        // inspected.
        ShadowLooper.idleMainLooper();
        PowerManager.WakeLock alarmLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(alarmLock.isHeld());
        // Takes the service start that the receiver made; its intent is reused below to build and
        // start the real service.
        Intent started = shadowOf(Robo.app()).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        ServiceController<T> built = Robolectric.buildService(service, started).create();
        controller = built;
        T instance = built.get();
        Robo.enableGps(instance);
        // Called with flags 0 and start id 1 right after create, so the service starts with the
        // receiver's intent.
        instance.onStartCommand(started, 0, 1);
        // The alarm's wake lock must already be released when onStartCommand returns, which shows
        // that the service has taken over.
        assertFalse(alarmLock.isHeld());
        return instance;
    }

    /** The finder's timer runs out. */
    private static void locationTimeout() {
        // Advances the main looper clock by 16 seconds in one step, running any delayed task that
        // falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
    }

    private static int samples() throws Exception {
        String json = AppPrefs.getSignalsJson(Robo.app());
        // Stored signals JSON that is null or empty counts as zero samples.
        return TextUtils.isEmpty(json) ? 0 : new JSONArray(json).length();
    }

    @Test public void signalMonitoringRecordsMovedSamplesAndUploadsThemWhenDue() throws Exception {
        AppPrefs.setBgSignal(Robo.app(), 1);
        final SignalMonitoringService first = alarmStarts(SignalMonitoringServiceAlarmReceiver.class, SignalMonitoringService.class);
        // While waiting, the action argument gives the service a fix at -26.2, 28.04; the run must
        // end with one stored sample and a self-stop.
        Robo.waitFor("first sample", 5000, () -> samples() == 1 && shadowOf(first).isStoppedBySelf(), () -> Robo.fix(first, -26.2, 28.04));
        assertEquals(1, Robo.alarms(first, 10, SignalMonitoringServiceAlarmReceiver.class).size());
        // The first run sends nothing.
        assertTrue(servers.backgrounds.isEmpty());
        controller.destroy();
        TelephonyManager telephony = (TelephonyManager) first.getSystemService(Context.TELEPHONY_SERVICE);
        // After destroy the telephony listener is still the service's signalListener, but its
        // event flags are 0 (LISTEN_NONE), so it receives no more signal events.
        assertSame(first.signalListener, shadowOf(telephony).getListener());
        assertEquals(0, shadowOf(telephony).getEventFlags());

        // Puts the last send 721 minutes (43,260 seconds) before now, in the seconds unit the
        // preference uses, so the second run finds an upload due.
        AppPrefs.setLastSendSignalsTimestamp(Robo.app(), System.currentTimeMillis() / 1000 - 721 * 60);
        final SignalMonitoringService second = alarmStarts(SignalMonitoringServiceAlarmReceiver.class, SignalMonitoringService.class);
        Robo.waitFor("upload", 10000, () -> !servers.backgrounds.isEmpty() && shadowOf(second).isStoppedBySelf(), () -> Robo.fix(second, -26.3, 28.04));
        // The series holds two samples: the one kept from the first run and the one taken now.
        assertEquals(2, new JSONArray(servers.backgrounds.get(0).get("series")).length());
        // Sending clears the stored samples and moves the last-send time to within the last
        // minute.
        assertEquals(0, samples());
        assertTrue(System.currentTimeMillis() / 1000 - AppPrefs.getLastSendSignalsTimestamp(Robo.app()) < 60);
    }

    @Test public void signalMonitoringWithoutFineLocationTakesNetworkAndLastKnownPositions() throws Exception {
        AppPrefs.setBgSignal(Robo.app(), 1);
        // Without fine location, the service has to rely on network and last-known positions.
        shadowOf(Robo.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final SignalMonitoringService first = alarmStarts(SignalMonitoringServiceAlarmReceiver.class, SignalMonitoringService.class);
        ShadowLooper.idleMainLooper();
        // The fix comes from the network provider, and locationTimeout then runs out the finder's
        // timer so the service settles on that fix.
        Robo.fix(first, LocationManager.NETWORK_PROVIDER, -26.2, 28.04);
        locationTimeout();
        Robo.waitFor("network sample", 5000, () -> samples() == 1 && shadowOf(first).isStoppedBySelf());

        final SignalMonitoringService second = alarmStarts(SignalMonitoringServiceAlarmReceiver.class, SignalMonitoringService.class);
        Location known = new Location(LocationManager.NETWORK_PROVIDER);
        known.setLatitude(-26.3);
        known.setLongitude(28.04);
        // This time no fix is delivered; only a last-known network location exists, and it must
        // become the second sample once the timer ends.
        shadowOf((LocationManager) second.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known);
        ShadowLooper.idleMainLooper();
        locationTimeout();
        Robo.waitFor("last-known sample", 5000, () -> samples() == 2 && shadowOf(second).isStoppedBySelf());
    }

    @Test public void signalMonitoringSwitchedOffCancelsAndStops() {
        AppPrefs.setBgSignal(Robo.app(), 1);
        // Background monitoring switched off takes precedence over bg signal being on.
        AppPrefs.setBackgroundMonitoring(Robo.app(), false);
        SignalMonitoringService service = alarmStarts(SignalMonitoringServiceAlarmReceiver.class, SignalMonitoringService.class);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The service must cancel its own receiver's alarm as well as stop.
        assertTrue(Robo.alarms(service, 10, SignalMonitoringServiceAlarmReceiver.class).isEmpty());
    }

    @Test public void backgroundSpeedTestLocatesMeasuresSavesAndSubmits() throws Exception {
        AppPrefs.setBgTesting(Robo.app(), 1);
        final BackgroundTestService service = alarmStarts(BackgroundTestServiceAlarmReceiver.class, BackgroundTestService.class);
        // The next alarm is already armed when the test service starts, before any measurement.
        assertEquals(1, Robo.alarms(service, 1, BackgroundTestServiceAlarmReceiver.class).size());
        Robo.waitFor("result submitted", 60000, () -> !servers.results.isEmpty() && shadowOf(service).isStoppedBySelf(),
                () -> Robo.fix(service, -29.85, 31.02));
        SpeedResult saved = Robo.newestResult();
        assertEquals(-29.85, saved.getLat(), 1e-9);
        assertTrue(saved.getDownload() > 0 && saved.getUpload() > 0 && saved.getLatency() > 0);
        // The submitted latency form value equals the saved latency written as decimal text.
        assertEquals(Long.toString(saved.getLatency()), servers.results.get(0).get("latency"));
    }

    @Test public void backgroundSpeedTestRunsAgainAfterTheAppCutOneShort() throws Exception {
        AppPrefs.setBgTesting(Robo.app(), 1);
        final BackgroundTestService first = alarmStarts(BackgroundTestServiceAlarmReceiver.class, BackgroundTestService.class);
        Robo.waitFor("test begun", 10000, () -> BackgroundTestService.testRunning, () -> Robo.fix(first, -29.85, 31.02));
        // Setting the app-working flag while the test runs makes the background test give up.
        AppPrefs.setAppIsWorking(Robo.app(), true);
        Robo.waitFor("test cut short", 20000, () -> shadowOf(first).isStoppedBySelf());
        // A test cut short submits nothing.
        assertTrue(servers.results.isEmpty());
        controller.destroy();

        AppPrefs.setAppIsWorking(Robo.app(), false);
        // The coordinates timestamp is reset to 0 before the retry.
        AppPrefs.setPeriodicTestCoordinatesTimestamp(Robo.app(), 0);
        final BackgroundTestService second = alarmStarts(BackgroundTestServiceAlarmReceiver.class, BackgroundTestService.class);
        Robo.waitFor("result submitted", 60000, () -> !servers.results.isEmpty() && shadowOf(second).isStoppedBySelf(),
                () -> Robo.fix(second, -29.85, 31.02));
    }

    @Test public void backgroundSpeedTestStopsWhileTheAppIsTestingOrWithoutLocation() throws Exception {
        AppPrefs.setBgTesting(Robo.app(), 1);
        // With the app flagged as working, the service stops at once.
        AppPrefs.setAppIsWorking(Robo.app(), true);
        BackgroundTestService service = alarmStarts(BackgroundTestServiceAlarmReceiver.class, BackgroundTestService.class);
        assertTrue(shadowOf(service).isStoppedBySelf());

        AppPrefs.setAppIsWorking(Robo.app(), false);
        shadowOf(Robo.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final BackgroundTestService unlocated = alarmStarts(BackgroundTestServiceAlarmReceiver.class, BackgroundTestService.class);
        // Without fine location, the service must still stop on its own.
        Robo.waitFor("stopped", 5000, () -> shadowOf(unlocated).isStoppedBySelf());
    }

    @Test public void bootReArmsBothAlarmsOnlyWhenAllowed() {
        AppPrefs.setBgSignal(Robo.app(), 1);
        AppPrefs.setBgTesting(Robo.app(), 1);
        Robo.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // With both jobs enabled there is exactly one alarm for each, not duplicates.
        assertEquals(1, Robo.alarms(Robo.app(), 10, SignalMonitoringServiceAlarmReceiver.class).size());
        assertEquals(1, Robo.alarms(Robo.app(), 1, BackgroundTestServiceAlarmReceiver.class).size());
    }

    @Test public void bootArmsNothingWhenTheSettingsAreOff() {
        AppPrefs.setBgSignal(Robo.app(), 0);
        AppPrefs.setBgTesting(Robo.app(), 1);
        // Signal off plus interval 0 means neither job gets an alarm, even though bg testing is
        // on.
        AppPrefs.setBgInterval(Robo.app(), 0);
        Robo.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(Robo.alarms(Robo.app(), 10, SignalMonitoringServiceAlarmReceiver.class).isEmpty());
        assertTrue(Robo.alarms(Robo.app(), 1, BackgroundTestServiceAlarmReceiver.class).isEmpty());
    }
}
