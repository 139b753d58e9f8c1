package com.ds.apollo.er.crawler.util;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletContext;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apereo.cas.client.authentication.AuthenticationFilter;
import org.apereo.cas.client.configuration.ConfigurationKeys;
import org.apereo.cas.client.validation.Cas30ProxyReceivingTicketValidationFilter;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * CAS (3DPassport) client helpers.
 */
public final class CASHelper
{
    private static final String LOGIN_PATH = "/login";

    private static final String TICKETS_PATH = "/v1/tickets";

    /** Name of the CAS ticket granting cookie, added to the cookies of a login for {@link #logout}. */
    private static final String TGC_NAME = "CASTGC";

    private static final String CAS_AUTHENTICATION_FILTER_NAME = "CAS Authentication Filter";

    private static final String CAS_VALIDATION_FILTER_NAME = "CAS Validation Filter";

    /**
     * Logs the user in at the CAS server that a service redirected to, through the CAS REST protocol: a ticket
     * granting ticket for the user, then a service ticket for the service.
     *
     * @param httpStatus the status of the service's answer, a redirection to the CAS login
     * @param headers the headers of the service's answer, with the redirection's <code>Location</code>
     * @return the service URL with the service ticket, to open the service's session
     * @throws IOException if the answer is not a redirection to a CAS login, or the CAS server refuses the user
     */
    public static String authenticate(final int httpStatus, final Map<String, List<String>> headers,
        final String user, final String pwd) throws IOException
    {
        final String location = headers.entrySet().stream().filter(e -> "Location".equalsIgnoreCase(e.getKey()))
            .flatMap(e -> e.getValue().stream()).findFirst().orElse(null);
        if (httpStatus / 100 != 3 || location == null)
        {
            throw new IOException("Not a redirection to a CAS login [status=" + httpStatus + "]");
        }
        final URI loginUri = URI.create(location);
        final String loginPath = loginUri.getPath();
        if (loginPath == null || !loginPath.endsWith(LOGIN_PATH))
        {
            throw new IOException("Not a CAS login URL '" + location + "'");
        }
        String service = null;
        for (String param : String.valueOf(loginUri.getRawQuery()).split("&"))
        {
            if (param.startsWith("service="))
            {
                service = URLDecoder.decode(param.substring("service=".length()), StandardCharsets.UTF_8);
            }
        }
        if (service == null)
        {
            throw new IOException("No service in CAS login URL '" + location + "'");
        }
        final String casUrl = location.substring(0, location.indexOf(loginPath)) + loginPath.substring(0,
            loginPath.length() - LOGIN_PATH.length());

        try (CloseableHttpClient httpClient = newHttpClient(false))
        {
            return grantTickets(httpClient, casUrl, passwordCredentials(user, pwd), service).serviceUrl(service);
        }
    }

    /**
     * Logs the user in at the CAS server for a service, through the CAS REST protocol (the same as
     * {@link #authenticate}): a ticket granting ticket for the user, a service ticket for the service, then the
     * service opened with its ticket (following its redirections) to get its session cookies.
     *
     * @param casUrl the CAS server URL (3DPassport), such as <code>https://host/3dpassport</code>
     * @param targetService the service URL, the CAS service the ticket is for
     * @return the service's session cookies, then the CAS ticket granting cookie (<code>CASTGC</code>, for
     *         {@link #logout})
     * @throws IOException if the CAS server refuses the user, or the service refuses the ticket
     * @throws NullPointerException if an argument is <code>null</code>
     * @throws IllegalArgumentException if an argument is empty
     */
    public static List<Cookie> login(final String casUrl, final String targetService, final String user,
        final String pwd) throws IOException
    {
        Strings.requireNotNullOrEmpty(user, "user");
        Objects.requireNonNull(pwd, "pwd");
        return openService(casUrl, targetService, passwordCredentials(user, pwd));
    }

    /**
     * Logs a user in on behalf of a platform service: as {@link #login}, the service's name and secret key standing
     * for the user's password (form fields <code>username</code>, <code>serviceName</code> and
     * <code>serviceSecKey</code> of the ticket granting ticket request).
     *
     * @param casUrl the CAS server URL (3DPassport)
     * @param targetService the service URL, the CAS service the ticket is for
     * @param login the user logged in
     * @param serviceName the name of the service that logs the user in
     * @param serviceSecKey the secret key of that service
     * @return the service's session cookies, then the CAS ticket granting cookie
     * @throws IOException if the CAS server refuses the login, or the service refuses the ticket
     * @throws NullPointerException if an argument is <code>null</code>
     * @throws IllegalArgumentException if an argument is empty
     */
    public static List<Cookie> loginOnBehalf(final String casUrl, final String targetService, final String login,
        final String serviceName, final String serviceSecKey) throws IOException
    {
        return openService(casUrl, targetService, List.of(
            new BasicNameValuePair("username", Strings.requireNotNullOrEmpty(login, "login")),
            new BasicNameValuePair("serviceName", Strings.requireNotNullOrEmpty(serviceName, "serviceName")),
            new BasicNameValuePair("serviceSecKey", Strings.requireNotNullOrEmpty(serviceSecKey, "serviceSecKey"))));
    }

    /**
     * Ends the CAS session of a login: deletes its ticket granting ticket (<code>DELETE
     * &lt;cas&gt;/v1/tickets/&lt;TGT&gt;</code>). Does nothing if the cookies hold no ticket granting cookie.
     *
     * @param cookies the cookies of the login, as {@link #login} gives them
     * @param passportUrl the CAS server URL (3DPassport)
     * @throws IOException if the CAS server can't be reached or refuses the logout
     * @throws NullPointerException if an argument is <code>null</code>
     */
    public static void logout(final List<Cookie> cookies, final String passportUrl) throws IOException
    {
        Objects.requireNonNull(cookies, "cookies");
        final String casUrl = casServerUrlPrefix(Strings.requireNotNullOrEmpty(passportUrl, "passportUrl"));
        final Cookie tgc = cookies.stream().filter(c -> TGC_NAME.equals(c.getName())).findFirst().orElse(null);
        if (tgc == null)
        {
            return;
        }
        try (CloseableHttpClient httpClient = newHttpClient(false);
            CloseableHttpResponse response = httpClient.execute(new HttpDelete(casUrl + TICKETS_PATH + "/"
                + URLEncoder.encode(tgc.getValue(), StandardCharsets.UTF_8))))
        {
            final int status = response.getStatusLine().getStatusCode();
            EntityUtils.consumeQuietly(response.getEntity());
            if (status / 100 != 2 && status != 404)
            {
                throw new IOException("CAS logout refused [url='" + casUrl + "', status=" + status + "]");
            }
        }
    }

    /**
     * Protects the given URL pattern with a CAS session: registers on the servlet context, in this order, the CAS
     * authentication filter (a request without CAS session nor service ticket is redirected to the CAS login) and the
     * CAS 3.0 ticket validation filter (a service ticket is validated and the CAS assertion kept in the HTTP session,
     * attribute <code>_const_cas_assertion_</code>; the request then goes on, without redirection, so that a POST keeps
     * its body).
     *
     * @param servletContext the servlet context, being initialized
     * @param passportUrl the CAS server URL (3DPassport), such as <code>https://host/3dpassport</code>
     * @param crawlerUrl the URL the crawler service is reached at; its scheme, host and port make the CAS service URLs
     * @param urlPattern the URL pattern to protect, such as <code>/*</code>
     * @throws NullPointerException if an argument is <code>null</code>
     * @throws IllegalArgumentException if a string argument is empty or <code>crawlerUrl</code> is not a URL
     * @throws IllegalStateException if the CAS filters are registered already, or the servlet context is initialized
     */
    public static void addCASFilters(final ServletContext servletContext, final String passportUrl,
        final String crawlerUrl, final String urlPattern)
    {
        Objects.requireNonNull(servletContext, "servletContext");
        Strings.requireNotNullOrEmpty(passportUrl, "passportUrl");
        Strings.requireNotNullOrEmpty(crawlerUrl, "crawlerUrl");
        Strings.requireNotNullOrEmpty(urlPattern, "urlPattern");

        final String casServerUrlPrefix = passportUrl.endsWith("/") ? passportUrl.substring(0,
            passportUrl.length() - 1) : passportUrl;
        final URI crawlerUri = URI.create(crawlerUrl);
        if (crawlerUri.getScheme() == null || crawlerUri.getRawAuthority() == null)
        {
            throw new IllegalArgumentException("Not an absolute URL: crawlerUrl='" + crawlerUrl + "'");
        }
        final String serverName = crawlerUri.getScheme() + "://" + crawlerUri.getRawAuthority();

        final FilterRegistration.Dynamic authentication = addFilter(servletContext, CAS_AUTHENTICATION_FILTER_NAME,
            new AuthenticationFilter(), urlPattern);
        authentication.setInitParameter(ConfigurationKeys.CAS_SERVER_LOGIN_URL.getName(),
            casServerUrlPrefix + LOGIN_PATH);
        authentication.setInitParameter(ConfigurationKeys.SERVER_NAME.getName(), serverName);

        final FilterRegistration.Dynamic validation = addFilter(servletContext, CAS_VALIDATION_FILTER_NAME,
            new Cas30ProxyReceivingTicketValidationFilter(), urlPattern);
        validation.setInitParameter(ConfigurationKeys.CAS_SERVER_URL_PREFIX.getName(), casServerUrlPrefix);
        validation.setInitParameter(ConfigurationKeys.SERVER_NAME.getName(), serverName);
        validation.setInitParameter(ConfigurationKeys.REDIRECT_AFTER_VALIDATION.getName(), "false");
    }

    /**
     * @return the registration of the filter, mapped to <code>urlPattern</code> after the filters registered before
     */
    private static FilterRegistration.Dynamic addFilter(final ServletContext servletContext, final String name,
        final Filter filter, final String urlPattern)
    {
        final FilterRegistration.Dynamic registration = servletContext.addFilter(name, filter);
        if (registration == null)
        {
            throw new IllegalStateException("Filter '" + name + "' is registered already");
        }
        registration.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, urlPattern);
        return registration;
    }

    /**
     * Gets the tickets, then opens the service with its ticket.
     */
    private static List<Cookie> openService(final String casUrl, final String targetService,
        final List<NameValuePair> credentials) throws IOException
    {
        final String casServerUrlPrefix = casServerUrlPrefix(Strings.requireNotNullOrEmpty(casUrl, "casUrl"));
        Strings.requireNotNullOrEmpty(targetService, "targetService");

        final BasicCookieStore cookieStore = new BasicCookieStore();
        try (CloseableHttpClient httpClient = newHttpClient(true))
        {
            final Tickets tickets = grantTickets(httpClient, casServerUrlPrefix, credentials, targetService);
            final HttpClientContext context = HttpClientContext.create();
            context.setCookieStore(cookieStore);
            try (CloseableHttpResponse response = httpClient.execute(new HttpGet(tickets.serviceUrl(targetService)),
                context))
            {
                final int status = response.getStatusLine().getStatusCode();
                EntityUtils.consumeQuietly(response.getEntity());
                final List<URI> redirects = context.getRedirectLocations();
                final boolean backToLogin = redirects != null && redirects.stream().anyMatch(
                    u -> u.toString().startsWith(casServerUrlPrefix + LOGIN_PATH));
                if (status / 100 != 2 || backToLogin)
                {
                    throw new IOException("Service refused the CAS ticket [service='" + targetService + "', status="
                        + status + (backToLogin ? ", redirected to the CAS login" : "") + "]");
                }
            }

            final URI casUri = URI.create(casServerUrlPrefix);
            final BasicClientCookie tgc = new BasicClientCookie(TGC_NAME, tickets.ticketGrantingTicket());
            tgc.setDomain(casUri.getHost());
            tgc.setPath(casUri.getPath() == null || casUri.getPath().isEmpty() ? "/" : casUri.getPath());
            tgc.setSecure("https".equalsIgnoreCase(casUri.getScheme()));
            final List<Cookie> cookies = new ArrayList<>(cookieStore.getCookies());
            cookies.add(tgc);
            return cookies;
        }
    }

    /**
     * CAS REST protocol: <code>POST &lt;cas&gt;/v1/tickets</code> with the credentials gives (201, Location) the
     * ticket granting ticket; <code>POST</code> of the service to it gives the service ticket.
     */
    private static Tickets grantTickets(final CloseableHttpClient httpClient, final String casServerUrlPrefix,
        final List<NameValuePair> credentials, final String service) throws IOException
    {
        final String tgtUrl = post(httpClient, casServerUrlPrefix + TICKETS_PATH, credentials, true);
        final String serviceTicket = post(httpClient, tgtUrl, List.of(new BasicNameValuePair("service", service)),
            false);
        return new Tickets(tgtUrl, serviceTicket);
    }

    private static List<NameValuePair> passwordCredentials(final String user, final String pwd)
    {
        return List.of(new BasicNameValuePair("username", user), new BasicNameValuePair("password", pwd));
    }

    private static String casServerUrlPrefix(final String casUrl)
    {
        return casUrl.endsWith("/") ? casUrl.substring(0, casUrl.length() - 1) : casUrl;
    }

    private static CloseableHttpClient newHttpClient(final boolean followRedirects)
    {
        final HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties()
            .setDefaultRequestConfig(ERCrawlerConstants.REQUEST_CONFIG_ONE_MINUTE_TIMEOUT);
        if (!followRedirects)
        {
            builder.disableRedirectHandling();
        }
        return builder.build();
    }

    /**
     * The tickets of a CAS login.
     */
    private record Tickets(String ticketGrantingTicketUrl, String serviceTicket)
    {
        String ticketGrantingTicket()
        {
            return this.ticketGrantingTicketUrl.substring(this.ticketGrantingTicketUrl.lastIndexOf('/') + 1);
        }

        String serviceUrl(final String service)
        {
            return service + (service.contains("?") ? '&' : '?') + "ticket="
                + URLEncoder.encode(this.serviceTicket, StandardCharsets.UTF_8);
        }
    }

    /**
     * @return the created resource's location when <code>created</code>, the answer's body otherwise
     */
    private static String post(final CloseableHttpClient httpClient, final String url,
        final List<NameValuePair> form, final boolean created) throws IOException
    {
        final HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        try (CloseableHttpResponse response = httpClient.execute(post))
        {
            final int status = response.getStatusLine().getStatusCode();
            final String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()).trim() : "";
            if (created && status == 201 && response.getFirstHeader("Location") != null)
            {
                return response.getFirstHeader("Location").getValue();
            }
            if (!created && status == 200 && !body.isEmpty())
            {
                return body;
            }
            throw new IOException("CAS request refused [url='" + url + "', status=" + status + "]");
        }
    }

    private CASHelper()
    {
        // Utility class
    }
}
