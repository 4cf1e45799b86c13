/*
 * Singleton of string configuration values, replaced wholesale by update and read with typed
 * defaults.
 */
package com.tapsdk.tapad.internal.manager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK 配置（AdConfigurationProvider 从广告服务器取得的 name/value）
 */
public class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    /**
     * update swaps in a new copy, so readers see either the whole old map or the whole new one,
     * and later edits to the caller's map do not show up here.
     */
    private volatile Map<String, String> values = Collections.emptyMap();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void update(Map<String, String> configuration) {
        values = new HashMap<>(configuration);
    }

    /**
     * Only Integer is parsed, after trimming, e.g. " 30 " gives 30. "abc", or a type a String
     * cannot be cast to, throws inside the try and returns defaultValue.
     */
    public <T> T get(String key, Class<T> type, T defaultValue) {
        String value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            if (type == Integer.class) {
                return type.cast(Integer.valueOf(value.trim()));
            }
            return type.cast(value);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
