/*
 * Measures latency to the server held in a shared ServerLatency and writes the result back into
 * that same object. In socket mode it connects to the server's own port, sends the line Z twice
 * and adds half of each round trip; in HTTP mode it sends one GET on port 80 and stores the time
 * to the first response line. A missing or wrong reply, a failed connect or an IOException sets
 * -2.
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

public class ServerPinger implements Runnable{
	/**
	 * Picks the transport in run: true for the line probe on the server's own port, false for the
	 * HTTP request on port 80.
	 */
	boolean useSocket;
	/**
	 * Shared with the caller: run reads its address and writes the latency into it, -1 while
	 * measuring and -2 after a failed step.
	 */
	ServerLatency result;
	/**
	 * Set on construction and at the start of run and cleared at its end, so a caller can poll it
	 * to see whether a run is under way.
	 */
	boolean running;
	Context context;
	
	public ServerPinger(boolean socket, ServerLatency res, Context context) {
		useSocket = socket;
		result = res;
		this.context = context;
		running = true;
	}
	
	@Override
	public void run() {
		running = true;
		String header;
		String request;
		long durMl;
		long timeStart;
		
		// Starting from -1 drops any earlier result and lets the first addLatency call start the
		// sum from zero.
		result.setLatencyMs(-1);
		String responseHeader;
		Socket socket;
		BufferedReader rd;
		BufferedWriter wr;
		// Both the connect and the read timeouts are this value times 3000 ms, so 1.5 gives 4500
		// ms.
		float socketTimeout = AppPrefs.getSocketTimeout(MyBroadbandApp.getAppContext());
		if (MyBroadbandApp.debugLogging) Log.e("user server test" + (useSocket?" SOCKET":" HTTP"), "user server test: "+result);
		if (useSocket) {
			socket = new Socket();
			try {
				URL url = new URL(result.getServer().getHost());
				
				if (MyBroadbandApp.debugLogging) Log.e("user server test SOCKET", "user server test connecting to server: "+result);
				socket.connect(new InetSocketAddress(url.getHost(), result.getServer().getPort()), (int) (socketTimeout * 3000));
				// Each reply is awaited no longer than the connect timeout.
				socket.setSoTimeout((int) (socketTimeout * 3000));
				if (socket.isConnected()) {
					if (MyBroadbandApp.debugLogging) Log.e("user server test SOCKET", "user server test connected to server: "+result);
					wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
					rd = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					
					// Two probes each add half their round trip, so trips of 40 and 44 ms store 20
					// + 22 = 42; durMl / 2 is integer division, so a 41 ms trip adds 20.
					for (int i = 0; i < 2; i++) {
					        timeStart = System.currentTimeMillis();
							// Make request
							wr.write("Z\n");
							wr.flush();
															
							// Read response
							responseHeader = rd.readLine();
							
							// A null reply means the server closed the stream; any line without an
							// A counts as a failed probe.
							if ((responseHeader != null) && (responseHeader.indexOf("A") != -1)) {
								durMl = System.currentTimeMillis() - timeStart;
								if (MyBroadbandApp.debugLogging) Log.e("user server test SOCKET", "user server test latency "+i+": "+durMl+" [ms] server: "+result);
								result.addLatency(Math.round(durMl / 2));
							} else {
								if (MyBroadbandApp.debugLogging) Log.e("user server test SOCKET", "user server test ERROR server: "+result);
								result.setLatencyMs(-2);
							}
					}								
					wr.close();
					rd.close();
					if (socket.isConnected())
						socket.close();					
				} else {
					if (MyBroadbandApp.debugLogging) Log.e("user server test SOCKET", "user server test ERROR server: "+result);
					result.setLatencyMs(-2);
				}
			} catch (IOException e) {
				if (MyBroadbandApp.debugLogging) Log.e("user server test SOCKET", "user server test ERROR server: "+result);
				result.setLatencyMs(-2);
				try { socket.close(); } catch (IOException closeException) { }
			}
		} else {
			socket = new Socket();
			try {
				URL url;
				url = new URL(result.getServer().getHost());
			
				header = "GET " + url.getPath() + " HTTP/1.1\r\n";
				header += "Host: " + url.getHost() + "\r\n";
				header += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\nAccept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\nAccept-Language: en-us,en;q=0.5\r\nAccept-Encoding: gzip,deflate\r\nAccept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\nKeep-Alive: 300\r\nConnection: keep-alive\r\nPragma: no-cache\r\nCache-Control: no-cache\r\n\r\n";
				request = header;
				
		        if (MyBroadbandApp.debugLogging) Log.e("user server test HTTP", "user server test connecting to server: "+result);
		        // This branch always uses port 80; the port in the ServerAddress is not read here.
		        socket.connect(new InetSocketAddress (url.getHost(), 80), (int) (socketTimeout * 3000));
		        socket.setSoTimeout((int) (socketTimeout * 3000));
			    if (socket.isConnected()) {
					if (MyBroadbandApp.debugLogging) Log.e("user server test HTTP", "user server test connected to server: "+result);
					
					wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
			        rd = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			        // The clock starts after the streams are built, so the one sample covers the
			        // write plus the wait for the first line, and it replaces the latency instead
			        // of adding to it.
			        timeStart = System.currentTimeMillis();
			        wr.write(request);
			        wr.flush();
						    
					responseHeader = rd.readLine();
						   
					if (responseHeader != null) {
						durMl = System.currentTimeMillis() - timeStart;
						if (MyBroadbandApp.debugLogging) Log.e("user server test HTTP", "user server test latency: "+durMl+" [ms] server: "+result);
				        result.setLatencyMs(durMl);
					} else {
						if (MyBroadbandApp.debugLogging) Log.e("user server test HTTP", "user server test ERROR server: "+result);
					    result.setLatencyMs(-2);
					}
					wr.close();
			        rd.close();
			        if (socket.isConnected())
			        	socket.close();
			     } else {
			    	 if (MyBroadbandApp.debugLogging) Log.e("user server test HTTP", "user server test ERROR server: "+result);
			         result.setLatencyMs(-2);
			     }
			} catch (IOException e) {
				if (MyBroadbandApp.debugLogging) Log.e("user server test HTTP", "user server test ERROR server: "+result);
			    result.setLatencyMs(-2);
			    try { socket.close(); } catch (IOException closeException) { }
			}
		}
		running = false;
	}
}
