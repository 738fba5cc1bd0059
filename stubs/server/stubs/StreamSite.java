/*
 * Stand-in for the TV service's HTTP server (http://streamsite.example/, which the hosts file in
 * stubs/ maps to 127.0.0.1:80). It works from stubs/data.json: users, channels, recordings,
 * programme, ping list, version info and debug uids. Sessions go by cookie and the latest login of
 * a code wins; the posts to app_acc and ping_update_app are kept for the tests to read.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class StreamSite {
    public static final String SITE = "http://streamsite.example/";
    private static StreamSite instance;

    public volatile JSONObject data;
    /** Parameters of each post, by path. */
    public final Map<String, List<Map<String, String>>> posts = new ConcurrentHashMap<>();
    /** Every request, as "METHOD path?query". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> sessionCodes = new ConcurrentHashMap<>();
    private final Map<String, String> currentSessions = new ConcurrentHashMap<>();
    private HttpServer server;

    /** The server of this JVM, started on first use. */
    public static synchronized StreamSite get() throws Exception {
        if (instance == null) {
            instance = new StreamSite();
            instance.reset();
            instance.start();
        }
        return instance;
    }

    /** Back to the data file, with no sessions and no posts. */
    public void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data.json")), StandardCharsets.UTF_8));
        sessionCodes.clear();
        currentSessions.clear();
        posts.clear();
        requests.clear();
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            Map<String, String> params = parse(query);
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            route(exchange, path, params);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> params) throws Exception {
        String sid = sessionId(exchange);
        String sessionCode = sid == null ? null : sessionCodes.get(sid);
        JSONObject user = user(sessionCode);
        switch (path) {
            case "login_b": login(exchange, params.get("code")); return;
            case "logout":
                if (sessionCode == null) {
                    send(exchange, 200, "text/plain", "No session");
                    return;
                }
                sessionCodes.remove(sid);
                currentSessions.remove(sessionCode, sid);
                exchange.getResponseHeaders().add("Location", SITE);
                send(exchange, 302, "text/plain", "");
                return;
            case "ch_sess":
                json(exchange, new JSONObject().put("current", sessionCode != null && sid.equals(currentSessions.get(sessionCode))));
                return;
            case "incl/payment_update_json":
                json(exchange, new JSONObject().put("sub_till", user == null ? JSONObject.NULL : user.get("sub_till"))
                        .put("on_sub", user != null && user.optBoolean("on_sub")));
                return;
            case "teko/onairclap": json(exchange, channels()); return;
            case "teko/getchaclap_mbr": streams(exchange, user, params.get("cid")); return;
            case "programme_json":
                if (params.get("cid") == null) {
                    json(exchange, new JSONObject().put("recorded", new JSONArray(keys(data.getJSONObject("programme")))));
                } else {
                    json(exchange, new JSONObject().put("current", data.getJSONObject("programme").optJSONObject(params.get("cid"))));
                }
                return;
            case "recbcast_json":
                json(exchange, new JSONObject().put("current", data.getJSONObject("recordings").optJSONObject(params.get("cid"))));
                return;
            case "latestapk-version-2.json": jsonOrMissing(exchange, data.opt("version")); return;
            case "pinglist.json": jsonOrMissing(exchange, data.opt("pinglist")); return;
            case "box_debug.json": jsonOrMissing(exchange, data.opt("debug")); return;
            case "app_acc":
            case "ping_update_app":
                posts.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(params);
                send(exchange, 200, "text/plain", "OK");
                return;
            default:
                other(exchange, path);
        }
    }

    private void login(HttpExchange exchange, String code) throws Exception {
        JSONObject user = user(code);
        if (user == null) {
            send(exchange, 200, "text/html", "<html><body>Грешен код</body></html>");
        } else if (user.optBoolean("noCoverage")) {
            send(exchange, 403, "text/plain", "Няма покритие");
        } else {
            String sid = UUID.randomUUID().toString();
            sessionCodes.put(sid, code);
            currentSessions.put(code, sid);
            exchange.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
            exchange.getResponseHeaders().add("Location", user.optInt("uid") + " " + user.optString("email"));
            send(exchange, 302, "text/plain", "");
        }
    }

    /** One URL per server bitrate; a paid channel needs an active subscription. */
    private void streams(HttpExchange exchange, JSONObject user, String cid) throws Exception {
        JSONObject channel = channel(cid);
        if (channel == null) {
            send(exchange, 404, "text/plain", "Няма такъв канал");
        } else if (channel.optInt("is_free") != 1 && (user == null || !user.optBoolean("on_sub"))) {
            send(exchange, 403, "text/html", "<p>Каналът изисква абонамент</p>");
        } else {
            JSONArray urls = new JSONArray();
            JSONArray bitrates = channel.getJSONArray("bitrates");
            for (int i = 0; i < bitrates.length(); i++) {
                urls.put(SITE + "live/" + cid + "/" + bitrates.getString(i) + "/playlist.m3u8");
            }
            json(exchange, urls);
        }
    }

    /** Live playlists, recordings' playlists, images and .apk files. */
    private void other(HttpExchange exchange, String path) throws Exception {
        String[] parts = path.split("/");
        if (path.startsWith("live/") && parts.length == 4 && channel(parts[1]) != null) {
            JSONArray variants = channel(parts[1]).getJSONArray("variants");
            if (parts[3].equals("playlist.m3u8")) {
                StringBuilder master = new StringBuilder("#EXTM3U\n");
                for (int i = 0; i < variants.length(); i++) {
                    master.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(variants.getInt(i))
                            .append(",CODECS=\"avc1.66.30,mp4a.40.2\"\nchunklist_b").append(variants.getInt(i)).append(".m3u8\n");
                }
                send(exchange, 200, "application/vnd.apple.mpegurl", master.toString());
                return;
            }
            if (parts[3].startsWith("chunklist_")) {
                send(exchange, 200, "application/vnd.apple.mpegurl", media(data.getInt("liveSeconds"), false));
                return;
            }
        }
        if (path.startsWith("vod/") && parts.length == 4) {
            JSONObject recording = recording(parts[1], parts[2]);
            if (recording != null) {
                send(exchange, 200, "application/vnd.apple.mpegurl", media(recording.optInt("seconds", 60), true));
                return;
            }
        }
        if (path.startsWith("img/") && path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
            // Each image is one flat colour, 16 by 9 pixels, taken from the path's hash, instead
            // of the service's real pictures.
            Color color = new Color(path.hashCode() & 0xFFFFFF);
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 9; y++) {
                    image.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
            return;
        }
        if (path.endsWith(".apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", apk(path));
            return;
        }
        send(exchange, 404, "text/plain", "Not found: " + path);
    }

    /** The bytes served for an .apk. */
    public static byte[] apk(String name) {
        // The bytes begin with PK, as a zip archive does, but form no archive, so nothing could
        // install or unpack them as a real package.
        return ("PK fake package " + name).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The media_N.ts segments this names are not served: under live/ they get 404, and under vod/
     * they get this playlist again. A live list is also the same on every request, while a real
     * live HLS list moves forward.
     */
    private static String media(int seconds, boolean finished) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        for (int i = 0; i * 10 < seconds; i++) {
            playlist.append("#EXTINF:").append(Math.min(10, seconds - i * 10)).append(".0,\nmedia_").append(i).append(".ts\n");
        }
        return playlist.append(finished ? "#EXT-X-ENDLIST\n" : "").toString();
    }

    private JSONArray channels() throws JSONException {
        JSONArray channels = new JSONArray();
        JSONArray all = data.getJSONArray("channels");
        for (int i = 0; i < all.length(); i++) {
            JSONObject channel = new JSONObject(all.getJSONObject(i).toString());
            channel.put("logo", SITE + "img/logo_" + channel.get("cid") + ".png");
            channel.put("background", SITE + "img/now_" + channel.get("cid") + ".png");
            channel.remove("bitrates");
            channel.remove("variants");
            channels.put(channel);
        }
        return channels;
    }

    private JSONObject channel(String cid) throws JSONException {
        JSONArray all = data.getJSONArray("channels");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("cid").equals(cid)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject recording(String cid, String bid) throws JSONException {
        JSONObject days = data.getJSONObject("recordings").optJSONObject(cid);
        for (String day : days == null ? new ArrayList<String>() : keys(days)) {
            for (String time : keys(days.getJSONObject(day))) {
                JSONObject broadcast = days.getJSONObject(day).getJSONObject(time);
                if (String.valueOf(broadcast.opt("bid")).equals(bid)) {
                    return broadcast;
                }
            }
        }
        return null;
    }

    private JSONObject user(String code) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; code != null && i < users.length(); i++) {
            if (users.getJSONObject(i).getString("code").equals(code)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static String sessionId(HttpExchange exchange) {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("SID=")) {
                    return cookie.trim().substring(4);
                }
            }
        }
        return null;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void jsonOrMissing(HttpExchange exchange, Object value) throws IOException {
        if (value == null) {
            send(exchange, 404, "text/plain", "Not found");
        } else {
            json(exchange, value);
        }
    }

    private static void json(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", value.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
