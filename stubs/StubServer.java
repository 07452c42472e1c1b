/*
 * Stand-in for the servers the app calls, which cannot be had here (JDK only). HTTPS on
 * 127.0.0.1:443 for player.example, player.streamhub.example (brand config, update downloads),
 * player.stream.example (streaming API) and site.api.espn.com (scoreboards); plain HTTP on
 * 127.0.0.1:8089 for a guide provider's player_api.php. Every answer is computed from the request
 * and the files under the folder given as its argument (stubs/, after stubs/make.sh).
 * Start: java stubs/StubServer.java stubs
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Both listeners pass each request to one handler, which dispatches on the path. Brand configs,
 * APK downloads and scoreboards are served as files from target/ or data/, and a missing file
 * gives 404. The streaming POST wraps its body in an "ok" reply, but only if a small
 * recursive-descent checker finds exactly one JSON value; otherwise it answers 400. The guide
 * endpoint first checks the credentials in data/provider.properties, then repeats the lines of the
 * .tsv file back to back for 48 hours from UTC midnight, with titles Base64-encoded and times
 * shown in the account's time zone. An exception in handling is sent back as a 500 with the error
 * text.
 */
public class StubServer {
    static Path root;

    public static void main(String[] args) throws Exception {
        root = Path.of(args[0]);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(root.resolve("target/stubs.p12").toFile())) { keys.load(in, "stubpass".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stubpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", StubServer::handle);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        http.createContext("/", StubServer::handle);
        https.start();
        http.start();
        System.out.println("stand-in listening on 127.0.0.1:443 (https) and 127.0.0.1:8089 (http)");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Matcher scoreboard = Pattern.compile("/apis/site/v2/sports/([a-z0-9.-]+)/([a-z0-9.-]+)/scoreboard").matcher(path);
            if (path.equals("/api/config") && query.getOrDefault("brand", "").matches("[A-Za-z0-9_-]+")) {
                file(exchange, root.resolve("target/brands/" + query.get("brand") + ".json"), "application/json");
            } else if (path.matches("/downloads/[A-Za-z0-9._-]+\\.apk")) {
                file(exchange, root.resolve("target" + path), "application/vnd.android.package-archive");
            } else if (path.equals("/api/streaming") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (json(body)) send(exchange, 200, "{\"ok\":true,\"request\":" + body.trim() + "}", "application/json");
                else send(exchange, 400, "{\"error\":\"The request is not JSON\"}", "application/json");
            } else if (scoreboard.matches()) {
                file(exchange, root.resolve("data/scoreboards/" + scoreboard.group(1) + "/" + scoreboard.group(2) + ".json"), "application/json");
            } else if (path.equals("/player_api.php")) {
                guide(exchange, query);
            } else {
                send(exchange, 404, "Not found", "text/plain");
            }
        } catch (Exception error) {
            send(exchange, 500, String.valueOf(error), "text/plain");
        }
    }

    /** Listings for today and tomorrow (UTC) from data/epg/ID.tsv, whose lines "minutes<TAB>title" repeat from midnight. */
    static void guide(HttpExchange exchange, Map<String, String> query) throws IOException {
        Properties account = new Properties();
        try (FileInputStream in = new FileInputStream(root.resolve("data/provider.properties").toFile())) { account.load(in); }
        if (!account.getProperty("username").equals(query.get("username")) || !account.getProperty("password").equals(query.get("password"))) {
            send(exchange, 401, "{\"user_info\":{\"auth\":0}}", "application/json");
            return;
        }
        Path listing = root.resolve("data/epg/" + query.getOrDefault("stream_id", "") + ".tsv");
        if (!"get_simple_data_table".equals(query.get("action")) || !query.getOrDefault("stream_id", "").matches("[0-9]+") || !Files.exists(listing)) {
            send(exchange, 404, "Not found", "text/plain");
            return;
        }
        List<String[]> programmes = new ArrayList<>();
        for (String line : Files.readAllLines(listing)) if (!line.isBlank()) programmes.add(line.split("\t", 2));
        DateTimeFormatter text = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of(account.getProperty("timeZone")));
        Base64.Encoder base64 = Base64.getEncoder();
        long start = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toEpochSecond(), end = start + 2 * 86_400;
        StringBuilder out = new StringBuilder("{\"epg_listings\":[");
        for (int i = 0; start < end; i++) {
            String[] programme = programmes.get(i % programmes.size());
            long stop = start + Long.parseLong(programme[0]) * 60;
            if (i > 0) out.append(',');
            out.append("{\"id\":\"").append(i + 1).append("\",\"title\":\"").append(base64.encodeToString(programme[1].getBytes(StandardCharsets.UTF_8)))
                    .append("\",\"start\":\"").append(text.format(Instant.ofEpochSecond(start))).append("\",\"end\":\"").append(text.format(Instant.ofEpochSecond(stop)))
                    .append("\",\"start_timestamp\":\"").append(start).append("\",\"stop_timestamp\":\"").append(stop).append("\"}");
            start = stop;
        }
        send(exchange, 200, out.append("]}").toString(), "application/json");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static void file(HttpExchange exchange, Path file, String type) throws IOException {
        if (!Files.isRegularFile(file)) { send(exchange, 404, "Not found", "text/plain"); return; }
        send(exchange, 200, Files.readAllBytes(file), type);
    }

    static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), type);
    }

    static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static final Pattern STRING = Pattern.compile("\"(?:[^\"\\\\\\x00-\\x1F]|\\\\(?:[\"\\\\/bfnrt]|u[0-9a-fA-F]{4}))*\"");
    static final Pattern LITERAL = Pattern.compile("true|false|null|-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?");

    /** Whether the text is one JSON value. */
    static boolean json(String text) {
        try { return skip(text, value(text, 0)) == text.length(); } catch (RuntimeException error) { return false; }
    }

    static int skip(String s, int i) { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; return i; }

    static int token(Pattern pattern, String s, int i) {
        Matcher m = pattern.matcher(s).region(i, s.length());
        if (!m.lookingAt()) throw new IllegalArgumentException("Not JSON at " + i);
        return m.end();
    }

    static int value(String s, int i) {
        i = skip(s, i);
        char open = s.charAt(i);
        if (open == '"') return token(STRING, s, i);
        if (open != '{' && open != '[') return token(LITERAL, s, i);
        char close = open == '{' ? '}' : ']';
        i = skip(s, i + 1);
        if (s.charAt(i) == close) return i + 1;
        while (true) {
            if (open == '{') {
                i = skip(s, token(STRING, s, skip(s, i)));
                if (s.charAt(i++) != ':') throw new IllegalArgumentException("Not JSON at " + i);
            }
            i = skip(s, value(s, i));
            char next = s.charAt(i++);
            if (next == close) return i;
            if (next != ',') throw new IllegalArgumentException("Not JSON at " + i);
        }
    }
}
