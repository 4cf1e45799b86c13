/*
 * Static map from AdInfo to the AdItem it was built from. apply rebuilds a new AdInfo from the
 * bound item for a session, and returns the given AdInfo unchanged when nothing is bound.
 */
package com.tapsdk.tapad.internal.manager;

import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 记录每个 AdInfo 来自哪个 AdItem，并为信息流广告打开一次会话
 */
public class AdSessionFactory {

    /**
     * Weak keys let an entry go once its AdInfo is no longer referenced elsewhere; the
     * synchronized wrapper serializes put and get across threads.
     */
    private static final Map<AdInfo, TapAdResp.AdItem> boundItems =
            Collections.synchronizedMap(new WeakHashMap<AdInfo, TapAdResp.AdItem>());

    private AdSessionFactory() {
    }

    public static void bind(AdInfo info, TapAdResp.AdItem item) {
        boundItems.put(info, item);
    }

    public static AdSessionFactory create(TapFeedAd ad) {
        return new AdSessionFactory();
    }

    /**
     * 会话使用的 AdInfo：由绑定的 AdItem 重新构建，没有绑定时就是传入的那个
     */
    public static AdInfo apply(AdInfo info, AdSessionFactory session) {
        TapAdResp.AdItem item = boundItems.get(info);
        return item != null ? new AdInfo(item) : info;
    }
}
