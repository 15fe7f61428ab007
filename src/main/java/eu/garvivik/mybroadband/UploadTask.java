/*
 * Runs one multi-threaded upload throughput test whose threads share static counters and a clock.
 * Each thread's run calls uploadData, which sends packets from MyBroadbandApp.uploadPackets either
 * over one socket or as one HTTP POST per connection, adds the bytes to bytesSent and steps its
 * packet index by each send's time. Thread 0's constructor resets the shared counters and its
 * uploadData restarts the clock, so it needs to be built first: building it later zeroes
 * instanceCount for tasks already built. Loops end when shouldContinue reports a limit or stopFlag
 * is set, and SpeedMonitor turns the counters into a rate.
 */
package eu.garvivik.mybroadband;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

public class UploadTask implements Runnable {
	/**
	 * Every speed calculateSpeed returns is multiplied by this; 1 leaves the measured value as is.
	 */
	private static double speedFactor = 1;
	public static int maxRounds = 5;
	public static int timeLimitMs = 9000; // time limit for the upload test in ms
	public static int sampleCount = 9;
	/**
	 * 125829120 bytes is 120 × 1048576; shouldContinue applies it as a cap when Main.optimizeData
	 * is set, and adjustLimits compares against half of it.
	 */
	public static long maxTransferBytes = 125829120L; // max transferred bytes for data optimizing
	/**
	 * Volatile so a stop set through SpeedMonitor.setStopped on another thread is seen by each
	 * upload loop; every constructor clears it.
	 */
	static volatile boolean stopFlag;
	boolean running;
	int threadId;
	ServerTarget server;
	Context context;
	/**
	 * This thread's index into MyBroadbandApp.uploadPackets, moved up or down one step after each
	 * packet by how long it took.
	 */
	int packetIndex;
	static int instanceCount;

	static long startTime; // System.currentTimeMillis;
	static long firstResponseTime; // System.currentTimeMillis;
	static long startTraffic; // getTrafficBytes;
	static long setupTimeTotal; // spent setup-time from all upload THREADS

	static int uploadType; // upload transport type 0 - HTTP, 1 - Socket
	static int networkType; // used network type, 2 and 3 - cellular, otherwise non-cellular
	static boolean useTrafficStats;

	static double lastSampleBytes;
	static double lastSampleTime;

	static long bytesSent;
	// Its methods are static; it is never built here, because building one restarts the clock.
	static SpeedMonitor speedMonitor;

	/**
	 * Every new instance overwrites the shared uploadType, networkType and useTrafficStats and
	 * clears stopFlag, so the last one built sets them for all threads. A null server becomes a
	 * default ServerTarget. Thread 0 starts a test, so it clears instanceCount and the shared
	 * marks and bytesSent; each instance then adds one to instanceCount.
	 */
	public UploadTask(int transport, ServerTarget serv, int threadId, int netType, Context context, int packetInd, boolean trafficStatsEnabled) {
		uploadType = transport;
		running = true;
		stopFlag = false;
		this.threadId = threadId;
		server = serv != null ? serv : new ServerTarget();
		networkType = netType;
		useTrafficStats = trafficStatsEnabled;
		if (threadId == 0) {
			instanceCount = 0;
			startTime = 0;
			firstResponseTime = 0;
			startTraffic = 0;
			bytesSent = 0;
		}
		instanceCount++;
		this.context = context;
		packetIndex = packetInd;
	}

	/**
	 * While elapsed time is under timeLimitMs, e.g. 8999 ms against 9000, this stays true; with
	 * Main.optimizeData it also needs bytesSent at or below maxTransferBytes.
	 */
	public static boolean shouldContinue() {

		boolean res = SpeedMonitor.getElapsedMs() < timeLimitMs;
		if (Main.optimizeData) {
			res &= bytesSent <= maxTransferBytes;
		}
		return res;
	}

	/**
	 * If more than half the cap, 62914560 bytes, went out within the first third of the limit,
	 * 3000 ms at 9000, the test is cut to 5000 ms and 5 samples; nothing in this class raises them
	 * again.
	 */
	public static void adjustLimits() {
		if (SpeedMonitor.getElapsedMs() < timeLimitMs / 3 && bytesSent > maxTransferBytes / 2) {
			timeLimitMs = 5000;
			sampleCount = 5;
		}
	}

	public static long getBytesSent() {
		return bytesSent;
	}

	/**
	 * Both counters unsupported gives 0; otherwise the non-cellular count is total minus mobile,
	 * e.g. total 500 and mobile 200 give 300 on a non-cellular network.
	 */
	public static long getTrafficBytes() { // Return the cellular bytes on 3G and 4G, otherwise the non-cellular bytes
		long cellBytes = TrafficStats.getMobileTxBytes();
		long totalBytes = TrafficStats.getTotalTxBytes();

		if (cellBytes == TrafficStats.UNSUPPORTED && totalBytes == TrafficStats.UNSUPPORTED)
			return 0;

		long nonCellBytes = totalBytes - cellBytes;


		if ((networkType == 2) || (networkType == 3)) {
			if (cellBytes > 0)
				return cellBytes;
			else
				return 0;
		} else {
            if (nonCellBytes > 0)
            	return nonCellBytes;
            else
            	return 0;
		}
	}


	/**
	 * uploadType 1 streams packets over one socket, 0 opens a new connection per POST, and any
	 * other value sends nothing; an IOException ends the loop and is only logged.
	 */
	public void uploadData() {
		String request;
		String postRequestHeader;
		Socket socket = null;
		BufferedReader rd;
		BufferedWriter wr;
		long timeStart;
		String padding = "uploadTest=";
		try {
			float socketTimeout = AppPrefs.getSocketTimeout (MyBroadbandApp.getAppContext());
			if (uploadType == 1) {
				if (MyBroadbandApp.debugLogging) Log.e("socket upload","socket upload host: "+server);


				// Only thread 0 builds a SpeedMonitor, whose constructor resets the start time,
				// start traffic and summed setup time before this thread connects.
				if (threadId == 0)
					new SpeedMonitor();

				timeStart = System.currentTimeMillis();
				URL url = new URL(server.getUrl());
				socket = new Socket();
                // The flagForIndex value for the current index sets the send buffer here and is
                // also the byte count each write adds to bytesSent.
                int bufSize = MyBroadbandApp.flagForIndex(packetIndex);
                socket.setSendBufferSize(bufSize);// set buffer size per send


				if (MyBroadbandApp.debugLogging) Log.e("socket upload","socket upload connecting...");
				socket.connect(new InetSocketAddress(url.getHost(), server.getPort()), (int) (socketTimeout * 3000));
				if (socket.isConnected()) {

					if (MyBroadbandApp.debugLogging) Log.e("socket upload","socket upload connected");
					wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
					rd = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

					if (MyBroadbandApp.debugLogging) Log.e("socket upload","socket upload streams created");


					// Setup times of all threads are summed and getElapsedMs subtracts their
					// average: threads taking 300, 150 and 150 ms add 600, and with three
					// instances 200 ms is removed.
					long httpEnd = System.currentTimeMillis(); // measure time spent for connection setup
					setupTimeTotal += (httpEnd - timeStart);

					if (MyBroadbandApp.debugLogging) Log.e("socket upload","socket upload time diff: "+SpeedMonitor.getElapsedMs());
					if (MyBroadbandApp.debugLogging) Log.e("socket upload","socket upload stop flag: "+stopFlag);

                    int counter = 0;
					while ((shouldContinue()) && (!stopFlag)) {// test for a limited time, or until the data limit is reached when optimizing data
						long packetTimeStart = System.nanoTime();

						if (MyBroadbandApp.debugLogging)
							Log.e("socket upload","socket upload write length: "+MyBroadbandApp.uploadPackets[packetIndex].getBytes("UTF-8").length);
						wr.write(MyBroadbandApp.uploadPackets[packetIndex]);
						wr.flush();
						synchronized (UploadTask.class) {
							bytesSent += MyBroadbandApp.flagForIndex(packetIndex);
						}

                        // A reply line is awaited only while packetIndex is under 10 or for the
                        // first ten packets; past both, writes go out back to back. The first
                        // reply from any thread sets firstResponseTime, from which calculateSpeed
                        // measures.
                        if (packetIndex < 10 || counter < 10){

							if (MyBroadbandApp.debugLogging) Log.e("socket upload","socket upload read");
							// Read response
							rd.readLine();
                            if (firstResponseTime == 0)
                                firstResponseTime = System.currentTimeMillis();
						}
						// Times are in nanoseconds: under 500000000 (0.5 s) moves to the next
						// index and resizes the buffer, over 1000000000 (1 s) moves back one, and
						// between them the index stays; e.g. 300 ms steps up and 1200 ms steps
						// down.
						long packetTimeEnd = System.nanoTime() - packetTimeStart;
						if (MyBroadbandApp.debugLogging)
							Log.e("socket upload","socket upload packet time: "+ packetTimeEnd / 1000 / 1000 +" size: " + MyBroadbandApp.flagForIndex(packetIndex));
                            //increase packet size if time is less half sec.
                            if (packetIndex < MyBroadbandApp.uploadPackets.length - 1 && packetTimeEnd < 500000000) {
                                packetIndex++;
                                bufSize = MyBroadbandApp.flagForIndex(packetIndex);
                                socket.setSendBufferSize(bufSize);
                                //decrease packet size if time is more 1 sec.
                            } else if (packetIndex > 0 && packetTimeEnd > 1000000000) {
                                packetIndex--;
                                bufSize = MyBroadbandApp.flagForIndex(packetIndex);
                                socket.setSendBufferSize(bufSize);
                            }
						counter++;
					}
					wr.close();
					rd.close();
					if (socket.isConnected())
						socket.close();

					if (MyBroadbandApp.debugLogging) Log.e("socket upload","socket upload ended");
				}

			} else if (uploadType == 0) {

				if (MyBroadbandApp.debugLogging) Log.e("http upload","http upload host: "+server);

				if (threadId == 0)
					new SpeedMonitor();

				timeStart = System.currentTimeMillis();
				URL url = new URL(server.getUrl());
				postRequestHeader = "POST " + url.getPath() + " HTTP/1.1\r\n";
				postRequestHeader += "Host: " + url.getHost() + "\r\n";
				postRequestHeader += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\nAccept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\nAccept-Language: en-us,en;q=0.5\r\nAccept-Encoding: gzip,deflate\r\nAccept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\nKeep-Alive: 300\r\nConnection: keep-alive\r\n";

				long httpEnd = System.currentTimeMillis(); // measure time spent for http request setup
				setupTimeTotal += (httpEnd - timeStart);

				if (MyBroadbandApp.debugLogging) Log.e("http upload","http upload header created");

                int counter = 0;
				while ((shouldContinue()) && (!stopFlag)) {// test for a limited time, or until the data limit is reached when optimizing data
					// The body is "uploadTest=" plus the packet, so Content-Length is the
					// flagForIndex value plus 11.
					request = padding + MyBroadbandApp.uploadPackets[packetIndex];
					String postRequest = postRequestHeader + "Content-Length: " + (MyBroadbandApp.flagForIndex(packetIndex) + padding.length()) + "\r\n\r\n" + request;

					// In this branch bytesSent grows by the UTF-8 length of the whole request,
					// headers included, unlike the socket branch.
					int bufSize = postRequest.getBytes("UTF-8").length;
					if (MyBroadbandApp.debugLogging) Log.e("http upload","http upload full header created");

					long packetTimeStart = System.nanoTime();

					// Each packet uses a fresh connection to port 80, and since packetTimeStart is
					// taken first, the packet time includes connecting.
					socket = new Socket();
					socket.setSendBufferSize(bufSize);// set buffer size per send

					if (MyBroadbandApp.debugLogging) Log.e("http upload","http upload connecting...");
					socket.connect(new InetSocketAddress(url.getHost(), 80), (int) (socketTimeout * 3000));
					if (socket.isConnected()) {

						if (MyBroadbandApp.debugLogging) Log.e("http upload","http upload connected");
						wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
						rd = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

						if (MyBroadbandApp.debugLogging) Log.e("http upload","http upload streams created");

						if (MyBroadbandApp.debugLogging) Log.e("http upload","http upload write");
						wr.write(postRequest);
						wr.flush();
						synchronized (UploadTask.class) {
							bytesSent += bufSize;
						}

                        if (packetIndex < 10 || counter < 10){

							if (MyBroadbandApp.debugLogging) Log.e("http upload","http upload read");
							// Read response
							rd.readLine();
                            if (firstResponseTime == 0)
                                firstResponseTime = System.currentTimeMillis();
						}
						long packetTimeEnd = System.nanoTime()-packetTimeStart;
						if (MyBroadbandApp.debugLogging)
							Log.e("http upload","http upload packet time: "+ packetTimeEnd / 1000 / 1000 +" size: " + bufSize);
                            if (packetIndex < MyBroadbandApp.uploadPackets.length - 1 && packetTimeEnd < 500000000) {
                                packetIndex++;
                            } else if (packetIndex > 0 && packetTimeEnd > 1000000000) {
                                packetIndex--;
                            }
						counter++;
						wr.close();
						rd.close();
						if (socket.isConnected())
							socket.close();

						if (MyBroadbandApp.debugLogging) Log.e("http upload","http upload packet ended");
					}

				}

				if (MyBroadbandApp.debugLogging) Log.e("http upload","http upload ended");
			}
		} catch (ClientProtocolException e) {
			if (MyBroadbandApp.debugLogging) Log.e("upload exception", "upload exception: " + e.getLocalizedMessage());
		} catch (IOException e) {
			if (MyBroadbandApp.debugLogging) Log.e("upload exception", "upload exception: " + e.getLocalizedMessage());
			// socket is still null if the failure came before any Socket was made, such as a
			// malformed URL.
			if (socket != null) {
				try { socket.close(); } catch (IOException closeException) { }
			}
		}
	}

	@Override
	public void run() {
		if (MyBroadbandApp.debugLogging) Log.e("upload","upload start run thread: "+threadId);

		running = true;

		uploadData();

		running = false;

		if (MyBroadbandApp.debugLogging) Log.e("upload","upload end run thread: "+threadId);
	}

	public static class SpeedMonitor {
		public SpeedMonitor() {
			startTime = System.currentTimeMillis();
			startTraffic = getTrafficBytes();
			setupTimeTotal = 0;
			lastSampleBytes = 0;
			lastSampleTime = 0;
		}

		/**
		 * Returns 0 once stopped. With traffic stats on and a positive counter it uses bytes
		 * counted since startTraffic, otherwise bytesSent once more than 200 ms have elapsed;
		 * either way bytes × 8 per second since firstResponseTime is divided by 1000, so 1,000,000
		 * bytes over 2000 ms gives 4000.
		 */
		public static double calculateSpeed() {
			double speedMbps = 0;
			if (!stopFlag) {
				long bytes, timeDiffMl;
				if (useTrafficStats && getTrafficBytes() > 0) {
					bytes = getTrafficBytes() - startTraffic;
					timeDiffMl = System.currentTimeMillis() - firstResponseTime;
					if (timeDiffMl > 0 && bytes > 0) {

						speedMbps = ((bytes * 8.0) / ((double) timeDiffMl / 1000))
								/ 1000;
					} else
						return 0;
				} else {
					bytes = bytesSent;
					timeDiffMl = System.currentTimeMillis() - firstResponseTime;

					if (getElapsedMs() > 200 && timeDiffMl > 0 && bytes > 0) {
						speedMbps = ((bytes * 8.0) / ((double) timeDiffMl / 1000))
								/ 1000;
					} else
						return 0;
				}

				speedMbps *= speedFactor;

			} else
				return 0;
			return speedMbps;
		}

		/**
		 * Setting true makes each upload loop exit at its next check and calculateSpeed return 0;
		 * a new UploadTask clears it again.
		 */
		public static void setStopped(boolean isStopped) {
			stopFlag = isStopped;
		}

		public static long getElapsedMs() { // return elapsed time in ms since start of upload test, without the average setup time
			// A count of 0 is taken as 1 to avoid dividing by zero; before the clock starts, and
			// for any result below 1, it returns 1. E.g. 5000 ms since start, 900 ms summed setup
			// and three instances give 5000 - 300 = 4700.
			int instances = instanceCount != 0 ? instanceCount : 1;
			long duration = startTime > 0 ? ((System.currentTimeMillis() - startTime) - setupTimeTotal / instances) : 1;
			return duration > 0 ? duration : 1;
		}
	}

}
