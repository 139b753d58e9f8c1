// Stand-in for the 3DS Data Factory server (the DFS crawl end point's target): an HTTP server on loopback that answers
// what com.ds.apollo.er.crawler.dfs.CloseableDataFactoryClient sends.
package com.ds.apollo.er.crawler.dfs.stub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Data Factory stand-in. Routes, under the context path (default {@value #DEFAULT_CONTEXT}):
 * <ul>
 * <li><code>GET /health</code>: <code>{"status":"UP"}</code>;</li>
 * <li><code>GET /index-units?name=NAME</code>: <code>{"id":"iu-N","name":"NAME"}</code>, 404 for an unknown name;</li>
 * <li><code>POST /index-units/ID/events</code>, a JSON array of events: each event's shape is checked (its
 * <code>action</code> and exactly the fields of that action); if all are right, they are kept for the index unit and
 * appended to the events file, one JSON line per event (<code>{"indexUnitId":..,"indexUnitName":..,"event":{..}}</code>),
 * and the answer is 200 <code>{"notifications":[{"level":"INFO",..}]}</code>; else nothing is kept and the answer is 400
 * with one <code>ERROR</code> notification per fault, giving the event's <code>eventIndex</code>;</li>
 * <li><code>GET /index-units/ID/events</code>: the events kept for the index unit, a JSON array.</li>
 * </ul>
 * Every request must carry the CLM agent's HTTP basic credentials, or all the CAS cookies, that the stand-in was started
 * with; else the answer is 401, or, when a CAS server is set, a 302 to its login. With a CAS server set, a request that
 * carries a <code>ticket</code> (a CAS service ticket for the request's URL without the ticket, as
 * <code>CASHelper.login</code> sends) is checked at the CAS server's <code>/p3/serviceValidate</code>: if good, the
 * answer sets the CAS cookies (a session) and the request goes on; if not, 401.
 * <p>
 * Settings, from <code>--name=value</code> arguments, else the system properties <code>dfs.stub.name</code>:
 * <ul>
 * <li><code>host</code> (default 127.0.0.1), <code>port</code> (default 0: any free port), <code>context</code>;</li>
 * <li><code>agentId</code> and <code>agentPassword</code>: the CLM agent accepted;</li>
 * <li><code>casCookies</code>: the CAS cookies accepted, <code>NAME=VALUE;NAME=VALUE</code> (default with
 * <code>casUrl</code>: <code>DFSSESSIONID=</code> a random value);</li>
 * <li><code>casUrl</code>: the CAS server (3DPassport) URL whose service tickets open a session;</li>
 * <li><code>indexUnits</code>: the index unit names, separated by commas (default: any name, created when looked up);</li>
 * <li><code>eventsFile</code>: the events file (default: a new <code>dfs-stub-events-*.jsonl</code> in the temporary
 * folder).</li>
 * </ul>
 * At least the agent id or the CAS cookies must be set. {@link #main(String[])} prints the API URL and the events file.
 */
public final class DataFactoryStub implements Closeable
{
    public static final String DEFAULT_CONTEXT = "/data-factory";

    private static final String PROPERTY_PREFIX = "dfs.stub.";
    private static final List<String> SETTINGS = List.of("host", "port", "context", "agentId", "agentPassword", "casCookies",
                                                         "casUrl", "indexUnits", "eventsFile");
    private static final Pattern USER = Pattern.compile("<cas:user>([^<]*)</cas:user>");
    private static final Map<String, Set<String>> EVENT_FIELDS = Map.of("AddOrReplaceItem", Set.of("action", "item"),
                                                                         "DeleteItem", Set.of("action", "uri"),
                                                                         "AddOrReplaceClass", Set.of("action", "classDefinition"),
                                                                         "DeleteClass", Set.of("action", "class"),
                                                                         "DeleteItemsWithPredicate", Set.of("action", "itemClassName", "expression"));

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final String host;
    private final int port;
    private final String context;
    private final String authorization;
    private final Map<String, String> casCookies;
    private final String casUrl;
    private final HttpClient casClient = HttpClient.newHttpClient();
    private final boolean anyIndexUnit;
    private final Path eventsFile;
    /** Index unit by id and by name; events by index unit id. Guarded by this. */
    private final Map<String, String> indexUnitNames = new LinkedHashMap<>();
    private final Map<String, String> indexUnitIds = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> events = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param settings the settings by name (see the class comment); a missing one is read from its system property
     */
    public DataFactoryStub(Map<String, String> settings) throws IOException
    {
        Map<String, String> s = new HashMap<>();
        for (String name : SETTINGS)
        {
            String value = settings.containsKey(name) ? settings.get(name) : System.getProperty(PROPERTY_PREFIX + name);
            if (value != null && !value.isEmpty())
            {
                s.put(name, value);
            }
        }
        for (String name : settings.keySet())
        {
            if (!SETTINGS.contains(name))
            {
                throw new IllegalArgumentException("Unknown setting '" + name + "', expected one of " + SETTINGS);
            }
        }
        this.host = s.getOrDefault("host", "127.0.0.1");
        this.port = Integer.parseInt(s.getOrDefault("port", "0"));
        String ctx = s.getOrDefault("context", DEFAULT_CONTEXT);
        this.context = ctx.startsWith("/") ? ctx : "/" + ctx;
        String agentId = s.get("agentId");
        this.authorization = agentId == null ? null
            : "Basic " + Base64.getEncoder().encodeToString((agentId + ":" + s.getOrDefault("agentPassword", "")).getBytes(StandardCharsets.UTF_8));
        String cas = s.get("casUrl");
        this.casUrl = cas == null ? null : cas.replaceAll("/+$", "");
        this.casCookies = parseCookies(s.getOrDefault("casCookies", casUrl == null ? null : "DFSSESSIONID=" + UUID.randomUUID()));
        if (authorization == null && casCookies.isEmpty())
        {
            throw new IllegalArgumentException("Set the CLM agent (agentId, agentPassword) or the CAS cookies (casCookies) to accept");
        }
        String names = s.get("indexUnits");
        this.anyIndexUnit = names == null;
        if (names != null)
        {
            for (String name : names.split(","))
            {
                if (!name.isBlank())
                {
                    indexUnit(name.trim());
                }
            }
        }
        this.eventsFile = s.containsKey("eventsFile") ? Path.of(s.get("eventsFile")).toAbsolutePath()
            : Files.createTempFile("dfs-stub-events-", ".jsonl");
    }

    /**
     * Starts the stand-in with the given settings.
     */
    public static DataFactoryStub start(Map<String, String> settings) throws IOException
    {
        DataFactoryStub stub = new DataFactoryStub(settings);
        stub.start();
        return stub;
    }

    public synchronized DataFactoryStub start() throws IOException
    {
        if (server != null)
        {
            throw new IllegalStateException("started already");
        }
        Files.createDirectories(eventsFile.getParent());
        Files.write(eventsFile, new byte[0], StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(context, this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    /**
     * Stops the server; the events stay readable.
     */
    public synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    @Override
    public void close()
    {
        stop();
    }

    /**
     * @return the Data Factory API URL, such as <code>http://127.0.0.1:41234/data-factory</code>
     */
    public synchronized String getUrl()
    {
        if (server == null)
        {
            throw new IllegalStateException("not started");
        }
        return "http://" + host + ":" + server.getAddress().getPort() + context;
    }

    public Path getEventsFile()
    {
        return eventsFile;
    }

    /**
     * @return the events ingested into the named index unit, in order (copies)
     */
    public synchronized List<JsonObject> getEvents(String indexUnitName)
    {
        String id = indexUnitIds.get(indexUnitName);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject event : events.getOrDefault(id, Collections.emptyList()))
        {
            list.add(event.deepCopy());
        }
        return list;
    }

    private synchronized String indexUnit(String name)
    {
        return indexUnitIds.computeIfAbsent(name, n -> {
            String id = "iu-" + (indexUnitIds.size() + 1);
            indexUnitNames.put(id, n);
            events.put(id, new ArrayList<>());
            return id;
        });
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            byte[] body;
            try (InputStream in = exchange.getRequestBody())
            {
                body = in.readAllBytes();
            }
            String ticket = query(exchange).get("ticket");
            if (ticket != null && casUrl != null)
            {
                String user = validate(selfUrl(exchange), ticket);
                if (user == null)
                {
                    reply(exchange, 401, notifications("ERROR", "Invalid CAS ticket", null));
                    return;
                }
                for (Map.Entry<String, String> cookie : casCookies.entrySet())
                {
                    exchange.getResponseHeaders().add("Set-Cookie", cookie.getKey() + "=" + cookie.getValue() + "; Path=" + context + "; HttpOnly");
                }
            }
            else if (!authenticated(exchange))
            {
                if (casUrl != null && authorization == null)
                {
                    exchange.getResponseHeaders().add("Location", casUrl + "/login?service=" + URLEncoder.encode(selfUrl(exchange), StandardCharsets.UTF_8));
                    reply(exchange, 302, notifications("ERROR", "No CAS session", null));
                    return;
                }
                reply(exchange, 401, notifications("ERROR", "Unauthorized: expected the CLM agent's basic credentials or the CAS cookies", null));
                return;
            }
            String path = exchange.getRequestURI().getPath().substring(context.length());
            String method = exchange.getRequestMethod();
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            if ("GET".equals(method) && path.equals("/health"))
            {
                JsonObject status = new JsonObject();
                status.addProperty("status", "UP");
                reply(exchange, 200, status);
            }
            else if ("GET".equals(method) && path.equals("/index-units"))
            {
                lookUp(exchange);
            }
            else if (parts.length == 3 && parts[0].equals("index-units") && parts[2].equals("events"))
            {
                String id = URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                String name;
                synchronized (this)
                {
                    name = indexUnitNames.get(id);
                }
                if (name == null)
                {
                    reply(exchange, 404, notifications("ERROR", "Unknown index unit id '" + id + "'", null));
                }
                else if ("POST".equals(method))
                {
                    ingest(exchange, id, name, body);
                }
                else if ("GET".equals(method))
                {
                    JsonArray array = new JsonArray();
                    getEvents(name).forEach(array::add);
                    reply(exchange, 200, array);
                }
                else
                {
                    reply(exchange, 405, notifications("ERROR", "Method not allowed: " + method, null));
                }
            }
            else
            {
                reply(exchange, 404, notifications("ERROR", "No route " + method + " " + exchange.getRequestURI(), null));
            }
        }
        catch (RuntimeException e)
        {
            reply(exchange, 500, notifications("ERROR", String.valueOf(e), null));
        }
        finally
        {
            exchange.close();
        }
    }

    private boolean authenticated(HttpExchange exchange)
    {
        if (authorization != null && authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
        {
            return true;
        }
        if (casCookies.isEmpty())
        {
            return false;
        }
        Map<String, String> sent = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
        {
            sent.putAll(parseCookies(header));
        }
        return casCookies.entrySet().stream().allMatch(c -> c.getValue().equals(sent.get(c.getKey())));
    }

    /**
     * @return the user of the ticket, or <code>null</code> if the CAS server refuses it
     */
    private String validate(String service, String ticket) throws IOException
    {
        URI uri = URI.create(casUrl + "/p3/serviceValidate?service=" + URLEncoder.encode(service, StandardCharsets.UTF_8)
                             + "&ticket=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8));
        try
        {
            HttpResponse<String> response = casClient.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofString());
            Matcher m = USER.matcher(response.body());
            return response.statusCode() == 200 && response.body().contains("authenticationSuccess") && m.find() ? m.group(1) : null;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * @return this request's URL without its <code>ticket</code> parameter: the CAS service it is
     */
    private static String selfUrl(HttpExchange exchange)
    {
        StringBuilder url = new StringBuilder("http://").append(exchange.getRequestHeaders().getFirst("Host"))
            .append(exchange.getRequestURI().getRawPath());
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
        {
            String rest = Arrays.stream(query.split("&")).filter(p -> !p.startsWith("ticket=")).collect(Collectors.joining("&"));
            if (!rest.isEmpty())
            {
                url.append('?').append(rest);
            }
        }
        return url.toString();
    }

    /**
     * @return the decoded query parameters (the last value of each)
     */
    private static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&"))
        {
            int eq = param.indexOf('=');
            if (eq > 0)
            {
                params.put(URLDecoder.decode(param.substring(0, eq), StandardCharsets.UTF_8),
                           URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private void lookUp(HttpExchange exchange) throws IOException
    {
        String name = query(exchange).get("name");
        String id;
        synchronized (this)
        {
            id = name == null || name.isEmpty() ? null : anyIndexUnit ? indexUnit(name) : indexUnitIds.get(name);
        }
        if (id == null)
        {
            reply(exchange, 404, notifications("ERROR", "Unknown index unit '" + name + "'", null));
            return;
        }
        JsonObject indexUnit = new JsonObject();
        indexUnit.addProperty("id", id);
        indexUnit.addProperty("name", name);
        reply(exchange, 200, indexUnit);
    }

    private void ingest(HttpExchange exchange, String id, String name, byte[] body) throws IOException
    {
        JsonElement json;
        try
        {
            json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        }
        catch (RuntimeException e)
        {
            reply(exchange, 400, notifications("ERROR", "Not JSON: " + e.getMessage(), null));
            return;
        }
        if (!json.isJsonArray())
        {
            reply(exchange, 400, notifications("ERROR", "Expected a JSON array of events", null));
            return;
        }
        JsonArray errors = new JsonArray();
        JsonArray array = json.getAsJsonArray();
        for (int i = 0; i < array.size(); i++)
        {
            for (String fault : checkEvent(array.get(i)))
            {
                errors.add(notification("ERROR", fault, i));
            }
        }
        if (!errors.isEmpty())
        {
            JsonObject answer = new JsonObject();
            answer.add("notifications", errors);
            reply(exchange, 400, answer);
            return;
        }
        synchronized (this)
        {
            try (Writer writer = Files.newBufferedWriter(eventsFile, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND))
            {
                for (JsonElement event : array)
                {
                    JsonObject line = new JsonObject();
                    line.addProperty("indexUnitId", id);
                    line.addProperty("indexUnitName", name);
                    line.addProperty("receivedAt", Instant.now().toString());
                    line.add("event", event);
                    writer.write(gson.toJson(line));
                    writer.write('\n');
                    events.get(id).add(event.getAsJsonObject());
                }
            }
        }
        reply(exchange, 200, notifications("INFO", "Ingested " + array.size() + " events into index unit '" + name + "'", null));
    }

    /**
     * @return the faults of the event's shape
     */
    static List<String> checkEvent(JsonElement event)
    {
        List<String> faults = new ArrayList<>();
        if (!event.isJsonObject())
        {
            faults.add("An event must be a JSON object");
            return faults;
        }
        JsonObject object = event.getAsJsonObject();
        String action = string(object, "action");
        Set<String> fields = action == null ? null : EVENT_FIELDS.get(action);
        if (fields == null)
        {
            faults.add("Unknown action '" + object.get("action") + "', expected one of " + EVENT_FIELDS.keySet());
            return faults;
        }
        for (String member : object.keySet())
        {
            if (!fields.contains(member))
            {
                faults.add(action + ": unexpected field '" + member + "'");
            }
        }
        for (String field : fields)
        {
            if (field.equals("item") || field.equals("classDefinition"))
            {
                continue;
            }
            if (string(object, field) == null)
            {
                faults.add(action + ": '" + field + "' must be a non-empty string");
            }
        }
        if (fields.contains("classDefinition"))
        {
            JsonElement classDefinition = object.get("classDefinition");
            if (classDefinition == null || !classDefinition.isJsonObject() || string(classDefinition.getAsJsonObject(), "name") == null)
            {
                faults.add(action + ": 'classDefinition' must be an object with a non-empty 'name'");
            }
        }
        if (fields.contains("item"))
        {
            JsonElement item = object.get("item");
            if (item == null || !item.isJsonObject())
            {
                faults.add(action + ": 'item' must be an object");
                return faults;
            }
            for (String field : List.of("uri", "class"))
            {
                if (string(item.getAsJsonObject(), field) == null)
                {
                    faults.add(action + ": item '" + field + "' must be a non-empty string");
                }
            }
            for (Map.Entry<String, JsonElement> attribute : item.getAsJsonObject().entrySet())
            {
                JsonElement value = attribute.getValue();
                boolean ok = value.isJsonNull() || value.isJsonPrimitive();
                if (value.isJsonArray())
                {
                    ok = true;
                    for (JsonElement element : value.getAsJsonArray())
                    {
                        ok &= element.isJsonPrimitive();
                    }
                }
                if (!ok)
                {
                    faults.add(action + ": item attribute '" + attribute.getKey() + "' must be a value or an array of values");
                }
            }
        }
        return faults;
    }

    private static String string(JsonObject object, String member)
    {
        JsonElement value = object.get(member);
        if (value instanceof JsonPrimitive && ((JsonPrimitive) value).isString() && !value.getAsString().isEmpty())
        {
            return value.getAsString();
        }
        return null;
    }

    private static JsonObject notifications(String level, String message, Integer eventIndex)
    {
        JsonArray array = new JsonArray();
        array.add(notification(level, message, eventIndex));
        JsonObject answer = new JsonObject();
        answer.add("notifications", array);
        return answer;
    }

    private static JsonObject notification(String level, String message, Integer eventIndex)
    {
        JsonObject notification = new JsonObject();
        notification.addProperty("level", level);
        notification.addProperty("message", message);
        if (eventIndex != null)
        {
            notification.addProperty("eventIndex", eventIndex);
        }
        return notification;
    }

    private void reply(HttpExchange exchange, int status, JsonElement answer) throws IOException
    {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseCookies(String cookies)
    {
        Map<String, String> map = new LinkedHashMap<>();
        if (cookies != null)
        {
            for (String cookie : cookies.split(";"))
            {
                int eq = cookie.indexOf('=');
                if (eq > 0)
                {
                    map.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }

    /**
     * Starts the stand-in from <code>--name=value</code> arguments (see the class comment) and runs until stopped.
     */
    public static void main(String[] args) throws Exception
    {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args)
        {
            int eq = arg.indexOf('=');
            if (!arg.startsWith("--") || eq < 0)
            {
                throw new IllegalArgumentException("Expected --name=value, got '" + arg + "'; names: " + SETTINGS);
            }
            settings.put(arg.substring(2, eq), arg.substring(eq + 1));
        }
        DataFactoryStub stub = start(settings);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stub.stop();
            stopped.countDown();
        }));
        System.out.println("Data Factory stand-in listening at " + stub.getUrl());
        System.out.println("Events file: " + stub.getEventsFile());
        System.out.flush();
        stopped.await();
    }
}
