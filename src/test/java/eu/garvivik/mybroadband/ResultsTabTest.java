/*
 * Robolectric tests of the results tab. They seed ResultsDatabase directly, open the tab through
 * Main, and wait until the list adapter matches the stored row count. They cover header sorting
 * and its saved preferences, deleting one row or all rows through confirmation dialogs, CSV
 * sharing, and the clustered map with its info windows and its no-location panel.
 */
package eu.garvivik.mybroadband;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultsTabTest {
    private Main main;
    private ResultsActivity results;

    private static void insert(String download, String upload, String ping, String date, String network, String type, String lat, String lon) {
        // Each call opens and closes its own connection, and every value goes in as text.
        ResultsDatabase db = new ResultsDatabase(Robo.app()).open();
        db.insert(download, upload, ping, date, network, type, lat, lon);
        db.close();
    }

    private static int stored() {
        ResultsDatabase db = new ResultsDatabase(Robo.app()).open();
        int n = db.count();
        db.close();
        return n;
    }

    private void openResultsTab() throws Exception {
        main = Robo.launcher().setup().get();
        main.findViewById(R.id.wynikiMenuBtn).performClick();
        results = (ResultsActivity) main.getCurrentActivity();
        // Loading is asynchronous, so the tab counts as loaded only when an adapter exists and
        // shows every stored row.
        Robo.waitFor("list loaded", 5000, () -> list().getAdapter() != null && list().getAdapter().getCount() == stored());
    }

    private ListView list() {
        return (ListView) results.findViewById(R.id.scoresList);
    }

    private List<Long> pings() {
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            out.add(((SpeedResult) list().getAdapter().getItem(i)).getLatency());
        }
        return out;
    }

    private void tapAndReload(View view) throws Exception {
        // A reload replaces the adapter, so waiting for a different adapter object rules out
        // reading the old list.
        final Object before = list().getAdapter();
        view.performClick();
        Robo.waitFor("reload", 5000, () -> list().getAdapter() != before && list().getAdapter().getCount() == stored());
    }

    private void insertThree() {
        // Pings are 30, 10 and 20 in insertion order; types 31 and 42 sit at nearby coordinates,
        // while type 1 sits far away.
        insert("2000", "500", "30", "01.02.26 10:00", "za", "31", "-26.2041", "28.0473");
        insert("9000", "1500", "10", "02.02.26 11:00", "za", "42", "-26.2042", "28.0474");
        insert("5000", "800", "20", "03.02.26 12:00", "za", "1", "-33.9249", "18.4241");
    }

    @Before public void noGateway() {
        SpeedTestApi.gatewayUrl = Robo.NO_GATEWAY;
    }

    @Test public void headerTapsSortAndFlipTheOrder() throws Exception {
        insertThree();
        openResultsTab();
        // The default order gives pings 20, 10, 30, the reverse of insertion order.
        assertEquals(java.util.Arrays.asList(20L, 10L, 30L), pings());
        TextView pingHeader = (TextView) results.findViewById(R.id.results_title_ping_txt);
        tapAndReload(pingHeader);
        // The first tap sorts by latency ascending and saves latency under the key ord.
        assertEquals(java.util.Arrays.asList(10L, 20L, 30L), pings());
        assertEquals("latency", Robo.app().getSharedPreferences("myPrefs", 0).getString("ord", ""));
        assertEquals(R.drawable.results_selected_header_bg, shadowOf(pingHeader.getBackground()).getCreatedFromResId());
        assertNull(results.findViewById(R.id.results_title_date_txt).getBackground());
        tapAndReload(pingHeader);
        // Tapping the same header again flips to descending and saves DESC under the key sort.
        assertEquals(java.util.Arrays.asList(30L, 20L, 10L), pings());
        assertEquals("DESC", Robo.app().getSharedPreferences("myPrefs", 0).getString("sort", ""));
        tapAndReload(results.findViewById(R.id.results_title_download_txt));
        // Switching to the download column lists downloads 2000, 5000, 9000, so the pings read 30,
        // 20, 10.
        assertEquals(java.util.Arrays.asList(30L, 20L, 10L), pings());
        View row = list().getAdapter().getView(0, null, list());
        // The first row's stored download of 2000 is shown as 2.00.
        assertEquals("2.00", ((TextView) row.findViewById(R.id.results_item_download_txt)).getText().toString());

        // a reload that finishes after the tab was left
        ResultsActivity.ResultsLoaderTask late = results.new ResultsLoaderTask(-1, results);
        main.findViewById(R.id.startMenuBtn).performClick();
        // Called with a null result after the tab has been switched; the test passes as long as
        // this call does not throw.
        late.onPostExecute(null);
    }

    @Test public void rowTapAsksAndDeletesOneResultTrashDeletesAll() throws Exception {
        insertThree();
        openResultsTab();
        long first = ((SpeedResult) list().getAdapter().getItem(0)).getId();
        // Clicking a row opens the confirmation dialog rather than deleting at once.
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, first);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Robo.app().getString(R.string.czyNaPewnoUsunacTxt), ((TextView) dialog.findViewById(R.id.deleteDialogTxt)).getText().toString());
        dialog.findViewById(R.id.noDeleteDialogBtn).performClick();
        // Answering no keeps all three rows.
        assertEquals(3, stored());
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, first);
        tapAndReload(ShadowDialog.getLatestDialog().findViewById(R.id.yesDeleteDialogBtn));
        assertEquals(2, stored());
        for (int i = 0; i < 2; i++) {
            // Neither remaining row has the deleted id.
            assertNotEquals(first, ((SpeedResult) list().getAdapter().getItem(i)).getId());
        }
        main.findViewById(R.id.trash_btn).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(Robo.app().getString(R.string.deleteAllResultsTxt), ((TextView) dialog.findViewById(R.id.deleteDialogTxt)).getText().toString());
        tapAndReload(dialog.findViewById(R.id.yesDeleteDialogBtn));
        assertEquals(0, stored());
    }

    @Test public void headerButtonSharesTheListAsCsv() throws Exception {
        // Edge values: a fractional download, a comma and quotes in the network name, and a
        // latitude and longitude outside their valid ranges.
        insert("2000.5", "500", "3001", "01.02.26 10:00", "net,\"x\"", "42", "91.0", "181.0");
        openResultsTab();
        main.findViewById(R.id.header_btn).performClick();
        Intent chooser = shadowOf(Robo.app()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String nl = System.getProperty("line.separator");
        // In the expected row, download 2000.5 is written as 2000, and the comma and quotes are
        // removed from the network name. Type 42 splits into connection type 2, shown as mobile
        // fast, and signal 4. The out-of-range coordinates are kept, and lines end with the
        // platform separator.
        assertEquals("id,date,download,upload,latency,network name,connection type,signal,lat,lon" + nl
                + "1,01.02.26 10:00,2000,500,3001,netx,mobile fast,4,91.0,181.0" + nl, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private GoogleMap openMap() throws Exception {
        main = Robo.launcher().setup().get();
        main.findViewById(R.id.wynikiMenuBtn).performClick();
        results = (ResultsActivity) main.getCurrentActivity();
        Robo.enableGps(results);
        main.findViewById(R.id.resultsMapBtn).performClick();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) results.getSupportFragmentManager().findFragmentById(R.id.scoresMap)).getMapAsync(m -> map[0] = m);
        Robo.waitFor("map loaded", 5000, () -> list().getAdapter() != null && list().getAdapter().getCount() == stored());
        return map[0];
    }

    private static String texts(View window) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) window).getChildCount(); i++) {
            // Each child of the info window is treated as a TextView, and its text is followed by
            // '|'.
            out.append(((TextView) ((ViewGroup) window).getChildAt(i)).getText()).append('|');
        }
        return out.toString();
    }

    @Test public void mapClustersLocatedResultsWithIconsAndInfoWindows() throws Exception {
        insertThree();
        // Latitude 91 and longitude 181 are out of range, so this result gets no marker.
        insert("1000", "100", "50", "04.02.26 13:00", "za", "1", "91.0", "181.0");
        GoogleMap map = openMap();
        // The camera is centred on the single far-off located result.
        assertEquals(-33.9249, map.getCameraPosition().target.latitude, 1e-9);
        List<Marker> markers = map.getMarkers();
        // Two markers: the pair near -26.20 merges into one cluster, and the -33.92 result stands
        // alone.
        assertEquals(2, markers.size());
        // The cluster marker has no icon, while the single marker uses a connection-type icon.
        Marker cluster = markers.get(0).getIcon() == null ? markers.get(0) : markers.get(1);
        Marker single = markers.get(0) == cluster ? markers.get(1) : markers.get(0);
        assertEquals("2", cluster.getTitle());
        // Code 1 has connection type 1, Wi-Fi, which gets map_icon_wlan0.
        assertEquals(R.drawable.map_icon_wlan0, single.getIcon().resourceId);
        assertEquals(View.VISIBLE, results.findViewById(R.id.scoresMapPanel).getVisibility());

        // The cluster window averages per connection type: code 31 counts as Wi-Fi and 42 as
        // mobile, each with one result, and ping is shown with two decimals.
        assertEquals("Wi-Fi average (1)|Ping: 30.00 ms\nDownload: 2.00 Mbps\nUpload: 0.50 Mbps|"
                + "Mobile average (1)|Ping: 10.00 ms\nDownload: 9.00 Mbps\nUpload: 1.50 Mbps|", texts(map.performMarkerClick(cluster)));
        // A single marker's window shows the date, the network, a whole-number ping and the speeds
        // in Mbps.
        assertEquals("03.02.26 12:00|Network: za\nPing: 20 ms\nDownload: 5.00 Mbps\nUpload: 0.80 Mbps|", texts(map.performMarkerClick(single)));
    }

    @Test public void mapWithoutLocatedResultsShowsTheGpsPanel() throws Exception {
        insert("1000", "100", "50", "04.02.26 13:00", "za", "1", "91.0", "181.0");
        // Only an unlocatable result exists, so the map has nothing to place.
        openMap();
        assertEquals(View.VISIBLE, results.findViewById(R.id.scoresGPSPanel).getVisibility());
        assertEquals(View.GONE, results.findViewById(R.id.scoresGPSButton).getVisibility());
        assertEquals(Robo.app().getString(R.string.brakGPSTxt2), ((TextView) results.findViewById(R.id.scoresGPSTxt)).getText().toString());
    }
}
