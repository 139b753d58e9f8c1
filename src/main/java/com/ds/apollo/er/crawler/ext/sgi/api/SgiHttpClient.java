package com.ds.apollo.er.crawler.ext.sgi.api;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client of an SGI (semantic graph index) server, over Apache HttpClient 4: its health check
 * (<code>GET &lt;sgi&gt;/api/v1/healthcheck</code>, open to all; the URL is also the CAS service that SGI sessions are
 * opened with) and the factory of its API clients ({@link KafkaApiClient}), which share its connections. Not
 * redirected: an answer other than 2xx is an error.
 */
public class SgiHttpClient implements Closeable {

    /** Path of the health check, below the SGI URL. */
    public static final String HEALTHCHECK_PATH = "/api/v1/healthcheck";

    private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(1);

    private final URL sgiUrl;
    private final String baseUrl;
    private final CloseableHttpClient httpClient;

    /**
     * @param sgiUrl the SGI server URL, such as <code>https://host/semanticgraphindex</code>
     * @return a builder of a client of that server
     * @throws NullPointerException if <code>sgiUrl</code> is <code>null</code>
     */
    public static Builder builder(final URL sgiUrl) {
        return new Builder(sgiUrl);
    }

    private SgiHttpClient(final Builder builder) {
        this.sgiUrl = builder.sgiUrl;
        final String url = builder.sgiUrl.toExternalForm();
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        final int requestTimeout = (int) builder.connectionRequestTimeout.toMillis();
        this.httpClient = HttpClientBuilder.create()
                .useSystemProperties()
                .disableRedirectHandling()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectionRequestTimeout(requestTimeout)
                        .setConnectTimeout(requestTimeout)
                        .setSocketTimeout((int) builder.socketTimeout.toMillis())
                        .build())
                .build();
    }

    /**
     * @return the SGI server URL
     */
    public URL getSGIUrl() {
        return sgiUrl;
    }

    /**
     * @return the URL of the health check, the CAS service that SGI sessions are opened with
     */
    public String healthcheckURI() {
        return baseUrl + HEALTHCHECK_PATH;
    }

    /**
     * Checks that the SGI server answers its health check.
     *
     * @throws IOException if the server can't be reached or doesn't answer 2xx
     */
    public void healthcheck() throws IOException {
        get(new HttpGet(healthcheckURI()), List.of());
    }

    /**
     * @return a builder of a client of the Kafka API of this server
     */
    public KafkaApiClient.Builder newKafkaApiClientBuilder() {
        return new KafkaApiClient.Builder(this);
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
    }

    /**
     * @return the full URL of an API path
     */
    String url(final String path) {
        return baseUrl + path;
    }

    /**
     * Sends a request, through the interceptors, with a new context.
     *
     * @return the answer's body
     * @throws IOException if the server can't be reached or doesn't answer 2xx
     */
    String get(final HttpUriRequest request, final List<RequestInterceptor> interceptors) throws IOException {
        final HttpClientContext context = HttpClientContext.create();
        HttpUriRequest sent = request;
        for (final RequestInterceptor interceptor : interceptors) {
            sent = Objects.requireNonNull(interceptor.intercept(sent, context), "intercepted request");
        }
        try (CloseableHttpResponse response = httpClient.execute(sent, context)) {
            final int status = response.getStatusLine().getStatusCode();
            final HttpEntity entity = response.getEntity();
            final String body = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
            if (status / 100 != 2) {
                throw new IOException("SGI request failed [url='" + sent.getURI() + "', status=" + status
                        + (status / 100 == 3 ? ", no valid CAS session" : "") + "]");
            }
            return body;
        }
    }

    /**
     * Builder of {@link SgiHttpClient}.
     */
    public static final class Builder {
        private final URL sgiUrl;
        private Duration connectionRequestTimeout = DEFAULT_TIMEOUT;
        private Duration socketTimeout = DEFAULT_TIMEOUT;

        private Builder(final URL sgiUrl) {
            this.sgiUrl = Objects.requireNonNull(sgiUrl, "sgiUrl");
        }

        /**
         * @param timeout the time to wait for a connection, and to connect
         * @return this builder
         */
        public Builder withConnectionRequestTimeout(final Duration timeout) {
            this.connectionRequestTimeout = Objects.requireNonNull(timeout, "timeout");
            return this;
        }

        /**
         * @param timeout the time to wait for data of an answer
         * @return this builder
         */
        public Builder withSocketTimeout(final Duration timeout) {
            this.socketTimeout = Objects.requireNonNull(timeout, "timeout");
            return this;
        }

        public SgiHttpClient build() {
            return new SgiHttpClient(this);
        }
    }
}
