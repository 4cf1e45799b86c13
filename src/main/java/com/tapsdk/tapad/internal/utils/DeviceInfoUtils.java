/*
 * Static readers of app, device, operator, screen and locale facts, each independent of the
 * others. Most text readers turn a null value, or a failure where one is caught, into an empty
 * string. getPhysicalMemory alone reads through AppContextHolder.appContext rather than a passed
 * Context, so that holder must be set before it is called.
 */
package com.tapsdk.tapad.internal.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.TapAdConfig;

import java.util.Locale;

public class DeviceInfoUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context) {
        try {
            // Flags 0 asks for no extra package details; NameNotFoundException or a null
            // versionName both give an empty string.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager and a null operator name both end as an empty string.
        String carrier = tm != null ? tm.getNetworkOperatorName() : null;
        return carrier != null ? carrier : "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width comes first; both are pixel counts from the current display metrics, so they
        // follow the current orientation.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * 需要 READ_PHONE_STATE 权限，读不到时为 ""
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Throwable is caught so a SecurityException from a missing permission, or any other
            // failure, gives an empty string.
            String imei = tm.getImei();
            return imei != null ? imei : "";
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getAndroidId(Context context, TapAdConfig config) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : "";
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isPad(Context context) {
        // Masking keeps only the size bits of screenLayout: LARGE and XLARGE pass the test, while
        // SMALL, NORMAL and UNDEFINED do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static long getPhysicalMemory() {
        // Uses the shared application context rather than a caller's; totalMem is the total RAM in
        // bytes.
        ActivityManager am = (ActivityManager) AppContextHolder.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }
}
