package eu.garvivik.mybroadband;

import static org.junit.Assert.*;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import java.util.Map;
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
        servers = Robo.onlineWithServers();
    }

    @After public void tearDown() {
        if (servers != null) servers.stop();
    }

    private MainActivity startTab() throws Exception {
        main = Robo.launcher().setup().get();
        final MainActivity start = (MainActivity) main.getCurrentActivity();
        Robo.enableGps(start);
        Robo.waitFor("init loaded", 10000, () -> !Main.results.isEmpty()
                && ((Button) start.findViewById(R.id.startButton)).isEnabled());
        return start;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void runTest(final MainActivity start) throws Exception {
        start.findViewById(R.id.startButton).performClick();
        Robo.waitFor("result sent and rating prompt", 90000, () -> !servers.results.isEmpty()
                && start.findViewById(R.id.rateProviderLayout).getVisibility() == View.VISIBLE, () -> Robo.fix(start, -26.2, 28.04));
    }

    @Test public void autoServerOverSocketsMeasuresSavesSendsAndVotes() throws Exception {
        final MainActivity start = startTab();
        runTest(start);
        assertTrue(text(start, R.id.pingTxt), text(start, R.id.pingTxt).matches("[1-9][0-9]*ms"));
        assertTrue(text(start, R.id.downloadTxt), text(start, R.id.downloadTxt).matches("[0-9]+\\.[0-9]{2}Mbps") && !text(start, R.id.downloadTxt).startsWith("0.00"));
        assertTrue(text(start, R.id.uploadTxt), text(start, R.id.uploadTxt).matches("[0-9]+\\.[0-9]{2}Mbps") && !text(start, R.id.uploadTxt).startsWith("0.00"));

        SpeedResult saved = Robo.newestResult();
        assertEquals(-26.2, saved.getLat(), 1e-9);
        assertEquals(28.04, saved.getLon(), 1e-9);
        assertEquals(1, saved.getConnectionCode() % 10);
        assertTrue(saved.getDownload() > 0 && saved.getUpload() > 0 && saved.getLatency() > 0);

        Map<String, String> sent = servers.results.get(0);
        assertEquals("0", sent.get("legacy"));
        assertEquals(Long.toString(saved.getLatency()), sent.get("latency"));
        assertTrue(text(start, R.id.providerRatingTxt).endsWith(": Local network 127.0.0.1"));

        RatingBar bar = (RatingBar) start.findViewById(R.id.providerRatingBar);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);
        Robo.waitFor("vote", 10000, () -> !servers.votes.isEmpty());
        assertEquals("4", servers.votes.get(0).get("vote"));
        assertEquals("1", servers.votes.get(0).get("resultId"));
    }

    @Test public void chosenServerOverHttpWhenSocketsAreClosed() throws Exception {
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
        Robo.network(ConnectivityManager.TYPE_WIFI, false);
        start.findViewById(R.id.startButton).performClick();
        assertEquals(Robo.app().getString(R.string.brakPolaczeniaTxt),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
    }

    @Test public void withoutReachableServerStartShowsTheServerToast() throws Exception {
        servers.stop();
        servers = null;
        SpeedTestApi.gatewayUrl = Robo.NO_GATEWAY;
        // the servers stored from an earlier init, where nothing listens now
        AppPrefs.setInitData(Robo.app(), "{\"userServers\":[{\"name\":\"Gone\",\"latency\":\"http://127.0.0.1/speedprobe.php\"}],"
                + "\"userServersPort\":[{\"latency\":9}]}");
        main = Robo.launcher().setup().get();
        final MainActivity tab = (MainActivity) main.getCurrentActivity();
        Robo.waitFor("config tried", 10000, () -> ((Button) tab.findViewById(R.id.startButton)).isEnabled());
        assertEquals("Gone", Main.results.get(0).getName());
        tab.findViewById(R.id.startButton).performClick();
        Robo.waitFor("server toast", 20000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(Robo.app().getString(R.string.brakPolaczeniaSerwerTxt),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
    }
}
