/*
 * Stand-in for the app's socket.io server at https://<app_host>:8080 (socket.io protocol of
 * socket.io-client 1.0.0, served by netty-socketio): records the deviceRegister, event and
 * responseIP2Location messages devices send, and sends getIP2Location, setSettings,
 * showNotification and shutdown when asked: StubServers.send(event, data) for tests, and for the
 * operator http://127.0.0.1:8081/send?event=EVENT[&data=JSON] (data defaults to
 * stubs/data/socket/EVENT.json) and http://127.0.0.1:8081/log (everything recorded).
 */
package stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Constructing it starts two listeners at once: socket.io over TLS from the given PKCS12 key,
 * which records each of three device event names as re-serialised JSON through StubServers, and a
 * plain control HttpServer on 8081. send turns null data into the socket/EVENT.json file when one
 * exists and empty data into a broadcast with no argument. It returns the client count at that
 * moment, not a count of confirmed deliveries.
 */
final class SocketServer
{
    private final SocketIOServer server;

    SocketServer(File keyFile) throws IOException
    {
        Configuration configuration = new Configuration();
        configuration.setHostname(StubServers.HOST);
        configuration.setPort(8080);
        // TLS with the https stand-in's key
        configuration.setKeyStore(new FileInputStream(keyFile));
        configuration.setKeyStoreFormat("PKCS12");
        configuration.setKeyStorePassword(StubServers.PASSWORD);
        configuration.setSSLProtocol("TLS");
        configuration.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(configuration);
        server.addConnectListener(client -> StubServers.log("socket.io device connected " + client.getSessionId()));
        server.addDisconnectListener(client -> StubServers.log("socket.io device disconnected " + client.getSessionId()));
        for (String event : new String[] {"deviceRegister", "event", "responseIP2Location"})
        {
            server.addEventListener(event, Object.class, (client, data, ack) ->
                    StubServers.recordSocketMessage(event, BackEnd.JSON.writeValueAsString(data)));
        }
        server.start();

        HttpServer control = HttpServer.create(new InetSocketAddress(StubServers.HOST, 8081), 0);
        control.createContext("/send", exchange -> {
            Map<String, String> query = query(exchange);
            try
            {
                reply(exchange, "sent " + query.get("event") + " to " + send(query.get("event"), query.get("data")) + " device(s)\n");
            }
            catch (RuntimeException e)
            {
                reply(exchange, "not sent: " + e + "\n");
            }
        });
        control.createContext("/log", exchange -> {
            Map<String, Object> log = new LinkedHashMap<>();
            log.put("posts", StubServers.allPosts());
            log.put("socketMessages", StubServers.allSocketMessages());
            reply(exchange, BackEnd.JSON.writerWithDefaultPrettyPrinter().writeValueAsString(log) + "\n");
        });
        control.start();
    }

    int send(String event, String data)
    {
        try
        {
            if (data == null && StubServers.data("socket/" + event + ".json") != null)
            {
                data = new String(StubServers.data("socket/" + event + ".json"), StandardCharsets.UTF_8);
            }
            if (data == null || data.isEmpty())
            {
                server.getBroadcastOperations().sendEvent(event);
            }
            else
            {
                server.getBroadcastOperations().sendEvent(event, BackEnd.JSON.readValue(data, Object.class));
            }
            StubServers.log("socket.io sent " + event + " " + (data == null ? "" : data));
            return connectedDevices();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("data is not JSON: " + data, e);
        }
    }

    int connectedDevices()
    {
        return server.getAllClients().size();
    }

    private static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&"))
        {
            int split = pair.indexOf('=');
            if (split > 0)
            {
                query.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException
    {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
