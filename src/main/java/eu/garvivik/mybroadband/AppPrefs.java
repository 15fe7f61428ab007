/*
 * Static accessors over three SharedPreferences files: a basic settings file, a signals file and a
 * background-test file, each opened in MODE_MULTI_PROCESS. A getter opens its file and reads one
 * key with a fixed default, and a setter writes one key through an editor and returns the boolean
 * from commit(). Signal samples are kept as one JSON array string under SIGNALS_JSON. appendSignal
 * reads the array, adds an object and writes the whole string back, while getLastSignal parses it
 * and rebuilds a SignalSample from the last element. The remaining constants are latency markers,
 * probe file names and speed-unit codes shared with the other classes.
 */
package eu.garvivik.mybroadband;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App shared preferences utility
 */
public class AppPrefs {

  /*
  * SIGNALS
  * */
  public static final String SIGNALS_PREFS = "signals_prefs";
  /**
   * The stored array is ordered oldest first, because appendSignal always puts new objects at the
   * end and getLastSignal reads index length-1.
   */
  public static final String SIGNALS_JSON = "signals_json";
  public static final String LAST_SEND_SIGNALS_TIMESTAMP = "last_send_signals_timestamp";
  public static final String BG_SEND_INTERVAL = "bg_send_interval";
  public static final String MIN_BG_DISTANCE = "minbgdistance";
  public static final String SIGNALS_SERVICE_LAST_RUN = "signals_service_last_run";
  /*
  * SIGNALS ARRAY VALUE TYPES
  * */
  // primitives
  public static final String K_TIMESTAMP        = "100";
  public static final String K_LATITUDE         = "102";
  public static final String K_LONGITUDE        = "103";
  public static final String K_NETWORK_TYPE     = "104";
  // string
  public static final String K_CARRIER          = "6";
  public static final String K_CELL_ID          = "7";
  public static final String K_LAC              = "8";
  public static final String K_MCC              = "15";
  public static final String K_MNC              = "16";
  public static final String K_IP_ADDRESS       = "17";
  public static final String K_WIFI_SSID        = "18";
  public static final String K_BSSID            = "19";
  public static final String K_MODEL            = "20";
  // integers
  public static final String K_STATUS_CODE      = "25";
  public static final String K_QUALITY          = "26";
  public static final String K_SPEED_LEVEL      = "27";
  public static final String K_RANK             = "51";


  /*
  * BASIC
  * */
  public static final String BASIC_PREFS = "myPrefs";
  public static final String PREF_MONITORING_BG = "background_monitoring";
  public static final String PREF_SPEEDTEST_BG = "background_speed_test";
  public static final String PREF_BG_INTERVAL = "bginterval";
  public static final String PREF_SOCKET_TIMEOUT = "sockettimeout";
  public static final String PREF_OPTIMIZE = "optimize_data";
  public static final String PREF_ANIMATION = "animationCbx";
  public static final String PREF_STATISTICS_SENT = "sentStatisticsCbx";
  // BASIC KEYS
  public static final String K_INIT_DATA          = "init_data";
  public static final String K_USER_SERVERS_DATA  = "user_servers_data";
  public static final String K_TESTS_SERVER_WITH_AUTO = "tests_server_with_auto";
  public static final String K_APP_SETTINGS_SHOWN = "app_settings_shown";


  /*
  * BG TEST
  * */
  public static final String BG_TEST_PREFS = "bg_test_prefs";
  public static final String K_LAST_TEST_SIGNALS_TIMESTAMP = "periodic_test_coordinates_timestamp";
  public static final String K_APP_IS_WORKING = "app_is_working";

  /*
  * CONSTANTS
  * */
  public static final String HTTP_TIMEOUT_MILIS_STR = "3000"; // shown for latencies above the timeout
  /**
   * Latency markers: -1 is the value ServerTarget starts with, -2 is what ServerLatencyTask writes
   * on any failure, and 3001 is one above the 3000 in HTTP_TIMEOUT_MILIS_STR, which
   * SpeedResult.getLatencyText shows as "> 3000".
   */
  public static final long LATENCY_DEFAULT = -1;
  public static final long LATENCY_ERR = -2;
  public static final long LATENCY_INF = 3001;

  /**
   * ServerTarget builds a probe URL by replacing DOWNLOAD_FILENAME with PROBE_FILENAME, or
   * UPLOAD_FILENAME with UPLOAD_SCRIPT_FILENAME, inside the server URL string.
   */
  public static final String PROBE_FILENAME     = "speedprobe.php";
  public static final String UPLOAD_SCRIPT_FILENAME = "upload.php";
  public static final String DOWNLOAD_FILENAME  = "simple.download.test";
  public static final String UPLOAD_FILENAME    = "random4000x4000.jpg";
  /**
   * CRLF line ending for the hand-built HTTP request in ServerLatencyTask; a lone separator after
   * the headers ends the header block.
   */
  public static final String COMMAND_SEPARATOR  = "\r\n";

  /*
  * SPEED UNITS
  * */
  public static final long SPEED_KBPS = 0;
  public static final long SPEED_MBPS = 1;

  /*
  * GETTERS
  * */

  public static boolean isBackgroundMonitoring(Context context) {
    // Background monitoring counts as on until it has been set to false.
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS, Context.MODE_MULTI_PROCESS);
    return preferences.getBoolean(AppPrefs.PREF_MONITORING_BG, true);
  }

  public static boolean isBackgroundSpeedTest(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getBoolean(AppPrefs.PREF_SPEEDTEST_BG, true);
  }

  /**
   * Returns 0 when no run has been recorded yet.
   */
  public static long getSignalsServiceLastRun(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS, Context.MODE_MULTI_PROCESS);
    return preferences.getLong(AppPrefs.SIGNALS_SERVICE_LAST_RUN, 0);
  }

  public static int getDefaultBgInterval() {
    return 15;
  }

  /**
   * Falls back to 15 from getDefaultBgInterval when the key was never written.
   */
  public static int getBgInterval(Context context) {
    int out = getDefaultBgInterval();
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    out = preferences.getInt(AppPrefs.PREF_BG_INTERVAL, out);
    return out;
  }

  /**
   * A multiplier, default 1, that ServerLatencyTask applies to its 3000 ms base: 1.5 gives 4500 ms
   * for both connect and read timeouts.
   */
  public static float getSocketTimeout(Context context) {
    float out = 1;
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    out = preferences.getFloat(AppPrefs.PREF_SOCKET_TIMEOUT, out);
    return out;
  }

  public static boolean isOptimizeData(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getBoolean(AppPrefs.PREF_OPTIMIZE, true);
  }

  public static boolean isStatisticsSent(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getBoolean(AppPrefs.PREF_STATISTICS_SENT, true);
  }

  /**
   * Returns 20 when the animation setting is on, which is also its default, and 100 when it has
   * been turned off.
   */
  public static int getAnimationDelay(Context context) {
    int out = 100;
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    boolean enabled = preferences.getBoolean(AppPrefs.PREF_ANIMATION, true);
    if(enabled) {
      out = 20;
    }
    return out;
  }

  /**
   * Returns an empty string when nothing has been stored.
   */
  public static String getInitData(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getString(AppPrefs.K_INIT_DATA, "");
  }

  public static String getUserServersData(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getString(AppPrefs.K_USER_SERVERS_DATA, "");
  }

  /**
   * Returns the string "-1" when the key was never written.
   */
  public static String getTestsServerWithAuto(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getString(AppPrefs.K_TESTS_SERVER_WITH_AUTO, "-1");
  }

  public static boolean isAppSettingsShown(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getBoolean(AppPrefs.K_APP_SETTINGS_SHOWN, false);
  }

  /*
  * SIGNALS
  * */

  public static String getSignalsJson(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getString(AppPrefs.SIGNALS_JSON, "");
  }

  /**
   * Returns a default SignalSample (timestamp 0, latitude 91, longitude 181, so hasLocation is
   * false) when the store is empty, cannot be parsed, or its last element is not an object. Only
   * timestamp, position and network type are restored; the other fields keep their constructor
   * defaults.
   */
  public static SignalSample getLastSignal(Context context) {
    SignalSample signalSample = new SignalSample();
    String json = getSignalsJson(context);
    if(json != null) {
      JSONArray array = new JSONArray();
      try {
        if (!TextUtils.isEmpty(json)) {
          array = new JSONArray(json);
        }
        if(array.length()>0) {
          // optJSONObject yields null instead of throwing when the last element is not a JSON
          // object.
          JSONObject o = array.optJSONObject(array.length() - 1);
          if(o != null) {
            signalSample.setTimestamp(o.optLong(AppPrefs.K_TIMESTAMP, 0));
            // The 91.0 and 181.0 fallbacks equal SignalSample's no-location markers, so a stored
            // object missing a coordinate still reads as having no location.
            signalSample.setLatitude(o.optDouble(AppPrefs.K_LATITUDE, 91.0));
            signalSample.setLongitude(o.optDouble(AppPrefs.K_LONGITUDE, 181.0));
            signalSample.setNetworkType(o.optInt(AppPrefs.K_NETWORK_TYPE, 0));
          }
        }
      } catch (Exception e) {
      }


    }
    return signalSample;
  }

  public static long getLastSendSignalsTimestamp(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getLong(AppPrefs.LAST_SEND_SIGNALS_TIMESTAMP, 0);
  }

  public static int getMinBgDistance(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS,Context.MODE_MULTI_PROCESS);
    // Defaults to 100. isFarEnough compares this directly with distanceMillimeters(), and 0 turns
    // the check off.
    return preferences.getInt(AppPrefs.MIN_BG_DISTANCE, 100);
  }

  /**
   * The key "bg_testing" is a literal here and in setBgTesting; both must stay equal or the value
   * is lost.
   */
  public static int getBgTesting(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getInt("bg_testing", 0);
  }
  public static int getBgSignal(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getInt("bg_signal", 0);
  }

  /**
   * Defaults to 12*60, that is 720, when unset.
   */
  public static int getBgSendInterval(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getInt(AppPrefs.BG_SEND_INTERVAL, 12*60);
  }

  /*
  * BG TEST
  * */

  public static long getPeriodicTestCoordinatesTimestamp(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BG_TEST_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getLong(AppPrefs.K_LAST_TEST_SIGNALS_TIMESTAMP, 0);
  }

  /**
   * Reads false until setAppIsWorking has stored a value.
   */
  public static boolean isAppWorking(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BG_TEST_PREFS,Context.MODE_MULTI_PROCESS);
    return preferences.getBoolean(AppPrefs.K_APP_IS_WORKING, false);
  }


  /*
  * SETTERS
  * */

  public static boolean setInitData(Context context, String prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(AppPrefs.K_INIT_DATA, prefValue);
    return editor.commit();
  }

  public static boolean setUserServersData(Context context, String prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(AppPrefs.K_USER_SERVERS_DATA, prefValue);
    return editor.commit();
  }

  public static boolean setTestsServerWithAuto(Context context, String prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(AppPrefs.K_TESTS_SERVER_WITH_AUTO, prefValue);
    return editor.commit();
  }

  public static boolean setAppSettingsShown(Context context, boolean prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(AppPrefs.K_APP_SETTINGS_SHOWN, prefValue);
    return editor.commit();
  }

  public static boolean setBackgroundMonitoring(Context context, boolean prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS, Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(AppPrefs.PREF_MONITORING_BG, prefValue);
    return editor.commit();
  }

  public static boolean setBgInterval(Context context, int prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(AppPrefs.PREF_BG_INTERVAL, prefValue);
    return editor.commit();
  }

  public static boolean setSocketTimeout(Context context, float prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BASIC_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putFloat(AppPrefs.PREF_SOCKET_TIMEOUT, prefValue);
    return editor.commit();
  }

  public static boolean setSignalsServiceLastRun(Context context, long prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(AppPrefs.SIGNALS_SERVICE_LAST_RUN, prefValue);
    return editor.commit();
  }

  /**
   * Each call adds exactly one object and rewrites the full serialized array, so the stored string
   * grows with every sample kept.
   */
  public static void appendSignal(Context context, SignalSample signalSample) {
    String json = getSignalsJson(context);
    try {
      JSONArray arr = new JSONArray();
      // An empty stored string starts a fresh array rather than failing to parse.
      if(!TextUtils.isEmpty(json)) {
        arr = new JSONArray(json);
      }
      JSONObject obj = new JSONObject();

      // All seventeen fields are written under their numeric keys, though getLastSignal reads back
      // only the first four.
      obj.put(K_TIMESTAMP, signalSample.getTimestamp());
      obj.put(K_LATITUDE, signalSample.getLatitude());
      obj.put(K_LONGITUDE, signalSample.getLongitude());
      obj.put(K_NETWORK_TYPE, signalSample.getNetworkType());
      obj.put(K_CARRIER, signalSample.getCarrier());
      obj.put(K_CELL_ID, signalSample.getCellId());
      obj.put(K_LAC, signalSample.getLac());
      obj.put(K_MCC, signalSample.getMcc());
      obj.put(K_MNC, signalSample.getMnc());
      obj.put(K_IP_ADDRESS, signalSample.getIpAddress());
      obj.put(K_WIFI_SSID, signalSample.getWifiSsid());
      obj.put(K_BSSID, signalSample.getBssid());
      obj.put(K_MODEL, signalSample.getModel());
      obj.put(K_STATUS_CODE, signalSample.getStatusCode());
      obj.put(K_QUALITY, signalSample.getQuality());
      obj.put(K_SPEED_LEVEL, signalSample.getSpeedLevel());
      obj.put(K_RANK, signalSample.getRank());

      arr.put(obj);

      // The new array replaces the stored one in a single commit; its boolean result is not
      // checked here.
      AppPrefs.setSignalsJson(context, arr.toString());

    } catch (Exception ex) {}
  }

  public static boolean setLastSendSignalsTimestamp(Context context, long prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(AppPrefs.LAST_SEND_SIGNALS_TIMESTAMP, prefValue);
    return editor.commit();
  }
  public static boolean setMinBgDistance(Context context, int prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(AppPrefs.MIN_BG_DISTANCE, prefValue);
    return editor.commit();
  }
  public static boolean setBgSendInterval(Context context, int prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(AppPrefs.BG_SEND_INTERVAL, prefValue);
    return editor.commit();
  }
  /**
   * Uses the same literal key "bg_testing" that getBgTesting reads.
   */
  public static boolean setBgTesting(Context context, int prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt("bg_testing", prefValue);
    return editor.commit();
  }
  public static boolean setBgSignal(Context context, int prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt("bg_signal", prefValue);
    return editor.commit();
  }

  /**
   * Overwrites the entire stored array; appendSignal relies on this after adding its object.
   */
  public static boolean setSignalsJson(Context context, String json) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.SIGNALS_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(AppPrefs.SIGNALS_JSON, json);
    return editor.commit();
  }

  /*
  * BG TEST
  * */

  public static boolean setPeriodicTestCoordinatesTimestamp(Context context, long prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BG_TEST_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(K_LAST_TEST_SIGNALS_TIMESTAMP, prefValue);
    return editor.commit();
  }

  public static boolean setAppIsWorking(Context context, boolean prefValue) {
    SharedPreferences preferences = context.getSharedPreferences(AppPrefs.BG_TEST_PREFS,Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(K_APP_IS_WORKING, prefValue);
    return editor.commit();
  }

}
