/*
 * Process-wide singleton that keeps the application context and ad server URL from init and hands
 * out one TapHttpClient per name, created lazily against that URL. init empties the client map, so
 * clients built for an earlier URL are dropped.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.internal.network.TapHttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 入口：App 启动时调用一次 init，传入广告服务器地址
 */
public class TapAdSdk {

    private static final TapAdSdk INSTANCE = new TapAdSdk();

    private final Map<String, TapHttpClient> httpClients = new HashMap<>();

    private volatile String serverUrl;

    public static TapAdSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String serverUrl) {
        AppContextHolder.appContext = context.getApplicationContext();
        this.serverUrl = serverUrl;
        synchronized (httpClients) {
            // 换了服务器地址，旧的 client 不再可用
            httpClients.clear();
        }
    }

    /**
     * Lookup and insert happen under one lock, so the same name returns the same client until the
     * next init, even with concurrent callers. Before init, serverUrl is still null and the client
     * gets a null base URL.
     */
    public TapHttpClient getHttpClient(String name) {
        synchronized (httpClients) {
            TapHttpClient client = httpClients.get(name);
            if (client == null) {
                client = new TapHttpClient(serverUrl);
                httpClients.put(name, client);
            }
            return client;
        }
    }
}
