/*
 * Reads the app's display label through its PackageManager, giving an empty string when the label
 * is null or any call throws.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;

public class AppInfoUtils {

    public static String getAppName(Context context) {
        try {
            CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            return label != null ? label.toString() : "";
        } catch (Throwable t) {
            return "";
        }
    }
}
