package com.ds.apollo.er.crawler.ext.sgi.api;

import com.ds.apollo.er.crawler.util.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.http.client.methods.HttpGet;

/**
 * Client of the Kafka API of an SGI server: the bootstrap servers that the tenant's indexing topics are reached
 * through, as JSON arrays of <code>host:port</code> strings: <code>GET &lt;sgi&gt;/api/v1/kafka/urls</code> (plain)
 * and <code>GET &lt;sgi&gt;/api/v1/kafka/secureurls</code> (TLS, security step 2). Both need an SGI session: the
 * request interceptors bring its cookies.
 */
public class KafkaApiClient {

    /** Path of the plain bootstrap servers list, below the SGI URL. */
    public static final String KAFKA_URLS_PATH = "/api/v1/kafka/urls";

    /** Path of the secure bootstrap servers list, below the SGI URL. */
    public static final String KAFKA_SECURE_URLS_PATH = "/api/v1/kafka/secureurls";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper(false);

    private final SgiHttpClient sgiHttpClient;
    private final List<RequestInterceptor> requestInterceptors;

    private KafkaApiClient(final Builder builder) {
        this.sgiHttpClient = builder.sgiHttpClient;
        this.requestInterceptors = List.copyOf(builder.requestInterceptors);
    }

    /**
     * @return the plain bootstrap servers, <code>host:port</code>
     * @throws IOException if the server can't be reached, doesn't answer 2xx or answers no JSON array of strings
     */
    public List<String> getKafkaUrlList() throws IOException {
        return getUrls(KAFKA_URLS_PATH);
    }

    /**
     * @return the secure (TLS) bootstrap servers, <code>host:port</code>
     * @throws IOException if the server can't be reached, doesn't answer 2xx or answers no JSON array of strings
     */
    public List<String> getKafkaSecureUrlList() throws IOException {
        return getUrls(KAFKA_SECURE_URLS_PATH);
    }

    private List<String> getUrls(final String path) throws IOException {
        final String body = sgiHttpClient.get(new HttpGet(sgiHttpClient.url(path)), requestInterceptors);
        final String[] urls = OBJECT_MAPPER.deserialize(body, String[].class);
        if (urls == null) {
            throw new IOException("No Kafka servers list in the answer of '" + sgiHttpClient.url(path) + "'");
        }
        final List<String> result = new ArrayList<>();
        for (final String url : urls) {
            if (url != null && !url.isBlank()) {
                result.add(url.trim());
            }
        }
        return result;
    }

    /**
     * Builder of {@link KafkaApiClient}, from {@link SgiHttpClient#newKafkaApiClientBuilder()}.
     */
    public static final class Builder {
        private final SgiHttpClient sgiHttpClient;
        private final List<RequestInterceptor> requestInterceptors = new ArrayList<>();

        Builder(final SgiHttpClient sgiHttpClient) {
            this.sgiHttpClient = Objects.requireNonNull(sgiHttpClient, "sgiHttpClient");
        }

        /**
         * @param interceptors the interceptors each request goes through, in order (added to those given before)
         * @return this builder
         */
        public Builder withRequestInterceptors(final List<RequestInterceptor> interceptors) {
            Objects.requireNonNull(interceptors, "interceptors").forEach(i -> requestInterceptors.add(
                    Objects.requireNonNull(i, "interceptor")));
            return this;
        }

        public KafkaApiClient build() {
            return new KafkaApiClient(this);
        }
    }
}
