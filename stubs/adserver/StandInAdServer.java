/*
 * Stand-in for TapAD's ad server (its bidding backend), which can't be had here. A small HTTP server on
 * 127.0.0.1 at a free port, for the tests and the example:
 * POST /bid/adn_sdk/api_v2 reads the BidRequest, keeps it, and answers an AdResponse with the ads put in
 * for the request's space ids; POST /bid/adn_sdk/config answers the SDK configuration set here;
 * POST /bid/adn_sdk/expo_check answers status 1 for the track ids still served, 0 for the others;
 * GET /download/... serves the bytes set for that path (an APK; Range is honoured), 404 when none;
 * a GET of any other path (a tracking URL) is counted.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInAdServer {

    public static final String DOWNLOAD_PREFIX = "/download/";

    private final HttpServer server;
    private final Map<Integer, List<TapAdResp.AdItem>> adsBySpace = new ConcurrentHashMap<>();
    private final Set<String> withdrawn = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> configuration = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final List<TapAdReq.BidRequest> bidRequests = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final Map<String, byte[]> downloads = new ConcurrentHashMap<>();
    private volatile long downloadDelayPerKbMs;

    public StandInAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addAd(int spaceId, TapAdResp.AdItem item) {
        adsBySpace.computeIfAbsent(spaceId, k -> new CopyOnWriteArrayList<>()).add(item);
    }

    /** The ad may no longer be shown: the exposure check answers 0 for it. */
    public void withdraw(String trackId) {
        withdrawn.add(trackId);
    }

    public void setConfig(String name, String value) {
        configuration.put(name, value);
    }

    public List<TapAdReq.BidRequest> bidRequests() {
        return bidRequests;
    }

    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count != null ? count.get() : 0;
    }

    /** Waits up to five seconds for the count of GETs of the path to reach n; gives the count. */
    public int awaitHits(String path, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (hits(path) < n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return hits(path);
    }

    /** Serves the bytes at DOWNLOAD_PREFIX + name, sending each KB after delayPerKbMs. */
    public String serveDownload(String name, byte[] bytes, long delayPerKbMs) {
        downloads.put(DOWNLOAD_PREFIX + name, bytes);
        downloadDelayPerKbMs = delayPerKbMs;
        return url() + DOWNLOAD_PREFIX + name;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("POST".equals(exchange.getRequestMethod())) {
                if (path.equals("/bid/adn_sdk/api_v2")) {
                    send(exchange, 200, answerBid(TapAdReq.BidRequest.parseFrom(body)).toByteArray());
                } else if (path.equals("/bid/adn_sdk/config")) {
                    send(exchange, 200, answerConfig().toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/bid/adn_sdk/expo_check")) {
                    JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    send(exchange, 200, answerExpo(request.getJSONArray("track_ids")).toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } else if (path.startsWith(DOWNLOAD_PREFIX)) {
                serveFile(exchange, downloads.get(path));
            } else {
                hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                send(exchange, 200, new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private TapAdResp.AdResponse answerBid(TapAdReq.BidRequest request) {
        bidRequests.add(request);
        TapAdResp.AdResponse.Builder response = TapAdResp.AdResponse.newBuilder();
        for (TapAdReq.AdSpaceInfo space : request.getAdSpaceList()) {
            for (TapAdResp.AdItem item : adsBySpace.getOrDefault(space.getSpaceId(), Collections.emptyList())) {
                if (!withdrawn.contains(item.getTrackId())) {
                    response.addAds(item);
                }
            }
        }
        return response.build();
    }

    private JSONObject answerConfig() throws Exception {
        JSONArray configs = new JSONArray();
        synchronized (configuration) {
            for (Map.Entry<String, String> entry : configuration.entrySet()) {
                configs.put(new JSONObject().put("name", entry.getKey()).put("value", entry.getValue()));
            }
        }
        return new JSONObject().put("configs", configs);
    }

    private JSONObject answerExpo(JSONArray trackIds) throws Exception {
        Set<String> served = new HashSet<>();
        for (List<TapAdResp.AdItem> items : adsBySpace.values()) {
            for (TapAdResp.AdItem item : items) {
                served.add(item.getTrackId());
            }
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < trackIds.length(); i++) {
            String trackId = trackIds.getString(i);
            int status = served.contains(trackId) && !withdrawn.contains(trackId) ? 1 : 0;
            list.put(new JSONObject().put("track_id", trackId).put("expo_status", status));
        }
        return new JSONObject().put("expo_info_list", list);
    }

    private void serveFile(HttpExchange exchange, byte[] bytes) throws Exception {
        if (bytes == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the start of a "bytes=start-end" Range is read, and the end is ignored. The 206
            // answer also carries no Content-Range header. Under the HTTP range rules, a server
            // sends just the asked-for bytes and names them in that header. A Range starting at 0
            // gets a plain 200 with the whole body.
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
        OutputStream out = exchange.getResponseBody();
        for (int i = from; i < bytes.length; i += 1024) {
            out.write(bytes, i, Math.min(1024, bytes.length - i));
            out.flush();
            Thread.sleep(downloadDelayPerKbMs);
        }
        out.close();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
