/*
 * Robolectric check that the launcher activity Main hosts the tabs: MainActivity opens first with
 * Main as its parent, and each bottom button switches the hosted activity.
 */
package eu.garvivik.mybroadband;

import static org.junit.Assert.*;

import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Before public void noGateway() {
        // Points SpeedTestApi.gatewayUrl at Robo.NO_GATEWAY before each test.
        SpeedTestApi.gatewayUrl = Robo.NO_GATEWAY;
    }

    @Test public void launcherStartsMainWithStartTab() {
        Main main = Robo.launcher().setup().get();
        assertTrue(main.getCurrentActivity() instanceof MainActivity);
        assertSame(main, main.getCurrentActivity().getParent());
        // The start button comes last, so the loop ends back on MainActivity, whose header then
        // reads Start.
        int[] buttons = {R.id.wynikiMenuBtn, R.id.ustawieniaMenuBtn, R.id.sygnalMenuBtn, R.id.startMenuBtn};
        Class<?>[] tabs = {ResultsActivity.class, PreferencesActivity.class, SignalActivity.class, MainActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            ((ImageView) main.findViewById(buttons[i])).performClick();
            // A tab switch completes only after the main looper runs.
            ShadowLooper.idleMainLooper();
            assertTrue(tabs[i].isInstance(main.getCurrentActivity()));
        }
        assertEquals("Start", ((TextView) main.findViewById(R.id.header_txt)).getText().toString());
    }
}
