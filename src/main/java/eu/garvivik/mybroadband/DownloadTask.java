/*
 * Measures download throughput by reading from one server over raw sockets, either with a one-line
 * command after which the server streams data (mode 1) or with a hand-built HTTP GET that is sent
 * again whenever nearly the whole file has arrived (mode 0). Several task threads share the static
 * state. Each constructor overwrites the mode, network type and cancel flag, and the task with
 * threadId 1 also zeroes the totals, so it has to be built before the others. Every read loop adds
 * to one locked byte total and stops on cancel or when shouldContinue fails. SpeedMonitor keeps
 * the clock and turns either platform traffic counters or the counted bytes into a speed.
 */
package eu.garvivik.mybroadband;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class DownloadTask implements Runnable {

    /**
     * Only the value 1 changes behaviour, by resetting the shared totals in the constructor;
     * otherwise it appears in log lines.
     */
    int threadId = 0;
    Context context;
    ServerTarget host;
    boolean running = false;
    public static int maxRounds = 5;
    /**
     * Read by shouldContinue on every chunk. adjustLimits can lower it to 5000, and because it is
     * static that lower value stays for later tests in the process.
     */
    public static int timeLimit = 9000; // time limit in mS
    public static int timeoutFactor = 9;
    /**
     * Counts constructions since the last task with threadId 1; nothing here decreases it.
     */
    static int instanceCount = 0; // number of DL threads
    /**
     * 120 MiB, which is 125,829,120 bytes. It caps a test only when data saving is on, and half of
     * it is the trigger in adjustLimits.
     */
    public static long byteLimit = 120 * 1024 * 1024;
    /**
     * Volatile so that read loops on other threads see a cancel set through
     * SpeedMonitor.setCancelled.
     */
    static volatile boolean cancelled;
    /**
     * Static, so the most recently built task decides the branch for every thread that has not yet
     * reached the mode check in download.
     */
    static int mode;
    static int networkType;
    static boolean trafficAvailable;
    /**
     * Zero until a SpeedMonitor is built; getElapsedTime treats zero as not started.
     */
    static long startTime;
    /**
     * Set when a chunk arrives while the shared total is still zero; updateSpeed measures elapsed
     * time from here.
     */
    static long firstByteTime;
    /**
     * Traffic counter reading taken when the clock starts, and subtracted in updateSpeed.
     */
    static long baselineBytes;
    static double currentSpeed;
    /**
     * Written under the class lock by every download thread.
     */
    static long bytesDownloaded;

    /**
     * Multiplier applied to every computed speed; it stays 1 in this code.
     */
    private static double scale = 1;
    // Its methods are static; it is never built here, because building one restarts the clock.
    static SpeedMonitor speedMonitor;

    public DownloadTask(int testMode, ServerTarget host, int threadId, int netType, Context context, boolean trafAvail) {

        mode = testMode;
        cancelled = false;
        running = true;
        this.threadId = threadId;
        // A null host is replaced by a default ServerTarget, so download does not dereference null
        // here.
        this.host = (host != null) ? host : new ServerTarget();
        networkType = netType;
        trafficAvailable = trafAvail;
        this.context = context;

        // The first stream of a test starts the count and the shared totals again.
        if (threadId == 1) {
            instanceCount = 0;
            startTime = 0;
            firstByteTime = 0;
            baselineBytes = 0;
            currentSpeed = 0.0;
            bytesDownloaded = 0;
        }
        instanceCount++;
    }

    /**
     * Gates every read loop. With the defaults, 8000 ms elapsed gives true. With data saving on
     * and 130,000,000 bytes counted it gives false, because that exceeds the 125,829,120-byte cap.
     */
    public static boolean shouldContinue() {

        boolean cont = (SpeedMonitor.getElapsedTime() < timeLimit);

        if (Main.optimizeData) {
            cont = cont && (bytesDownloaded <= byteLimit);
        }

        return cont;
    }

    public static void adjustLimits() {
        // With the default 9000 ms, this asks whether more than 62,914,560 bytes (half the cap)
        // arrived within the first 3000 ms. If so, a fast link gets a 5000 ms limit and a factor
        // of 5.
        if (SpeedMonitor.getElapsedTime() < timeLimit / 3) {
            if ((bytesDownloaded > byteLimit / 2)) {
                timeLimit = 5000;
                timeoutFactor = 5;
            }
        }
    }

    public static long getBytesDownloaded() {

        return bytesDownloaded;
    }

    /**
     * Reads the platform receive counters and picks either the mobile part or the rest. When both
     * counters are unsupported it returns 0, which makes updateSpeed fall back to the counted
     * bytes.
     */
    public static long getTrafficBytes() {
        long mobileRx = TrafficStats.getMobileRxBytes();
        long totalRx = TrafficStats.getTotalRxBytes();
        if (mobileRx == TrafficStats.UNSUPPORTED && totalRx == TrafficStats.UNSUPPORTED) {
            return 0;
        }
        // Example: a total of 5,000,000 and mobile 3,000,000 give 2,000,000 for a non-mobile
        // network type; a negative result is clamped to 0 below.
        long otherRx = totalRx - mobileRx;
        // network types 2 and 3 count mobile traffic, all others the non-mobile rest
        if (networkType == 2 || networkType == 3) {
            return (mobileRx > 0 ? mobileRx : 0);
        } else {
            return (otherRx > 0 ? otherRx : 0);
        }
    }

    public void download() {

        // Connect waits timeout × 3000 ms, so a preference value of 2 gives 6000 ms.
        float timeout = AppPrefs.getSocketTimeout(MyBroadbandApp.getAppContext());
        Socket socket = null;

        try {
            if (mode == 1) {

                if (MyBroadbandApp.debugLogging) { Log.e("socket download", "socket download host: " + host); }

                // The URL supplies only the host name; the port comes from the target.
                URL url = new URL(host.getUrl());
                // Restarts the shared clock and traffic baseline. Every thread that reaches this
                // point does so, so elapsed time counts from the latest thread to start.
                new SpeedMonitor();

                socket = new Socket();

                if (MyBroadbandApp.debugLogging) { Log.e("socket download", "socket download connecting..."); }

                socket.connect(new InetSocketAddress(url.getHost(), host.getPort()), (int)(timeout * 3000.0F));
                if (socket.isConnected()) {

                    if (MyBroadbandApp.debugLogging) { Log.e("socket download", "socket download connected"); }

                    BufferedWriter output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

                    if (MyBroadbandApp.debugLogging) { Log.e("socket download", "socket download streams created"); }

                    // A single command; after it the server keeps sending until this side stops
                    // reading and closes.
                    String request = "MOBILEDOWN\n";
                    output.write(request);
                    output.flush();

                    if (MyBroadbandApp.debugLogging) { Log.e("socket download", "socket download after first write"); }

                    DataInputStream reader = new DataInputStream(socket.getInputStream());
                    byte[] buffer = new byte[8192];
                    int count;

                    // The read comes first in the condition, so a chunk that arrives after a
                    // cancel or after the limit is read but not counted. End of stream (-1) ends
                    // the loop.
                    while ((count = reader.read(buffer)) > 0 && !cancelled && shouldContinue()) {
                        // Marks the first chunk of the whole test across all threads; later chunks
                        // leave it unchanged.
                        if(bytesDownloaded == 0) {
                            firstByteTime = System.currentTimeMillis();
                        }
                        // The lock makes the read-add-write of the shared long one step between
                        // threads, since += alone is not atomic.
                        synchronized (DownloadTask.class) {
                            bytesDownloaded += count;
                        }
                    }

                    if (MyBroadbandApp.debugLogging) { Log.e("socket download", "socket download finished reading"); }

                    output.close();
                    reader.close();
                    if (socket.isConnected()) {
                        socket.close();
                    }

                    if (MyBroadbandApp.debugLogging) { Log.e("socket download", "socket download ended"); }
                }

            } else if (mode == 0) {

                URL url = new URL(this.host.getUrl());

                if (MyBroadbandApp.debugLogging) { Log.e("http download", "http download host: " + this.host); }

                // The request line and Host header come from the URL, and the blank line at the
                // end of the fixed headers ends the request.
                String header = "GET " + url.getPath() + " HTTP/1.1\r\n";
                header += "Host: " + url.getHost() + "\r\n";
                header += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\nAccept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\nAccept-Language: en-us,en;q=0.5\r\nAccept-Encoding: gzip,deflate\r\nAccept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\nKeep-Alive: 300\r\nConnection: keep-alive\r\nPragma: no-cache\r\nCache-Control: no-cache\r\n\r\n";

                if (MyBroadbandApp.debugLogging) { Log.e("http download", "http download header created"); }

                new SpeedMonitor();
                // Starts true so the first pass runs. Each pass clears it and sets it again only
                // when the file was read nearly to its end.
                boolean reconnect = true;
                while (reconnect && !cancelled && shouldContinue()) {
                    reconnect = false;

                    if (MyBroadbandApp.debugLogging) { Log.e("http download", "http download connecting..."); }

                    socket = new Socket();
                    // This request always goes to port 80, whatever port the target holds.
                    socket.connect(new InetSocketAddress(url.getHost(), 80), (int)(timeout * 3000.0F));
                    if (socket.isConnected()) {

                        if (MyBroadbandApp.debugLogging) { Log.e("http download", "http download connected"); }

                        BufferedWriter output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

                        if (MyBroadbandApp.debugLogging) { Log.e("http download", "http download streams created"); }

                        output.write(header);
                        output.flush();

                        if (MyBroadbandApp.debugLogging) { Log.e("http download", "http download after first write"); }

                        String line;
                        // Used when no Content-Length line is found: 104,857,600 bytes.
                        int newLength = 100 * 1024 * 1024;
                        BufferedReader ins = new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));
                        // Header lines are read until the first Content-Length line; without one,
                        // this reads to end of stream and the default stays. Bytes the line reader
                        // buffered past that point are not seen by the raw stream below and are
                        // not counted.
                        while ((line = ins.readLine()) != null) {
                            if (line.contains("Content-Length: ")) {
                                // For example "Content-Length: 52428800" leaves "52428800"; a
                                // non-numeric value keeps the default.
                                String length = line.replace("Content-Length: ", "");
                                if (SpeedTestApi.isNumeric(length)) {
                                    newLength = Integer.valueOf(length);
                                }
                                break;
                            }
                        }

                        if (MyBroadbandApp.debugLogging) { Log.e("http download", "http download contentLength: " + newLength); }

                        DataInputStream reader = new DataInputStream(socket.getInputStream());
                        byte[] buffer = new byte[8192];
                        int count;
                        int total = 0;

                        if (MyBroadbandApp.debugLogging) { Log.e("http download", "http download downloading..."); }

                        // Stops 1,000,000 bytes short of the declared length: with 10,485,760 the
                        // loop ends once total reaches 9,485,760. For a length of 1,000,000 or
                        // less the bound is zero or negative, so the first chunk is read but not
                        // counted and the file is requested again until shouldContinue fails. A
                        // length of 0 ends with no retry.
                        while ((count = reader.read(buffer)) > 0 && !cancelled && shouldContinue() && total < newLength - 1000000 && newLength > 0) {
                            if(bytesDownloaded == 0) {
                                firstByteTime = System.currentTimeMillis();
                            }
                            synchronized (DownloadTask.class) {
                                bytesDownloaded += count;
                            }
                            total += count;
                        }

                        output.close();
                        ins.close();
                        reader.close();
                        if (socket.isConnected()) {
                            socket.close();
                        }

                        if (MyBroadbandApp.debugLogging) { Log.e("http download", "http download ended"); }

                        // nearly the whole file was read: request it again
                        if (total >= newLength - 1000000 && newLength > 0) {
                            reconnect = true;
                            if (MyBroadbandApp.debugLogging) { Log.e("http download", "http download reconnect"); }
                        }
                    }
                }
            }
        } catch (IOException ex) {
            if (MyBroadbandApp.debugLogging) { Log.e("download exception", "download exception: " + ex.getLocalizedMessage()); }
            if (socket != null) {
                try { socket.close(); } catch (IOException closeException) { }
            }
        }
    }

    @Override
    public void run() {
        if (MyBroadbandApp.debugLogging) { Log.e("download", "download start run thread: " + this.threadId); }
        running = true;

        this.download();

        running = false;
        if (MyBroadbandApp.debugLogging) { Log.e("download", "download end run thread: " + this.threadId); }
    }

    /**
     * Static methods over DownloadTask's static fields; building an instance is what starts a
     * measurement.
     */
    public static class SpeedMonitor {

        public SpeedMonitor() {

            startTime = System.currentTimeMillis();
            baselineBytes = getTrafficBytes();
            currentSpeed = 0.0;
        }

        public static double getCurrentSpeed() {

            return currentSpeed;
        }

        public static void setCancelled(boolean val) {

            cancelled = val;
        }

        /**
         * Returns kilobits per second times scale. With traffic counters it uses bytes received
         * since the baseline over the time since the first byte; otherwise it uses the counted
         * bytes once more than 200 ms have passed. Example: 1,250,000 bytes in 2000 ms give
         * 10,000,000 bits / 2 s / 1000 = 5000. A cancel or a lack of data gives 0.
         */
        public static double updateSpeed() {

            if (!cancelled) {

                if (trafficAvailable && (getTrafficBytes() > 0)) {
                    long bytes = getTrafficBytes() - baselineBytes;
                    long elapsed = System.currentTimeMillis() - firstByteTime;

                    if ((elapsed > 0) && (bytes > 0)) {
                        currentSpeed = scale * (((double) bytes * 8) / (((double) elapsed) / 1000) / 1000);
                    } else {
                        currentSpeed = 0.0;
                    }
                } else {
                    long elapsed = System.currentTimeMillis() - firstByteTime;

                    if ((elapsed > 200) && (bytesDownloaded > 0)) {
                        currentSpeed = ((double) bytesDownloaded * 8.0 * scale) / (((double) elapsed) / 1000) / 1000;
                    } else {
                        currentSpeed = 0.0;
                    }
                }
            } else {
                currentSpeed = 0.0;
            }

            return currentSpeed;
        }

        /**
         * Never returns less than 1. Before the first SpeedMonitor (startTime 0), or when the
         * clock reads earlier than the start, it returns 1, so limit checks pass and the value can
         * serve as a divisor.
         */
        public static long getElapsedTime() {

            long elapsed = System.currentTimeMillis() - startTime;

            if ((elapsed <= 0) || (startTime <= 0)) {
                return 1;
            } else {
                return elapsed;
            }
        }
    }
}
