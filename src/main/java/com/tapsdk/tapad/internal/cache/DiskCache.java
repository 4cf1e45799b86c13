/*
 * LocalCache backed by a private SharedPreferences file named tapad_cache; missing keys load as
 * the empty default.
 */
package com.tapsdk.tapad.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存在应用自己存储里的缓存
 */
public class DiskCache implements LocalCache {

    private static final String PREFS = "tapad_cache";

    private final SharedPreferences prefs;

    public DiskCache(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void save(String key, String value) {
        // commit writes to disk synchronously on the calling thread and returns only after the
        // write.
        prefs.edit().putString(key, value).commit();
    }

    @Override
    public String load(String key) {
        return prefs.getString(key, "");
    }

    @Override
    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
