/*
 * Runs the speed test end to end against local StubServers and checks its parts directly. Each
 * test starts from Robo.onlineWithServers, launches Main and waits for init and an enabled start
 * button. runTest then clicks start and simulates a position each round until the result is posted
 * and the rating prompt shows. Further tests cover the HTTP path, the offline and
 * unreachable-server toasts, probes and latency against silent or refusing ports, and per-run
 * download and upload counters. The servers are stopped after each test.
 */
package eu.garvivik.mybroadband;

import static org.junit.Assert.*;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobTest {
    private StubServers servers;
    private Main main;

    @Before public void setUp() throws Exception {
        // Each test gets newly started servers and a fresh Wi-Fi install.
        servers = Robo.onlineWithServers();
    }

    @After public void tearDown() {
        // The unreachable-server test stops the servers itself and sets the field to null.
        if (servers != null) servers.stop();
    }

    private MainActivity startTab() throws Exception {
        main = Robo.launcher().setup().get();
        final MainActivity start = (MainActivity) main.getCurrentActivity();
        // Providers are enabled on the tab activity's own context, the same one runTest simulates
        // positions on.
        Robo.enableGps(start);
        // Waits for both the server list and an enabled start button, so the click in runTest is
        // not lost.
        Robo.waitFor("init loaded", 10000, () -> !Main.results.isEmpty()
                && ((Button) start.findViewById(R.id.startButton)).isEnabled());
        return start;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void runTest(final MainActivity start) throws Exception {
        start.findViewById(R.id.startButton).performClick();
        // The run is done when the server has received a result and the rating prompt shows. A
        // position at -26.2, 28.04 is simulated each round, and the saved row is expected to carry
        // it.
        Robo.waitFor("result sent and rating prompt", 90000, () -> !servers.results.isEmpty()
                && start.findViewById(R.id.rateProviderLayout).getVisibility() == View.VISIBLE, () -> Robo.fix(start, -26.2, 28.04));
    }

    @Test public void autoServerOverSocketsMeasuresSavesSendsAndVotes() throws Exception {
        final MainActivity start = startTab();
        runTest(start);
        // Latency must start with a nonzero digit; speeds need two decimals and must not read
        // 0.00.
        assertTrue(text(start, R.id.pingTxt), text(start, R.id.pingTxt).matches("[1-9][0-9]*ms"));
        assertTrue(text(start, R.id.downloadTxt), text(start, R.id.downloadTxt).matches("[0-9]+\\.[0-9]{2}Mbps") && !text(start, R.id.downloadTxt).startsWith("0.00"));
        assertTrue(text(start, R.id.uploadTxt), text(start, R.id.uploadTxt).matches("[0-9]+\\.[0-9]{2}Mbps") && !text(start, R.id.uploadTxt).startsWith("0.00"));

        SpeedResult saved = Robo.newestResult();
        assertEquals(-26.2, saved.getLat(), 1e-9);
        assertEquals(28.04, saved.getLon(), 1e-9);
        // The units digit of the connection code is expected to be 1 on the Wi-Fi set up in setUp.
        assertEquals(1, saved.getConnectionCode() % 10);
        assertTrue(saved.getDownload() > 0 && saved.getUpload() > 0 && saved.getLatency() > 0);

        Map<String, String> sent = servers.results.get(0);
        // A socket run is expected to post legacy "0" and the same latency that was saved.
        assertEquals("0", sent.get("legacy"));
        assertEquals(Long.toString(saved.getLatency()), sent.get("latency"));
        assertTrue(text(start, R.id.providerRatingTxt).endsWith(": Local network 127.0.0.1"));

        RatingBar bar = (RatingBar) start.findViewById(R.id.providerRatingBar);
        // Calls the listener directly with fromUser true, as a user giving 4 stars would; the vote
        // is expected to carry resultId 1.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);
        Robo.waitFor("vote", 10000, () -> !servers.votes.isEmpty());
        assertEquals("4", servers.votes.get(0).get("vote"));
        assertEquals("1", servers.votes.get(0).get("resultId"));
    }

    @Test public void chosenServerOverHttpWhenSocketsAreClosed() throws Exception {
        // With the stubs' socketMode off and server "0" chosen, the run is expected to go over
        // HTTP: useSocketsDownload 0 and legacy "1".
        servers.socketMode = false;
        AppPrefs.setTestsServerWithAuto(Robo.app(), "0");
        MainActivity start = startTab();
        assertEquals("0", Main.autoTestServer);
        runTest(start);
        assertEquals(0, MainActivity.useSocketsDownload);
        assertEquals("1", servers.results.get(0).get("legacy"));
        assertTrue(text(start, R.id.downloadTxt), !text(start, R.id.downloadTxt).startsWith("0.00"));
    }

    @Test public void withoutNetworkStartShowsTheConnectionToast() throws Exception {
        MainActivity start = startTab();
        // The network drops after init but before the click, so the start button is enabled yet
        // the offline toast is expected.
        Robo.network(ConnectivityManager.TYPE_WIFI, false);
        start.findViewById(R.id.startButton).performClick();
        assertEquals(Robo.app().getString(R.string.brakPolaczeniaTxt),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
    }

    @Test public void withoutReachableServerStartShowsTheServerToast() throws Exception {
        servers.stop();
        servers = null;
        // With the servers stopped and the gateway unreachable, Main is expected to fall back to
        // the init data stored below.
        SpeedTestApi.gatewayUrl = Robo.NO_GATEWAY;
        // the servers stored from an earlier init, where nothing listens now
        AppPrefs.setInitData(Robo.app(), "{\"userServers\":[{\"name\":\"Gone\",\"latency\":\"http://127.0.0.1/speedprobe.php\"}],"
                + "\"userServersPort\":[{\"latency\":9}]}");
        main = Robo.launcher().setup().get();
        final MainActivity tab = (MainActivity) main.getCurrentActivity();
        Robo.waitFor("config tried", 10000, () -> ((Button) tab.findViewById(R.id.startButton)).isEnabled());
        assertEquals("Gone", Main.results.get(0).getName());
        tab.findViewById(R.id.startButton).performClick();
        // The port-9 server cannot answer, so pressing start is expected to end in the
        // server-connection toast.
        Robo.waitFor("server toast", 20000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(Robo.app().getString(R.string.brakPolaczeniaSerwerTxt),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
    }

    /**
     * Fails if the task is still running after 15 s, which catches tasks that wait forever on a
     * silent server.
     */
    private static void finishes(Runnable task) throws Exception {
        Thread thread = new Thread(task);
        thread.start();
        thread.join(15000);
        assertFalse("still waiting", thread.isAlive());
    }

    private static ServerTarget target(String file, int port) {
        // The port is given separately from the URL; the URL's own host and path pick the probe
        // file.
        return new ServerTarget(new ServerAddress("http://127.0.0.1/speedtest/" + file, port), ServerTarget.STATE_TESTING, false);
    }

    @Test public void probesAndLatencyGiveUpOnServersThatFailOrNeverAnswer() throws Exception {
        // A 0.2 s socket timeout makes the silent server time out quickly.
        AppPrefs.setSocketTimeout(Robo.app(), 0.2f);
        // The stubs' live latency port comes from the gateway's init data.
        int port = new JSONObject(SpeedTestApi.requestInit()).getJSONArray("userServersPort").getJSONObject(0).getInt("latency");
        // Binding and closing at once leaves a port that refuses connections.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName(StubServers.HOST));
        int refused = closed.getLocalPort();
        closed.close();
        // This socket is bound but never accepts, so connections wait without an answer;
        // try-with-resources closes it after the block.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName(StubServers.HOST))) {
            ServerTarget probed = target("simple.download.test", silent.getLocalPort());
            finishes(new ServerLatencyTask(true, probed, Robo.app()));
            assertFalse(probed.isSocketReachable());
            ServerLatency user = new ServerLatency(1, "Silent", new ServerAddress("http://127.0.0.1/speedprobe.php", silent.getLocalPort()), false);
            finishes(new ServerPinger(true, user, Robo.app()));
            // A server that never answers is expected to give latency -2.
            assertEquals(-2, user.getLatencyMs());

            // The list holds silent, refusing and live servers in that order; a positive latency
            // shows the task moves past the two that fail.
            finishes(new LatencyTask(1, new ArrayList<>(Arrays.asList(target("simple.download.test", silent.getLocalPort()),
                    target("simple.download.test", refused), target("simple.download.test", port))), 0, Robo.app()));
            assertTrue(LatencyTask.LatencyMonitor.getLatency() > 0);
        }
        ServerTarget gone = new ServerTarget(new ServerAddress("http://127.0.0.2/speedtest/simple.download.test", 80), ServerTarget.STATE_TESTING, false);
        // A positive latency is still expected when the first server in the list is unusable.
        finishes(new LatencyTask(0, new ArrayList<>(Arrays.asList(gone, target("simple.download.test", 80))), 0, Robo.app()));
        assertTrue(LatencyTask.LatencyMonitor.getLatency() > 0);
    }

    @Test public void eachDownloadAndUploadCountsOnlyItsOwnTest() throws Exception {
        // Upload sends the built packets, so they must exist first. Short time limits keep each
        // run near 300 ms, and the finally block restores the shared statics.
        MyBroadbandApp.buildSocketPackets();
        DownloadTask.timeLimit = 300;
        UploadTask.timeLimitMs = 300;
        try {
            new DownloadTask(0, target("simple.download.test", 80), 1, 1, Robo.app(), false).run();
            new UploadTask(0, target("random4000x4000.jpg", 80), 0, 1, Robo.app(), 0, false).run();
            // Both counters must be positive after the first pair of runs.
            assertTrue(DownloadTask.getBytesDownloaded() > 0 && UploadTask.getBytesSent() > 0);
            long second = System.currentTimeMillis();
            new DownloadTask(0, target("simple.download.test", 80), 1, 1, Robo.app(), false).run();
            new UploadTask(0, target("random4000x4000.jpg", 80), 0, 1, Robo.app(), 0, false).run();
            // The second runs' first-byte and first-response times must be at or after the moment
            // they started, so timing from the first runs does not carry over.
            assertTrue(DownloadTask.firstByteTime >= second);
            assertTrue(UploadTask.firstResponseTime >= second);
        } finally {
            DownloadTask.timeLimit = 9000;
            UploadTask.timeLimitMs = 9000;
        }
    }
}
