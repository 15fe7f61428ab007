/*
 * Runnable that measures round-trip latency to one ServerTarget and writes the outcome back into
 * that same object. In socket mode it connects to the probe URL's host at the target's port, sends
 * "Z" and waits for a line containing "A". In HTTP mode it connects to port 80, sends a GET for
 * the probe URL's path and accepts any first reply line. Connect and read timeouts are both 3000
 * ms scaled by the socket-timeout preference. Success stores the elapsed milliseconds and sets
 * that mode's reachable flag true, and any failure stores LATENCY_ERR and sets that flag false.
 */
package eu.garvivik.mybroadband;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;

public class ServerLatencyTask implements Runnable {
  ServerTarget server;
  Context context;
  /**
   * True from construction until the end of run; the target fields are written before it turns
   * false.
   */
  boolean running;
  boolean useSocket;

  public ServerLatencyTask(boolean useSocket, ServerTarget server, Context context) {
    this.useSocket = useSocket;
    this.server = server;
    this.context = context;
    running = true;
  }

  @Override
  public void run() {
    // Timeout in ms is (int)(3000 * setting): setting 1 gives 3000 and 0.5 gives 1500; a result of
    // 0 means no timeout at all for both connect and setSoTimeout.
    int timeout = 3000;
    running = true;
    float timeoutSettings = AppPrefs.getSocketTimeout(MyBroadbandApp.getAppContext());
    if(MyBroadbandApp.debugLogging) { android.util.Log.e("server test"+ (useSocket ? " SOCKET" : " HTTP"), "server test: " + server);}
    if(useSocket) {
      Socket sock0 = new Socket();
      try {
        // Only the host comes from the probe URL; the port is the target's own. A string without a
        // scheme makes new URL throw MalformedURLException, an IOException, so it lands in the
        // failure branch.
        URL url = new URL(server.getProbeUrl());
        SocketAddress sockaddr0 = new InetSocketAddress(url.getHost(), server.getPort());
        if(MyBroadbandApp.debugLogging) { android.util.Log.e("server test SOCKET", "server test connecting to host: " + server);}
        sock0.connect(sockaddr0, (int)(timeout * timeoutSettings));
        // The reply is awaited no longer than the connect timeout.
        sock0.setSoTimeout((int)(timeout * timeoutSettings));
        if(sock0.isConnected()){
          if(MyBroadbandApp.debugLogging) { android.util.Log.e("server test SOCKET", "server test connected to host: " + server);}
          final BufferedWriter out0 = new BufferedWriter(new OutputStreamWriter(sock0.getOutputStream(), "UTF-8"));
          final BufferedReader in0 = new BufferedReader(new InputStreamReader(sock0.getInputStream(), "UTF-8"));

          // Timing starts after the connection is open, so latency covers only sending the request
          // and reading the first reply line, not the TCP handshake.
          Long startLong = System.currentTimeMillis();
          out0.write("Z\n");
          out0.flush();

          String pingResponse = in0.readLine();
          // The first line must contain "A" anywhere; a null line means the server closed the
          // stream without replying.
          if(pingResponse!= null && pingResponse.indexOf("A") != -1) {
            long latency = System.currentTimeMillis() - startLong;
            if(MyBroadbandApp.debugLogging) { android.util.Log.e("server test SOCKET", "server test latency: " + latency + " [ms] host: " + server);}
            server.setLatency(latency);
            server.setSocketReachable(true);
          } else {
            if(MyBroadbandApp.debugLogging) { android.util.Log.e("server test SOCKET", "server test ERROR host: " + server);}
            server.setLatency(AppPrefs.LATENCY_ERR);
            server.setSocketReachable(false);
          }

          // Streams and socket are closed only on this path; the catch closes the socket when an
          // exception skips it.
          out0.close();
          in0.close();
          if(sock0.isConnected()) {
            sock0.close();
          }
        } else {
          if(MyBroadbandApp.debugLogging) { android.util.Log.e("server test SOCKET", "server test ERROR host: " + server);}
          server.setLatency(AppPrefs.LATENCY_ERR);
          server.setSocketReachable(false);
        }
      } catch (IOException e) {
        if(MyBroadbandApp.debugLogging) { android.util.Log.e("server test SOCKET", "server test ERROR host: " + server);}
        server.setLatency(AppPrefs.LATENCY_ERR);
        server.setSocketReachable(false);
        try { sock0.close(); } catch (IOException closeException) { }
      }
    } else {
      Socket sock1 = new Socket();
      try {
        URL url =  new URL(server.getProbeUrl());
        // The request line uses only getPath(), so any query string in the probe URL is not sent.
        String ret = "GET " + url.getPath() + " HTTP/1.1" + AppPrefs.COMMAND_SEPARATOR;
        ret += "Host: " + url.getHost() + AppPrefs.COMMAND_SEPARATOR;
        ret += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0" + AppPrefs.COMMAND_SEPARATOR;
        ret += "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8" + AppPrefs.COMMAND_SEPARATOR;
        ret += "Accept-Language: en-us,en;q=0.5" + AppPrefs.COMMAND_SEPARATOR;
        ret += "Accept-Encoding: gzip,deflate" + AppPrefs.COMMAND_SEPARATOR;
        ret += "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7" + AppPrefs.COMMAND_SEPARATOR;
        ret += "Keep-Alive: 300" + AppPrefs.COMMAND_SEPARATOR;
        ret += "Connection: keep-alive" + AppPrefs.COMMAND_SEPARATOR;
        ret += "Pragma: no-cache" + AppPrefs.COMMAND_SEPARATOR;
        ret += "Cache-Control: no-cache" + AppPrefs.COMMAND_SEPARATOR;
        // The extra empty CRLF line marks the end of the headers so the server can reply.
        ret += AppPrefs.COMMAND_SEPARATOR;

        // HTTP mode always uses port 80, ignoring both the target's port and any port in the URL.
        SocketAddress sockaddr1 = new InetSocketAddress(url.getHost(), 80);
        if(MyBroadbandApp.debugLogging) { android.util.Log.e("server test HTTP", "server test connecting to host: " + server);}
        sock1.connect(sockaddr1, (int)(timeout * timeoutSettings));
        sock1.setSoTimeout((int)(timeout * timeoutSettings));
        if(sock1.isConnected()) {
          if(MyBroadbandApp.debugLogging) { android.util.Log.e("server test HTTP", "server test connected to host: " + server);}
          final BufferedWriter out1 = new BufferedWriter(new OutputStreamWriter(sock1.getOutputStream(), "UTF-8"));
          final BufferedReader in1 = new BufferedReader(new InputStreamReader(sock1.getInputStream(), "UTF-8"));

          Long startLong = System.currentTimeMillis();
          out1.write(ret);
          out1.flush();

          // Any first line counts as success, including an error status line; the status code is
          // not checked.
          String pingResponse = in1.readLine();
          if(pingResponse!= null) {
            long latency = System.currentTimeMillis() - startLong;
            if(MyBroadbandApp.debugLogging) { android.util.Log.e("server test HTTP", "server test latency: " + latency + " [ms] host: " + server);}
            server.setLatency(latency);
            // Each mode sets only its own reachability flag, so the other flag keeps its earlier
            // value.
            server.setHttpReachable(true);
          } else {
            if(MyBroadbandApp.debugLogging) { android.util.Log.e("server test HTTP", "server test ERROR host: " + server);}
            server.setLatency(AppPrefs.LATENCY_ERR);
            server.setHttpReachable(false);
          }

          out1.close();
          in1.close();
          if(sock1.isConnected()) {
            sock1.close();
          }
        } else {
          if(MyBroadbandApp.debugLogging) { android.util.Log.e("server test HTTP", "server test ERROR host: " + server);}
          server.setLatency(AppPrefs.LATENCY_ERR);
          server.setHttpReachable(false);
        }
      } catch (IOException e) {
        if(MyBroadbandApp.debugLogging) { android.util.Log.e("server test HTTP", "server test ERROR host: " + server);}
        server.setLatency(AppPrefs.LATENCY_ERR);
        server.setHttpReachable(false);
        try { sock1.close(); } catch (IOException closeException) { }
      }
    }


    running = false;
  }

}
