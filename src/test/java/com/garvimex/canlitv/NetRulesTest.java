/*
 * These Robolectric tests cover the link-extraction, stream-title and HTTP helpers of the media
 * launcher on their own, without any activity. SourceParser is fed literal page text, and
 * StreamFetcher reads addresses served by the stub servers that setUp starts. HttpClient requests
 * go to a local JDK HttpServer that records each request's headers, as well as to a stub endpoint
 * that records posted forms.
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.servers;
import static org.junit.Assert.*;

import app.media.launch.HttpClient;
import app.media.launch.SourceParser;
import app.media.launch.StreamFetcher;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {
    /**
     * Stream address served by the stubs; its behavior is reconfigured through "icy.json" later in
     * the title test.
     */
    private static final String RADIO = "http://backend.example/radio/live";

    @Before
    public void setUp() throws Exception {
        servers();
    }

    @Test
    public void sourceParserGraphLinks() throws Exception {
        SourceParser parser = new SourceParser();
        // The same link appears escaped inside JSON and again in an href; it is counted once, so
        // three occurrences give two links, in order of first appearance.
        String page = "{\"a\":\"http:\\/\\/h.example\\/x.m3u8?t=1\"} <a href='http://h.example/x.m3u8?t=1'>"
                + " <a href=\"https://h.example/y.m3u8\">";
        JSONArray links = new JSONArray(parser.extractGraphLinks(page));
        assertEquals(2, links.length());
        assertEquals("http://h.example/x.m3u8?t=1", links.getString(0));
        assertEquals("https://h.example/y.m3u8", links.getString(1));
        // A page with only an .mp4 link gives "notfound"; both the literal input "error" and null
        // give "error".
        assertEquals("notfound", parser.extractGraphLinks("<a href=\"http://h.example/v.mp4\">"));
        assertEquals("error", parser.extractGraphLinks("error"));
        assertEquals("error", parser.extractGraphLinks(null));
    }

    @Test
    public void sourceParserPatternAndLinkIndex() {
        SourceParser parser = new SourceParser();
        String page = "src=\"a\" src=\"b\" src=\"c\"";
        String pattern = "src=\"(.*?)\"";
        // linkIndex is zero-based: empty gives the first capture and "last" the last. "1" gives
        // "b", and "3" is past the three matches, so it falls back to the first.
        assertEquals("a", parser.extractByPattern(page, pattern, ""));
        assertEquals("c", parser.extractByPattern(page, pattern, "last"));
        assertEquals("b", parser.extractByPattern(page, pattern, "1"));
        assertEquals("a", parser.extractByPattern(page, pattern, "3"));
        // A pattern without a group returns the whole match. No match gives "notfound", an invalid
        // regex gives "error", and a page of "error" also gives "error".
        assertEquals("src=\"b\"", parser.extractByPattern(page, "src=\"b\"", ""));
        assertEquals("notfound", parser.extractByPattern(page, "href=\"(.*?)\"", ""));
        assertEquals("error", parser.extractByPattern(page, "src=(", ""));
        assertEquals("error", parser.extractByPattern("error", pattern, ""));
    }

    @Test
    public void streamFetcherTitleNoMetadataAndFailure() throws Exception {
        StreamFetcher radio = new StreamFetcher(RADIO);
        radio.fetch();
        byte[] utf8 = "Stand-in Sanatçı - Şarkı Adı".getBytes(StandardCharsets.UTF_8);
        // The expected title is the UTF-8 bytes decoded as ISO-8859-1, so getTitle returns the
        // metadata bytes read as Latin-1 and does not decode them as UTF-8.
        assertEquals(new String(utf8, StandardCharsets.ISO_8859_1), radio.getTitle());

        StreamFetcher page = new StreamFetcher("http://backend.example/hls/live.m3u8");
        page.fetch();
        // An HLS playlist address carries no stream title, so the title stays empty.
        assertEquals("", page.getTitle());

        // The stub's radio path is reconfigured so the stream lacks its metadata block. The next
        // fetch must throw and also clear the title that the earlier fetch set.
        StubServers.setData("icy.json", "{\"path\":\"/radio/live\",\"metaint\":8192,\"blocks\":0,\"title\":\"x\"}");
        try {
            radio.fetch();
            fail("stream without its metadata block must throw");
        } catch (IOException expected) {
            assertEquals("", radio.getTitle());
        }
    }

    @Test
    public void httpClientHeadersUserAgentAndFormBody() throws Exception {
        List<Headers> seen = new ArrayList<>();
        // Binding to port 0 on loopback picks a free port. The handler records each request's
        // headers and answers with a fixed two-byte "ok".
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestHeaders());
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/h";
            HttpClient client = new HttpClient();
            // The headers argument is JSON. Referer is sent, the number 5 arrives as text "5", and
            // Range is dropped. A "user-agent" key inside the JSON loses to the explicit
            // user-agent argument, which is sent as the only User-Agent value.
            assertEquals("ok", client.sendRequest(url, null,
                    "{\"Referer\":\"http://backend.example/\",\"Range\":\"bytes=0-\",\"user-agent\":\"Other\",\"X-Num\":5}", "StandIn/1.0"));
            Headers first = seen.get(0);
            assertEquals("http://backend.example/", first.getFirst("Referer"));
            assertEquals("5", first.getFirst("X-Num"));
            assertEquals(List.of("StandIn/1.0"), first.get("User-Agent"));
            assertNull(first.getFirst("Range"));
            assertNull(first.getFirst("Cache-Control"));
            // With empty headers and user agent, the client adds "Cache-Control: no-cache" and a
            // default User-Agent of its own.
            client.sendRequest(url, null, "", "");
            assertEquals("no-cache", seen.get(1).getFirst("Cache-Control"));
            assertFalse(seen.get(1).getFirst("User-Agent").startsWith("StandIn"));
        } finally {
            server.stop(0);
        }

        // LinkedHashMap keeps the field order, so the recorded post can be compared with the map
        // directly. Non-ASCII values must survive the form encoding.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("Name", "Ömer Şen");
        form.put("Message", "iyi yayınlar");
        assertEquals("ok\n", new HttpClient().sendRequest("http://backend.example/canlitv/contact.php?app=t", form, null, null));
        assertEquals(List.of(form), StubServers.posts("contact.php?app=t"));
        // An unresolvable host yields the string "error" instead of an exception.
        assertEquals("error", new HttpClient().sendRequest("http://nohost.invalid/", null, null, null));
    }
}
