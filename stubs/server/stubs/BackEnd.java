/*
 * Stand-in for the app's back end and the pages it reads: config.php, the media list, reports,
 * contact and notification feedback, and the pages and streams its channels, schedule, horoscope
 * and update notice point at, over http and https. Every answer comes from stubs/data:
 * config.json, medialist.json, server.json, icy.json, update.json (absent: no update notice),
 * yayin_api/C.json and www/HOST/PATH for everything else. Every request with form fields is
 * recorded (StubServers.posts).
 */
package stubs;

import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BackEnd implements HttpHandler
{
    static final ObjectMapper JSON = new ObjectMapper();
    // The media list goes out as ASCII JSON (\\u escapes), so the app's default charset cannot spoil it
    private static final ObjectMapper ASCII_JSON = JsonMapper.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();

    private final Map<Long, String> deviceHashes = new ConcurrentHashMap<>();
    private long lastDeviceNo = 0;

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            String url = (exchange instanceof HttpsExchange ? "https://" : "http://") + host + uri;
            Map<String, String> fields = formFields(exchange);
            if (!fields.isEmpty())
            {
                StubServers.recordPost(url, fields);
            }
            else
            {
                StubServers.log(exchange.getRequestMethod() + " " + url);
            }

            JsonNode config = json("config.json");
            JsonNode icy = json("icy.json");
            if (path.equals("/api/config.php"))
            {
                answer(exchange, "config.json", configAnswer(config, fields));
            }
            else if (sameAddress(url, config.path("mediaServerUrl").asText()))
            {
                answer(exchange, "medialist.json", mediaListAnswer(fields));
            }
            else if (host.equals("raw.githubusercontent.com"))
            {
                // Any path on this host answers with update.json, or 404 when that file is absent,
                // unlike raw.githubusercontent.com itself, which serves the file its path names.
                answer(exchange, "update.json", StubServers.data("update.json"));
            }
            else if (path.endsWith("/yayin_api.php"))
            {
                String channel = query(uri, "c");
                answer(exchange, ".json", channel.matches("\\d+") ? StubServers.data("yayin_api/" + channel + ".json") : null);
            }
            else if (path.equals(icy.path("path").asText()))
            {
                icyStream(exchange, icy);
            }
            else
            {
                answer(exchange, path, StubServers.data("www/" + host + path));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (exchange.getResponseCode() == -1)
            {
                exchange.sendResponseHeaders(500, -1);
            }
        }
        finally
        {
            exchange.close();
        }
    }

    // Numbers a new device and keeps its hash; a known number with its hash stays as it is.
    private synchronized byte[] configAnswer(JsonNode config, Map<String, String> fields) throws IOException
    {
        if (!config.isObject())
        {
            return new byte[0];
        }
        long deviceNo = parseLong(fields.get("DeviceNo"));
        String deviceHash = fields.getOrDefault("DeviceHash", "");
        String knownHash = deviceHashes.get(deviceNo);
        if (deviceNo <= 0 || deviceHash.isEmpty() || (knownHash != null && !knownHash.equals(deviceHash)))
        {
            do
            {
                deviceNo = ++lastDeviceNo;
            }
            while (deviceHashes.containsKey(deviceNo));
            deviceHash = UUID.randomUUID().toString().replace("-", "");
        }
        deviceHashes.put(deviceNo, deviceHash);
        ObjectNode answer = ((ObjectNode) config).deepCopy();
        answer.put("deviceNo", deviceNo);
        answer.put("deviceHash", deviceHash);
        return JSON.writeValueAsBytes(answer);
    }

    // "pass" when the client's list is current, else Base64(XOR(Base64(list), logKey)).
    private byte[] mediaListAnswer(Map<String, String> fields) throws IOException
    {
        JsonNode server = json("server.json");
        if (server.path("listVersion").asText().equals(fields.get("ListVersion"))
                && parseLong(fields.get("UpdateTime")) >= StubServers.dataTime("medialist.json"))
        {
            return "pass".getBytes(StandardCharsets.UTF_8);
        }
        return encode(ASCII_JSON.writeValueAsString(json("medialist.json")),
                server.path("logKey").asText()).getBytes(StandardCharsets.UTF_8);
    }

    // A missing or empty data file reads as a missing node
    static JsonNode json(String name) throws IOException
    {
        byte[] data = StubServers.data(name);
        return data == null || data.length == 0 ? MissingNode.getInstance() : JSON.readTree(data);
    }

    static String encode(String list, String key)
    {
        byte[] bytes = Base64.getEncoder().encode(list.getBytes(StandardCharsets.UTF_8));
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) (bytes[i] ^ keyBytes[i % keyBytes.length]);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    // An endless radio is not needed: a few metaint blocks of silence, each followed by the title.
    private void icyStream(HttpExchange exchange, JsonNode icy) throws IOException
    {
        int metaint = icy.path("metaint").asInt(8192);
        int blocks = icy.path("blocks").asInt(4);
        boolean withMeta = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        byte[] title = ("StreamTitle='" + icy.path("title").asText() + "';").getBytes(StandardCharsets.UTF_8);
        byte[] meta = new byte[1 + (title.length + 15) / 16 * 16];
        meta[0] = (byte) ((meta.length - 1) / 16);
        System.arraycopy(title, 0, meta, 1, title.length);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", icy.path("name").asText());
        if (withMeta)
        {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(metaint));
        }
        // The body length is sent up front, so the stream ends after the last block, while a live
        // ICY station sends no length and keeps streaming.
        exchange.sendResponseHeaders(200, (long) blocks * (metaint + (withMeta ? meta.length : 0)));
        OutputStream out = exchange.getResponseBody();
        for (int i = 0; i < blocks; i++)
        {
            // Each block is plain zero bytes under the audio/mpeg type, where a real station sends
            // encoded audio frames.
            out.write(new byte[metaint]);
            if (withMeta)
            {
                out.write(meta);
            }
        }
        out.close();
    }

    // No data: 404 with an empty body.
    private static void answer(HttpExchange exchange, String name, byte[] body) throws IOException
    {
        if (body == null)
        {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".json"))
        {
            return "application/json; charset=utf-8";
        }
        if (name.endsWith(".m3u8"))
        {
            return "application/vnd.apple.mpegurl";
        }
        if (name.endsWith(".png"))
        {
            return "image/png";
        }
        return "text/html; charset=utf-8";
    }

    // The app posts multipart/form-data (OkHttp's MultipartBody.FORM).
    private static Map<String, String> formFields(HttpExchange exchange) throws IOException
    {
        Map<String, String> fields = new LinkedHashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(type));
        if (type != null && type.startsWith("multipart/") && boundary.find())
        {
            for (String part : body.split(Pattern.quote("--" + boundary.group(1))))
            {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"(.*?)\"").matcher(part);
                if (split >= 0 && name.find() && name.start() < split && part.endsWith("\r\n"))
                {
                    fields.put(name.group(1), part.substring(split + 4, part.length() - 2));
                }
            }
        }
        return fields;
    }

    private static boolean sameAddress(String url, String address)
    {
        URI a = URI.create(url);
        URI b = URI.create(address);
        return b.getHost() != null && b.getHost().equalsIgnoreCase(a.getHost()) && b.getPath().equals(a.getPath());
    }

    private static String query(URI uri, String name)
    {
        for (String pair : String.valueOf(uri.getQuery()).split("&"))
        {
            if (pair.startsWith(name + "="))
            {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static long parseLong(String value)
    {
        try
        {
            return Long.parseLong(value);
        }
        catch (Exception e)
        {
            return 0;
        }
    }
}
