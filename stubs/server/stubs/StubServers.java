/*
 * Stand-in for every server the app calls (its back end, socket.io, the horoscope pages and the
 * update notice): one entry point that starts them on 127.0.0.1 and the accessors tests read.
 * Ports: 80 (http), 443 (https), 8080 (socket.io over TLS), 8081 (operator control). Answers come
 * from the files in stubs/data (system property stubs.data); the run sends the app's host names here
 * with -Djdk.net.hosts.file=stubs/data/hosts and trusts the https certificate made at start with
 * -Djavax.net.ssl.trustStore=target/stubs/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers
{
    static final String HOST = "127.0.0.1";
    static final String PASSWORD = "changeit";

    private static boolean started;
    private static SocketServer socketServer;
    private static final List<Map.Entry<String, Map<String, String>>> posts = new CopyOnWriteArrayList<>();
    private static final List<Map.Entry<String, String>> socketMessages = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> overrides = new ConcurrentHashMap<>();
    private static final Map<String, Long> overrideTimes = new ConcurrentHashMap<>();

    private StubServers()
    {
    }

    /** Starts every stand-in once per JVM (later calls, from any class loader, do nothing). */
    public static synchronized void start()
    {
        if (home() != StubServers.class)
        {
            remote("start");
            return;
        }
        if (started)
        {
            return;
        }
        HttpServer http = null;
        HttpsServer https = null;
        try
        {
            BackEnd backEnd = new BackEnd();
            http = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
            http.createContext("/", backEnd);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();

            https = HttpsServer.create(new InetSocketAddress(HOST, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
            https.createContext("/", backEnd);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();

            socketServer = new SocketServer(serverKeyFile());
            started = true;
            log("stand-in servers on " + HOST + ": http 80, https 443, socket.io 8080, control 8081; data " + dataDir());
        }
        catch (Exception e)
        {
            if (http != null)
            {
                http.stop(0);
            }
            if (https != null)
            {
                https.stop(0);
            }
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    /** For the operator: starts the stand-ins and waits. */
    public static void main(String[] args) throws InterruptedException
    {
        start();
        Thread.currentThread().join();
    }

    /** Form fields of every request whose URL (scheme://host/path?query) contains urlPart, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> posts(String urlPart)
    {
        if (home() != StubServers.class)
        {
            return (List<Map<String, String>>) remote("posts", urlPart);
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> post : posts)
        {
            if (post.getKey().contains(urlPart))
            {
                result.add(post.getValue());
            }
        }
        return result;
    }

    /** JSON data of every socket.io message the devices sent under this event name, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<String> socketMessages(String event)
    {
        if (home() != StubServers.class)
        {
            return (List<String>) remote("socketMessages", event);
        }
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, String> message : socketMessages)
        {
            if (message.getKey().equals(event))
            {
                result.add(message.getValue());
            }
        }
        return result;
    }

    /**
     * Sends a socket.io event to every connected device. data is JSON (an object arrives as a
     * JSONObject) or null: then data file socket/EVENT.json if there is one, else no argument.
     * Returns the number of devices it went to.
     */
    public static int send(String event, String data)
    {
        if (home() != StubServers.class)
        {
            return (Integer) remote("send", event, data);
        }
        start();
        return socketServer.send(event, data);
    }

    /** Number of devices connected to socket.io. */
    public static int connectedDevices()
    {
        if (home() != StubServers.class)
        {
            return (Integer) remote("connectedDevices");
        }
        start();
        return socketServer.connectedDevices();
    }

    /** Replaces data file name (a path under stubs/data) until reset(); null removes the replacement. */
    public static void setData(String name, String content)
    {
        if (home() != StubServers.class)
        {
            remote("setData", name, content);
            return;
        }
        if (content == null)
        {
            overrides.remove(name);
        }
        else
        {
            overrides.put(name, content.getBytes(StandardCharsets.UTF_8));
            overrideTimes.put(name, System.currentTimeMillis() / 1000);
        }
    }

    /** Forgets the recorded requests and messages and the replaced data files. */
    public static void reset()
    {
        if (home() != StubServers.class)
        {
            remote("reset");
            return;
        }
        posts.clear();
        socketMessages.clear();
        overrides.clear();
        overrideTimes.clear();
    }

    static void recordPost(String url, Map<String, String> fields)
    {
        posts.add(new AbstractMap.SimpleImmutableEntry<>(url, fields));
        log("posted " + url + " " + fields);
    }

    static void recordSocketMessage(String event, String data)
    {
        socketMessages.add(new AbstractMap.SimpleImmutableEntry<>(event, data));
        log("socket.io " + event + " " + data);
    }

    static List<Map.Entry<String, Map<String, String>>> allPosts()
    {
        return posts;
    }

    static List<Map.Entry<String, String>> allSocketMessages()
    {
        return socketMessages;
    }

    /** The data file's bytes (or its replacement), null when there is none. */
    static byte[] data(String name) throws java.io.IOException
    {
        if (overrides.containsKey(name))
        {
            return overrides.get(name);
        }
        File file = new File(dataDir(), name);
        if (name.contains("..") || !file.isFile())
        {
            return null;
        }
        return Files.readAllBytes(file.toPath());
    }

    /** When the data file last changed, in seconds. */
    static long dataTime(String name)
    {
        Long time = overrideTimes.get(name);
        if (overrides.containsKey(name) && time != null)
        {
            return time;
        }
        return new File(dataDir(), name).lastModified() / 1000;
    }

    static void log(String message)
    {
        System.out.println("[stubs] " + message);
    }

    private static File dataDir()
    {
        return new File(System.getProperty("stubs.data", "stubs/data"));
    }

    // The https key, made by keytool on first start next to the trust store the run names, with a
    // name (SAN) for every host of the hosts file.
    private static SSLContext serverSslContext() throws Exception
    {
        File trustFile = trustFile();
        File keyFile = serverKeyFile();
        if (!keyFile.isFile() || !trustFile.isFile())
        {
            trustFile.getParentFile().mkdirs();
            keyFile.delete();
            trustFile.delete();
            File certFile = new File(trustFile.getParentFile(), "server.cer");
            StringBuilder names = new StringBuilder("SAN=ip:" + HOST);
            for (String host : hostNames())
            {
                names.append(",dns:").append(host);
            }
            keytool("-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in servers", "-ext", names.toString(), "-storetype", "PKCS12",
                    "-keystore", keyFile.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "stubs", "-keystore", keyFile.getPath(), "-storepass", PASSWORD,
                    "-file", certFile.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stubs", "-file", certFile.getPath(), "-storetype", "PKCS12",
                    "-keystore", trustFile.getPath(), "-storepass", PASSWORD);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile))
        {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static File trustFile()
    {
        return new File(System.getProperty("javax.net.ssl.trustStore", "target/stubs/trust.p12")).getAbsoluteFile();
    }

    static File serverKeyFile()
    {
        return new File(trustFile().getParentFile(), "server.p12");
    }

    private static Set<String> hostNames() throws java.io.IOException
    {
        Set<String> names = new LinkedHashSet<>();
        for (String line : new String(data("hosts"), StandardCharsets.UTF_8).split("\n"))
        {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++)
            {
                names.add(words[i]);
            }
        }
        return names;
    }

    private static void keytool(String... args) throws Exception
    {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0)
        {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }

    // Robolectric loads test classes again in each sandbox; every copy hands its calls to the one
    // the JVM's class path loads, so the servers and what they record exist once.
    private static Class<?> home()
    {
        try
        {
            return Class.forName(StubServers.class.getName(), true, ClassLoader.getSystemClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            return StubServers.class;
        }
    }

    private static Object remote(String name, Object... args)
    {
        try
        {
            for (Method method : home().getMethods())
            {
                if (method.getName().equals(name))
                {
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
