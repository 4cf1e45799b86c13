/*
 * Sends error and debug messages to the Android log under the single tag "TapAD".
 */
package com.tapsdk.tapad.internal.utils;

import android.util.Log;

public class TapADLogger {

    private static final String TAG = "TapAD";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
