/*
 * Fetches a media's SDK settings from the server, caches them by media id, and pushes them to
 * ConfigManager on every successful call, whether the result was fetched or cached. A failed fetch
 * returns null and caches nothing, so the next call tries again.
 */
package com.tapsdk.tapad.loader;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.internal.manager.ConfigManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从广告服务器取一次媒体的 SDK 配置（name/value），保存并交给 ConfigManager；取不到时为 null
 */
class AdConfigurationProvider {

    static final String CONFIG_PATH = "/bid/adn_sdk/config";

    private static final AdConfigurationProvider INSTANCE = new AdConfigurationProvider();

    /**
     * Keyed by mMediaId and guarded by the synchronized getter, so concurrent callers for one
     * media wait for a single fetch.
     */
    private final Map<Long, Map<String, String>> configurations = new HashMap<>();

    static AdConfigurationProvider getInstance() {
        return INSTANCE;
    }

    synchronized Map<String, String> getConfiguration(TapAdConfig config) {
        Map<String, String> configuration = configurations.get(config.mMediaId);
        if (configuration == null) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("media_id", String.valueOf(config.mMediaId));
                JSONArray list = TapAdSdk.getInstance().getHttpClient("TapAdSDK")
                        .postJson(CONFIG_PATH, params, new JSONObject()).getJSONArray("configs");
                configuration = new HashMap<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    // A repeated name keeps its last value. A missing name or value throws, so the
                    // whole fetch counts as failed and nothing is stored.
                    configuration.put(item.getString("name"), item.getString("value"));
                }
                configurations.put(config.mMediaId, configuration);
            } catch (Exception e) {
                return null;
            }
        }
        ConfigManager.getInstance().update(configuration);
        return configuration;
    }
}
