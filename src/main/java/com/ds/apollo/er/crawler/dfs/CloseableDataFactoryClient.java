package com.ds.apollo.er.crawler.dfs;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.Event;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.Notification;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.Notifications;
import com.ds.apollo.er.crawler.util.CASCookies;
import com.ds.apollo.er.crawler.util.CASHelper;
import com.ds.apollo.er.crawler.util.ICASCookiesProvider;
import com.ds.apollo.er.crawler.util.ObjectMapper;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Closeable} Data Factory client, over HTTP (Apache HttpClient 4.5) and JSON ({@link ObjectMapper}).
 * <p>
 * Authentication, chosen by the constructor: a CLM agent's id and password, sent as HTTP basic credentials with every
 * request; a 3DPassport user, logged in at 3DPassport (CAS) for the Data Factory, whose CAS cookies are sent; or the CAS
 * cookies of a {@link ICASCookiesProvider}. When the Data Factory refuses the CAS cookies (401, 403 or a redirection to
 * the CAS login), they are renewed once and the request sent again. {@link #close()} logs the CAS cookies out.
 * <p>
 * Routes, relative to the Data Factory API URL:
 * <ul>
 * <li>{@code GET /health}: 2xx when the Data Factory is up;</li>
 * <li>{@code GET /index-units?name=<name>}: {@code {"id": "...", "name": "..."}} (404 for an unknown index unit);</li>
 * <li>{@code POST /index-units/<id>/events}, a JSON array of {@link Event}s: {@link Notifications} (4xx with error
 * notifications when the events are refused).</li>
 * </ul>
 */
@ThreadSafe
public class CloseableDataFactoryClient implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloseableDataFactoryClient.class);

    private static final String HEALTH_PATH = "/health";

    private static final String INDEX_UNITS_PATH = "/index-units";

    private static final String EVENTS_PATH = "/events";

    private static final ObjectMapper JSON_OBJECT_MAPPER = new ObjectMapper(false);

    /**
     * An ingest may carry up to 400 MB of events: long socket timeout.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
        .setConnectTimeout(60_000)
        .setConnectionRequestTimeout(60_000)
        .setSocketTimeout(600_000)
        .build();

    private final URL dataFactoryApiUrl;

    /**
     * Data Factory API URL, without trailing slash.
     */
    private final String baseUrl;

    private final CloseableHttpClient httpClient;

    private final Authentication authentication;

    private final IndexUnitApi indexUnitApi = new IndexUnitApi();

    /** Lock object for safe closing of resource */
    private final Object closeLock = new Object();

    /** Indicate if current instance is closed or not */
    private volatile boolean closed = false;

    /**
     * Client of a CLM agent, authenticated by HTTP basic credentials.
     * @param dataFactoryApiUrl the Data Factory API URL
     * @param apiLoginName the CLM agent id
     * @param apiPassword the CLM agent password
     * @param sslContext the SSL context of HTTPS connections, or {@code null} for the JVM's default
     */
    public CloseableDataFactoryClient(final URL dataFactoryApiUrl, final String apiLoginName, final String apiPassword, final SSLContext sslContext) {
        this(dataFactoryApiUrl, new BasicAuthentication(Strings.requireNotNullOrEmpty(apiLoginName, "apiLoginName"),
            Objects.requireNonNull(apiPassword, "apiPassword")), sslContext);
    }

    /**
     * Client authenticated by the CAS cookies of a provider, asked for the cookies of the Data Factory's health check URL.
     * @param dataFactoryApiUrl the Data Factory API URL
     * @param casCookiesProvider the CAS cookies provider
     * @param sslContext the SSL context of HTTPS connections, or {@code null} for the JVM's default
     */
    public CloseableDataFactoryClient(final URL dataFactoryApiUrl, final ICASCookiesProvider casCookiesProvider, final SSLContext sslContext) {
        this(dataFactoryApiUrl, new CASCookiesProviderAuthentication(Objects.requireNonNull(casCookiesProvider, "casCookiesProvider")), sslContext);
    }

    /**
     * Client of a 3DPassport user, logged in at 3DPassport for the Data Factory's health check URL.
     * @param dataFactoryApiUrl the Data Factory API URL
     * @param passportUrl the 3DPassport (CAS server) URL
     * @param login the 3DPassport user
     * @param password the 3DPassport user's password
     * @param sslContext the SSL context of HTTPS connections to the Data Factory, or {@code null} for the JVM's default
     */
    public CloseableDataFactoryClient(final URL dataFactoryApiUrl, final URL passportUrl, final String login, final String password, final SSLContext sslContext) {
        this(dataFactoryApiUrl, new PassportAuthentication(Objects.requireNonNull(passportUrl, "passportUrl"), Strings.requireNotNullOrEmpty(login, "login"),
            Objects.requireNonNull(password, "password")), sslContext);
    }

    private CloseableDataFactoryClient(final URL dataFactoryApiUrl, final Authentication authentication, final SSLContext sslContext) {
        this.dataFactoryApiUrl = Objects.requireNonNull(dataFactoryApiUrl, "dataFactoryApiUrl");
        final String url = dataFactoryApiUrl.toExternalForm();
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.authentication = authentication;
        // Redirects are not followed, so a redirection to the CAS login comes back as a 3xx and
        // counts as refused authentication. The authentication's cookie store becomes the
        // client's, so the CAS cookies it installs go with every request.
        final HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
            .useSystemProperties()
            .setDefaultRequestConfig(REQUEST_CONFIG)
            .setDefaultCookieStore(authentication.getCookieStore())
            .disableRedirectHandling()
            .setMaxConnPerRoute(16)
            .setMaxConnTotal(32);
        if (sslContext != null) {
            httpClientBuilder.setSSLContext(sslContext);
        }
        this.httpClient = httpClientBuilder.build();
        // Authentication runs only once the HTTP client exists, because CAS login in open() needs
        // this client's base URL and host. On failure the HTTP client is closed before rethrowing,
        // so its connection pool is not left open.
        try {
            authentication.open(this);
        } catch (final IOException | RuntimeException e) {
            closeHttpClient();
            throw new RuntimeException("Failed to authenticate at the Data Factory: '" + e.getMessage() + "' [dataFactoryApiUrl='" + baseUrl + "']", e);
        }
    }

    /**
     * @return the Data Factory API URL
     */
    public URL getDataFactoryApiUrl() {
        return dataFactoryApiUrl;
    }

    /**
     * @return the index unit API
     */
    public IndexUnitApi getIndexUnitApi() {
        return indexUnitApi;
    }

    /**
     * Looks the index unit up by its name.
     * @param indexUnitName the index unit name
     * @return the index unit id
     * @throws IllegalArgumentException if the Data Factory has no such index unit
     * @throws IllegalStateException if the client is closed, or the Data Factory fails
     * @throws UncheckedIOException if the request fails
     */
    public String getIndexUnitId(final String indexUnitName) {
        Strings.requireNotNullOrEmpty(indexUnitName, "indexUnitName");
        assertNotClosed();
        final Response response;
        try {
            // URLEncoder encodes form-style, so a space in the name is sent as "+".
            response = execute(new HttpGet(baseUrl + INDEX_UNITS_PATH + "?name=" + URLEncoder.encode(indexUnitName, StandardCharsets.UTF_8)));
        } catch (final IOException e) {
            throw new UncheckedIOException("Failed to look index unit '" + indexUnitName + "' up: '" + e.getMessage() + "' [dataFactoryApiUrl='" + baseUrl + "']", e);
        }
        // 404 is tested before success, so an unknown name is an IllegalArgumentException rather
        // than a Data Factory failure.
        if (response.status == HttpStatus.SC_NOT_FOUND) {
            throw new IllegalArgumentException("Unknown index unit '" + indexUnitName + "' [dataFactoryApiUrl='" + baseUrl + "']");
        }
        IndexUnitReply indexUnit = null;
        // Any other non-2xx, an unparsable body, or a missing or empty id all end in the
        // IllegalStateException below.
        if (response.isSuccess()) {
            try {
                indexUnit = JSON_OBJECT_MAPPER.deserialize(response.body, IndexUnitReply.class);
            } catch (final IOException e) {
                // checked below
            }
        }
        if (indexUnit == null || indexUnit.id == null || indexUnit.id.isEmpty()) {
            throw new IllegalStateException("Failed to look index unit '" + indexUnitName + "' up " + response + " [dataFactoryApiUrl='" + baseUrl + "']");
        }
        LOGGER.info("Found index unit '{}': '{}' [dataFactoryApiUrl='{}']", indexUnitName, indexUnit.id, baseUrl);
        return indexUnit.id;
    }

    /**
     * Checks that the Data Factory is up.
     * @throws IOException if it is not
     * @throws IllegalStateException if the client is closed
     */
    public void healthCheck()
        throws IOException {
        assertNotClosed();
        final Response response = execute(new HttpGet(baseUrl + HEALTH_PATH));
        if (!response.isSuccess()) {
            throw new IOException("Data Factory health check failed " + response + " [dataFactoryApiUrl='" + baseUrl + "']");
        }
    }

    /**
     * @return {@code true} once {@link #close()} was called
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Logs the CAS cookies out, if any, and closes the HTTP client. Only the first call does something.
     */
    @Override
    public void close() {
        // Only the flag is set under the lock. Logout and closing run outside it, so a second
        // concurrent close() returns at once without waiting for them.
        synchronized (closeLock) {
            if (closed) {
                return;
            }
            closed = true;
        }
        authentication.close();
        closeHttpClient();
    }

    private void closeHttpClient() {
        try {
            httpClient.close();
        } catch (final IOException e) {
            LOGGER.error("An error happened while closing Data Factory HTTP client [dataFactoryApiUrl='{}']", baseUrl, e);
        }
    }

    /**
     * Checked only when a call starts. A request already in flight may still run while close() is
     * logging out.
     */
    private void assertNotClosed() {
        if (closed) {
            throw new IllegalStateException("closed");
        }
    }

    /**
     * Sends the request, then again once if the Data Factory refuses the authentication and it could be renewed.
     */
    private Response execute(final HttpRequestBase request)
        throws IOException {
        // The generation is read before the first send. This lets renew() tell whether another
        // thread already renewed the cookies after this request went out, so it does not log in a
        // second time.
        final long generation = authentication.getGeneration();
        Response response = executeOnce(request);
        // At most one retry. A second refusal, or a refusal that cannot be renewed (always so for
        // basic credentials), ends in the IOException below.
        if (response.isAuthenticationRefused() && authentication.renew(this, generation)) {
            LOGGER.info("Data Factory refused authentication {}, renewed it [dataFactoryApiUrl='{}']", response, baseUrl);
            response = executeOnce(request);
        }
        if (response.isAuthenticationRefused()) {
            throw new IOException("Data Factory refused authentication " + response + " [url='" + request.getURI() + "']");
        }
        return response;
    }

    private Response executeOnce(final HttpRequestBase request)
        throws IOException {
        // Runs on every send, the retry included. setHeader replaces rather than adds, so a resent
        // request carries one Authorization and one Accept header.
        authentication.prepare(request);
        request.setHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
        try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
            // The body is read fully inside the try, so the connection goes back to the pool
            // before returning. A response with no entity gives an empty body, never null.
            final String body = (httpResponse.getEntity() != null) ? EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8) : "";
            return new Response(httpResponse.getStatusLine().getStatusCode(), body);
        } finally {
            // Resets the request so the same object can be executed again by the retry in
            // execute().
            request.reset();
        }
    }

    /**
     * Data Factory index unit API.
     */
    public final class IndexUnitApi {

        private IndexUnitApi() {
        }

        /**
         * Ingests events into an index unit.
         * @param indexUnitId the index unit id
         * @param events the events, in order
         * @return the Data Factory's notifications
         * @throws IOException if the request fails, or the Data Factory refuses the events (the message then holds its
         *         error notifications)
         * @throws IllegalStateException if the client is closed
         */
        public Notifications ingest(final String indexUnitId, final List<Event> events)
            throws IOException {
            Strings.requireNotNullOrEmpty(indexUnitId, "indexUnitId");
            Objects.requireNonNull(events, "events");
            assertNotClosed();
            final HttpPost post = new HttpPost(baseUrl + INDEX_UNITS_PATH + "/" + URLEncoder.encode(indexUnitId, StandardCharsets.UTF_8) + EVENTS_PATH);
            // Serialized once into bytes. A byte array entity can be sent again, which the retry
            // in execute() needs.
            post.setEntity(new ByteArrayEntity(JSON_OBJECT_MAPPER.serializeAsBytes(events), ContentType.APPLICATION_JSON));
            final Response response = execute(post);
            Notifications notifications = null;
            // A body that does not parse is tolerated on a refusal, so the IOException below still
            // carries the status and raw body. On a 2xx it is an error.
            if (!response.body.isEmpty()) {
                try {
                    notifications = JSON_OBJECT_MAPPER.deserialize(response.body, Notifications.class);
                } catch (final IOException e) {
                    if (response.isSuccess()) {
                        throw new IOException("Unexpected Data Factory answer to ingest " + response + " [indexUnitId='" + indexUnitId + "']", e);
                    }
                }
            }
            if (!response.isSuccess()) {
                throw new IOException("Data Factory refused ingest of " + events.size() + " events " + response + " [indexUnitId='" + indexUnitId
                    + "', notifications='" + toString(notifications) + "']");
            }
            // An empty 2xx body gives empty notifications, so ingest never returns null.
            if (notifications == null) {
                notifications = new Notifications();
            }
            if (notifications.getNotifications() != null) {
                // Only notifications whose level is not "INFO" are logged, at warn level.
                notifications.getNotifications().stream()
                    .filter(notification -> !"INFO".equals(notification.getLevel()))
                    .forEach(notification -> LOGGER.warn("Data Factory notification on ingest [indexUnitId='{}']: {}", indexUnitId, notification));
            }
            return notifications;
        }

        private String toString(final Notifications notifications) {
            if (notifications == null || notifications.getNotifications() == null) {
                return "";
            }
            return notifications.getNotifications().stream().map(Notification::toString).collect(Collectors.joining(", "));
        }

    }

    /**
     * Answer to the index unit look-up; unknown properties are ignored.
     */
    private static final class IndexUnitReply {

        private String id;

    }

    /**
     * HTTP status and body of an answer.
     */
    private static final class Response {

        private final int status;

        private final String body;

        Response(final int status, final String body) {
            this.status = status;
            this.body = body;
        }

        boolean isSuccess() {
            // Any 2xx counts, for example 200 or 204.
            return status / 100 == 2;
        }

        boolean isAuthenticationRefused() {
            // Every 3xx counts because redirects are not followed. For example a 302 to the CAS
            // login means the cookies were refused.
            return status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN || status / 100 == 3;
        }

        @Override
        public String toString() {
            // The body is cut to 500 characters so large error answers do not flood logs and
            // exception messages.
            return "[status=" + status + ", body='" + (body.length() > 500 ? body.substring(0, 500) + "..." : body) + "']";
        }

    }

    /**
     * How the client authenticates.
     */
    private interface Authentication {

        /**
         * @return the cookie store of the HTTP client
         */
        default CookieStore getCookieStore() {
            return new BasicCookieStore();
        }

        /**
         * Called once, when the client is created.
         */
        default void open(final CloseableDataFactoryClient client)
            throws IOException {
        }

        /**
         * Called before each request.
         */
        default void prepare(final HttpRequestBase request) {
        }

        /**
         * @return the count of successful authentications, read before a request
         */
        default long getGeneration() {
            // The defaults never renew, so without CAS cookies a 401, 403 or 3xx fails at once.
            return 0;
        }

        /**
         * @return {@code true} if the authentication was renewed since the given generation, or now, and the request may
         *         be sent again
         */
        default boolean renew(final CloseableDataFactoryClient client, final long generation) {
            return false;
        }

        /**
         * Called once, when the client is closed.
         */
        default void close() {
        }

    }

    /**
     * CLM agent: HTTP basic credentials, sent with every request.
     */
    private static final class BasicAuthentication implements Authentication {

        private final String authorization;

        BasicAuthentication(final String login, final String password) {
            // Built once. For example login "a" and password "b" give "Basic YTpi", the base64 of
            // "a:b" in UTF-8.
            this.authorization = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void prepare(final HttpRequestBase request) {
            request.setHeader(HttpHeaders.AUTHORIZATION, authorization);
        }

    }

    /**
     * CAS cookies, logged out when the client is closed.
     */
    private abstract static class AbstractCASAuthentication implements Authentication {

        /**
         * Shared with the HTTP client as its default cookie store. It is cleared and refilled on
         * each login.
         */
        private final CookieStore cookieStore = new BasicCookieStore();

        private CASCookies casCookies;

        /**
         * Volatile so getGeneration() reads it without the lock. It is changed only inside
         * synchronized open().
         */
        private volatile long generation;

        /**
         * @return new CAS cookies for the target service
         */
        protected abstract CASCookies login(String targetService)
            throws IOException;

        @Override
        public CookieStore getCookieStore() {
            return cookieStore;
        }

        @Override
        public synchronized void open(final CloseableDataFactoryClient client)
            throws IOException {
            // Cookies are asked for the health check URL as the CAS target service.
            final String targetService = client.baseUrl + HEALTH_PATH;
            // A null answer from login() fails here. The constructor wraps it, and renew() reports
            // it as false.
            casCookies = Objects.requireNonNull(login(targetService), "casCookies");
            cookieStore.clear();
            // a cookie without domain is sent to the Data Factory host
            final String host = client.dataFactoryApiUrl.getHost();
            for (final Cookie cookie : casCookies.getCookies()) {
                final BasicClientCookie clientCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
                // A cookie without a domain gets the Data Factory host, and one without a path
                // gets "/". Without them the store would not send it to the Data Factory.
                clientCookie.setDomain((cookie.getDomain() != null) ? cookie.getDomain() : host);
                clientCookie.setPath((cookie.getPath() != null) ? cookie.getPath() : "/");
                clientCookie.setSecure(cookie.isSecure());
                clientCookie.setExpiryDate(cookie.getExpiryDate());
                cookieStore.addCookie(clientCookie);
            }
            LOGGER.info("Retrieved '{}' CAS cookies for the Data Factory [targetService='{}']", casCookies.getCookies().size(), targetService);
            // Incremented only after the new cookies are in the store, so a thread that sees the
            // new generation also finds them installed.
            generation++;
        }

        @Override
        public long getGeneration() {
            return generation;
        }

        @Override
        public synchronized boolean renew(final CloseableDataFactoryClient client, final long seenGeneration) {
            // The generation moved since the caller read it and cookies are present, so another
            // thread has already renewed and the caller only needs to resend. Otherwise the old
            // cookies are logged out and a new login is made. If that login fails, the cookies
            // stay null and the next renew tries again.
            if (seenGeneration != generation && casCookies != null) {
                return true;
            }
            logout();
            try {
                open(client);
                return true;
            } catch (final IOException | RuntimeException e) {
                LOGGER.error("An error happened while renewing Data Factory CAS cookies: '{}'", e.getMessage(), e);
                return false;
            }
        }

        @Override
        public synchronized void close() {
            logout();
        }

        private void logout() {
            // Also reached on a second close() or after a failed renewal. It does nothing then.
            if (casCookies == null) {
                return;
            }
            final String passportUrl = casCookies.getPassportUrlForTenant().toExternalForm();
            try {
                CASHelper.logout(casCookies.getCookies(), passportUrl);
            } catch (final Exception e) {
                LOGGER.error("An error happened during CAS logout [casUrl='{}']", passportUrl, e);
            }
            // Cleared even when logout failed, so the same cookies are never logged out twice.
            casCookies = null;
        }

    }

    /**
     * CAS cookies of a {@link ICASCookiesProvider}.
     */
    private static final class CASCookiesProviderAuthentication extends AbstractCASAuthentication {

        private final ICASCookiesProvider casCookiesProvider;

        CASCookiesProviderAuthentication(final ICASCookiesProvider casCookiesProvider) {
            this.casCookiesProvider = casCookiesProvider;
        }

        @Override
        protected CASCookies login(final String targetService) {
            return casCookiesProvider.getCASCookies(targetService);
        }

    }

    /**
     * CAS cookies of a 3DPassport user.
     */
    private static final class PassportAuthentication extends AbstractCASAuthentication {

        private final URL passportUrl;

        private final String login;

        private final String password;

        PassportAuthentication(final URL passportUrl, final String login, final String password) {
            this.passportUrl = passportUrl;
            this.login = login;
            this.password = password;
        }

        @Override
        protected CASCookies login(final String targetService)
            throws IOException {
            // Keeps the 3DPassport URL with the cookies, so logout goes to the server that issued
            // them.
            return new CASCookies(passportUrl, CASHelper.login(passportUrl.toExternalForm(), targetService, login, password));
        }

    }

}
