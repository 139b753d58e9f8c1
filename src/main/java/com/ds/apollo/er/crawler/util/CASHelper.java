package com.ds.apollo.er.crawler.util;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * CAS (3DPassport) client helpers.
 */
public final class CASHelper
{
    private static final String LOGIN_PATH = "/login";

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

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().useSystemProperties()
            .setDefaultRequestConfig(ERCrawlerConstants.REQUEST_CONFIG_ONE_MINUTE_TIMEOUT).disableRedirectHandling()
            .build())
        {
            final String tgtUrl = post(httpClient, casUrl + "/v1/tickets",
                List.of(new BasicNameValuePair("username", user), new BasicNameValuePair("password", pwd)), true);
            final String serviceTicket = post(httpClient, tgtUrl, List.of(new BasicNameValuePair("service", service)),
                false);
            return service + (service.contains("?") ? '&' : '?') + "ticket=" + serviceTicket;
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
