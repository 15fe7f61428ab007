/*
 * Drives the settings tab through Main as a user would. Each test launches Main, waits for the
 * server list, opens the tab, then taps preference rows and picks entries in their dialogs. The
 * gateway is unreachable, so the three servers come from Main's offline path. The tests check that
 * choices reach Main's statics and the "myPrefs" preferences, that background monitoring adds and
 * removes one alarm, and that gateway values hide whole categories.
 */
package eu.garvivik.mybroadband;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * Both fields are set by openSettings, which every test must call before tap or choose.
     */
    private Main main;
    private PreferencesActivity settings;

    @Before public void offlineGateway() {
        // Keeps a gateway URL left by another test class from reaching live servers.
        SpeedTestApi.gatewayUrl = Robo.NO_GATEWAY;
    }

    private void openSettings() throws Exception {
        main = Robo.launcher().setup().get();
        // Three servers are expected when the gateway cannot be reached.
        Robo.waitFor("server list", 10000, () -> Main.results.size() == 3);
        main.findViewById(R.id.ustawieniaMenuBtn).performClick();
        // The cast fails if the button click did not switch the tab to PreferencesActivity.
        settings = (PreferencesActivity) main.getCurrentActivity();
        // Idling lets the preference list build before rows are looked up.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Taps the preference's row, as a user does. */
    private void tap(String key) {
        // Preference rows exist only through the ListView adapter, so the row is found by its key
        // and clicked there, which runs the same path as a tap. A key in a hidden category leads
        // to fail.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        fail("no row for " + key);
    }

    /**
     * Opens the list dialog and checks that its custom title shows the preference title. It then
     * clicks the entry at that position and expects the dialog to close.
     */
    private void choose(String key, int entry) {
        tap(key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(((ListPreference) settings.findPreference(key)).getTitle(), ((TextView) dialog.findViewById(R.id.customListTitle)).getText());
        ListView choices = (ListView) dialog.findViewById(android.R.id.list);
        choices.performItemClick(choices.getAdapter().getView(entry, null, choices), entry, entry);
        assertFalse(dialog.isShowing());
    }

    private List<ShadowAlarmManager.ScheduledAlarm> signalAlarms() {
        // Alarms are read through the settings activity's base context with request code 10 and
        // the signal receiver.
        return Robo.alarms(settings.getBaseContext(), 10, SignalMonitoringServiceAlarmReceiver.class);
    }

    @Test public void choicesAreSavedAndCopiedIntoMain() throws Exception {
        // With bgSignal and bgTesting both 1, the signal and background categories are present;
        // the last test shows other values removing them.
        AppPrefs.setBgSignal(Robo.app(), 1);
        AppPrefs.setBgTesting(Robo.app(), 1);
        openSettings();
        ListPreference server = (ListPreference) settings.findPreference("tests_server_with_auto");
        assertEquals("-1", server.getEntryValues()[0]);
        assertEquals(Robo.app().getString(R.string.auto_select_server_txt), server.getEntries()[0]);
        assertEquals("Cape Town", server.getEntries()[2]);

        final List<Object> offered = new ArrayList<>();
        // List.add returns true, so this listener accepts the change while recording each value
        // offered.
        server.setOnPreferenceChangeListener((preference, value) -> offered.add(value));
        choose("tests_server_with_auto", 2);
        assertEquals(Collections.singletonList(server.getEntryValues()[2].toString()), offered);
        choose("unit", 0);
        choose("ord", 3);
        choose("sort", 0);
        // Each tap flips a checkbox, and the assertions below expect all four to end false.
        tap("sentStatisticsCbx");
        tap("animationCbx");
        tap("optimize_data");
        tap("background_speed_test");
        // Entry 2 of the server list maps to "1", ord entry 3 to "download", sort entry 0 to "ASC"
        // and unit entry 0 to 0.
        assertEquals("1", Main.autoTestServer);
        assertEquals(0, Main.unit);
        assertEquals("download", Main.order);
        assertEquals("ASC", Main.sortOrder);
        assertFalse(Main.sentStatistics);
        assertFalse(Main.tweenAnimations);
        assertFalse(Main.optimizeData);
        android.content.SharedPreferences prefs = Robo.app().getSharedPreferences("myPrefs", 0);
        assertEquals("1", prefs.getString("tests_server_with_auto", ""));
        assertEquals("0", prefs.getString("unit", ""));
        assertEquals("download", prefs.getString("ord", ""));
        assertEquals("ASC", prefs.getString("sort", ""));
        assertFalse(prefs.getBoolean("sentStatisticsCbx", true));
        assertFalse(prefs.getBoolean("animationCbx", true));
        assertFalse(prefs.getBoolean("optimize_data", true));
        assertFalse(prefs.getBoolean("background_speed_test", true));

        // Three toggles: off leaves no signal alarm, on schedules exactly one, and off again
        // removes it.
        tap("background_monitoring");
        assertFalse(Main.backgroundMonitoring);
        assertFalse(prefs.getBoolean("background_monitoring", true));
        assertTrue(signalAlarms().isEmpty());
        tap("background_monitoring");
        assertTrue(Main.backgroundMonitoring);
        assertEquals(1, signalAlarms().size());
        tap("background_monitoring");
        assertTrue(signalAlarms().isEmpty());

        tap("privacy_policy");
        // The privacy policy row is expected to start an ACTION_VIEW intent.
        Intent view = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
    }

    @Test public void backgroundCategoriesHideByTheGatewaySettings() throws Exception {
        AppPrefs.setBgSignal(Robo.app(), 3);
        AppPrefs.setBgTesting(Robo.app(), 0);
        openSettings();
        // bgSignal 3 with bgTesting 0 is expected to remove both background categories while
        // ordinary preferences such as unit stay.
        assertNull(settings.findPreference("preferences_signal_category"));
        assertNull(settings.findPreference("preferences_background_category"));
        assertNotNull(settings.findPreference("unit"));
    }
}
