// Stand-in for the SGI (semantic graph index) server of the 3DEXPERIENCE platform: its health check and the Kafka
// bootstrap servers it was started with, behind an optional CAS session.
package com.dassault_systemes.sgi.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An SGI server on <code>http://127.0.0.1:&lt;port&gt;&lt;contextPath&gt;</code> (JDK HTTP server):
 * <ul>
 * <li><code>GET /api/v1/healthcheck</code>: 200 <code>{"status":"UP"}</code>, open to all; with a <code>ticket</code>
 * (CAS service ticket for this very URL, checked at the CAS server's <code>/p3/serviceValidate</code>), it also opens
 * a session: cookie <code>SGISESSIONID</code> (401 if the ticket is refused);</li>
 * <li><code>GET /api/v1/kafka/urls</code> and <code>/api/v1/kafka/secureurls</code>: the plain and secure Kafka
 * bootstrap servers, JSON arrays of strings; they need the session cookie when a CAS server is set (else a 302 to its
 * login).</li>
 * </ul>
 */
public final class SgiServer implements AutoCloseable
{
    /** The default context path. */
    public static final String DEFAULT_CONTEXT_PATH = "/semanticgraphindex";

    private static final String SESSION_COOKIE = "SGISESSIONID";
    private static final Pattern USER = Pattern.compile("<cas:user>([^<]*)</cas:user>");

    private final HttpServer server;
    private final String contextPath;
    private final String casUrl;
    private final List<String> kafkaServers;
    private final List<String> kafkaSecureServers;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    private SgiServer(HttpServer server, String contextPath, String casUrl, List<String> kafkaServers,
                      List<String> kafkaSecureServers)
    {
        this.server = server;
        this.contextPath = contextPath;
        this.casUrl = casUrl == null || casUrl.isEmpty() ? null
            : casUrl.endsWith("/") ? casUrl.substring(0, casUrl.length() - 1) : casUrl;
        this.kafkaServers = List.copyOf(kafkaServers);
        this.kafkaSecureServers = List.copyOf(kafkaSecureServers);
    }

    /**
     * Starts a server on loopback.
     *
     * @param port the port, 0 for any free one
     * @param contextPath the context path, such as {@value #DEFAULT_CONTEXT_PATH}
     * @param casUrl the CAS server URL whose tickets open sessions, or <code>null</code> for no session check
     * @param kafkaServers the plain bootstrap servers, <code>host:port</code>
     * @param kafkaSecureServers the secure bootstrap servers, or <code>null</code> for the plain ones
     * @return the started server
     */
    public static SgiServer start(int port, String contextPath, String casUrl, List<String> kafkaServers,
                                  List<String> kafkaSecureServers) throws IOException
    {
        String path = contextPath == null || contextPath.equals("/") ? "" : contextPath;
        if (!path.isEmpty() && !path.startsWith("/"))
        {
            path = "/" + path;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SgiServer sgi = new SgiServer(server, path, casUrl, kafkaServers,
                                      kafkaSecureServers != null ? kafkaSecureServers : kafkaServers);
        server.createContext(path.isEmpty() ? "/" : path, sgi::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sgi-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return sgi;
    }

    /**
     * @return the SGI server URL, such as <code>http://127.0.0.1:8080/semanticgraphindex</code>
     */
    public URL getUrl()
    {
        try
        {
            return URI.create("http://127.0.0.1:" + getPort() + this.contextPath).toURL();
        }
        catch (java.net.MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public int getPort()
    {
        return this.server.getAddress().getPort();
    }

    public void stop()
    {
        this.server.stop(0);
        ((ExecutorService) this.server.getExecutor()).shutdownNow();
    }

    @Override
    public void close()
    {
        stop();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            String path = exchange.getRequestURI().getPath().substring(this.contextPath.length());
            if (!exchange.getRequestMethod().equals("GET"))
            {
                send(exchange, 405, "Method not allowed");
            }
            else if (path.equals("/api/v1/healthcheck"))
            {
                String ticket = query(exchange).get("ticket");
                if (ticket != null && this.casUrl != null)
                {
                    String service = selfUrl(exchange);
                    String user = validate(service, ticket);
                    if (user == null)
                    {
                        send(exchange, 401, "{\"error\":\"invalid CAS ticket\"}");
                        return;
                    }
                    String session = UUID.randomUUID().toString();
                    this.sessions.put(session, user);
                    exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
                }
                send(exchange, 200, "{\"status\":\"UP\"}");
            }
            else if (path.equals("/api/v1/kafka/urls") || path.equals("/api/v1/kafka/secureurls"))
            {
                if (this.casUrl != null && !this.sessions.containsKey(String.valueOf(cookie(exchange))))
                {
                    exchange.getResponseHeaders().add("Location", this.casUrl + "/login?service="
                                                                  + URLEncoder.encode(selfUrl(exchange),
                                                                                      StandardCharsets.UTF_8));
                    send(exchange, 302, "");
                    return;
                }
                List<String> servers = path.endsWith("/secureurls") ? this.kafkaSecureServers : this.kafkaServers;
                StringBuilder json = new StringBuilder("[");
                for (String s : servers)
                {
                    json.append(json.length() > 1 ? "," : "").append('"').append(s.replace("\"", "")).append('"');
                }
                send(exchange, 200, json.append(']').toString());
            }
            else
            {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        }
    }

    /**
     * @return the user of the ticket, or <code>null</code> if the CAS server refuses it
     */
    private String validate(String service, String ticket) throws IOException
    {
        URI uri = URI.create(this.casUrl + "/p3/serviceValidate?service=" + URLEncoder.encode(service,
                                                                                              StandardCharsets.UTF_8)
                             + "&ticket=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8));
        try
        {
            HttpResponse<String> response = this.httpClient.send(HttpRequest.newBuilder(uri).GET().build(),
                                                                 HttpResponse.BodyHandlers.ofString());
            Matcher m = USER.matcher(response.body());
            return response.statusCode() == 200 && response.body().contains("authenticationSuccess") && m.find()
                ? m.group(1) : null;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * @return this request's URL without its query: the CAS service it is
     */
    private static String selfUrl(HttpExchange exchange)
    {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort())
               + exchange.getRequestURI().getRawPath();
    }

    private static String cookie(HttpExchange exchange)
    {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
        {
            for (String part : header.split(";"))
            {
                String p = part.trim();
                if (p.startsWith(SESSION_COOKIE + "="))
                {
                    return p.substring(SESSION_COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                           eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        }
        try (InputStream in = exchange.getRequestBody())
        {
            in.readAllBytes();
        }
    }

    /**
     * <code>SgiServer [--port N] [--path /semanticgraphindex] [--cas URL] --kafka host:port,...
     * [--kafka-secure host:port,...]</code>: starts the server, prints its URL, and runs until stopped.
     */
    public static void main(String[] args) throws IOException, InterruptedException
    {
        int port = 0;
        String path = DEFAULT_CONTEXT_PATH;
        String cas = null;
        List<String> kafka = new ArrayList<>();
        List<String> kafkaSecure = null;
        for (int i = 0; i < args.length; i++)
        {
            switch (args[i])
            {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--path" -> path = args[++i];
                case "--cas" -> cas = args[++i];
                case "--kafka" -> kafka.addAll(split(args[++i]));
                case "--kafka-secure" -> kafkaSecure = split(args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument '" + args[i] + "'");
            }
        }
        SgiServer server = start(port, path, cas, kafka, kafkaSecure);
        System.out.println("SGI stand-in: " + server.getUrl());
        Thread.currentThread().join();
    }

    private static List<String> split(String list)
    {
        return Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}
