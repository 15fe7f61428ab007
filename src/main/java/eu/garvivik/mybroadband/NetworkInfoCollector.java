/*
 * Reads CPU load, Wi-Fi and cellular signal readings, cell identity, operator and SIM details,
 * memory, IP address and traffic counters from Android system services and /proc/stat. Each value
 * is either returned or written into a caller-supplied JSONObject under a numeric string key. All
 * methods are static and the class has no fields, so there is no shared state and no required call
 * order. Each put method writes only into the JSONObject passed in, replaces whatever was under
 * its keys, and writes nothing when that object is null. Methods that read cell location, cell
 * info or phone identity check the runtime permission first and fall back to an empty string or
 * skip the entry.
 */
package eu.garvivik.mybroadband;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and needs no instance; every helper reads live system state at call time, so two
 * calls in a row can return different values.
 */
public class NetworkInfoCollector {

    /**
     * Samples the aggregate cpu line of /proc/stat twice, 360 ms apart, and returns the busy share
     * of the elapsed ticks as a fraction from 0 to 1, not a percent. It blocks the calling thread
     * for at least that interval. An I/O failure at either read returns 0.
     */
    public static float getCpuUsage() {
        final long timeInterval = 360L;
        long idle1;
        long cpu1;
        long idle2;
        long cpu2;
        RandomAccessFile reader;
        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            // The first line reads like 'cpu  user nice system idle iowait irq softirq steal ...'.
            // The double space after the label collapses into one separator, so toks[0] is the
            // label and toks[1] onward are the counters.
            String[] toks = load.split(" +"); // Split on one or more spaces
            // Index 4 is idle time. Busy time is the sum of indices 1-3 and 5-8: user, nice,
            // system, iowait, irq, softirq and steal.
            idle1 = Long.parseLong(toks[4]);
            cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            try {
                Thread.sleep(timeInterval);
            } catch (Exception e) {
                // ignore
            }
            // Rewinding and re-reading the open file returns fresh kernel counters, so no second
            // open is needed for the later sample.
            reader.seek(0);
            load = reader.readLine();
            reader.close();
            toks = load.split(" +");
            idle2 = Long.parseLong(toks[4]);
            cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        // Busy delta divided by total delta: with cpu1 = 1000, idle1 = 3000, cpu2 = 1090 and idle2
        // = 3270, the result is 90 / 360 = 0.25. If no ticks elapsed, the float division 0/0
        // yields NaN.
        return (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));
    }

    /**
     * Maps an RSSI between -100 and -50 dBm linearly to 0..100.
     */
    public static int toSignalPercent(int rssi) {
        if (rssi <= -100) {
            return 0;
        } else if (rssi >= -50) {
            return 100;
        }
        // Inside the range each dBm is worth two points: -75 gives 25 * 2 = 50, and -51 gives 98.
        return (rssi + 100) * 2;
    }

    /**
     * Turns an ASU reading into a rough 0-100 figure, with the scale chosen by the current network
     * type from NetworkHelper. Any ASU of 99 or more is treated as no reading and returns -1
     * before the network type is looked up.
     */
    public static int getSignalPercent(int asuLevel, Context context) {
        if (asuLevel >= 99) {
            return -1;
        }

        int networkType = NetworkHelper.getNetworkType(context);
        double result;
        if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            // LTE skips the rounding step and returns the ASU plus 3, so 40 gives 43.
            return asuLevel + 3;
        } else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS && asuLevel > 31) {
            // UMTS readings above 31 are scaled over a 95-point span with an offset of 5: 40 gives
            // 45 / 95 * 100 = 47.37, which rounds to 47.
            result = (asuLevel + 5.0) / (100 - 5) * 100.0;
        } else {
            // Every other case maps 0-31 onto 0-100: 15 gives 1500 / 31 = 48.39, which rounds to
            // 48, and 31 gives exactly 100.
            result = asuLevel * 100.0 / 31;
        }
        return (int) Math.round(result);
    }

    /**
     * Returns the Wi-Fi RSSI in the form chosen by SignalType: 0 is raw dBm, 1 is a linear percent
     * via toSignalPercent, and 2 is 0-100 in steps of 5. Any other type returns 0. Only the raw
     * form is stored, under key 21, and only when json is non-null.
     */
    public static int getWifiSignal(Context context, WifiInfo wifiInfo, int SignalType, JSONObject json) {
        int rssi = 0;
        switch (SignalType) {
            case 0:
                rssi = wifiInfo.getRssi();
                break;

            case 1:
                rssi = toSignalPercent(wifiInfo.getRssi());
                break;

            case 2:
                // calculateSignalLevel with 21 levels returns 0-20, and multiplying by 5 spreads
                // that over 0-100; level 13 becomes 65.
                rssi = 5 * WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 21);
                break;
        }

        if (SignalType == 0 && json != null) {
            try {
                json.put("21", rssi);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rssi;
    }

    /**
     * Calls SignalStrength.getLevel through reflection, so the result stays -1 when no public
     * method of that name exists. Every public method is scanned. Any reflective exception is
     * printed and leaves the value at whatever it last held.
     */
    public static int getSignalLevel(final SignalStrength signalStrength) {
        Integer signalStrengthLevel = -1;
        try {
            final Method[] getLevel = SignalStrength.class.getMethods();
            for (final Method method : getLevel) {
                if (method.getName().equals("getLevel")) {
                    // invoke boxes the int result, hence the Integer cast. No arguments are
                    // passed, so only a no-argument getLevel can succeed.
                    signalStrengthLevel = (Integer) method.invoke(signalStrength);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signalStrengthLevel;
    }

    /**
     * Prefers the ISO country of the registered network. If that is empty it falls back to the
     * default locale's language code, which names a language rather than a country, and finally to
     * 'unknown'.
     */
    public static String getCountryCode(final Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getNetworkCountryIso())) {
            return tm.getNetworkCountryIso();
        } else if (!TextUtils.isEmpty(Locale.getDefault().getLanguage())) {
            return Locale.getDefault().getLanguage();
        } else {
            return "unknown";
        }
    }

    /**
     * Returns a location string for the serving cell: the decimal LAC on GSM phones, or 'latitude
     * longitude' of the base station on CDMA phones. The result is an empty string without
     * ACCESS_FINE_LOCATION, for any other phone type, or when getCellLocation returns null.
     */
    public static String getCellLocationCode(Context context, int cid, int psc) {
        String CellLocationInformation = "";
        int lac = -1;
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tm.getPhoneType();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                // The cast relies on the phone type checked just above; a null location leaves the
                // result empty.
                final GsmCellLocation gsc = (GsmCellLocation) tm.getCellLocation();

                if (gsc != null) {
                    lac = gsc.getLac();
                    cid = gsc.getCid();
                    psc = gsc.getPsc();
                    CellLocationInformation = Integer.toString(lac);
                }
            } else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {

                final CdmaCellLocation cdmal = (CdmaCellLocation) tm.getCellLocation();

                if (cdmal != null) {
                    final int bsid = cdmal.getBaseStationId();
                    final int lati = cdmal.getBaseStationLatitude();
                    final int longi = cdmal.getBaseStationLongitude();

                    cid = bsid;
                    psc = 0;
                    lac = 0;

                    // The base station coordinates are raw integers joined by one space, so 1234
                    // and -5678 give '1234 -5678'.
                    CellLocationInformation = lati + " " + longi;
                }
            }
        }
        return CellLocationInformation;
    }

    /**
     * Finds the cell whose identity equals cid among all cells the radio reports and returns one
     * reading as a string: SignalType 0 gives dBm, 1 the ASU level, 2 the technology name, and
     * anything else an empty string. It needs API 17 for getAllCellInfo and the fine location
     * permission; otherwise, or when no cell matches, the result is empty.
     */
    @SuppressLint("NewApi")
    public static String getCellSignalStrength(Context context, int cid, int lac , int SignalType) {
        String CellInfoSignals = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                final List<CellInfo> cellList = telephonyManager.getAllCellInfo();
                if (cellList != null && !cellList.isEmpty()) {
                    // The loop does not stop at a match, so when several cells match, the last one
                    // in the list decides the result.
                    for (final CellInfo cell : cellList) {
                        // CDMA cells are matched on base station id, WCDMA and GSM on cid, and LTE
                        // on ci, so the same cid value is compared with a different identity field
                        // for each technology.
                        if (cell instanceof CellInfoCdma && cid == ((CellInfoCdma) cell).getCellIdentity().getBasestationId()) {
                            if (SignalType == 0) {
                                CellInfoSignals = Integer.valueOf(((CellInfoCdma) cell).getCellSignalStrength().getDbm()).toString();
                            } else if (SignalType == 1) {
                                CellInfoSignals = Integer.valueOf(((CellInfoCdma) cell).getCellSignalStrength().getAsuLevel()).toString();
                            } else if (SignalType == 2) {
                                CellInfoSignals = "cdma";
                            } else {
                                CellInfoSignals = "";
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cell instanceof CellInfoWcdma && cid == ((CellInfoWcdma) cell).getCellIdentity().getCid()) {
                            if (SignalType == 0) {
                                CellInfoSignals = Integer.valueOf(((CellInfoWcdma) cell).getCellSignalStrength().getDbm()).toString();
                            } else if (SignalType == 1) {
                                CellInfoSignals = Integer.valueOf(((CellInfoWcdma) cell).getCellSignalStrength().getAsuLevel()).toString();
                            } else if (SignalType == 2) {
                                CellInfoSignals = "wcdma";
                            } else {
                                CellInfoSignals = "";
                            }
                        } else if (cell instanceof CellInfoGsm && cid == ((CellInfoGsm) cell).getCellIdentity().getCid()) {
                            if (SignalType == 0) {
                                CellInfoSignals = Integer.valueOf(((CellInfoGsm) cell).getCellSignalStrength().getDbm()).toString();
                            } else if (SignalType == 1) {
                                CellInfoSignals = Integer.valueOf(((CellInfoGsm) cell).getCellSignalStrength().getAsuLevel()).toString();
                            } else if (SignalType == 2) {
                                CellInfoSignals = "gsm";
                            } else {
                                CellInfoSignals = "";
                            }
                        } else if (cell instanceof CellInfoLte && cid == ((CellInfoLte) cell).getCellIdentity().getCi()) {
                            if (SignalType == 0) {
                                CellInfoSignals = Integer.valueOf(((CellInfoLte) cell).getCellSignalStrength().getDbm()).toString();
                            } else if (SignalType == 1) {
                                CellInfoSignals = Integer.valueOf(((CellInfoLte) cell).getCellSignalStrength().getAsuLevel()).toString();
                            } else if (SignalType == 2) {
                                CellInfoSignals = "lte";
                            } else {
                                CellInfoSignals = "";
                            }
                        }
                    }
                }
            }
        }
        return CellInfoSignals;
    }

    /**
     * Get the mac address from wifi interface
     *
     * @param wifiInfo from wifi interface
     */
    public static String getWifiMacAddress(Context context, WifiInfo wifiInfo) {
        // Returns the MAC reported by WifiInfo, or an empty string when that is null or empty.
        return !TextUtils.isEmpty(wifiInfo.getMacAddress()) ? wifiInfo.getMacAddress() : "";
    }

    /**
     * Stores str under jsonObjId, or an empty string when str is null or empty, and returns that
     * same value, so callers always get a non-null string. Nothing is written when jsonObj is null
     * or jsonObjId is empty, but the return value is unaffected.
     */
    public static String putStringOrEmpty(String str, JSONObject jsonObj, String jsonObjId){
        if (!TextUtils.isEmpty(str)) {
            if(jsonObj != null && !TextUtils.isEmpty(jsonObjId)) {
                try {
                    jsonObj.put(jsonObjId, str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return str;
        } else {
            if(jsonObj != null && !TextUtils.isEmpty(jsonObjId)) {
                try {
                    jsonObj.put(jsonObjId, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }
    }

    /**
     * Get information's about roaming connection.
     */
    public static void putRoamingState(final Context context, final JSONObject json) {
        // Roaming is stored as the string '1' or '0' under key 39. A missing telephony service or
        // a null json writes nothing.
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (json != null && tm != null) {
            try {
                json.put("39", tm.isNetworkRoaming() ? "1" : "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the number of the location area (LAC), the CI of servicing cell and PSC
     * of either GSM or CDMA. Its depended on what network type we are currently
     * connected to.
     */
    public static void putCellLocation(Context c, JSONObject json, int cid, int psc) {
        // Without the permission, with any phone type other than GSM or CDMA, or when
        // getCellLocation returns null, the method returns without writing any key.
        int lac = -1;

        if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            final int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                final GsmCellLocation gsc = (GsmCellLocation) tm.getCellLocation();
                if (gsc == null) {
                    return;
                }
                lac = gsc.getLac();
                cid = gsc.getCid();
                psc = gsc.getPsc();

                if (json == null) {
                    return;
                }
                try {
                    // GSM writes the LAC, cell id and PSC as integers under keys 15, 16 and 45.
                    json.put("15", lac);
                    json.put("16", cid);
                    json.put("45", psc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {

                final CdmaCellLocation cdmal = (CdmaCellLocation) tm.getCellLocation();
                if (cdmal == null) {
                    return;
                }

                final int bsid = cdmal.getBaseStationId();
                final int lati = cdmal.getBaseStationLatitude();
                final int longi = cdmal.getBaseStationLongitude();

                cid = bsid;
                psc = 0;
                lac = 0;

                if (json == null) {
                    return;
                }
                try {
                    // On CDMA, key 15 holds a 'latitude longitude' string rather than a number,
                    // key 16 the base station id and key 45 a constant 0. Readers of key 15 must
                    // therefore accept both types.
                    json.put("15", lati + " " + longi);
                    json.put("16", cid);
                    json.put("45", psc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Get the version string of OS
     */
    public static void putOsVersion(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            // Key 38 receives the release string, the same value putOsVersionAs writes under a
            // caller-chosen key.
            json.put("38", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Putting the payloads to json
     */
    public static void putSignalDbm(JSONObject json, int payload) {
        if (json == null) {
            return;
        }
        try {
            // The payload is stored as passed under key 26, with no range check or conversion.
            json.put("26", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the version of Android OS
     */
    public static void putOsVersionAs(JSONObject json, String id) {
        if (json == null) {
            return;
        }
        try {
            json.put(id, Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the signal strength level in dBm. The dBm is a measurement of power
     * referenced to one milliwatt. Returns 99 if the value is not available.
     */
    public static int getSignalDbm(final SignalStrength signalStrength) {
        Integer signDbm = 99;
        try {
            final Method[] getLevel = SignalStrength.class.getMethods();
            for (final Method method : getLevel) {
                if (method.getName().equals("getDbm")) {
                    // Same reflective lookup as getSignalLevel. If no public getDbm exists the
                    // default 99 is returned, and a failed invocation keeps the value reached so
                    // far.
                    signDbm = (Integer) method.invoke(signalStrength);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signDbm;
    }

    /**
     * Get the version number of the current client version.
     */
    public static String getAppVersion(Context context) {
        String versionName = "-";
        try {
            // '-' stays as the result when the package manager cannot find this app's own package.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return versionName;
    }

    /**
     * Get the cell id from GSM and CDMA
     */
    public static String getCellCid(Context c, int cid, int psc) {
        // Returns the serving cell id as a decimal string: the GSM cid or the CDMA base station
        // id. It follows the same permission and phone-type rules as getCellLocationCode and
        // returns an empty string otherwise.
        String cellCid = "";
        int lac = -1;
        final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tm.getPhoneType();
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                final GsmCellLocation gsc = (GsmCellLocation) tm.getCellLocation();
                if (gsc != null) {
                    lac = gsc.getCid();
                    cid = gsc.getCid();
                    psc = gsc.getPsc();
                    cellCid = Integer.toString(cid);
                }
            } else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {

                final CdmaCellLocation cdmal = (CdmaCellLocation) tm.getCellLocation();
                if (cdmal != null) {
                    cid = cdmal.getBaseStationId();
                    cellCid = Integer.toString(cid);
                    psc = 0;
                    lac = 0;
                }
            }
        }
        return cellCid;
    }

    /**
     * Calculate the current used and total amount of memory.
     */
    @SuppressLint("NewApi")
    public static void putMemoryInfo(final Context c, final JSONObject json) {
        // All three start at -1, so below API 16 both stored keys receive -1.
        long freeMem = -1;
        long maxMem = -1;
        long usedMem = -1;

        // MemoryInfo.totalMem exists only from API 16, which is why the whole reading is gated on
        // JELLY_BEAN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            final ActivityManager actManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            actManager.getMemoryInfo(memInfo);
            // Dividing by 1048576 converts bytes to MiB and truncates: availMem 1610612736 and
            // totalMem 3221225472 give 1536 free, 3072 total and 1536 used.
            freeMem = memInfo.availMem / 1048576L;
            maxMem = memInfo.totalMem / 1048576L;
            usedMem = maxMem - freeMem;
        }

        if (json != null) {
            try {
                // Only used and total are stored, under keys 40 and 41; the free figure serves
                // only to derive the used one.
                json.put("40", usedMem);
                json.put("41", maxMem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method is for checking data of neighboring cells.
     */
    public static void putNeighboringCells(Context c, JSONObject json, int cid, int psc) {
        // A neighbour matches when either its cid or its PSC equals the argument. Each match
        // overwrites keys 17 and 46, so the last matching neighbour in the list is the one kept.
        // Nothing is written without the permission, with a null or empty list, or with a null
        // json.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            final TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            List<NeighboringCellInfo> neighboringCellInfoList = telephonyManager.getNeighboringCellInfo();

            if (neighboringCellInfoList != null && !neighboringCellInfoList.isEmpty()) {
                for (final NeighboringCellInfo nbo : neighboringCellInfoList) {
                    if (json != null && (cid == nbo.getCid() || psc == nbo.getPsc())) {
                        try {
                            json.put("17", nbo.getRssi());
                            json.put("46", nbo.getPsc());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * This method is for checking data of overall transmitted data traffic,
     * wifi transmitted traffic and mobile network transmitted traffic.
     */
    public static void putTrafficStats(JSONObject json) {
        // Key 13 gets mobile received, key 14 gets mobile sent, and keys 11 and 12 get total minus
        // mobile for received and sent. For example, 5000 total received and 2000 mobile received
        // put 3000 under key 11.
        long mobile_sent = TrafficStats.getMobileTxBytes();
        long mobile_received = TrafficStats.getMobileRxBytes();
        long total_sent = TrafficStats.getTotalTxBytes();
        long total_received = TrafficStats.getTotalRxBytes();

        // Nothing is written only when all four counters report UNSUPPORTED.
        if (mobile_sent != TrafficStats.UNSUPPORTED || mobile_received != TrafficStats.UNSUPPORTED || total_sent != TrafficStats.UNSUPPORTED || total_received != TrafficStats.UNSUPPORTED) {
            long wifiInSent = total_sent - mobile_sent;
            long wifiInReceived = total_received - mobile_received;

            if (json != null) {
                try {
                    // Keys 9 and 10 carry the device-wide totals since boot, received first and
                    // then sent.
                    json.put("9", total_received);
                    json.put("10", total_sent);
                    json.put("11", wifiInReceived);
                    json.put("12", wifiInSent);
                    json.put("13", mobile_received);
                    json.put("14", mobile_sent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Putting the payloads to json
     */

    public static void putSignalAsuLevel(JSONObject json, int payload) {
        if (json == null) {
            return;
        }
        try {
            // The payload is stored as passed under key 27.
            json.put("27", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the Asu signal level of a network depending on
     * its type (GSM or CDMA)
     */
    public static int getSignalAsuLevel(final SignalStrength signalStrength) {
        Integer signalLevel = 99;
        try {
            final Method[] getLevel = SignalStrength.class.getMethods();
            for (final Method method : getLevel) {
                if (method.getName().equals("getAsuLevel")) {
                    // Same reflective pattern as getSignalDbm. The value stays 99 when no public
                    // getAsuLevel is found or when it throws before assigning.
                    signalLevel = (Integer) method.invoke(signalStrength);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signalLevel;
    }

    /**
     * This method is for checking data of neighboring cells.
     */
    public static String getNeighboringRssi(Context c, int cid, int psc) {
        // Returns the RSSI of the last neighbouring cell whose cid or PSC matches, as a decimal
        // string. The result is an empty string without the permission, with no neighbours, or
        // with no match.
        List<NeighboringCellInfo> neighboringCellInfoList = null;
        String neighboringRssi = "";
        final TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            neighboringCellInfoList = telephonyManager.getNeighboringCellInfo();
            if (neighboringCellInfoList != null && !neighboringCellInfoList.isEmpty()) {
                for (final NeighboringCellInfo nbo : neighboringCellInfoList) {
                    if (cid == nbo.getCid() || psc == nbo.getPsc()) {
                        neighboringRssi = Integer.valueOf(nbo.getRssi()).toString();
                    }
                }
            }
        }
        return neighboringRssi;
    }

    /**
     * Get the unique device ID (IMEI for GSM, MEID or ESN for CDMA).
     */
    public static String putDeviceId(Context c, JSONObject json) {
        // Every path writes key 1 when json is non-null. It holds the device id, or an empty
        // string when READ_PHONE_STATE is missing or the id is null or empty. The returned string
        // is always the same as the stored one.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (!TextUtils.isEmpty(tm.getDeviceId())) {
                String deviceId = tm.getDeviceId();

                if (json != null) {
                    try {
                        json.put("1", deviceId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return deviceId;
            }

            if (json != null) {
                try {
                    json.put("1", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        // No permission
        if (json != null) {
            try {
                json.put("1", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Getting the device IP address
     */
    public static String putIpAddress(JSONObject json) {
        // Walks every address of every network interface and keeps the last non-loopback IPv4
        // address, so with several qualifying interfaces the enumeration order decides the result.
        // IPv6 addresses are skipped because their textual form fails the IPv4 check.
        String ip = "";
        String deviceIpAdress;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip2 = (InetAddress) inet.nextElement();
                    if (!ip2.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ip2.getHostAddress())) {
                        ip = ip2.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception e) {

        }
        // Any exception during enumeration is swallowed, so ip holds whatever was found before it,
        // or the empty string. Key 24 is still written in that case.
        deviceIpAdress = ip;
        if (json != null) {
            try {
                json.put("24", deviceIpAdress);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return deviceIpAdress;
    }

    /**
     * This method is for checking data of the current signal strength.
     * If cid is equal connected cell id or we have an registered cell put informations to json
     */
    @SuppressLint("NewApi")
    public static void putCellSignals(final Context c, final JSONObject json, int cid, int lac) {
        // A cell qualifies when its identity matches cid or when it is registered, so a registered
        // cell is used even if its id differs from cid. Later qualifying cells overwrite keys
        // 18-20 and 47, leaving the values of the last one in the list. It needs API 17, the fine
        // location permission and a non-null json.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                final TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                final List<CellInfo> cellList = telephonyManager.getAllCellInfo();
                if (cellList != null && !cellList.isEmpty()) {
                    for (final CellInfo cell : cellList) {
                        if (cell instanceof CellInfoCdma && json != null && (cid == ((CellInfoCdma) cell).getCellIdentity().getBasestationId() || ((CellInfoCdma) cell).isRegistered())) {
                            try {
                                json.put("18", ((CellInfoCdma) cell).getCellSignalStrength().getDbm());
                                json.put("19", ((CellInfoCdma) cell).getCellSignalStrength().getAsuLevel());
                                json.put("20", "cdma");
                                // Key 47 holds the string '0' for CDMA and LTE but the integer PSC
                                // for WCDMA and GSM, so its JSON type depends on the technology.
                                json.put("47", "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cell instanceof CellInfoWcdma && json != null && (cid == ((CellInfoWcdma) cell).getCellIdentity().getCid() || ((CellInfoWcdma) cell).isRegistered())) {
                            try {
                                json.put("18", ((CellInfoWcdma) cell).getCellSignalStrength().getDbm());
                                json.put("19", ((CellInfoWcdma) cell).getCellSignalStrength().getAsuLevel());
                                json.put("20", "wcdma");
                                json.put("47", ((CellInfoWcdma) cell).getCellIdentity().getPsc());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (cell instanceof CellInfoGsm && json != null && (cid == ((CellInfoGsm) cell).getCellIdentity().getCid() || ((CellInfoGsm) cell).isRegistered())) {
                            try {
                                json.put("18", ((CellInfoGsm) cell).getCellSignalStrength().getDbm());
                                json.put("19", ((CellInfoGsm) cell).getCellSignalStrength().getAsuLevel());
                                json.put("20", "gsm");
                                json.put("47", ((CellInfoGsm) cell).getCellIdentity().getPsc());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (cell instanceof CellInfoLte && json != null && (cid == ((CellInfoLte) cell).getCellIdentity().getCi() || ((CellInfoLte) cell).isRegistered())) {
                            try {
                                json.put("18", ((CellInfoLte) cell).getCellSignalStrength().getDbm());
                                json.put("19", ((CellInfoLte) cell).getCellSignalStrength().getAsuLevel());
                                json.put("20", "lte");
                                json.put("47", "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the unique subscriber id of the user, for GSM users, the International Mobile Subscriber Identity (IMSI)
     */

    public static String putSubscriberId(Context c, JSONObject json) {
        // Follows the same pattern as putDeviceId for the subscriber id. Key 2 gets the id, or an
        // empty string when READ_PHONE_STATE is missing or the id is null or empty, and the same
        // string is returned.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (!TextUtils.isEmpty(tm.getSubscriberId())) {
                String subscriberIds = tm.getSubscriberId();
                if (json != null) {
                    try {
                        json.put("2", subscriberIds);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return subscriberIds;
            }

            if (json != null) {
                try {
                    json.put("2", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }
        // No permission
        if (json != null) {
            try {
                json.put("2", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * putting the name of Operator from sim
     */

    public static String putSimOperatorName(Context c, JSONObject json) {
        // Like the other SIM and network operator methods below, this one has no permission check.
        // It writes the value, or an empty string, under its key (3 here) and returns the same
        // string.
        final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // The sim provider name
        if (!TextUtils.isEmpty(tm.getSimOperatorName())) {
            String simOperatorNames = tm.getSimOperatorName();
            if (json != null) {
                try {
                    json.put("3", simOperatorNames);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return simOperatorNames;
        }
        if (json != null) {
            try {
                json.put("3", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * putting the mcc and mnc of the Operator from sim
     */

    public static String putSimOperator(Context c, JSONObject json) {
        final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // MCC + MNC (mobile country code + mobile network code)
        if (!TextUtils.isEmpty(tm.getSimOperator())) {
            // Key 4 receives the combined MCC and MNC string unchanged; it is not split into its
            // parts.
            String simOperator = tm.getSimOperator();
            if (json != null) {
                try {
                    json.put("4", simOperator);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return simOperator;
        }
        if (json != null) {
            try {
                json.put("4", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * putting the name of Iso-Sim country
     */

    public static String putSimCountryIso(Context c, JSONObject json) {
        final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // 2 letter code of ISO country of the user's SIM provider.
        if (!TextUtils.isEmpty(tm.getSimCountryIso())) {
            // Key 5 receives the SIM country code; a null or empty value becomes an empty string.
            String simCountryIsos = tm.getSimCountryIso();
            if (json != null) {
                try {
                    json.put("5", simCountryIsos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return simCountryIsos;
        }
        if (json != null) {
            try {
                json.put("5", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * putting the name of network operator
     */

    public static String putNetworkOperatorName(Context c, JSONObject json) {
        final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // name of the currently registered mobile operator
        if (!TextUtils.isEmpty(tm.getNetworkOperatorName())) {
            // Key 6 reflects the registered network, which can differ from the SIM operator stored
            // under key 3, for example while roaming.
            String netwOperatorNames = tm.getNetworkOperatorName();
            if (json != null) {
                try {
                    json.put("6", netwOperatorNames);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return netwOperatorNames;
        }
        if (json != null) {
            try {
                json.put("6", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * putting the mcc and mnc from network operator
     */

    public static String putNetworkOperator(Context c, JSONObject json) {
        final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // MCC + MNC (mobile country code + mobile network code)
        if (!TextUtils.isEmpty(tm.getNetworkOperator())) {
            // Key 7 holds the network's MCC and MNC, the counterpart of the SIM's value under key
            // 4.
            String netwOperators = tm.getNetworkOperator();
            if (json != null) {
                try {
                    json.put("7", netwOperators);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return netwOperators;
        }
        if (json != null) {
            try {
                json.put("7", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }


    /**
     * putting the iso country code of the network operator
     */

    public static String putNetworkCountryIso(Context c, JSONObject json) {
        final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // ISO country code of the currently registered operator
        if (!TextUtils.isEmpty(tm.getNetworkCountryIso())) {
            // Key 8 uses the same lookup that getCountryCode tries first, but here there is no
            // locale fallback.
            String nwCountryIso = tm.getNetworkCountryIso();
            if (json != null) {
                try {
                    json.put("8", nwCountryIso);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return nwCountryIso;
        }
        if (json != null) {
            try {
                json.put("8", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Puts the app version name under key 25.
     */
    public static void putAppVersionName(Context c, JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            // Key 25 gets '-' when the package lookup inside getAppVersion fails.
            json.put("25", getAppVersion(c));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sums the received and sent bytes of all running processes, of YouTube,
     * Facebook and browsers, puts them into the JSON object and returns a
     * readable summary.
     */
    public static String putAppTraffic(Context c, JSONObject json) {
        // Counters come from TrafficStats per uid, so they are cumulative since boot rather than
        // measured over an interval. Processes that share a uid each add that uid's full totals to
        // the overall sums.
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // total RX/TX for processes
        long processesReceivedAfter = 0;
        long processesSendAfter = 0;
        // total RX/TX for browsers
        long browserReceivedAfter = 0;
        long browserSendAfter = 0;
        //total RX/TX for youtube
        long youtubeReceivedAfter = 0;
        long youtubeSendAfter = 0;
        //total RX/TX for facebook
        long facebookReceivedAfter = 0;
        long facebookSendAfter = 0;

        //String array data
        String processData = "";
        // Process names are compared with these entries case-insensitively, and every entry is
        // checked against every process, so recognising another browser only needs one more
        // element here.
        final String[] browser = {"com.android.browser", "com.dolphin.browser.engine", "com.android.chrome", "mobi.mgeek.TunnyBrowser", "com.dolphin.browser.zero", "org.mozilla.firefox", "com.opera.mini.native", "com.opera.browser", "com.opera.mini.native.beta", "com.tencent.ibibo.mtt", "com.uc.browser.en", "com.yandex.browser", "com.ksmobile.cb", "org.mozilla.firefox_beta", "com.apusapps.browser", "com.baidu.browser.inter", "com.cloudmosa.puffinFree", "com.mx.browser", "com.ilegendsoft.mercury", "com.sec.android.app.sbrowser"};

        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            int processId = process.uid;
            long rx = TrafficStats.getUidRxBytes(processId); //in Byte
            long tx = TrafficStats.getUidTxBytes(processId);
            // Negative counters, such as TrafficStats.UNSUPPORTED, are left out of every sum.
            if (rx >= 0 && tx >= 0) {
                processesReceivedAfter += rx;
                processesSendAfter += tx;
            }

            //Check total RX/TX for youtube
            if (process.processName.toLowerCase(Locale.getDefault()).equals("com.google.android.youtube") && rx >= 0 && tx >= 0) {
                // This match assigns instead of adding, so if several processes carry this name
                // only the last one's counters are kept.
                youtubeReceivedAfter = rx;
                youtubeSendAfter = tx;
            }

            //Check total RX/TX for facebook
            if (process.processName.toLowerCase(Locale.getDefault()).equals("com.facebook.katana") && rx >= 0 && tx >= 0) {
                // This block and the next feed the same pair of totals, so counters from both
                // named processes are added together.
                facebookReceivedAfter += rx;
                facebookSendAfter += tx;
            }

            //Check total RX/TX for facebook lite
            if (process.processName.toLowerCase(Locale.getDefault()).equals("com.facebook.lite") && rx >= 0 && tx >= 0) {
                facebookReceivedAfter += rx;
                facebookSendAfter += tx;
            }



            //Check total RX/TX for browsers
            for (String browserName : browser) {
                if (process.processName.toLowerCase(Locale.getDefault()).equals(browserName.toLowerCase(Locale.getDefault())) && rx >= 0 && tx >= 0) {
                    browserReceivedAfter += rx;
                    browserSendAfter += tx;
                }
            }
        }

        if (json != null) {
            try {
                // Keys 28-35 hold received and sent pairs for each category in a fixed order.
                json.put("28", youtubeReceivedAfter);
                json.put("29", youtubeSendAfter);
                json.put("30", facebookReceivedAfter);
                json.put("31", facebookSendAfter);
                json.put("32", browserReceivedAfter);
                json.put("33", browserSendAfter);
                json.put("34", processesReceivedAfter);
                json.put("35", processesSendAfter);
                // The readable summary is built only in this branch, so a null json returns an
                // empty string. Each line is 'LABEL: value' followed by a newline, with byte
                // counts as plain integers.
                processData = processData + "TOTAL YOUTUBE RECEIVED: " + youtubeReceivedAfter + "\n";
                processData = processData + "TOTAL YOUTUBE SEND: " + youtubeSendAfter + "\n";
                processData = processData + "TOTAL FACEBOOK RECEIVED: " + facebookReceivedAfter + "\n";
                processData = processData + "TOTAL FACEBOOK SEND: " + facebookSendAfter + "\n";
                processData = processData + "TOTAL BROWSERS RECEIVED: " + browserReceivedAfter + "\n";
                processData = processData + "TOTAL BROWSERS SEND: " + browserSendAfter + "\n";
                processData = processData + "TOTAL PROCESSES RECEIVED: " + processesReceivedAfter + "\n";
                processData = processData + "TOTAL PROCESSES SEND: " + processesSendAfter + "\n";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return processData;
    }
}
