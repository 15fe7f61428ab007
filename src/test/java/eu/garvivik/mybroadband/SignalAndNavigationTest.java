/*
 * Launches Main through its launcher intent with an unreachable gateway and checks behaviour
 * across tabs. It covers signal readings and ranges by network type, tab button drawables and
 * headers, and the back key walking Main.tabHistory. It also checks the background-test alarm set
 * when Main pauses and the permission prompt shown without grants. Readings are written straight
 * into Main.signalListener and the telephony shadow, so no real radio is involved.
 */
package eu.garvivik.mybroadband;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignalAndNavigationTest {
    private Main main;

    @Before public void setUp() {
        SpeedTestApi.gatewayUrl = Robo.NO_GATEWAY;
        // tabHistory is static and outlives each test; clearing it gives the back-walk assertion a
        // known starting point.
        Main.tabHistory.clear();
    }

    private String text(int id) {
        return ((TextView) main.getCurrentActivity().findViewById(id)).getText().toString();
    }

    /** Opens the signal tab with the given readings and waits for the poller's first round. */
    private void showSignal(int dbm, int asu, int networkType) throws Exception {
        // Readings are written into the listener's fields, and the network type goes to the
        // telephony shadow.
        Main.signalListener.signalDbm = dbm;
        Main.signalListener.signalAsuLevel = asu;
        shadowOf((TelephonyManager) Robo.app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(networkType);
        // Going through the start tab first makes each call enter the signal tab anew.
        main.findViewById(R.id.startMenuBtn).performClick();
        main.findViewById(R.id.sygnalMenuBtn).performClick();
        // A dBm of 99 or more counts as no reading and is expected to show empty text.
        final String expected = dbm < 99 ? Integer.toString(dbm) : "";
        // The fixed sleep lets a timed poller round pass; waitFor then idles the main looper until
        // the text matches.
        Thread.sleep(600);
        Robo.waitFor("signal poll", 3000, () -> text(R.id.signalValueTxt).equals(expected));
    }

    @Test public void signalTabShowsTheReadingsByNetworkType() throws Exception {
        Robo.grantAll();
        shadowOf((TelephonyManager) Robo.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        main = Robo.launcher().setup().get();
        showSignal(-97, 20, TelephonyManager.NETWORK_TYPE_LTE);
        // The expected range depends on the network type: LTE -140 to -44, UMTS -121 to -25 and
        // EDGE -113 to -51. With no reading, the bar is 0 and both labels are empty.
        assertEquals(23, ((ProgressBar) main.getCurrentActivity().findViewById(R.id.signalBar)).getProgress());
        assertEquals("-140dBm|-44dBm", text(R.id.signalMinTxt) + "|" + text(R.id.signalMaxTxt));
        assertEquals("Signal", ((TextView) main.findViewById(R.id.header_txt)).getText().toString());
        showSignal(-80, 20, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(65, ((ProgressBar) main.getCurrentActivity().findViewById(R.id.signalBar)).getProgress());
        assertEquals("-121dBm|-25dBm", text(R.id.signalMinTxt) + "|" + text(R.id.signalMaxTxt));
        showSignal(-70, 15, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("-113dBm|-51dBm", text(R.id.signalMinTxt) + "|" + text(R.id.signalMaxTxt));
        showSignal(99, 99, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(0, ((ProgressBar) main.getCurrentActivity().findViewById(R.id.signalBar)).getProgress());
        assertEquals("|", text(R.id.signalMinTxt) + "|" + text(R.id.signalMaxTxt));
    }

    @Test public void tabButtonsSelectTabsAndBackWalksTheHistory() throws Exception {
        Robo.grantAll();
        main = Robo.launcher().setup().get();
        main.findViewById(R.id.wynikiMenuBtn).performClick();
        // The selected tab shows its active drawable and the others show their plain one.
        assertEquals(R.drawable.results_btn_act, shadowOf(((ImageView) main.findViewById(R.id.wynikiMenuBtn)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.start_btn, shadowOf(((ImageView) main.findViewById(R.id.startMenuBtn)).getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.ustawieniaMenuBtn).performClick();
        assertEquals("Settings", ((TextView) main.findViewById(R.id.header_txt)).getText().toString());
        main.findViewById(R.id.sygnalMenuBtn).performClick();
        // The signal tab is index 3.
        assertEquals(3, main.getTabHost().getCurrentTab());
        // Back goes from signal to settings to results to start, leaving only tab 0 in the
        // history.
        main.getCurrentActivity().onBackPressed();
        assertTrue(main.getCurrentActivity() instanceof PreferencesActivity);
        main.getCurrentActivity().onBackPressed();
        assertTrue(main.getCurrentActivity() instanceof ResultsActivity);
        assertEquals("Results", ((TextView) main.findViewById(R.id.header_txt)).getText().toString());
        main.getCurrentActivity().onBackPressed();
        assertTrue(main.getCurrentActivity() instanceof MainActivity);
        assertEquals(java.util.Arrays.asList(0), Main.tabHistory);
    }

    @Test public void leavingMainArmsTheBackgroundTestOnlyWhenAllowed() {
        Robo.grantAll();
        ActivityController<Main> controller = Robo.launcher().setup();
        main = controller.get();
        // Set after setup, so only the pause sees it; request code 1 with
        // BackgroundTestServiceAlarmReceiver identifies the background-test alarm.
        AppPrefs.setBgTesting(main, 1);
        controller.pause();
        assertEquals(1, Robo.alarms(main.getBaseContext(), 1, BackgroundTestServiceAlarmReceiver.class).size());
        controller.resume();
        AppPrefs.setBgTesting(main, 0);
        controller.pause();
        // After resuming and pausing again with background testing off, no such alarm may remain.
        assertTrue(Robo.alarms(main.getBaseContext(), 1, BackgroundTestServiceAlarmReceiver.class).isEmpty());
    }

    @Test public void missingPermissionOpensThePromptWhichAsksAndFinishes() {
        // No grantAll here, so launching is expected to start PermissionsActivity, which is then
        // built from that same intent.
        main = Robo.launcher().setup().get();
        Intent prompt = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), prompt.getComponent().getClassName());
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, prompt).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.READ_PHONE_STATE));
        // 0 is PackageManager.PERMISSION_GRANTED, so every requested permission is reported as
        // granted and the prompt must finish.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        assertTrue(permissions.isFinishing());
    }
}
