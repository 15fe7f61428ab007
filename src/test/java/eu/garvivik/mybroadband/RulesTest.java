/*
 * Exercises the static rules under the screens directly, without launching any activity. It covers
 * quadtree search, gateway JSON parsing and its fallbacks, result hashing, probe URLs, upload
 * packets, connection-type codes, signal samples and the results database. Each test uses the
 * Application from Robo and sets up any preferences or network shadows it needs.
 */
package eu.garvivik.mybroadband;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.quadtree.PointQuadTree;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The rules under the screens and services: quadtree, gateway parsing, hashes, URLs, packets,
 * samples and the database.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Minimal quadtree item, so the tree can be tested with plain coordinates.
     */
    static class P implements PointQuadTree.Item {
        final Point point;
        P(double x, double y) { point = new Point(x, y); }
        @Override public Point getPoint() { return point; }
    }

    @Test public void quadtreeFindsExactlyThePointsInTheSearchBoundsAfterSplitting() {
        PointQuadTree<P> tree = new PointQuadTree<>(0, 1, 0, 1);
        List<P> inside = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            // 120 points on a 12 by 10 grid inside the unit square; for example, i = 25 gives x =
            // 1/12 + 0.01 ≈ 0.093 and y = 2/10 + 0.01 = 0.21.
            P p = new P((i % 12) / 12.0 + 0.01, (i / 12) / 10.0 + 0.01);
            tree.add(p);
            // The expected set is columns 0 to 5 (x at most 5/12 + 0.01 ≈ 0.427) by rows 0 to 2 (y
            // at most 0.21), which is 18 points.
            if (p.point.x < 0.5 && p.point.y < 0.3) inside.add(p);
        }
        // x = 1.5 lies outside the tree's bounds; the whole-plane search below expects 121 - 1
        // points, so this point is expected to be left out.
        tree.add(new P(1.5, 0.1));
        Collection<P> found = tree.search(new Bounds(0, 0.5, 0, 0.3));
        assertEquals(inside.size(), found.size());
        assertTrue(found.containsAll(inside));
        assertEquals(121 - 1, tree.search(new Bounds(-1, 2, -1, 2)).size());
        assertTrue(new Bounds(0, 1, 0, 1).contains(new Bounds(0.2, 0.4, 0.2, 0.4)));
        // Bounds that only share the edge x = 1 are expected not to intersect.
        assertFalse(new Bounds(0, 1, 0, 1).intersects(new Bounds(1, 2, 0, 1)));
    }

    @Test public void gatewayParsersFallBackAsDocumented() {
        String init = "{\"userServers\":[{\"name\":\"A\",\"latency\":\"http://h/speedprobe.php\",\"download\":\"http://h/simple.download.test\"}],"
                + "\"userServersPort\":[{\"latency\":8081}],\"sockettimeout\":1.5,\"bgsendinterval\":12.7}";
        // The latency address takes its port, 8081, from userServersPort. The download address of
        // that server is expected to have an empty host, and so is index 1, where no server
        // exists.
        assertEquals(8081, SpeedTestApi.parseLatencyServer(init, 0).getPort());
        assertEquals("", SpeedTestApi.parseDownloadServer(init, 0).getHost());
        assertEquals("", SpeedTestApi.parseLatencyServer(init, 1).getHost());
        assertEquals(1.5, SpeedTestApi.parseSocketTimeout(init), 0);
        // bgsendinterval 12.7 is expected to be truncated to 12; sockettimeout keeps its fraction.
        assertEquals(12, SpeedTestApi.parseBgSendInterval(init));
        // Missing or unreadable values fall back: minBgDistance to 100 and bgSignal to 1.
        assertEquals(100, SpeedTestApi.parseMinBgDistance(init));
        assertEquals(1, SpeedTestApi.parseBgSignal("not json"));
        // Negatives and values past int range (3000000000 > 2147483647) both give -1, as does a
        // null resultId.
        assertEquals(-1, SpeedTestApi.parseIntSafe("-5"));
        assertEquals(-1, SpeedTestApi.parseIntSafe("3000000000"));
        assertEquals(-1, SpeedTestApi.parseResultId("{\"resultId\":null}"));

        ArrayList<ServerLatency> list = new ArrayList<>();
        // The first load returns true and stores the init data in AppPrefs; loading the same data
        // again returns false.
        assertTrue(SpeedTestApi.loadServerList(Robo.app(), init, list));
        assertEquals(init, AppPrefs.getInitData(Robo.app()));
        assertFalse(SpeedTestApi.loadServerList(Robo.app(), init, list));
        assertEquals("A", list.get(0).getName());
        assertFalse(SpeedTestApi.anySelected(list));
        // Unparsable data is expected to leave three servers in the list, one of them selected.
        SpeedTestApi.loadServerList(Robo.app(), "garbage", list);
        assertEquals(3, list.size());
        assertTrue(SpeedTestApi.anySelected(list));
    }

    @Test public void resultHashCoversEveryField() {
        String hash = SpeedTestApi.computeResultHash("za", 18.5, -33.9, 5, 2, 10, 900, 300, 1000, 500, false, 10, "{}");
        // Output is expected to be 64 characters, and changing only the boolean, or adding one
        // space inside the JSON, must change it.
        assertEquals(64, hash.length());
        assertNotEquals(hash, SpeedTestApi.computeResultHash("za", 18.5, -33.9, 5, 2, 10, 900, 300, 1000, 500, true, 10, "{}"));
        assertNotEquals(hash, SpeedTestApi.computeResultHash("za", 18.5, -33.9, 5, 2, 10, 900, 300, 1000, 500, false, 10, "{ }"));
    }

    @Test public void probeUrlsFollowTheServerFiles() {
        // The probe file is chosen from the server file in the same directory:
        // simple.download.test maps to speedprobe.php and the image maps to upload.php. The
        // seven-argument constructor keeps the URL as given.
        assertEquals("http://h/v/speedprobe.php", new ServerTarget(new ServerAddress("http://h/v/simple.download.test", 1), 2, false).getProbeUrl());
        assertEquals("http://h/v/upload.php", new ServerTarget(new ServerAddress("http://h/v/random4000x4000.jpg", 1), 3, false).getProbeUrl());
        assertEquals("http://h/v/random4000x4000.jpg", new ServerTarget("http://h/v/random4000x4000.jpg", 1, 3, true, false, 5, false).getProbeUrl());
    }

    @Test public void uploadPacketsHaveTheSizeThatIsCountedAndEndInALineBreak() {
        // Fills the static uploadPackets; each packet must be exactly flagForIndex(i) characters
        // long and form a single line ending in a line break.
        MyBroadbandApp.buildSocketPackets();
        for (int i = 0; i < MyBroadbandApp.uploadPackets.length; i++) {
            assertEquals(MyBroadbandApp.flagForIndex(i), MyBroadbandApp.uploadPackets[i].length());
            assertTrue(MyBroadbandApp.uploadPackets[i].endsWith("\n"));
            assertEquals(1, MyBroadbandApp.uploadPackets[i].split("\n").length);
        }
        MyBroadbandApp.clearSocketPackets();
        // Index 10 is checked after clearing, so the array must have at least 11 entries.
        assertEquals(0, MyBroadbandApp.uploadPackets[10].length());
    }

    @Test public void connectionTypeTellsWifiFastAndSlowMobile() {
        // Expected codes: Wi-Fi 1, LTE mobile 2, EDGE mobile 3, no active network 0.
        Robo.network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(1, NetworkHelper.getConnectionType(Robo.app()));
        Robo.network(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals(2, NetworkHelper.getConnectionType(Robo.app()));
        // Built here because Robo.network always uses the LTE subtype for mobile.
        org.robolectric.Shadows.shadowOf((ConnectivityManager) Robo.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_EDGE, true, android.net.NetworkInfo.State.CONNECTED));
        assertEquals(3, NetworkHelper.getConnectionType(Robo.app()));
        Robo.network(ConnectivityManager.TYPE_WIFI, false);
        assertEquals(0, NetworkHelper.getConnectionType(Robo.app()));
        assertFalse(NetworkHelper.isOnline(Robo.app()));
        // With no SIM, getMobileNetworkType is expected to return -1.
        org.robolectric.Shadows.shadowOf((TelephonyManager) Robo.app().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(-1, NetworkHelper.getMobileNetworkType(Robo.app()));
    }

    @Test public void samplesAreTakenOnlyWhenFarEnoughAndTheNewestIsRead() {
        assertFalse(AppPrefs.getLastSignal(Robo.app()).hasLocation());
        // Only the newest appended sample is read back, so timestamp 2 and network type 3 come
        // from the second append.
        AppPrefs.appendSignal(Robo.app(), new SignalSample(1, 10, 20, 0, "", "", "", "", "", "", "", "", "", 0, 0, 0, 0));
        AppPrefs.appendSignal(Robo.app(), new SignalSample(2, -26.2, 28.04, 3, "", "", "", "", "", "", "", "", "", 0, 0, 0, 0));
        SignalSample last = AppPrefs.getLastSignal(Robo.app());
        assertEquals(2, last.getTimestamp());
        assertEquals(3, last.getNetworkType());
        assertFalse(last.isFarEnough(Robo.app(), -26.2, 28.04));
        // 0.001 degrees of latitude is about 111 m, which is expected to count as far enough,
        // while the same point is not.
        assertTrue(last.isFarEnough(Robo.app(), -26.201, 28.04));
        AppPrefs.setMinBgDistance(Robo.app(), 0);
        // With the minimum set to 0, even a distance of 0 passes.
        assertTrue(last.isFarEnough(Robo.app(), -26.2, 28.04));
    }

    @Test public void databaseDeletesOneAllOrNothingAndReadsWithinBounds() {
        ResultsDatabase db = new ResultsDatabase(Robo.app()).open();
        // insert returns the new row id. The third argument is read back as latency, and a null
        // there is expected to return -1.
        long first = db.insert("1", "2", "3", "01.01.26 10:00", "n", "1", "91.0", "181.0");
        db.insert("4", "5", "6", "02.01.26 10:00", "n", "1", "91.0", "181.0");
        assertEquals(-1, db.insert("4", "5", null, "02.01.26 10:00", "n", "1", "91.0", "181.0"));
        // delete(-1) is expected to fail when no row has that id, while delete(-2) below is
        // expected to remove every row.
        assertFalse(db.delete(-1));
        assertTrue(db.delete(first));
        assertEquals(1, db.count());
        Cursor cursor = db.queryOrdered("id", "ASC");
        assertEquals(6, db.readResult(cursor, 0).getLatency());
        // Reading past the last row returns null rather than throwing.
        assertNull(db.readResult(cursor, 1));
        cursor.close();
        db.insert("7", "8", "9", "03.01.26 10:00", "n", "1", "91.0", "181.0");
        assertTrue(db.delete(-2));
        assertEquals(0, db.count());
        db.close();
    }
}
