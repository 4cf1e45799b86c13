/*
 * Small HTTP layer over HttpURLConnection. Instance methods join a base URL with a path and
 * encoded query, then POST protobuf or JSON bodies. The static execute sends any method and
 * returns the whole response body. postProto wraps the work in an RxJava Observable, so nothing is
 * sent until it is subscribed. Non-2xx replies and network failures surface as IOException.
 */
package com.tapsdk.tapad.internal.network;

import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import io.reactivex.Observable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与广告服务器通信的 HTTP client（HttpURLConnection）
 */
public class TapHttpClient {

    private static final int TIMEOUT_MS = 10000;

    private final String baseUrl;

    public TapHttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Observable<TapAdResp.AdResponse> postProto(final String path, final Map<String, String> params,
                                                      final Map<String, String> headers, final TapAdReq.BidRequest request) {
        // fromCallable runs the request each time the Observable is subscribed, on the subscribing
        // thread unless a scheduler is applied; thrown exceptions reach onError.
        return Observable.fromCallable(new Callable<TapAdResp.AdResponse>() {
            @Override
            public TapAdResp.AdResponse call() throws Exception {
                return postBytes(path, params, headers, request.toByteArray());
            }
        });
    }

    public TapAdResp.AdResponse postBytes(String path, Map<String, String> params, Map<String, String> headers,
                                          byte[] body) throws IOException {
        // The caller's headers are sent as given, with no Content-Type added. parseFrom throws
        // InvalidProtocolBufferException, an IOException, on malformed bytes.
        return TapAdResp.AdResponse.parseFrom(execute("POST", buildUrl(path, params), headers, body));
    }

    public JSONObject postJson(String path, Map<String, String> params, JSONObject body) throws IOException, JSONException {
        byte[] response = execute("POST", buildUrl(path, params),
                Collections.singletonMap("Content-Type", "application/json"),
                body.toString().getBytes(StandardCharsets.UTF_8));
        // The reply is decoded as UTF-8 and must be a JSON object, or JSONException is thrown.
        return new JSONObject(new String(response, StandardCharsets.UTF_8));
    }

    private String buildUrl(String path, Map<String, String> params) throws IOException {
        // Base URL and path are joined with no separator added. The first param gets '?' and later
        // ones '&', in the map's iteration order, e.g. {a=1, b=x y} appends ?a=1&b=x+y.
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            separator = '&';
        }
        return url.toString();
    }

    /**
     * Each call opens its own connection with 10 s connect and read timeouts. A body is written
     * only when non-null, and the whole reply is buffered in memory before returning.
     */
    public static byte[] execute(String method, String url, Map<String, String> headers, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // Integer division keeps statuses 200–299. A 204 passes and returns whatever body
            // there is; a 404 throws with the status and URL.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            // Runs even when writing, the status check or reading throws.
            connection.disconnect();
        }
    }
}
