/*
 * Map cluster item: the constructor wraps its values in a SpeedResult with id 0 together with a
 * LatLng position, and every getter reads back from that SpeedResult.
 */
package eu.garvivik.mybroadband;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One located result as a map marker item. The values and their texts are the result's own.
 */
public class MapResultItem implements ClusterItem {
  private LatLng position;
  private SpeedResult result;

  public MapResultItem(double lat, double lon, String date, long ping, double download, double upload, int type, String network) {
    this.position = new LatLng(lat, lon);
    // The SpeedResult argument order differs from this constructor's: download and upload come
    // before ping, and type becomes the connection code.
    this.result = new SpeedResult(0, download, upload, ping, date, network, type, lat, lon);
  }

  @Override
  public LatLng getPosition() {
    return position;
  }

  /**
   * Title and label both give the result's date text.
   */
  public String getTitle() {
    return result.getDate();
  }

  public String getLabel() {
    return result.getDate();
  }

  public long getPing() {
    return result.getLatency();
  }

  public String getPingText() {
    return result.getLatencyText();
  }

  public double getDownload() {
    return result.getDownload();
  }

  public double getUpload() {
    return result.getUpload();
  }

  // connection code: signal tier in the tens, connection type in the units
  public int getType() {
    return result.getConnectionCode();
  }

  public String getNetwork() {
    return result.getNetworkName();
  }
}
