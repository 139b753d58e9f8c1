// Stand-in for 3DPassport, the CAS server of the 3DEXPERIENCE platform: a sign-in service on loopback that logs in
// the users (and on-behalf services) it was started with. No identity check beyond its own lists.
package com.dassault_systemes.passport.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A CAS server on <code>http://127.0.0.1:&lt;port&gt;&lt;contextPath&gt;</code> (JDK HTTP server), in memory:
 * <ul>
 * <li><code>POST /v1/tickets</code> (form <code>username</code>, <code>password</code>; or, on behalf of a service,
 * <code>username</code>, <code>serviceName</code>, <code>serviceSecKey</code>): 201, <code>Location</code> of a new
 * ticket granting ticket (TGT); 401 if refused;</li>
 * <li><code>POST /v1/tickets/&lt;TGT&gt;</code> (form <code>service</code>): 200, a service ticket (ST) as text;
 * <code>DELETE /v1/tickets/&lt;TGT&gt;</code>: 200, the TGT ended (404 if unknown);</li>
 * <li><code>GET /p3/serviceValidate</code> (and <code>/serviceValidate</code>, <code>/p3/proxyValidate</code>,
 * <code>/proxyValidate</code>), <code>service</code> and <code>ticket</code>: the CAS 3.0 XML answer; a service
 * ticket is good once, for the exact service it was given for;</li>
 * <li><code>GET /login?service=</code>: with a valid <code>CASTGC</code> cookie or HTTP basic credentials, a 302 to the
 * service with a ticket (and the cookie set); otherwise a login form, whose <code>POST /login</code> (form
 * <code>username</code>, <code>password</code>, <code>service</code>) does the same; <code>GET /logout</code> ends the
 * cookie's TGT.</li>
 * </ul>
 * For curl: <code>curl --location-trusted -u user:pw -c jar -b jar &lt;protected URL&gt;</code>, then the same jar.
 */
public final class PassportServer implements AutoCloseable
{
    /** The default context path. */
    public static final String DEFAULT_CONTEXT_PATH = "/3dpassport";

    private static final String TGC = "CASTGC";

    private final HttpServer server;
    private final String contextPath;
    private final Map<String, String> users;
    private final Map<String, String> services;
    /**
     * TGTs stay in this map until they are deleted or logged out, and they never time out in this
     * stub, whereas a real CAS server expires a ticket granting ticket after its idle and hard
     * time limits.
     */
    private final Map<String, String> tgts = new ConcurrentHashMap<>();
    /**
     * Each value holds the user, then the service. A service ticket here stays valid until it is
     * used, with no expiry time, whereas a real CAS server also expires an unused service ticket
     * after a short timeout.
     */
    private final Map<String, String[]> serviceTickets = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();

    private PassportServer(HttpServer server, String contextPath, Map<String, String> users,
                           Map<String, String> services)
    {
        this.server = server;
        this.contextPath = contextPath;
        this.users = Map.copyOf(users);
        this.services = Map.copyOf(services);
    }

    /**
     * Starts a server on loopback.
     *
     * @param port the port, 0 for any free one
     * @param contextPath the context path, such as {@value #DEFAULT_CONTEXT_PATH}, or "" for the root
     * @param users user name -&gt; password, the users it logs in
     * @param services on-behalf service name (a pod's messaging service id, <code>podName.podId</code>) -&gt; its
     *            secret key; on behalf of them, it logs in the users of <code>users</code>
     * @return the started server
     */
    public static PassportServer start(int port, String contextPath, Map<String, String> users,
                                       Map<String, String> services) throws IOException
    {
        String path = contextPath == null || contextPath.equals("/") ? "" : contextPath;
        if (!path.isEmpty() && !path.startsWith("/"))
        {
            path = "/" + path;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PassportServer passport = new PassportServer(server, path, Objects.requireNonNull(users, "users"),
                                                     Objects.requireNonNull(services, "services"));
        server.createContext(path.isEmpty() ? "/" : path, passport::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "passport-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return passport;
    }

    /**
     * @return the CAS server URL, such as <code>http://127.0.0.1:8443/3dpassport</code>
     */
    public URL getUrl()
    {
        return toUrl("http://127.0.0.1:" + getPort() + this.contextPath);
    }

    public int getPort()
    {
        return this.server.getAddress().getPort();
    }

    public void stop()
    {
        this.server.stop(0);
        ((java.util.concurrent.ExecutorService) this.server.getExecutor()).shutdownNow();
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
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if (path.equals("/v1/tickets") && method.equals("POST"))
            {
                createTgt(exchange, parseForm(readBody(exchange)));
            }
            else if (path.startsWith("/v1/tickets/") && method.equals("POST"))
            {
                String user = this.tgts.get(path.substring("/v1/tickets/".length()));
                String service = parseForm(readBody(exchange)).get("service");
                if (user == null || service == null || service.isEmpty())
                {
                    send(exchange, user == null ? 404 : 400, "text/plain", user == null ? "Unknown TGT" : "No service");
                    return;
                }
                send(exchange, 200, "text/plain", newServiceTicket(user, service));
            }
            else if (path.startsWith("/v1/tickets/") && method.equals("DELETE"))
            {
                boolean known = this.tgts.remove(path.substring("/v1/tickets/".length())) != null;
                send(exchange, known ? 200 : 404, "text/plain", known ? "Deleted" : "Unknown TGT");
            }
            else if (path.equals("/p3/serviceValidate") || path.equals("/serviceValidate")
                     || path.equals("/p3/proxyValidate") || path.equals("/proxyValidate"))
            {
                // This stub ignores the renew and pgtUrl parameters, and the proxy paths accept
                // only service tickets; a real CAS server honours renew, can issue proxy granting
                // tickets and validates proxy tickets on the proxy paths.
                validate(exchange, query.get("service"), query.get("ticket"));
            }
            else if (path.equals("/login"))
            {
                login(exchange, method.equals("POST") ? parseForm(readBody(exchange)) : query);
            }
            else if (path.equals("/logout"))
            {
                String tgt = cookie(exchange, TGC);
                if (tgt != null)
                {
                    this.tgts.remove(tgt);
                }
                exchange.getResponseHeaders().add("Set-Cookie", TGC + "=; Path=" + cookiePath() + "; Max-Age=0");
                send(exchange, 200, "text/plain", "Logged out");
            }
            else
            {
                send(exchange, 404, "text/plain", "Not found");
            }
        }
        catch (RuntimeException e)
        {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void createTgt(HttpExchange exchange, Map<String, String> form) throws IOException
    {
        String user = form.get("username");
        boolean ok;
        if (form.containsKey("serviceName"))
        {
            String key = this.services.get(form.get("serviceName"));
            ok = user != null && this.users.containsKey(user) && key != null && key.equals(form.get("serviceSecKey"));
        }
        else
        {
            ok = user != null && Objects.equals(this.users.get(user), form.get("password"));
        }
        if (!ok)
        {
            send(exchange, 401, "text/plain", "Authentication failed");
            return;
        }
        String tgt = newTgt(user);
        String location = baseUrl(exchange) + "/v1/tickets/" + tgt;
        exchange.getResponseHeaders().add("Location", location);
        send(exchange, 201, "text/html", "<html><body><form action=\"" + location + "\" method=\"POST\">"
                                         + "<input type=\"text\" name=\"service\" value=\"\"></form></body></html>");
    }

    private void login(HttpExchange exchange, Map<String, String> params) throws IOException
    {
        String service = params.get("service");
        String tgt = cookie(exchange, TGC);
        String user = tgt != null ? this.tgts.get(tgt) : null;
        if (user == null)
        {
            String[] credentials = params.containsKey("username")
                ? new String[] {params.get("username"), params.getOrDefault("password", "")}
                : basicCredentials(exchange);
            if (credentials != null && credentials[1].equals(this.users.get(credentials[0])))
            {
                user = credentials[0];
                tgt = newTgt(user);
                // The cookie has no Secure flag and the server speaks plain HTTP, whereas a real
                // CAS server sets its CASTGC cookie as Secure by default.
                exchange.getResponseHeaders().add("Set-Cookie", TGC + "=" + tgt + "; Path=" + cookiePath()
                                                                + "; HttpOnly");
            }
            else if (credentials != null)
            {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"3DPassport\"");
                send(exchange, 401, "text/html", loginForm(service, "Authentication failed"));
                return;
            }
        }
        if (user == null)
        {
            send(exchange, 200, "text/html", loginForm(service, null));
        }
        else if (service == null || service.isEmpty())
        {
            send(exchange, 200, "text/plain", "Logged in as " + user);
        }
        else
        {
            String ticket = newServiceTicket(user, service);
            exchange.getResponseHeaders().add("Location", service + (service.contains("?") ? "&" : "?") + "ticket="
                                                          + ticket);
            send(exchange, 302, "text/plain", "");
        }
    }

    private void validate(HttpExchange exchange, String service, String ticket) throws IOException
    {
        String[] issued = ticket == null ? null : this.serviceTickets.remove(ticket);
        String xml;
        if (issued != null && issued[1].equals(service))
        {
            // The attributes element is always empty in this stub; a real CAS 3.0 server fills it
            // with the attributes released to the service.
            xml = "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n"
                  + "  <cas:authenticationSuccess>\n    <cas:user>" + escape(issued[0]) + "</cas:user>\n"
                  + "    <cas:attributes></cas:attributes>\n  </cas:authenticationSuccess>\n</cas:serviceResponse>\n";
        }
        else
        {
            String code = issued == null ? "INVALID_TICKET" : "INVALID_SERVICE";
            xml = "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n"
                  + "  <cas:authenticationFailure code=\"" + code + "\">Ticket " + escape(String.valueOf(ticket))
                  + " not recognized</cas:authenticationFailure>\n</cas:serviceResponse>\n";
        }
        send(exchange, 200, "application/xml", xml);
    }

    private String newTgt(String user)
    {
        String tgt = "TGT-" + this.counter.incrementAndGet() + "-" + Long.toHexString(System.nanoTime());
        this.tgts.put(tgt, user);
        return tgt;
    }

    private String newServiceTicket(String user, String service)
    {
        String st = "ST-" + this.counter.incrementAndGet() + "-" + Long.toHexString(System.nanoTime());
        this.serviceTickets.put(st, new String[] {user, service});
        return st;
    }

    private String baseUrl(HttpExchange exchange)
    {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + this.contextPath;
    }

    private String cookiePath()
    {
        return this.contextPath.isEmpty() ? "/" : this.contextPath;
    }

    private String loginForm(String service, String error)
    {
        // The form posts the username and password straight back; a real CAS login form also
        // carries a one-time execution value that the server requires on submit, which this stub
        // neither emits nor checks.
        return "<html><body>" + (error != null ? "<p>" + escape(error) + "</p>" : "") + "<form method=\"POST\" action=\""
               + this.contextPath + "/login\"><input name=\"username\"><input name=\"password\" type=\"password\">"
               + "<input name=\"service\" type=\"hidden\" value=\"" + escape(service == null ? "" : service) + "\">"
               + "<input type=\"submit\"></form></body></html>";
    }

    private static String[] basicCredentials(HttpExchange exchange)
    {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
        {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    static String cookie(HttpExchange exchange, String name)
    {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()))
        {
            for (String part : header.split(";"))
            {
                String p = part.trim();
                if (p.startsWith(name + "="))
                {
                    return p.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    static Map<String, String> parseForm(String raw)
    {
        Map<String, String> form = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
        {
            return form;
        }
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static String readBody(HttpExchange exchange) throws IOException
    {
        try (InputStream in = exchange.getRequestBody())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        }
    }

    static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String encode(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static URL toUrl(String url)
    {
        try
        {
            return URI.create(url).toURL();
        }
        catch (java.net.MalformedURLException e)
        {
            throw new IllegalArgumentException(url, e);
        }
    }

    /**
     * <code>PassportServer [--port N] [--path /3dpassport] --user name:password... [--service name:secretKey...]</code>:
     * starts the server, prints its URL, and runs until stopped.
     */
    public static void main(String[] args) throws IOException, InterruptedException
    {
        int port = 0;
        String path = DEFAULT_CONTEXT_PATH;
        Map<String, String> users = new LinkedHashMap<>();
        Map<String, String> services = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++)
        {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i])
            {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--path" -> path = args[++i];
                case "--user" -> putPair(users, args[++i]);
                case "--service" -> putPair(services, args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument '" + args[i] + "' (" + value + ")");
            }
        }
        PassportServer server = start(port, path, users, services);
        System.out.println("3DPassport stand-in: " + server.getUrl());
        Thread.currentThread().join();
    }

    static void putPair(Map<String, String> map, String pair)
    {
        int colon = pair.indexOf(':');
        if (colon <= 0)
        {
            throw new IllegalArgumentException("Expected name:value, got '" + pair + "'");
        }
        map.put(pair.substring(0, colon), pair.substring(colon + 1));
    }
}
