/*
 * Static readers of connection and mobile network facts. Each public method fetches its system
 * service again. A missing service, missing network or null text turns into a fixed result: 0, -1,
 * SIM_STATE_UNKNOWN or empty text. getNetworkName and getMobileNetworkType build on
 * getConnectionType and getSimState.
 */
package eu.garvivik.mybroadband;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Connection and mobile network facts read from ConnectivityManager and TelephonyManager.
 */
public class NetworkHelper {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when the service is missing or when there is no active network; every caller treats
        // both cases alike.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String text) {
        return text != null ? text : "";
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Also true while a connection is still being set up, unlike isConnected.
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * 1 wifi, 2 mobile fast, 3 mobile slow (2G), 0 anything else or no connection.
     */
    public static int getConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that is only connecting counts as 0 here.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        // The subtype is a TelephonyManager network type: the listed 2G types give 3, and every
        // other mobile subtype gives 2, including LTE and unknown ones. For example, EDGE gives 3
        // and LTE gives 2.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 3;
            default:
                return 2;
        }
    }

    /**
     * Subtype of the active network (a TelephonyManager network type on mobile), or -1 offline.
     */
    public static int getConnectionSubtype(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Reports the subtype of any active network, even one that is only connecting.
        return info != null ? info.getSubtype() : -1;
    }

    public static String getDeviceCountry(Context context) {
        TelephonyManager manager = telephony(context);
        return manager != null ? orEmpty(manager.getNetworkCountryIso()) : "";
    }

    public static String getIsp(Context context) {
        TelephonyManager manager = telephony(context);
        return manager != null ? orEmpty(manager.getSimOperatorName()) : "";
    }

    public static int getSimState(Context context) {
        TelephonyManager manager = telephony(context);
        // Without the telephony service the state reads as SIM_STATE_UNKNOWN.
        return manager != null ? manager.getSimState() : TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * TelephonyManager network type, or -1 when it can't be read.
     */
    public static int getNetworkType(Context context) {
        TelephonyManager manager = telephony(context);
        // On newer Android versions getNetworkType can throw SecurityException when the
        // phone-state permission is missing; that case is caught as -1.
        try {
            return manager != null ? manager.getNetworkType() : -1;
        } catch (SecurityException e) {
            return -1;
        }
    }

    /**
     * The network type of the mobile network, or -1 when there is no ready SIM.
     */
    public static int getMobileNetworkType(Context context) {
        // For example, an absent SIM gives -1 without reading the network type at all.
        return getSimState(context) == TelephonyManager.SIM_STATE_READY ? getNetworkType(context) : -1;
    }

    /**
     * Type and subtype of the active connection, for example "MOBILE LTE" or "WIFI".
     */
    public static String getNetworkMode(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return "";
        }
        // An empty subtype name gives the type alone, for example WIFI.
        return TextUtils.isEmpty(info.getSubtypeName()) ? info.getTypeName() : info.getTypeName() + " " + info.getSubtypeName();
    }

    /**
     * The Wi-Fi SSID on Wi-Fi, else the mobile operator's name.
     */
    public static String getNetworkName(Context context) {
        if (getConnectionType(context) == 1) {
            // The WifiManager is taken from the application context.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
            if (info != null && info.getSSID() != null) {
                // Android wraps a UTF-8 SSID in double quotes; removing every quote turns "Home"
                // into Home. When no SSID can be read, control falls through to the operator name.
                return info.getSSID().replace("\"", "");
            }
        }
        // Reached on mobile and on any other non-Wi-Fi connection, and also on Wi-Fi when no SSID
        // could be read.
        TelephonyManager manager = telephony(context);
        return manager != null ? orEmpty(manager.getNetworkOperatorName()) : "";
    }
}
