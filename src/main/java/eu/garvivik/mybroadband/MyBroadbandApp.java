/*
 * Application subclass holding process-wide state in static fields: the application context saved
 * in onCreate, and the upload packet array that the static block sets to empty. buildSocketPackets
 * fills the packets and clearSocketPackets empties them again. Analytics trackers are created
 * lazily, one per TrackerType, and cached on the instance.
 */
package eu.garvivik.mybroadband;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Application class. It hands out the application context and the analytics trackers, and holds
 * the upload packets that UploadTask sends.
 */
public class MyBroadbandApp extends Application {

    public static boolean debugLogging = false;

    /**
     * Packet i is flagForIndex(i) bytes long and ends in a line break, so the socket server can
     * answer each packet with one line. An empty slot 10 means the packets are not built.
     */
    public static String[] uploadPackets = new String[11];

    /**
     * Set only in onCreate, so getAppContext returns null before the application is created.
     */
    private static Context appContext;

    public enum TrackerType {
        APP_TRACKER
    }

    private final HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    static {
        clearSocketPackets();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * synchronized, so two threads asking at once still share one Tracker per type.
     */
    public synchronized Tracker getTracker(TrackerType type) {
        if (!trackers.containsKey(type)) {
            trackers.put(type, new Tracker());
        }
        return trackers.get(type);
    }

    /**
     * Size in bytes of packet i: 1 KiB for packet 0, doubling up to 1 MiB for packet 10.
     */
    public static int flagForIndex(int index) {
        // Index 10 gives 1024 << 10 = 1,048,576; from index 21 upward the shift overflows int.
        return 1024 << index;
    }

    public static void buildSocketPackets() {
        for (int i = 0; i < uploadPackets.length; i++) {
            char[] packet = new char[flagForIndex(i)];
            Arrays.fill(packet, 'a');
            // Every other character is 'a', one byte each in UTF-8 or ASCII, so the character
            // count equals the byte count.
            packet[packet.length - 1] = '\n';
            uploadPackets[i] = new String(packet);
        }
    }

    public static void clearSocketPackets() {
        Arrays.fill(uploadPackets, "");
    }
}
