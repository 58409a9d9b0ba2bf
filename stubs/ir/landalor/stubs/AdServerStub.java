/*
 * Stand-in for the ad server, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * answers the library's seven endpoints with the ads its caller gives it, and keeps what it was
 * sent. It is no ad service; it only lets the library's own code run end to end.
 */
package ir.landalor.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ir.landalor.Crypto;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class AdServerStub {
    public static final String READ_BANNER = "/read_banner", READ_INTERSTITIAL = "/read_interstitial", READ_VIDEO = "/read_video";
    public static final String UPDATE_BANNER = "/update_banner", UPDATE_INTERSTITIAL = "/update_interstitial",
            UPDATE_VIDEO = "/update_video", UPDATE_VIDEO_BANNER = "/update_video_banner";
    /** The small image the server serves, e.g. as a video's banner_url. */
    public static final String IMAGE = "/image.png";

    private final HttpServer server;
    private final Map<String, Deque<String>> ads = new ConcurrentHashMap<>();
    private final Map<String, Deque<String>> replies = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> received = new ConcurrentHashMap<>();
    /** http://127.0.0.1:port, the value for the landalor.server setting. */
    public final String url;

    public AdServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : new String[]{READ_BANNER, READ_INTERSTITIAL, READ_VIDEO})
            server.createContext(path, exchange -> handle(exchange, true));
        for (String path : new String[]{UPDATE_BANNER, UPDATE_INTERSTITIAL, UPDATE_VIDEO, UPDATE_VIDEO_BANNER})
            server.createContext(path, exchange -> handle(exchange, false));
        server.createContext(IMAGE, exchange -> send(exchange, "image/png", image()));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Queues an ad (its JSON) for the next read on a read path. */
    public void addAd(String readPath, String adJson) {
        ads.computeIfAbsent(readPath, k -> new ConcurrentLinkedDeque<>()).add(adJson);
    }

    /** The next request on path gets this body as it is, before any ad. */
    public void replyOnce(String path, String body) {
        replies.computeIfAbsent(path, k -> new ConcurrentLinkedDeque<>()).add(body);
    }

    /** The decoded JSON of each request received on path, in order. */
    public List<JsonObject> received(String path) {
        return received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>());
    }

    public void clear() {
        ads.clear();
        replies.clear();
        received.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean read) throws IOException {
        String path = exchange.getHttpContext().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String claim = new Crypto().new JwtDecoder(JsonParser.parseString(body).getAsJsonObject().get("jwt").getAsString()).decode();
        String reply = replies.getOrDefault(path, new ConcurrentLinkedDeque<>()).poll();
        if (claim != null)
            received(path).add(JsonParser.parseString(claim).getAsJsonObject());
        if (reply == null)
            reply = claim == null ? "{\"respond\":\"ERROR\"}" : read ? nextAd(path) : "{\"respond\":\"OK\"}";
        send(exchange, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** The next queued ad of a read path, signed as the server sends it; an ad is used up only by a verified read. */
    private String nextAd(String path) {
        String ad = ads.getOrDefault(path, new ConcurrentLinkedDeque<>()).poll();
        return ad == null ? "{\"respond\":\"NO_DATA\"}" : "{\"respond\":\"OK\",\"jwt\":\"" + new Crypto().new JwtEncoder(ad).encode() + "\"}";
    }

    private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] image() throws IOException {
        BufferedImage image = new BufferedImage(32, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 8; y++)
                image.setRGB(x, y, 0xff8f00);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
