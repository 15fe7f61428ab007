/*
 * Starts the stub servers, points SpeedTestApi at their gateway and launches Main through Robo. It
 * then waits up to 10000 ms for the start button to become enabled. Finally it measures, lays out
 * and draws the whole window into an ARGB bitmap, saved as target/main-screen.png.
 */
package eu.garvivik.mybroadband;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stubserver.StubServers;

/**
 * The start example (README): Android's part only. The stand-in servers start, the launcher
 * activity Main starts as Android starts it, and target/main-screen.png shows what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        StubServers servers = new StubServers().start();
        // Must be set before setup() launches the activity, so that the launched screen talks to
        // the stub gateway.
        SpeedTestApi.gatewayUrl = servers.gatewayUrl();
        final Main main = Robo.launcher().setup().get();
        // The button lives in the child activity that Main currently shows, so it is looked up
        // there rather than in Main itself.
        Robo.waitFor("config loaded", 10000, () -> ((Button) main.getCurrentActivity().findViewById(R.id.startButton)).isEnabled());
        View screen = main.getWindow().getDecorView();
        // Measuring and laying out again at the window's own size makes the whole view tree
        // drawable at full size before the capture.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // The quality value of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main is running; its screen is in target/main-screen.png");
        servers.stop();
    }
}
