package com.lorvetix.media4ux;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The channel, guide and address rules, on the classes alone. */
public class RulesTest {
    @Test public void sessionKeepsValidChannelsAndFindsThem() throws Exception {
        JSONObject item = new JSONObject("{\"id\":\"x\",\"title\":\"Extra\",\"url\":\"https://a.example/x\",\"live\":true,\"channels\":["
                + "{\"id\":\"c1\",\"title\":\"Café-TV 1\",\"group\":\"News\",\"url\":\"https://a.example/1\"},"
                + "{\"id\":\"c1\",\"title\":\"Copy\",\"url\":\"https://a.example/copy\"},"
                + "{\"id\":\"\",\"title\":\"No id\",\"url\":\"https://a.example/none\"},"
                + "{\"id\":\"c2\",\"title\":\"Bad\",\"url\":\"javascript:alert(1)\"},"
                + "{\"id\":\"c3\",\"title\":\"Sport Plus\",\"group\":\"Sports\",\"url\":\"http://a.example/3\"}]}");
        PlaybackSession session = PlaybackSession.get(PlaybackSession.create(item));
        List<String> ids = new ArrayList<>();
        for (PlaybackSession.Channel channel : session.channels) ids.add(channel.id);
        assertEquals(List.of("x", "c1", "c3"), ids);
        assertFalse(item.has("channels"));
        assertEquals("c3", session.adjacent(-1).id);
        assertEquals("c1", session.adjacent(1).id);
        assertEquals("c1", session.search("CAFE tv", null).get(0).id);
        assertEquals(0, session.search("cafe sport", null).size());
        assertEquals(List.of(session.channels.get(2)), session.search("", "Sports"));
        assertEquals(List.of(session.channels.get(1)), session.search("news", null));
    }

    @Test public void guideDecodesCleanTextAndKeepsPlausibleTimes() throws Exception {
        assertEquals("Café", ProgramGuide.text("Q2Fmw6k="));
        assertEquals("AAEC", ProgramGuide.text("AAEC"));
        assertEquals("Late show", ProgramGuide.text("<b>Late</b> show"));
        assertEquals(300, ProgramGuide.text("x".repeat(400)).length());
        assertEquals(1_700_000_000_000L, ProgramGuide.time("1700000000", "", null));
        assertEquals(1_700_000_000_123L, ProgramGuide.time(1_700_000_000_123L, "", null));
        assertEquals(1_798_099_200_000L, ProgramGuide.time("", "2026-12-24 09:00:00", "Europe/Paris"));
        assertEquals(0, ProgramGuide.time("", "2026-12-24 09:00:00", ""));
        JSONArray listings = new JSONArray("[{\"title\":\"TmV4dA==\",\"start_timestamp\":\"1700001000\",\"stop_timestamp\":\"1700002000\"},"
                + "{\"title\":\"Tm93\",\"start_timestamp\":\"1700000000\",\"stop_timestamp\":\"1700001000\"},"
                + "{\"title\":\"TG9uZw==\",\"start_timestamp\":\"1700000000\",\"stop_timestamp\":\"1700090000\"},"
                + "{\"title\":\"QmFjaw==\",\"start_timestamp\":\"1700002000\",\"stop_timestamp\":\"1700001500\"}]");
        List<ProgramGuide.Program> programs = ProgramGuide.parse(listings, "UTC", true);
        assertEquals(2, programs.size());
        assertEquals("Now: Now\nUp next: Next", ProgramGuide.line(programs, 1_700_000_500_000L));
        assertEquals("Program guide unavailable", ProgramGuide.line(programs, 1_700_002_000_000L));
        JSONArray own = new JSONArray("[{\"title\":\"Own\",\"start\":1700000000000,\"end\":1700001000000}]");
        assertEquals("Now: Own", ProgramGuide.line(ProgramGuide.parse(own, "", false), 1_700_000_500_000L));
    }

    /** Answers "arrived", or redirects to the URL in its query. */
    static void answer(HttpExchange exchange) throws IOException {
        String to = exchange.getRequestURI().getRawQuery();
        if (to != null) exchange.getResponseHeaders().set("Location", to);
        exchange.sendResponseHeaders(to != null ? 302 : 200, to != null ? -1 : 7);
        if (to == null) exchange.getResponseBody().write("arrived".getBytes());
        exchange.close();
    }

    static String chain(String origin, int redirects) {
        String url = origin + "/";
        for (int i = 0; i < redirects; i++) url = origin + "/?" + url;
        return url;
    }

    @Test public void networkFollowsFourSafeRedirects() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/target/stubs.p12"), "stubpass".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, "stubpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", RulesTest::answer);
        https.createContext("/", RulesTest::answer);
        http.start();
        https.start();
        try {
            String plain = "http://localhost:" + http.getAddress().getPort(), secure = "https://localhost:" + https.getAddress().getPort();
            assertEquals("arrived", Network.get(chain(plain, 4)));
            assertEquals("Too many redirects", assertThrows(IOException.class, () -> Network.get(chain(plain, 5))).getMessage());
            assertEquals("arrived", Network.get(plain + "/?" + secure + "/"));
            assertEquals("Unsafe redirect", assertThrows(IOException.class, () -> Network.get(secure + "/?" + plain + "/")).getMessage());
        } finally {
            http.stop(0);
            https.stop(0);
        }
    }
}
