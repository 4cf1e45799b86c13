package com.tapsdk.tapad;

import android.content.Context;

/**
 * 持有应用的 Context，由 TapAdSdk.init 设置
 */
public class AppContextHolder {
    /**
     * Null until TapAdSdk.init runs. It holds the application context, not an activity.
     */
    public static Context appContext;
}
