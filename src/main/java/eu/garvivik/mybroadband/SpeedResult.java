/*
 * Immutable record of one speed-test result, with helpers that format it for the results list and
 * for CSV export. getDateHtml and getLatencyText produce the text SpeedResultsAdapter shows, and
 * toCsvRow writes one line in the column order of SpeedResultsAdapter.toCsv. connectionCode packs
 * a connection type in its last digit and a further number in the digits above it.
 */
package eu.garvivik.mybroadband;

public class SpeedResult {
  private int id;
  private double download;
  private double upload;
  private long latency;
  private String date;
  private String networkName;
  private int connectionCode;
  private double lat;
  private double lon;

  public SpeedResult(int id, double download, double upload, long latency, String date, String networkName, int connectionCode, double lat, double lon) {
    this.id = id;
    this.download = download;
    this.upload = upload;
    this.latency = latency;
    this.date = date;
    this.networkName = networkName;
    this.connectionCode = connectionCode;
    this.lat = lat;
    this.lon = lon;
  }

  public int getId() {
    return id;
  }

  public double getDownload() {
    return download;
  }

  public double getUpload() {
    return upload;
  }

  public long getLatency() {
    return latency;
  }

  public String getDate() {
    return date;
  }

  /**
   * The last five characters of the date go on a second, smaller line; a date shorter than five
   * characters throws StringIndexOutOfBoundsException.
   */
  public String getDateHtml() {
    return date.substring(0, date.length()-5) + "<br><small>" + date.substring(date.length()-5, date.length()) + "</small>";
  }

  public String getLatencyText() {
    // The LATENCY_INF marker is shown as "> 3000"; any other value, including -1 or -2, is printed
    // as a number.
    if(latency == AppPrefs.LATENCY_INF) {
      return "> "+AppPrefs.HTTP_TIMEOUT_MILIS_STR;
    }
    return Long.valueOf(latency).toString();
  }

  public String getNetworkName() {
    return networkName;
  }

  public int getConnectionCode() {
    return connectionCode;
  }

  public double getLat() {
    return lat;
  }

  public double getLon() {
    return lon;
  }


  // connection type codes: 1 wifi, 2 mobile fast, 3 mobile slow
  private static String connectionTypeName(int connectionTypeCode) {
    String out = "unknown";
    switch (connectionTypeCode) {
      case 2:
        out = "mobile fast";
        break;
      case 3:
        out = "mobile slow";
        break;
      case 1:
        out = "wifi";
        break;
      default:
        out = "unknown";
    }
    return out;
  }

  // one CSV line matching the header written by SpeedResultsAdapter.toCsv()
  public String toCsvRow() {
    String out = "";
    // Fields are not quoted, so commas and double quotes are removed from the network name to keep
    // the column count and parsing intact.
    String nn = networkName.replaceAll(",","");
    nn = nn.replaceAll("\"","");

    out+=id;
    out+=",";
    out+=date;
    out+=",";
    // The int cast truncates speeds: 12.9 is written as 12.
    out+=(int)download;
    out+=",";
    out+=(int)upload;
    out+=",";
    out+=latency;
    out+=",";
    out+=nn;
    out+=",";
    // Example: connectionCode 23 gives 23 % 10 = 3, "mobile slow", in the type column and 23 / 10
    // = 2 in the signal column.
    out+=connectionTypeName(connectionCode % 10);
    out+=",";
    out+=connectionCode/10;
    out+=",";
    out+=lat;
    out+=",";
    out+=lon;

    return out;
  }

}
