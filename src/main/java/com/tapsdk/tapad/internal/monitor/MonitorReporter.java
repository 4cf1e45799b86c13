/*
 * Singleton that queues one background GET per monitor URL on a single thread, so reports run one
 * at a time in submission order.
 */
package com.tapsdk.tapad.internal.monitor;

import com.tapsdk.tapad.internal.network.TapHttpClient;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.UrlUtils;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 上报监测链接：在后台线程 GET 每个链接，失败时丢弃
 */
public class MonitorReporter {

    private static final MonitorReporter INSTANCE = new MonitorReporter();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static MonitorReporter getInstance() {
        return INSTANCE;
    }

    /**
     * A null list does nothing and an empty list queues nothing. A failed GET is logged with its
     * URL and dropped, with no retry.
     */
    public void report(List<String> urls) {
        if (urls == null) {
            return;
        }
        for (final String url : urls) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Empty headers and a null body make execute send a plain GET; the
                        // response bytes are discarded.
                        TapHttpClient.execute("GET", url, Collections.<String, String>emptyMap(), null);
                    } catch (Exception e) {
                        TapADLogger.d("monitor report fail: " + url);
                    }
                }
            });
        }
    }

    /**
     * 点击上报：点击类型宏填入交互类型
     */
    public void report(List<String> urls, InteractionInfo interactionInfo) {
        report(UrlUtils.prepareUrls(urls, interactionInfo.interactionType));
    }
}
