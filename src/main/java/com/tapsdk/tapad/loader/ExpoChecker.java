/*
 * Posts the cached ads' track ids, with media_id as a request parameter, and turns the server's
 * expo_info_list into an AdExpoResult in the server's order.
 */
package com.tapsdk.tapad.loader;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.model.entities.AdExpoInfo;
import com.tapsdk.tapad.model.entities.AdExpoResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 向广告服务器查询缓存的广告是否仍可展示
 */
class ExpoChecker {

    static final String EXPO_PATH = "/bid/adn_sdk/expo_check";

    AdExpoResult queryExpoResult(TapAdConfig config, List<String> trackIds) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("media_id", String.valueOf(config.mMediaId));
        JSONObject body = new JSONObject().put("track_ids", new JSONArray(trackIds));
        JSONArray list = TapAdSdk.getInstance().getHttpClient("TapAdSDK")
                .postJson(EXPO_PATH, params, body).getJSONArray("expo_info_list");
        AdExpoResult result = new AdExpoResult();
        for (int i = 0; i < list.length(); i++) {
            JSONObject info = list.getJSONObject(i);
            // A missing list or field throws JSONException to the caller, as does any network
            // failure, so no partial result is ever returned.
            result.expoInfoList.add(new AdExpoInfo(info.getString("track_id"), info.getInt("expo_status")));
        }
        return result;
    }
}
