/*
 * Holds one recorded signal sample: time, position, network and cell identifiers, and quality
 * figures. Latitude 91 and longitude 181 lie outside valid ranges and mark a sample without a
 * position. distanceMillimeters turns coordinate differences into metres using latitude-dependent
 * metres-per-degree series from microDegreesPerMeter, then returns millimetres. isFarEnough
 * compares that figure with the minimum distance stored by AppPrefs, and AppPrefs serializes
 * samples to and from its JSON array.
 */
package eu.garvivik.mybroadband;

import android.content.Context;

public class SignalSample {
  private long timestamp;
  private double latitude;
  private double longitude;
  private int networkType;
  private String carrier;
  private String cellId;
  private String lac;
  private String mcc;
  private String mnc;
  private String ipAddress;
  private String wifiSsid;
  private String bssid;
  private String model;
  private int statusCode;
  private int quality;
  private int speedLevel;
  private int rank;

  /**
   * Defaults used for any field not set: latitude 91 and longitude 181 mark no position, and
   * statusCode -3 and the other ints -1 stay in place for fields getLastSignal does not restore.
   */
  public SignalSample() {
    this.timestamp = 0;
    this.latitude = 91.0;
    this.longitude = 181.0;
    this.networkType = 0;
    this.carrier = "";
    this.cellId = "";
    this.lac = "";
    this.mcc = "";
    this.mnc = "";
    this.ipAddress = "";
    this.wifiSsid = "";
    this.bssid = "";
    this.model = "";
    this.statusCode = -3;
    this.quality = -1;
    this.speedLevel = -1;
    this.rank = -1;
  }

  public SignalSample(long timestamp, double latitude, double longitude, int networkType, String carrier, String cellId, String lac, String mcc, String mnc, String ipAddress, String wifiSsid, String bssid, String model, int statusCode, int quality, int speedLevel, int rank) {
    this.timestamp = timestamp;
    this.latitude = latitude;
    this.longitude = longitude;
    this.networkType = networkType;
    this.carrier = carrier;
    this.cellId = cellId;
    this.lac = lac;
    this.mcc = mcc;
    this.mnc = mnc;
    this.ipAddress = ipAddress;
    this.wifiSsid = wifiSsid;
    this.bssid = bssid;
    this.model = model;
    this.statusCode = statusCode;
    this.quality = quality;
    this.speedLevel = speedLevel;
    this.rank = rank;
  }

  /*
  * GEO
  * */
  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  /**
   * Both coordinates must differ from their markers; a sample with either marker counts as having
   * no location.
   */
  public boolean hasLocation() {
    return (latitude != 91.0 && longitude != 181.0);
  }

  /**
   * Takes longitude before latitude and scales both axes at lat1. Example at latitude 0: one
   * degree of latitude is 111132.92-559.82+1.175-0.0023 = 110574.27 m, so a 0.001° latitude step
   * is 1000 micro-degrees / 9.0437 ≈ 110.574 m, returned as 110574.
   */
  public static double distanceMillimeters(double lon1, double lat1, double lon2, double lat2) {
    double deltaLong = lon2 - lon1;
    // Degrees are turned into millionths of a degree to match the factor from microDegreesPerMeter.
    deltaLong = deltaLong * Math.pow(10, 6.0);
    double microDegreesPerMeterLong = microDegreesPerMeter(lat1, 1);
    double longInMeters = deltaLong / microDegreesPerMeterLong;

    double deltaLat = lat2 - lat1;
    deltaLat = deltaLat * Math.pow(10, 6.0);
    double microDegreesPerMeterLat = microDegreesPerMeter(lat1, 0);
    double latInMeters = deltaLat / microDegreesPerMeterLat;

    // A flat-plane Pythagorean distance, multiplied by 1000 and rounded to a whole number of
    // millimetres.
    return Math.round(Math.sqrt(Math.pow(longInMeters,2) + Math.pow(latInMeters,2)) * 1000);
  }

  /**
   * Returns 10^6 divided by the meters in one degree. latOrLon 0 means latitude, 1 means longitude,
   * and any other value returns 0.0.
   */
  public static double microDegreesPerMeter(double latitude, int latOrLon) {
    // Considering the complete formula is
    // metersPerLat = 111132.92 - 559.82 * cos(2*lat) + 1.175 * cos(4*lat) - 0.0023 * cos(6*lat)

    double latRad = Math.toRadians(latitude);

    switch (latOrLon) {
      case 0:
        // Metres per degree of latitude from the series noted above; its reciprocal times 10^6
        // gives micro-degrees per metre.
        return Math.pow(10.0, 6) * 1 / (
            111132.92
                - (559.82 * Math.cos(2 * latRad))
                + (1.175 * Math.cos(4 * latRad))
                - (0.0023 * Math.cos(6 * latRad))
        );

      case 1:
        // At latitude 0 this denominator is 111412.84-93.5+0.118 = 111319.458 m. Toward the poles
        // all three cosines approach 0, so the factor grows very large and longitude steps add
        // almost no distance.
        return Math.pow(10.0, 6) * 1 / (
            111412.84 * Math.cos(latRad)
                - 93.5 * Math.cos(3.0 * latRad)
                + 0.118 * Math.cos(5 * latRad)
        );

      default:
        return 0.0;
    }
  }




  /**
   * Takes latitude before longitude, unlike distanceMillimeters; the call below passes them in
   * that method's order. Example: with the default 100 and a 0.001° latitude move at the equator,
   * the distance is 110574, so the result is true.
   */
  public boolean isFarEnough(Context context, double lat, double lon) {
    long diff = 0;
    int minDist = AppPrefs.getMinBgDistance(context);
    if(minDist == 0) return true;
    // This sample is the first point, so its latitude sets the scale. The value is compared with
    // minDist as distanceMillimeters returns it.
    diff = (long)distanceMillimeters(this.longitude, this.latitude, lon, lat);
    // A distance exactly equal to the minimum counts as far enough.
    return (diff >= minDist);
  }

  /*
  * GETTERS AND SETTERS
  * */
  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public int getNetworkType() {
    return networkType;
  }

  public void setNetworkType(int networkType) {
    this.networkType = networkType;
  }

  public String getCarrier() {
    return carrier;
  }

  public String getCellId() {
    return cellId;
  }

  public String getLac() {
    return lac;
  }

  public String getMcc() {
    return mcc;
  }

  public String getMnc() {
    return mnc;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public String getWifiSsid() {
    return wifiSsid;
  }

  public String getBssid() {
    return bssid;
  }

  public String getModel() {
    return model;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public int getQuality() {
    return quality;
  }

  public int getSpeedLevel() {
    return speedLevel;
  }

  public int getRank() {
    return rank;
  }
}
