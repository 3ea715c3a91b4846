package stubserver;

/*
 * Replacement for the broadcaster's API and media server, which can't be had here.
 * A small HTTPS server (JDK HttpsServer) that serves everything under https://go.broadcaster.example/
 * and computes every answer from a catalogue file (see stubs/catalogue.json): config, categories,
 * channels, articles (paged by update_at), search, schedules by date, replay links, view counts,
 * watch pages for the link extractor, and generated images, tones, subtitles and article pages.
 * Each request is logged to System.out as: "stub: METHOD /path k=v&k=v".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BroadcasterServer {
    static final String HOST = "https://go.broadcaster.example";
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern FILE = Pattern.compile("/(img|media|article)/([A-Za-z0-9_-]+)\\.(png|wav|srt|html)");

    private final HttpsServer server;
    private final ExecutorService pool;
    private final JSONObject catalogue;
    private final int pageSize;
    private final Map<String, JSONObject> channels = new LinkedHashMap<>();     // channel id -> channel
    private final Map<Integer, JSONObject> categories = new LinkedHashMap<>();  // category id -> category
    private final Map<String, JSONObject> articles = new LinkedHashMap<>();     // article id -> catalogue entry
    private final Map<String, Integer> views = new ConcurrentHashMap<>();       // article id -> views counted

    private BroadcasterServer(JSONObject catalogue, HttpsServer server, ExecutorService pool) throws JSONException {
        this.catalogue = catalogue;
        this.server = server;
        this.pool = pool;
        this.pageSize = catalogue.optInt("page_size", 12);
        JSONArray groups = catalogue.getJSONArray("groups");
        for (int g = 0; g < groups.length(); g++) {
            JSONArray list = groups.getJSONObject(g).getJSONArray("channels");
            for (int c = 0; c < list.length(); c++) {
                channels.put(list.getJSONObject(c).getString("id"), list.getJSONObject(c));
            }
        }
        JSONArray cats = catalogue.getJSONArray("categories");
        for (int n = 0; n < cats.length(); n++) categories.put(cats.getJSONObject(n).getInt("id"), cats.getJSONObject(n));
        JSONArray list = catalogue.getJSONArray("articles");
        for (int n = 0; n < list.length(); n++) articles.put(list.getJSONObject(n).getString("id"), list.getJSONObject(n));
        // A series expands to "count" articles, numbered 1.., each "step_hours" older than the one before.
        JSONArray series = catalogue.optJSONArray("series");
        for (int s = 0; series != null && s < series.length(); s++) {
            JSONObject sr = series.getJSONObject(s);
            LocalDateTime first = LocalDateTime.parse(sr.getString("first"), DATE_TIME);
            for (int n = 1; n <= sr.getInt("count"); n++) {
                String id = String.format(Locale.ROOT, "%d%02d", sr.getInt("category_id"), n);
                articles.put(id, new JSONObject().put("id", id).put("category_id", sr.getInt("category_id"))
                        .put("type", sr.getString("type"))
                        .put("title", String.format(Locale.ROOT, sr.getString("title"), n))
                        .put("sapo", String.format(Locale.ROOT, sr.getString("sapo"), n))
                        .put("publishDate", first.minusHours((long) (n - 1) * sr.getInt("step_hours")).format(DATE_TIME)));
            }
        }
    }

    public static BroadcasterServer start(File catalogue, File keystore, char[] password, int port) throws Exception {
        JSONObject cat = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        BroadcasterServer stub = new BroadcasterServer(cat, server, pool);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args[1]), "changeit".toCharArray(), 443);
        Thread.currentThread().join();   // keep running until killed
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(method) && (type == null || type.contains("x-www-form-urlencoded"))) {
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            }
            StringBuilder log = new StringBuilder("stub: " + method + " " + path);
            String sep = " ";
            for (Map.Entry<String, String> e : p.entrySet()) {
                log.append(sep).append(e.getKey()).append('=').append(e.getValue());
                sep = "&";
            }
            System.out.println(log);

            Matcher m = FILE.matcher(path);
            if (path.startsWith("/api/")) {
                JSONObject answer = api(path.substring(5), p);
                if (answer == null) send(ex, 404, "text/plain", "Not found");
                else send(ex, 200, "application/json; charset=utf-8", answer.toString());
            } else if (path.equals("/watch")) {
                String page = watchPage(p.getOrDefault("v", ""));
                if (page == null) send(ex, 404, "text/plain", "Not found");
                else send(ex, 200, "text/html; charset=utf-8", page);
            } else if (m.matches()) {
                file(ex, m.group(1), m.group(2), m.group(3));
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private JSONObject api(String endpoint, Map<String, String> p) throws JSONException {
        switch (endpoint) {
            case "config":
                if (!"androidtv".equals(p.get("type"))) return error(400, "Unsupported app type");
                return ok(new JSONObject(catalogue.getJSONObject("config").toString()));
            case "category":
                return category(p.getOrDefault("type", ""));
            case "home/tv": {
                JSONArray cats = new JSONArray(), featured = new JSONArray();
                JSONArray home = catalogue.getJSONArray("home"), feat = catalogue.getJSONArray("featured");
                for (int n = 0; n < home.length(); n++) cats.put(categoryJson(categories.get(home.getInt(n))));
                for (int n = 0; n < feat.length(); n++) featured.put(article(articles.get(feat.getString(n))));
                return ok(new JSONObject().put("category", cats).put("datanews", featured));
            }
            case "article/index": {
                JSONObject cat = categories.get(toInt(p.get("category_id"), Integer.MIN_VALUE));
                if (cat == null) return error(404, "Unknown category");
                String before = p.getOrDefault("update_at", "");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject a : newestFirst()) {
                    if (a.getInt("category_id") == cat.getInt("id")
                            && (before.isEmpty() || a.getString("publishDate").compareTo(before) < 0)) list.add(a);
                }
                return ok(new JSONObject().put("data", page(list, 1)));
            }
            case "article/search": {
                String keyword = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
                if (keyword.isEmpty()) return error(400, "Please enter a keyword");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject a : newestFirst()) {
                    if (a.getString("title").toLowerCase(Locale.ROOT).contains(keyword)
                            || a.optString("sapo").toLowerCase(Locale.ROOT).contains(keyword)) list.add(a);
                }
                return ok(new JSONObject().put("data", page(list, toInt(p.get("page"), 1))));
            }
            case "article/schedule":
                return schedule(p.getOrDefault("channel_id", ""), p.getOrDefault("dateplay", ""));
            case "article/replay":
                return replay(p.getOrDefault("id", ""));
            case "article/view": {
                String id = p.getOrDefault("id", "");
                int n = views.merge(id, 1, Integer::sum);
                return ok(new JSONObject().put("id", id).put("views", n));
            }
            default:
                return null;
        }
    }

    private static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("status", 200).put("msg", "").put("result", result);
    }

    private static JSONObject error(int status, String msg) throws JSONException {
        return new JSONObject().put("status", status).put("msg", msg);
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ---- categories and channels ----

    private JSONObject category(String type) throws JSONException {
        JSONArray data = new JSONArray();
        if (type.equals("live") || type.equals("radio")) {
            JSONArray groups = catalogue.getJSONArray("groups");
            for (int g = 0; g < groups.length(); g++) {
                JSONObject group = groups.getJSONObject(g);
                if (!group.getString("type").equals(type)) continue;
                JSONArray list = new JSONArray(), chs = group.getJSONArray("channels");
                for (int c = 0; c < chs.length(); c++) {
                    JSONObject ch = chs.getJSONObject(c);
                    list.put(new JSONObject().put("id", ch.getString("id")).put("name", ch.getString("name"))
                            .put("image", ch.getString("image")).put("thumb", ch.getString("thumb"))
                            .put("link", ch.getString("link")));
                }
                data.put(new JSONObject().put("id", group.getString("id")).put("name", group.getString("name")).put("channel", list));
            }
        } else if (type.equals("news") || type.equals("video")) {
            for (JSONObject cat : categories.values()) {
                if (cat.getString("type").equals(type)) data.put(categoryJson(cat));
            }
        } else {
            return error(404, "Unknown category type");
        }
        return ok(new JSONObject().put("data", data));
    }

    private static JSONObject categoryJson(JSONObject c) throws JSONException {
        return new JSONObject().put("id", c.getInt("id")).put("style", c.getInt("style")).put("info", c.optString("info"))
                .put("type", c.getString("type")).put("name", c.getString("name")).put("image", c.optString("image"))
                .put("url", c.optString("url")).put("alias", c.optString("alias")).put("channel", "")
                .put("webview", c.optString("webview")).put("banner", c.optString("banner")).put("is_live", false);
    }

    // ---- articles ----

    private List<JSONObject> newestFirst() {
        List<JSONObject> list = new ArrayList<>(articles.values());
        list.sort(Comparator.comparing((JSONObject a) -> a.optString("publishDate")).reversed());
        return list;
    }

    private JSONArray page(List<JSONObject> list, int page) throws JSONException {
        JSONArray out = new JSONArray();
        int from = Math.max(0, (page - 1) * pageSize);
        for (int n = from; n < Math.min(list.size(), from + pageSize); n++) out.put(article(list.get(n)));
        return out;
    }

    private JSONObject article(JSONObject a) throws JSONException {
        String id = a.getString("id");
        JSONObject cat = categories.get(a.getInt("category_id"));
        String catId = String.valueOf(cat.getInt("id"));
        return new JSONObject().put("id", id).put("category_id", catId)
                .put("title", a.getString("title")).put("sapo", a.optString("sapo"))
                .put("image", a.optString("image", HOST + "/img/article-" + id + ".png"))
                .put("gallery", "").put("webview", "")
                .put("category", new JSONObject().put("id", catId).put("name", cat.getString("name")).put("parent_id", "0"))
                .put("publishDate", a.getString("publishDate"))
                .put("views", String.valueOf(views.getOrDefault(id, 0)))
                .put("fulltext", "<p>" + html(a.optString("sapo")) + "</p>").put("comment", "0")
                .put("file", a.optString("file")).put("type", a.getString("type")).put("icon_type", a.getString("type"))
                .put("url", HOST + "/article/" + id + ".html")
                .put("youtube_url", a.has("watch") ? HOST + "/watch?v=" + a.getString("watch") : "")
                .put("timeago", timeAgo(a.getString("publishDate")))
                .put("content_type", cat.getString("type")).put("card_type", "default").put("relates", "");
    }

    private static String timeAgo(String publishDate) {
        long minutes = Duration.between(LocalDateTime.parse(publishDate, DATE_TIME), LocalDateTime.now()).toMinutes();
        if (minutes < 60) return Math.max(minutes, 0) + " minutes ago";
        if (minutes < 24 * 60) return minutes / 60 + " hours ago";
        return minutes / (24 * 60) + " days ago";
    }

    // ---- schedules and replays ----

    private JSONObject schedule(String channelId, String dateplay) throws JSONException {
        JSONObject ch = channels.get(channelId);
        if (ch == null) return error(404, "Unknown channel");
        LocalDate date;
        try {
            date = LocalDate.parse(dateplay);
        } catch (RuntimeException e) {
            return error(404, "Invalid date");
        }
        JSONArray out = new JSONArray(), programme = ch.optJSONArray("programme");
        int now = LocalTime.now().toSecondOfDay() / 60;
        boolean today = date.equals(LocalDate.now());
        for (int n = 0; programme != null && n < programme.length(); n++) {
            JSONObject slot = programme.getJSONObject(n);
            String id = channelId + "-" + date.format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + n;
            int start = minutes(slot.getString("start"), false), end = minutes(slot.getString("end"), true);
            boolean live = today && start <= now && now < end;
            boolean replay = slot.has("replay") && hasEnded(date, end);
            out.put(new JSONObject().put("item_id", id).put("sync", replay ? 1 : 0)
                    .put("code", slot.getString("start")).put("frame", slot.getString("end"))
                    .put("program", slot.getString("program")).put("description", slot.optString("description"))
                    .put("live", live).put("playback", replay)
                    .put("api_url", replay ? HOST + "/api/article/replay?id=" + id : "")
                    .put("live_url", live ? ch.getString("link") : ""));
        }
        return ok(new JSONObject().put("schedule", out));
    }

    /** Minutes since midnight of "HH:mm"; an end of "00:00" means midnight at the end of the day. */
    private static int minutes(String hhmm, boolean end) {
        int m = LocalTime.parse(hhmm).toSecondOfDay() / 60;
        return end && m == 0 ? 24 * 60 : m;
    }

    private static boolean hasEnded(LocalDate date, int end) {
        LocalDate today = LocalDate.now();
        return date.isBefore(today) || (date.equals(today) && end <= LocalTime.now().toSecondOfDay() / 60);
    }

    /** The replay answer for an item id "channel-yyyyMMdd-index" made by schedule(). */
    private JSONObject replay(String id) throws JSONException {
        String[] part = id.split("-");
        try {
            JSONObject ch = channels.get(part[0]);
            JSONObject slot = ch.getJSONArray("programme").getJSONObject(Integer.parseInt(part[2]));
            LocalDate date = LocalDate.parse(part[1], DateTimeFormatter.BASIC_ISO_DATE);
            if (part.length == 3 && slot.has("replay") && hasEnded(date, minutes(slot.getString("end"), true))) {
                return new JSONObject().put("errCode", 1).put("url", slot.getString("replay"));
            }
        } catch (RuntimeException | JSONException e) {
            // falls through to "no replay"
        }
        return new JSONObject().put("errCode", 0).put("errMsg", "No replay for this programme");
    }

    // ---- pages and files ----

    private String watchPage(String v) throws JSONException {
        JSONObject video = catalogue.getJSONObject("watch").optJSONObject(v);
        if (video == null) return null;
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(html(video.getString("title"))).append("</title></head>\n<body><h1>")
                .append(html(video.getString("title"))).append("</h1>\n<ul>\n");
        JSONObject streams = video.getJSONObject("streams");
        for (Iterator<String> it = streams.keys(); it.hasNext(); ) {
            String itag = it.next();
            page.append("<li><a data-itag=\"").append(itag).append("\" href=\"").append(html(streams.getString(itag)))
                    .append("\">itag ").append(itag).append("</a></li>\n");
        }
        return page.append("</ul>\n</body></html>\n").toString();
    }

    private void file(HttpExchange ex, String dir, String name, String ext) throws Exception {
        if (dir.equals("img") && ext.equals("png")) {
            send(ex, 200, "image/png", png(name));
        } else if (dir.equals("media") && ext.equals("wav")) {
            send(ex, 200, "audio/wav", wav(name));
        } else if (dir.equals("media") && ext.equals("srt")) {
            send(ex, 200, "application/x-subrip; charset=utf-8", "1\n00:00:00,000 --> 00:00:01,000\n" + name
                    + ": first line\n\n2\n00:00:01,000 --> 00:00:02,000\n" + name + ": second line\n");
        } else if (dir.equals("article") && ext.equals("html") && articles.containsKey(name)) {
            JSONObject a = articles.get(name);
            String title = html(a.getString("title"));
            send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head>\n<body><h1>" + title + "</h1>\n<p>" + html(a.optString("sapo")) + "</p>\n</body></html>\n");
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    /** A 320x180 PNG of one colour derived from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[320 * 180];
        Arrays.fill(pixels, Color.HSBtoRGB(((name.hashCode() * 0x9E3779B1) >>> 16) / 65536f, 0.6f, 0.85f));
        img.setRGB(0, 0, 320, 180, pixels, 0, 320);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A 2 s, 8 kHz, mono, 16-bit PCM WAV tone whose pitch is derived from the name. */
    private static byte[] wav(String name) {
        int rate = 8000, samples = rate * 2;
        double freq = 300 + Math.floorMod(name.hashCode(), 500);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + samples * 2).put(ascii("WAVE"))
                .put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put(ascii("data")).putInt(samples * 2);
        for (int t = 0; t < samples; t++) b.putShort((short) (Math.sin(2 * Math.PI * freq * t / rate) * 8000));
        return b.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
