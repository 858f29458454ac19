/*
 * Local stand-in for the app's update server (www.updates.example) and Baidu's translate API
 * (api.fanyi.baidu.com), which can't be had here. The app reaches it through the JVM's
 * standard http.proxyHost/http.proxyPort (OkHttp honours them); requests then come as absolute URLs
 * such as http://www.updates.example/update/check_update.php?..., so routing is on the path alone.
 * Packages folder: <versionCode>-<versionName>.apk (full), <fromCode>-<toCode>.patch (patch);
 * check_update.php names the newest one, served from /update/files/<name> (Range: bytes=K- too);
 * author_info.php gives the welcome text.
 * Translate checks appid and sign = md5(appid+q+salt+key); no machine translation is rebuilt:
 * each line's "dst" is "[" + to + "] " + line.
 * Run: java app.server.StandInServer port packagesDir level changelogFile welcomeFile appid key
 */
package app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;

public class StandInServer {
    final int port, level;
    final File dir;
    final String changelog, welcome, appid, key;
    HttpServer server;

    public StandInServer(int port, File dir, int level, String changelog, String welcome, String appid, String key) {
        this.port = port; this.dir = dir; this.level = level; this.changelog = changelog;
        this.welcome = welcome; this.appid = appid; this.key = key;
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try { handle(ex); } catch (Exception e) { send(ex, 400, "text/plain", e.toString()); }
            ex.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        // Only the URL query is parsed, so a request that sends its fields as a POST form body
        // finds none of them here, unlike Baidu's API, which accepts both GET and POST.
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            q.put(dec(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dec(p.substring(i + 1)));
        }
        if (path.equals("/update/check_update.php")) checkUpdate(ex, Long.parseLong(q.get("version_code")));
        else if (path.startsWith("/update/files/")) file(ex, path.substring(14));
        else if (path.equals("/update/author_info.php")) send(ex, 200, "text/plain", welcome);
        else if (path.equals("/api/trans/vip/translate")) translate(ex, q);
        else send(ex, 404, "text/plain", "not found");
    }

    void checkUpdate(HttpExchange ex, long have) throws Exception {
        long best = -1;
        String name = null, version = null;
        for (String f : names()) {
            Matcher m = Pattern.compile("(\\d+)-(.+)\\.apk").matcher(f);
            if (m.matches() && Long.parseLong(m.group(1)) > best) {
                best = Long.parseLong(m.group(1)); name = f; version = m.group(2);
            }
        }
        if (best <= have) { send(ex, 200, "application/json", "{\"is_require\":0}"); return; }
        String patch = have + "-" + best + ".patch";
        send(ex, 200, "application/json", "{\"version_code\":" + best + ",\"version_name\":" + js(version)
                + ",\"download_url\":" + js(url(name)) + ",\"patch_url\":" + js(names().contains(patch) ? url(patch) : "")
                + ",\"update_log\":" + js(changelog) + ",\"is_require\":" + level + "}");
    }

    List<String> names() {
        String[] l = dir.list();
        return l == null ? List.of() : Arrays.asList(l);
    }

    static String url(String name) throws Exception {
        return new URI("http", "www.updates.example", "/update/files/" + name, null).toASCIIString();
    }

    void file(HttpExchange ex, String name) throws IOException {
        if (!names().contains(name)) { send(ex, 404, "text/plain", "not found"); return; }
        Path f = new File(dir, name).toPath();
        long len = Files.size(f), from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range.trim());
        if (m.matches()) {
            from = Long.parseLong(m.group(1));
            if (from >= len) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(m.matches() ? 206 : 200, len - from == 0 ? -1 : len - from);
        try (InputStream in = Files.newInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            in.transferTo(out);
        }
    }

    void translate(HttpExchange ex, Map<String, String> q) throws Exception {
        String text = q.getOrDefault("q", ""), to = q.getOrDefault("to", "");
        byte[] md5 = MessageDigest.getInstance("MD5").digest((q.get("appid") + text + q.get("salt") + key)
                .getBytes(StandardCharsets.UTF_8));
        String sign = String.format("%032x", new java.math.BigInteger(1, md5));
        if (!appid.equals(q.get("appid")) || !sign.equals(q.get("sign"))) {
            send(ex, 200, "application/json", "{\"error_code\":\"54001\",\"error_msg\":\"Invalid Sign\"}");
            return;
        }
        StringJoiner res = new StringJoiner(",", "[", "]");
        for (String line : text.split("\n")) {
            res.add("{\"src\":" + js(line) + ",\"dst\":" + js("[" + to + "] " + line) + "}");
        }
        // "from" only echoes the request, where Baidu reports the language it detected when asked
        // with from=auto; "dst" ignores the source language entirely.
        send(ex, 200, "application/json", "{\"from\":" + js(q.getOrDefault("from", "")) + ",\"to\":" + js(to)
                + ",\"trans_result\":" + res + "}");
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static String js(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    public static void main(String[] a) throws Exception {
        StandInServer s = new StandInServer(Integer.parseInt(a[0]), new File(a[1]), Integer.parseInt(a[2]),
                Files.readString(Path.of(a[3])), Files.readString(Path.of(a[4])), a[5], a[6]);
        System.out.println("listening on 127.0.0.1:" + s.start());
    }
}
