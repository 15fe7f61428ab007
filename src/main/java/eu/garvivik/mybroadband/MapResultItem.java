package eu.garvivik.mybroadband;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One located result as a map marker item.
 */
public class MapResultItem implements ClusterItem {
  private LatLng position;
  private String date;
  private long ping;
  private double download;
  private double upload;
  private int type;
  private String network;

  public MapResultItem(double lat, double lon, String date, long ping, double download, double upload, int type, String network) {
    this.position = new LatLng(lat, lon);
    this.date = date;
    this.ping = ping;
    this.download = download;
    this.upload = upload;
    this.type = type;
    this.network = network;
  }

  @Override
  public LatLng getPosition() {
    return position;
  }

  public String getTitle() {
    return date;
  }

  public String getLabel() {
    return date;
  }

  public long getPing() {
    return ping;
  }

  public String getPingText() {
    if (ping == AppPrefs.LATENCY_INF) {
      return "> " + AppPrefs.HTTP_TIMEOUT_MILIS_STR;
    }
    return Long.valueOf(ping).toString();
  }

  public double getDownload() {
    return download;
  }

  public double getUpload() {
    return upload;
  }

  // connection code: signal tier in the tens, connection type in the units
  public int getType() {
    return type;
  }

  public String getNetwork() {
    return network;
  }
}
