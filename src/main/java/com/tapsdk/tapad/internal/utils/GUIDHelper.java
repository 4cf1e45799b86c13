/*
 * Gives one id per process, read from private SharedPreferences or else generated as a random UUID
 * and saved there, then held in memory.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapsdk.tapad.AppContextHolder;

import java.util.UUID;

/**
 * 设备的唯一 id：生成一次后保存在应用的存储里
 */
public enum GUIDHelper {
    INSTANCE;

    private static final String PREFS = "tapad_guid";
    private static final String KEY_UID = "uid";

    private String uid;

    /**
     * Synchronized so concurrent first calls share one id. If appContext is still null, the new id
     * lives only in memory and, being non-null, is never saved later.
     */
    public synchronized String getUID() {
        if (uid == null) {
            SharedPreferences prefs = AppContextHolder.appContext != null
                    ? AppContextHolder.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
            uid = prefs != null ? prefs.getString(KEY_UID, null) : null;
            if (uid == null) {
                uid = UUID.randomUUID().toString();
                if (prefs != null) {
                    prefs.edit().putString(KEY_UID, uid).apply();
                }
            }
        }
        return uid;
    }
}
