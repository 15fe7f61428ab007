/*
 * Measures round-trip latency to a list of hosts over raw sockets. Mode 1 sends a one-line probe
 * many times over one connection per host; mode 0 times a fresh HTTP GET per sample up to its
 * first response line. Each host's running median goes into its own slot of the static
 * medianLatencies list. The largest change between consecutive answered samples is kept in
 * maxJitter. The constructor resets all this static state, so building a task starts a new test.
 * LatencyMonitor exposes the smallest host median, a progress value that step moves back and
 * forth, and cancellation.
 */
package eu.garvivik.mybroadband;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class LatencyTask implements Runnable {

    Context context;
    static int mode;
    /**
     * Volatile so that the sample loops see a cancel set through LatencyMonitor.setCancelled from
     * another thread.
     */
    static volatile boolean cancelled;
    /**
     * Largest absolute difference in ms between consecutive answered samples. lastLatency is not
     * reset between hosts, so a pair can span two hosts.
     */
    static int maxJitter;
    static int lastLatency;
    static ArrayList<ServerTarget> hosts;
    /**
     * One median per host that produced a result, in host order; getMinLatency reads it.
     */
    static ArrayList<Integer> medianLatencies;
    boolean running;
    int index;
    /**
     * Number of samples taken per host in both modes.
     */
    public static int sampleCount = 10;
    public static int timeLimit = 9000;
    public static int timeoutFactor = 9;
    // Its methods are static; it is never built here, because building one resets the progress.
    static LatencyMonitor monitor;

    /**
     * Writes static fields through this, so each new task resets the results of any earlier one. A
     * non-null list passed in is kept as given, not copied.
     */
    public LatencyTask(int testMode, ArrayList<ServerTarget> hosts, int index, Context context) {

        this.hosts = new ArrayList<>();
        this.medianLatencies = new ArrayList<>();
        this.maxJitter = 0;
        // the first samples are not used for the jitter
        this.lastLatency = -4;
        this.mode = testMode;
        this.cancelled = false;

        if(hosts != null) {
            this.hosts = hosts;
        }

        this.running = true;
        this.index = index;
        this.context = context;
    }

    /**
     * Sorts vals in place and returns the middle value, or the floor of the mean of the two middle
     * values. Example: [30, 10, 20] gives 20; [10, 21, 30, 40] gives floor(25.5) = 25; an empty
     * list gives 0. Failed samples stored as LATENCY_INF are included, so enough failures pull the
     * median up to that value.
     */
    private static int median(ArrayList<Integer> vals) {

        int median = 0;
        if (vals.size() > 0) {
            Collections.sort(vals);
            if(vals.size() % 2 == 0) {
                median = (int) Math.floor(((double) vals.get(vals.size() / 2) + (double) vals.get((vals.size() / 2) - 1)) / 2);
            } else {
                median = (int) Math.floor((double) vals.get(vals.size() / 2));
            }
        }

        return median;
    }

    @Override
    public void run() {

        this.running = true;

        float timeout = AppPrefs.getSocketTimeout(MyBroadbandApp.getAppContext());

        int samples = this.sampleCount;
        int total = this.hosts.size() * samples;
        // Equal to sampleCount; it bounds the sample loop for each host in both modes.
        int serverRunCount = this.sampleCount - 0;

        if (MyBroadbandApp.debugLogging) { Log.e("socket/http latency", "socket/http latency serverRunCount: " + serverRunCount); }

        // Resets the progress shown by LatencyMonitor before the first host.
        new LatencyMonitor();

        if(this.mode == 1) {

            if (MyBroadbandApp.debugLogging) { Log.e("socket latency", "socket latency hosts: " + this.hosts.size()); }

            // A host that fails is left out, and the next one is measured.
            for (int i = 0; i < this.hosts.size(); i++) {

                Socket socket = new Socket();
                try {

                    ServerTarget currentHost = this.hosts.get(i);

                    // Only the host name of the probe URL is used; the port comes from the target.
                    URL url = new URL(currentHost.getProbeUrl());

                    if (MyBroadbandApp.debugLogging) { Log.e("socket latency", "socket latency connecting to host: " + currentHost); }

                    // One connection per host. All serverRunCount samples go over it, each reply
                    // awaited no longer than the connect timeout.
                    socket.connect(new InetSocketAddress(url.getHost(), currentHost.getPort()), (int)(timeout * 3000.0F));
                    // A slower reply throws a timeout, which the catch below handles. The rest of
                    // that host's samples are then skipped, and any median already stored for it
                    // stays.
                    socket.setSoTimeout((int)(timeout * 3000.0F));

                    if (socket.isConnected()) {

                        if (MyBroadbandApp.debugLogging) { Log.e("socket latency", "socket latency connected to host: " + currentHost); }

                        BufferedWriter output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                        ArrayList<Integer> latencies = new ArrayList<>();
                        // The next free index. Hosts that fail to connect add nothing, so the
                        // slots stay dense: if host 0 fails, host 1 takes slot 0.
                        int slot = medianLatencies.size();

                        for (int r = 0; r < serverRunCount && !cancelled; r++) {

                            long start = System.currentTimeMillis();
                            // One probe line per sample; timing runs from this write to the reply
                            // line.
                            output.write("Z\n");
                            output.flush();
                            String response = reader.readLine();

                            // A reply containing "A" counts as answered. Anything else, including
                            // end of stream, records LATENCY_INF.
                            if (response != null && response.indexOf("A") != -1) {

                                long latency = System.currentTimeMillis() - start;
                                latencies.add((int)latency);
                                // lastLatency counts up from -4 over the first answered samples.
                                // The first three only raise it to -1. The fourth is stored but
                                // compared with -1, so it sets no jitter. From the fifth on, each
                                // difference can raise maxJitter. With samples 20, 22, 25, 21, 30,
                                // only |21 - 30| = 9 is recorded.
                                if (lastLatency >= -1) {
                                    int jitter = Math.abs((int)(lastLatency - latency));
                                    if ((jitter > maxJitter) && (lastLatency >= 0)) {
                                        maxJitter = jitter;
                                    }
                                    lastLatency = (int)latency;
                                } else {
                                    lastLatency += 1;
                                }

                            } else {

                                latencies.add((int) AppPrefs.LATENCY_INF);
                            }

                            // Recomputed after every sample, so the slot always holds the median
                            // of the samples taken so far.
                            int value = median(latencies);

                            if (MyBroadbandApp.debugLogging) { Log.e("socket latency", "socket latency value: " + value + " [ms] host: " + currentHost); }

                            // Each measured host has its own slot, in the order of hosts.
                            if (medianLatencies.size() > slot) {
                                medianLatencies.set(slot, value);
                            } else {
                                medianLatencies.add(value);
                            }
                        }

                        output.close();
                        reader.close();

                        if(socket.isConnected()) {
                            socket.close();
                        }

                    } else {
                        continue;
                    }

                } catch (IOException e) {

                    if (MyBroadbandApp.debugLogging) { Log.e("socket latency", "socket latency exception: " + e.getLocalizedMessage()); }
                    // Frees the socket of the failed host before the loop moves to the next one.
                    try { socket.close(); } catch (IOException closeException) { }
                }
            }

        } else if(this.mode == 0) {

            // This outer try covers all hosts: a malformed probe URL ends measuring for the
            // remaining hosts, while failures of single samples are caught inside.
            try {

                if (MyBroadbandApp.debugLogging) { Log.e("http latency", "http latency hosts: " + this.hosts.size()); }

                for (int i = 0; i < this.hosts.size(); i++) {

                    ServerTarget currentHost = this.hosts.get(i);

                    URL url = new URL(currentHost.getProbeUrl());
                    // Built once per host and sent unchanged for each of its samples.
                    String header = "GET " + url.getPath() + " HTTP/1.1\r\n";
                    header += "Host: " + url.getHost() + "\r\n";
                    header += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\nAccept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\nAccept-Language: en-us,en;q=0.5\r\nAccept-Encoding: gzip,deflate\r\nAccept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\nKeep-Alive: 300\r\nConnection: keep-alive\r\nPragma: no-cache\r\nCache-Control: no-cache\r\n\r\n";
                    ArrayList<Integer> latencies = new ArrayList<>();
                    // Taken before the first sample, so a host whose every sample fails leaves no
                    // slot.
                    int slot = medianLatencies.size();

                    for (int r = 0; r < serverRunCount && !cancelled; r++) {

                        // A new connection per sample. The clock starts after connect, so connect
                        // time is excluded. A sample that fails adds and stores nothing.
                        Socket socket = new Socket();
                        try {
                            if (MyBroadbandApp.debugLogging) { Log.e("http latency", "http latency connecting to host: " + currentHost); }

                            // Always port 80 here, whatever port the target holds.
                            socket.connect(new InetSocketAddress(url.getHost(), 80), (int)(timeout * 3000.0F));
                            socket.setSoTimeout((int)(timeout * 3000.0F));
                            if (socket.isConnected()) {

                                if (MyBroadbandApp.debugLogging) { Log.e("http latency", "http latency connected to host: " + currentHost); }

                                BufferedWriter output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                                long start = System.currentTimeMillis();
                                output.write(header);
                                output.flush();

                                // Timing ends at the first response line, so the sample covers
                                // sending the request and the server's reply, not the body.
                                if (reader.readLine() != null) {

                                    long latency = System.currentTimeMillis() - start;
                                    latencies.add((int)latency);
                                    if (lastLatency >= -1) {
                                        int jitter = Math.abs((int)(lastLatency - latency));
                                        if ((jitter > maxJitter) && (lastLatency >= 0)) {
                                            maxJitter = jitter;
                                        }
                                        lastLatency = (int)latency;
                                    } else {
                                        lastLatency += 1;
                                    }

                                } else {

                                    // End of stream before any line counts as a failed sample.
                                    latencies.add((int) AppPrefs.LATENCY_INF);
                                }

                                output.close();
                                reader.close();

                                if(socket.isConnected()) {
                                    socket.close();
                                }
                            }

                            // Median of this host's samples so far, written to its slot just
                            // below.
                            int value = median(latencies);

                            if (MyBroadbandApp.debugLogging) { Log.e("http latency", "http latency value: " + value + " [ms] host: " + currentHost); }

                            if (medianLatencies.size() > slot) {
                                medianLatencies.set(slot, value);
                            } else {
                                medianLatencies.add(value);
                            }
                        } catch (IOException e) {
                            if (MyBroadbandApp.debugLogging) { Log.e("http latency", "http latency exception: " + e.getLocalizedMessage()); }
                            // Frees the socket of the failed sample; the loop goes on to the next
                            // sample of the same host.
                            try { socket.close(); } catch (IOException closeException) { }
                        }
                    }
                }

            } catch (IOException e) {

                if (MyBroadbandApp.debugLogging) { Log.e("http latency", "http latency exception: " + e.getLocalizedMessage()); }

            }
        }

        this.running = false;
    }

    /**
     * Static access to progress and results; its constructor only resets progress.
     */
    public static class LatencyMonitor {

        static double progress;
        static boolean ascending;

        public LatencyMonitor() {

            this.progress = 0.0;
            this.ascending = true;
        }

        public static double getProgress() {

            return progress;
        }

        public static void setCancelled(boolean val) {

            cancelled = val;
        }

        // moves the progress between 0 and 100, turning at either end
        public static void step() {

            // Moves in steps of 4, so from 0 it reaches 100 exactly after 25 steps, turns, and is
            // back at 0 after 25 more. The exact equality tests work because 4 divides 100 and
            // these sums are exact in double.
            progress = ascending ? progress + 4.0 : progress - 4.0;
            if (progress == 100.0) {
                ascending = false;
            } else if (progress == 0.0) {
                ascending = true;
            }
        }

        /**
         * Returns the smallest host median minus 0 or 1 at random, so 35 gives 34 or 35. It gives
         * 0 when cancelled or when nothing was measured.
         */
        public static int getJitteredLatency() {

            if(!cancelled) {
                Random random = new Random();
                int latency = getMinLatency();
                return latency > 0 ? (latency + random.nextInt(2)) - 1 : 0;
            } else {
                return 0;
            }
        }

        /**
         * The smallest host median unchanged, or 0 when cancelled or when nothing was measured.
         */
        public static long getLatency() {

            if(!cancelled) {
                return getMinLatency();
            } else {
                return 0;
            }
        }

        /**
         * Smallest value in medianLatencies, where a host whose samples all failed counts with
         * LATENCY_INF. An empty or null list gives 0.
         */
        private static int getMinLatency() {

            if (medianLatencies != null && medianLatencies.size() > 0) {
                try {
                    // Reads without reordering, so each slot keeps following its host index.
                    return Collections.min(medianLatencies);
                } catch (Exception ex) {
                    // If reading throws, the first element is returned, which need not be the
                    // minimum.
                    return medianLatencies.get(0);
                }
            }
            return 0;
        }

    }

}
