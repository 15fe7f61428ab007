package eu.garvivik.mybroadband;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.text.TextUtils;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private StubServers servers;

    @Before public void setUp() throws Exception {
        servers = Robo.onlineWithServers();
    }

    @After public void tearDown() {
        servers.stop();
    }

    /** The alarm's broadcast reaches the manifest's receiver, which starts the service as Android would. */
    private <T extends Service> T alarmStarts(Class<?> receiver, Class<T> service) {
        Robo.app().sendBroadcast(new Intent(Robo.app(), receiver));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(Robo.app()).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        T instance = Robolectric.buildService(service, started).create().get();
        Robo.enableGps(instance);
        instance.onStartCommand(started, 0, 1);
        return instance;
    }

    private static int samples() throws Exception {
        String json = AppPrefs.getSignalsJson(Robo.app());
        return TextUtils.isEmpty(json) ? 0 : new JSONArray(json).length();
    }

    @Test public void signalMonitoringRecordsMovedSamplesAndUploadsThemWhenDue() throws Exception {
        AppPrefs.setBgSignal(Robo.app(), 1);
        final SignalMonitoringService first = alarmStarts(SignalMonitoringServiceAlarmReceiver.class, SignalMonitoringService.class);
        Robo.waitFor("first sample", 5000, () -> samples() == 1 && shadowOf(first).isStoppedBySelf(), () -> Robo.fix(first, -26.2, 28.04));
        assertEquals(1, Robo.alarms(first, 10, SignalMonitoringServiceAlarmReceiver.class).size());
        assertTrue(servers.backgrounds.isEmpty());

        AppPrefs.setLastSendSignalsTimestamp(Robo.app(), System.currentTimeMillis() / 1000 - 721 * 60);
        final SignalMonitoringService second = alarmStarts(SignalMonitoringServiceAlarmReceiver.class, SignalMonitoringService.class);
        Robo.waitFor("upload", 10000, () -> !servers.backgrounds.isEmpty() && shadowOf(second).isStoppedBySelf(), () -> Robo.fix(second, -26.3, 28.04));
        assertEquals(2, new JSONArray(servers.backgrounds.get(0).get("series")).length());
        assertEquals(0, samples());
        assertTrue(System.currentTimeMillis() / 1000 - AppPrefs.getLastSendSignalsTimestamp(Robo.app()) < 60);
    }

    @Test public void signalMonitoringSwitchedOffCancelsAndStops() {
        AppPrefs.setBgSignal(Robo.app(), 1);
        AppPrefs.setBackgroundMonitoring(Robo.app(), false);
        SignalMonitoringService service = alarmStarts(SignalMonitoringServiceAlarmReceiver.class, SignalMonitoringService.class);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(Robo.alarms(service, 10, SignalMonitoringServiceAlarmReceiver.class).isEmpty());
    }

    @Test public void backgroundSpeedTestLocatesMeasuresSavesAndSubmits() throws Exception {
        AppPrefs.setBgTesting(Robo.app(), 1);
        final BackgroundTestService service = alarmStarts(BackgroundTestServiceAlarmReceiver.class, BackgroundTestService.class);
        assertEquals(1, Robo.alarms(service, 1, BackgroundTestServiceAlarmReceiver.class).size());
        Robo.waitFor("result submitted", 60000, () -> !servers.results.isEmpty() && shadowOf(service).isStoppedBySelf(),
                () -> Robo.fix(service, -29.85, 31.02));
        SpeedResult saved = Robo.newestResult();
        assertEquals(-29.85, saved.getLat(), 1e-9);
        assertTrue(saved.getDownload() > 0 && saved.getUpload() > 0 && saved.getLatency() > 0);
        assertEquals(Long.toString(saved.getLatency()), servers.results.get(0).get("latency"));
    }

    @Test public void backgroundSpeedTestStopsWhileTheAppIsTesting() {
        AppPrefs.setBgTesting(Robo.app(), 1);
        AppPrefs.setAppIsWorking(Robo.app(), true);
        BackgroundTestService service = alarmStarts(BackgroundTestServiceAlarmReceiver.class, BackgroundTestService.class);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void bootReArmsBothAlarmsOnlyWhenAllowed() {
        AppPrefs.setBgSignal(Robo.app(), 1);
        AppPrefs.setBgTesting(Robo.app(), 1);
        Robo.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, Robo.alarms(Robo.app(), 10, SignalMonitoringServiceAlarmReceiver.class).size());
        assertEquals(1, Robo.alarms(Robo.app(), 1, BackgroundTestServiceAlarmReceiver.class).size());
    }

    @Test public void bootArmsNothingWhenTheSettingsAreOff() {
        AppPrefs.setBgSignal(Robo.app(), 0);
        AppPrefs.setBgTesting(Robo.app(), 1);
        AppPrefs.setBgInterval(Robo.app(), 0);
        Robo.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(Robo.alarms(Robo.app(), 10, SignalMonitoringServiceAlarmReceiver.class).isEmpty());
        assertTrue(Robo.alarms(Robo.app(), 1, BackgroundTestServiceAlarmReceiver.class).isEmpty());
    }
}
