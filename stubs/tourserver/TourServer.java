// Stands in for the app's tour server (http://panosrv.example/, media-host, panorama-server) and runs on loopback (127.0.0.1) only.
package tourserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * In-memory tour server. Data: a JSON array of tours in the app's tour shape, where each pano may
 * also carry server-only keys "camera", "hotspots" ([{id, ath, atv, to: target pano id}]) and
 * "duration" (ms, video entries); those are stripped from the API and used to build the archives.
 */
public class TourServer {
    public static final File DEFAULT_DATA = new File("stubs/tourserver/tours.json");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String[] FACES = {"_f", "_b", "_l", "_r", "_u", "_d"};
    private static final String ALREADY_ADDED = "The tour has been already added";

    private final ArrayNode tours;          // as loaded, with server-only keys
    private final ArrayNode publicTours;    // as sent by /v1/tour
    private final Map<String, ObjectNode> users = new HashMap<String, ObjectNode>();
    private final Map<String, Set<Long>> userTours = new HashMap<String, Set<Long>>();
    private final HttpServer http;
    private final ExecutorService pool;

    private TourServer(ArrayNode tours) throws IOException {
        this.tours = tours;
        this.publicTours = tours.deepCopy();
        for (JsonNode t : publicTours) {
            for (JsonNode p : t.path("panos")) {
                ((ObjectNode) p).remove(Arrays.asList("camera", "hotspots", "duration"));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "tourserver");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        sendError(ex, 500, "server error: " + e);
                    } catch (IOException ignore) {
                    }
                } finally {
                    ex.close();
                }
            }
        });
        http.start();
    }

    public static TourServer start(File dataFile) throws IOException {
        InputStream in = new FileInputStream(dataFile);
        try {
            return start(in);
        } finally {
            in.close();
        }
    }

    /** Starts with the JSON array of tours read from the stream (the stream is not closed). */
    public static TourServer start(InputStream json) throws IOException {
        JsonNode node = JSON.readTree(json);
        if (!node.isArray()) {
            throw new IOException("tour data must be a JSON array of tours");
        }
        return new TourServer((ArrayNode) node);
    }

    /** "http://127.0.0.1:PORT/" - the value for api.url, media.url and images.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** A copy of the stored user (as sent in replies), or null if that id never logged in. */
    public synchronized ObjectNode user(String id) {
        ObjectNode u = users.get(id);
        return u == null ? null : u.deepCopy();
    }

    // ---------------------------------------------------------------------------------- routing

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        String method = ex.getRequestMethod();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (path.equals("/v1/user") && method.equals("GET")) {
            getUser(ex, q);
        } else if (path.equals("/v1/user") && method.equals("POST")) {
            q.putAll(params(new String(readAll(ex.getRequestBody()), "UTF-8")));
            postUser(ex, q);
        } else if (path.equals("/v1/tour") && method.equals("GET")) {
            sendJson(ex, 200, ok(publicTours));
        } else if (path.equals("/v1/tour_user") && method.equals("GET")) {
            tourUser(ex, q);
        } else if (path.startsWith("/admin/zip/") && method.equals("GET")) {
            zip(ex, path.substring("/admin/zip/".length()));
        } else if (path.startsWith("/admin/images/") && method.equals("GET")) {
            image(ex, path.substring("/admin/images/".length()));
        } else {
            sendError(ex, 404, "Not found");
        }
    }

    private synchronized ObjectNode userFor(String id) {
        ObjectNode u = users.get(id);
        if (u == null) {
            u = JSON.createObjectNode();
            u.put("id", id);
            u.put("vr", 0);
            u.put("ticket", 0);
            u.put("unlimed", 0);
            u.put("first", 0);
            u.putNull("city");
            u.putNull("token");
            users.put(id, u);
            userTours.put(id, new LinkedHashSet<Long>());
        }
        return u;
    }

    private void getUser(HttpExchange ex, Map<String, String> q) throws IOException {
        String id = q.get("id");
        if (id == null || id.isEmpty()) {
            sendError(ex, 400, "id is required");
            return;
        }
        ObjectNode copy;
        synchronized (this) {
            ObjectNode u = userFor(id);
            if (q.containsKey("token")) {
                u.put("token", q.get("token"));
            }
            copy = u.deepCopy();
        }
        sendJson(ex, 200, ok(copy));
    }

    private void postUser(HttpExchange ex, Map<String, String> q) throws IOException {
        String id = q.get("id");
        if (id == null || id.isEmpty()) {
            sendError(ex, 400, "id is required");
            return;
        }
        String error = null;
        JsonNode reply;
        synchronized (this) {
            ObjectNode u = userFor(id).deepCopy();
            reply = ok(u);
            try {
                for (String f : new String[]{"ticket", "unlimed", "first", "vr"}) {
                    if (q.containsKey(f)) {
                        u.put(f, Integer.parseInt(q.get(f).trim()));
                    }
                }
                for (String f : new String[]{"city", "token"}) {
                    if (q.containsKey(f)) {
                        u.put(f, q.get(f));
                    }
                }
                if (q.containsKey("tour_id")) {
                    long tourId = Long.parseLong(q.get("tour_id").trim());
                    boolean unlimited = u.path("unlimed").asInt() == 1;
                    if (findTour(tourId) == null) {
                        error = "Unknown tour " + tourId;
                    } else if (userTours.get(id).contains(tourId)) {
                        error = ALREADY_ADDED;
                    } else if (!unlimited && u.path("ticket").asInt() <= 0) {
                        reply = JSON.createObjectNode().put("success", false); // no ticket: no data
                    } else {
                        if (!unlimited) {
                            u.put("ticket", u.path("ticket").asInt() - 1);
                        }
                        userTours.get(id).add(tourId);
                    }
                }
            } catch (NumberFormatException e) {
                error = "Bad number: " + e.getMessage();
            }
            if (error == null && reply.path("success").asBoolean()) {
                users.put(id, u);
                reply = ok(u.deepCopy());
            }
        }
        if (error != null) {
            sendError(ex, 400, error);
        } else {
            sendJson(ex, 200, reply);
        }
    }

    private void tourUser(HttpExchange ex, Map<String, String> q) throws IOException {
        String id = q.get("id");
        if (id == null || id.isEmpty()) {
            sendError(ex, 400, "id is required");
            return;
        }
        ArrayNode list = JSON.createArrayNode();
        synchronized (this) {
            Set<Long> ids = userTours.get(id);
            if (ids != null) {
                for (Long tourId : ids) {
                    for (JsonNode t : publicTours) {
                        if (t.path("id").asLong() == tourId) {
                            list.add(t);
                        }
                    }
                }
            }
        }
        sendJson(ex, 200, ok(list));
    }

    // --------------------------------------------------------------------------------- archives

    private void zip(HttpExchange ex, String name) throws IOException {
        JsonNode tour = null, pano = null;
        for (JsonNode t : tours) {
            for (JsonNode p : t.path("panos")) {
                if (name.equals(p.path("zip").asText(null))) {
                    tour = t;
                    pano = p;
                }
            }
        }
        if (pano == null) {
            sendError(ex, 404, "Unknown archive " + name);
            return;
        }

        ObjectNode config = JSON.createObjectNode();
        ObjectNode camera = config.putObject("camera");
        camera.put("fov", 90).put("fovmax", 120).put("fovmin", 30).put("hlookat", 0).put("vlookat", 0);
        if (pano.path("camera").isObject()) {
            camera.setAll((ObjectNode) pano.get("camera"));
        }
        ArrayNode hotspots = config.putArray("hotspots");
        for (JsonNode h : pano.path("hotspots")) {
            JsonNode target = findPano(h.path("to").asLong());
            ObjectNode o = hotspots.addObject();
            o.put("ath", h.path("ath").asDouble()).put("atv", h.path("atv").asDouble())
                    .put("id", h.path("id").asLong(h.path("to").asLong()))
                    .put("onClick", target != null ? target.path("on_click").asText("") : h.path("onClick").asText(""));
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        entry(zip, "config.data", JSON.writeValueAsBytes(config));
        if (pano.path("content").path("title").asText("").contains("Video")) {
            entry(zip, "360video.mp4", mp4(pano.path("duration").asLong(65000)));
        } else {
            Color c = color(tour);
            for (int i = 0; i < FACES.length; i++) {
                float k = 1f - 0.12f * i;   // a different shade for each face
                entry(zip, FACES[i] + ".jpg", picture(new Color(Math.round(c.getRed() * k),
                        Math.round(c.getGreen() * k), Math.round(c.getBlue() * k)), 64, 64, "jpg"));
            }
        }
        zip.close();
        send(ex, 200, "application/zip", bytes.toByteArray());
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** An 'ftyp' box and a 'moov' box holding a version 0 'mvhd' (timescale 1000, given duration). */
    static byte[] mp4(long durationMs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(24);
        out.writeBytes("ftyp");
        out.writeBytes("isom");
        out.writeInt(0x200);
        out.writeBytes("isom");
        out.writeBytes("mp41");
        out.writeInt(8 + 108);
        out.writeBytes("moov");
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.writeInt(0);                      // version 0, flags 0
        out.writeInt(0);                      // creation time
        out.writeInt(0);                      // modification time
        out.writeInt(1000);                   // timescale
        out.writeInt((int) durationMs);       // duration
        out.writeInt(0x00010000);             // rate 1.0
        out.writeShort(0x0100);               // volume 1.0
        out.write(new byte[10]);              // reserved
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) {
            out.writeInt(m);
        }
        out.write(new byte[24]);              // pre_defined
        out.writeInt(2);                      // next_track_ID
        out.flush();
        return bytes.toByteArray();
    }

    // ----------------------------------------------------------------------------------- images

    private void image(HttpExchange ex, String name) throws IOException {
        int w, h;
        if (name.startsWith("thumb_")) {
            w = 64;
            h = 64;
        } else if (name.startsWith("small_")) {
            w = 128;
            h = 96;
        } else if (name.startsWith("large_")) {
            w = 256;
            h = 128;
        } else {
            sendError(ex, 404, "Unknown image " + name);
            return;
        }
        String file = name.substring(6);
        JsonNode owner = null;
        for (JsonNode t : tours) {
            if (file.equals(t.path("thumb").asText(null)) || file.equals(t.path("background").asText(null))) {
                owner = t;
            }
            for (JsonNode p : t.path("panos")) {
                if (file.equals(p.path("file").asText(null))) {
                    owner = t;
                }
            }
        }
        if (owner == null) {
            sendError(ex, 404, "Unknown image " + name);
            return;
        }
        boolean png = file.toLowerCase().endsWith(".png");
        send(ex, 200, png ? "image/png" : "image/jpeg", picture(color(owner), w, h, png ? "png" : "jpg"));
    }

    private static byte[] picture(Color c, int w, int h, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = c.getRGB();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static Color color(JsonNode tour) {
        try {
            return new Color(Integer.parseInt(tour.path("color").asText("808080"), 16));
        } catch (NumberFormatException e) {
            return Color.GRAY;
        }
    }

    // ---------------------------------------------------------------------------------- helpers

    private JsonNode findTour(long id) {
        for (JsonNode t : tours) {
            if (t.path("id").asLong() == id) {
                return t;
            }
        }
        return null;
    }

    private JsonNode findPano(long id) {
        for (JsonNode t : tours) {
            for (JsonNode p : t.path("panos")) {
                if (p.path("id").asLong() == id) {
                    return p;
                }
            }
        }
        return null;
    }

    private static ObjectNode ok(JsonNode data) {
        ObjectNode o = JSON.createObjectNode();
        o.put("success", true);
        o.set("data", data);
        return o;
    }

    /** ErrorResponse shape: {"success":false,"data":{"name":"error","message":...}}. */
    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        ObjectNode o = JSON.createObjectNode();
        o.put("success", false);
        o.putObject("data").put("name", "error").put("message", message);
        sendJson(ex, status, o);
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
