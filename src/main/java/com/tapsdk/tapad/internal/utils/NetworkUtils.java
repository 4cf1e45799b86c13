/*
 * Maps the active network to a code string, checking the connection first, then the transport
 * type, then the radio subtype for mobile.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    /**
     * 网络类型："0" 未知，"1" 以太网，"2" wifi，"3" 移动网络，"4" 2G，"5" 3G，"6" 4G，"7" 5G
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A missing ConnectivityManager, no active network, or a network that is not yet connected
        // all give "0".
        if (info == null || !info.isConnected()) {
            return "0";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return "1";
            case ConnectivityManager.TYPE_WIFI:
                return "2";
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile subtypes are grouped by generation: GPRS, EDGE, CDMA, 1xRTT and iDEN are
                // 2G; the UMTS, EVDO and HSPA families and eHRPD are 3G; LTE is 4G; NR is 5G. Any
                // other subtype, including unknown, falls back to the generic mobile code "3".
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "4";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "5";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "6";
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return "7";
                    default:
                        return "3";
                }
            // Transports other than ethernet, wifi and mobile, such as Bluetooth or VPN, count as
            // unknown.
            default:
                return "0";
        }
    }
}
