package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend (the real one cannot be had): a small HTTP server on 127.0.0.1
 * and a free port, JDK com.sun.net.httpserver only. Endpoints:
 * <ul>
 * <li>GET /api/check-update?versionCode=N&amp;versionName=X: hasUpdate is N below the latest
 * version code the server was started with; the answer names the latest version and its APK URL
 * on this server.</li>
 * <li>GET /download/karting-&lt;name&gt;.apk: that APK URL; a placeholder file (plain zero bytes, not an
 * installable app) as application/vnd.android.package-archive.</li>
 * <li>POST /api/client-error: records the JSON body (see {@link #clientErrors}) and answers 200.</li>
 * <li>GET /r/&lt;sessionId&gt;/tiles/17/&lt;x&gt;/&lt;y&gt;.png: a plain placeholder satellite tile (the
 * lap analysis map's tiles).</li>
 * <li>POST /api/sessions/&lt;id&gt;/narration/generate?persona=P: stands in for the narration
 * generator (speech synthesis is not rebuilt): stores a narration of placeholder cues, one every
 * 10 s of the first minute, for that session and persona, and answers 200.</li>
 * <li>GET /api/sessions/&lt;id&gt;/narration?persona=P&amp;voice=V: 404 until generated, then
 * {voice_tag, events[{t_v, text, lap, duration_s, audioUrl}]}; each audioUrl is
 * GET /api/narration-audio/&lt;id&gt;/&lt;persona&gt;/&lt;n&gt;.mp3, a placeholder clip (silent bytes).</li>
 * <li>GET /api/entitlement: this account is not pro ({"isOverseas":true,"pro":false}); the
 * stand-in never grants it.</li>
 * </ul>
 * Any other path answers 404. Tests start it in-process ({@code new StubServer(16, "1.0.7")},
 * {@link #url}, {@link #stop}); from the command line:
 * {@code java stubs/backend/StubServer.java [latestVersionCode] [latestVersionName] [port]}.
 */
public final class StubServer {
    public final int latestVersionCode;
    public final String latestVersionName;
    /** Bodies of the POST /api/client-error requests, in arrival order. */
    public final List<String> clientErrors = Collections.synchronizedList(new ArrayList<>());
    /** "METHOD path?query User-Agent" of every request, in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public StubServer(int latestVersionCode, String latestVersionName) throws IOException {
        this(latestVersionCode, latestVersionName, 0);
    }

    public StubServer(int latestVersionCode, String latestVersionName, int port) throws IOException {
        this.latestVersionCode = latestVersionCode;
        this.latestVersionName = latestVersionName;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Full URL of a path on this server, e.g. url("/api/check-update"). */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query) + " "
                + exchange.getRequestHeaders().getFirst("User-Agent"));
        try {
            if ("GET".equals(method) && "/api/check-update".equals(path)) {
                checkUpdate(exchange, query(query));
            } else if ("POST".equals(method) && "/api/client-error".equals(path)) {
                clientErrors.add(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                send(exchange, 200, "{\"ok\":true}");
            } else if ("GET".equals(method) && path.matches("/r/[^/]+/tiles/17/\\d+/\\d+\\.png")) {
                sendTile(exchange);
            } else if ("POST".equals(method) && path.matches("/api/sessions/[^/]+/narration/generate")) {
                String persona = query(query).getOrDefault("persona", "coach");
                narrations.put(path.split("/")[3] + "/" + persona, Boolean.TRUE);
                send(exchange, 200, "{\"status\":\"done\"}");
            } else if ("GET".equals(method) && path.matches("/api/sessions/[^/]+/narration")) {
                sendNarration(exchange, path.split("/")[3], query(query));
            } else if ("GET".equals(method) && path.matches("/api/narration-audio/[^/]+/[^/]+/\\d+\\.mp3")) {
                byte[] clip = new byte[2048];
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, clip.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(clip);
                }
            } else if ("GET".equals(method) && path.matches("/download/karting-[^/]+\\.apk")) {
                byte[] apk = new byte[4096];
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(apk);
                }
            } else if ("GET".equals(method) && "/api/entitlement".equals(path)) {
                send(exchange, 200, "{\"isOverseas\":true,\"pro\":false}");
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    /** Sessions and personas whose narration was generated ("sessionId/persona"). */
    private final Map<String, Boolean> narrations = new java.util.concurrent.ConcurrentHashMap<>();

    private void sendNarration(HttpExchange exchange, String sessionId, Map<String, String> query) throws IOException {
        String persona = query.getOrDefault("persona", "coach");
        if (!narrations.containsKey(sessionId + "/" + persona)) {
            send(exchange, 404, "{\"error\":\"not generated\"}");
            return;
        }
        StringBuilder events = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) events.append(',');
            events.append("{\"t_v\":").append(10 * i + 5).append(",\"text\":\"").append(persona).append(" cue ")
                    .append(i + 1).append("\",\"lap\":null,\"duration_s\":3.0,\"audioUrl\":\"")
                    .append(url("/api/narration-audio/" + sessionId + "/" + persona + "/" + i + ".mp3")).append("\"}");
        }
        send(exchange, 200, "{\"voice_tag\":\"" + query.getOrDefault("voice", "young") + "\",\"events\":[" + events + "]}");
    }

    private void checkUpdate(HttpExchange exchange, Map<String, String> query) throws IOException {
        int versionCode = Integer.parseInt(query.get("versionCode"));
        boolean hasUpdate = versionCode < latestVersionCode;
        send(exchange, 200, "{\"hasUpdate\":" + hasUpdate
                + ",\"latestVersionName\":\"" + latestVersionName + "\""
                + ",\"latestVersionCode\":" + latestVersionCode
                + ",\"downloadUrl\":\"" + url("/download/karting-" + latestVersionName + ".apk") + "\"}");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** GET /r/&lt;sessionId&gt;/tiles/17/&lt;x&gt;/&lt;y&gt;.png: a plain placeholder map tile, 256 x 256 solid green. */
    private static void sendTile(HttpExchange exchange) throws IOException {
        BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) tile.setRGB(x, y, 0x2E7D32);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(tile, "png", png);
        byte[] body = png.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int code = args.length > 0 ? Integer.parseInt(args[0]) : 16;
        String name = args.length > 1 ? args[1] : "1.0.7";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        StubServer stub = new StubServer(code, name, port);
        System.out.println("Backend stand-in on " + stub.url("/") + " (latest " + name + ", code " + code + ")");
    }
}
