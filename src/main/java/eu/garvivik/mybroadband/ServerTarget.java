/*
 * Mutable record of one speed-test server and its probe results. Two constructors derive probeUrl
 * from the server URL by swapping a known test file name for a script name, and the default one
 * leaves it empty. ServerLatencyTask reads the probe URL and port and writes latency and the
 * socket and HTTP reachability flags back through the setters. state holds one of the four STATE_
 * constants.
 */
package eu.garvivik.mybroadband;

public class ServerTarget {
  /**
   * The state constants are public static but not final, so any code can change their values.
   */
  public static int STATE_IDLE = 0;
  public static int STATE_WAITING = 1;
  public static int STATE_TESTING = 2;
  public static int STATE_DONE = 3;

  private String url;
  private String probeUrl;
  private int port;
  private int state;
  private boolean upload;


  private boolean socketReachable;
  private boolean httpReachable;


  private long latency;


  public ServerTarget() {
    this.url = "";
    this.probeUrl = "";
    this.port = 8080;
    this.state = STATE_IDLE;
    this.socketReachable = false;
    this.httpReachable = false;
    this.latency = AppPrefs.LATENCY_DEFAULT;
    this.upload = false;
  }

  public ServerTarget(ServerAddress sockAddr, int state, boolean upload) {
    this.url = sockAddr.getHost();
    String probeUrlNew = sockAddr.getHost();
    if(sockAddr.getHost().contains(AppPrefs.DOWNLOAD_FILENAME)) {
      probeUrlNew = sockAddr.getHost().replace(AppPrefs.DOWNLOAD_FILENAME, AppPrefs.PROBE_FILENAME);
    } else if(sockAddr.getHost().contains(AppPrefs.UPLOAD_FILENAME)) {
      probeUrlNew = sockAddr.getHost().replace(AppPrefs.UPLOAD_FILENAME, AppPrefs.UPLOAD_SCRIPT_FILENAME);
    }
    this.probeUrl = probeUrlNew;
    this.port = sockAddr.getPort();
    this.state = state;
    this.socketReachable = false;
    this.httpReachable = false;
    this.latency = AppPrefs.LATENCY_DEFAULT;
    this.upload = upload;
  }

  /**
   * Maps only the download file name, using literals equal to AppPrefs.DOWNLOAD_FILENAME and
   * PROBE_FILENAME, so an upload URL keeps itself as the probe URL here.
   */
  public ServerTarget(final String url, final int port, final int state, final boolean socketReachable, final boolean httpReachable, final long latency, boolean upload) {
    this.url = url;
    String probeUrlNew = url;
    if(url.contains("simple.download.test")) {
      probeUrlNew = url.replace("simple.download.test", "speedprobe.php");
    }
    this.probeUrl = probeUrlNew;
    this.port = port;
    this.state = state;
    this.socketReachable = socketReachable;
    this.httpReachable = httpReachable;
    this.latency = latency;
    this.upload = upload;
  }

  public String getUrl() {
    return url;
  }

  public void setLatency(long latency) {
    this.latency = latency;
  }

  /**
   * probeUrl is not recomputed, so it keeps the value derived from the URL given at construction.
   */
  public void setUrl(String url) {
    this.url = url;
  }

  public void setSocketReachable(boolean socketReachable) {
    this.socketReachable = socketReachable;
  }

  public String getProbeUrl() {
    return probeUrl;
  }

  public void setHttpReachable(boolean httpReachable) {
    this.httpReachable = httpReachable;
  }

  public int getPort() {
    return port;
  }

  public int getState() {
    return state;
  }

  public boolean isSocketReachable() {
    return socketReachable;
  }

  public boolean isHttpReachable() {
    return httpReachable;
  }

  public boolean isUpload() {
    return upload;
  }

  @Override
  public String toString() {
    return url+":"+port;
  }
}
