/*
 * Wraps an SGI HTTP client and a Kafka API client that share CAS cookies obtained for one tenant,
 * and ends the CAS session when closed. The HTTP client is built first because its health-check
 * URI is needed to ask PlatformServices for the cookies. Those cookies are put into a cookie
 * store, and an interceptor attaches that store to Kafka API requests. Kafka and ping calls check
 * a closed flag. Close does its work at most once, logs out and then closes the HTTP client, and
 * logs failures instead of throwing them.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.ext.sgi.api.KafkaApiClient;
import com.ds.apollo.er.crawler.ext.sgi.api.RequestInterceptor;
import com.ds.apollo.er.crawler.ext.sgi.api.SgiHttpClient;
import com.ds.apollo.er.crawler.util.CASCookies;
import com.ds.apollo.er.crawler.util.CASHelper;
import com.ds.apollo.er.crawler.util.Strings;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AutoCloseable} SGI client
 */
class CloseableSGIClient implements AutoCloseable {
	private static final Logger LOGGER = LoggerFactory.getLogger(CloseableSGIClient.class);

	/**
	 * Used as the connection-request timeout of the SGI HTTP client.
	 */
	private static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofMinutes(1);

	private final CASCookies casCookies;
	private final SgiHttpClient sgiHttpClient;
	private final KafkaApiClient kafkaApiClient;

	/** Lock object for safe closing of resource */
	private final Object closeLock = new Object();
	/** Indicate if current instance is closed or not */
	private volatile boolean closed = false;

	CloseableSGIClient(String tenant, PlatformServices platformServices, URL sgiUrl) {
		Strings.requireNotNullOrEmpty(tenant, "tenant");
		Objects.requireNonNull(platformServices, "platformServices");

		this.sgiHttpClient = SgiHttpClient.builder(Objects.requireNonNull(sgiUrl, "sgiUrl"))
				.withConnectionRequestTimeout(DEFAULT_CONNECT_TIMEOUT)
				.build();

		// Cookies are requested for the given tenant against the SGI health-check URI, so this
		// must come after the client is built.
		this.casCookies = platformServices.getCASCookies(tenant, sgiHttpClient.healthcheckURI());

		//request interceptor
		final BasicCookieStore cookieStore = new BasicCookieStore();
		// The store is filled here, once, from the cookies held at construction.
		casCookies.getCookies()
				.forEach(cookieStore::addCookie);

		// Sets the same cookie store on each request's context, so Kafka API calls carry the CAS
		// cookies. The request itself is returned unchanged.
		final RequestInterceptor requestInterceptor = (final HttpUriRequest request, final HttpClientContext context) -> {
			context.setCookieStore(cookieStore);
			return request;
		};

		this.kafkaApiClient = sgiHttpClient.newKafkaApiClientBuilder()
				.withRequestInterceptors(Collections.singletonList(requestInterceptor))
				.build();
	}

	/**
	 * Picks the secure or the plain URL list from the flag, and wraps any failure in a
	 * RuntimeException that names the flag. The returned list is a new ArrayList.
	 */
	public List<String> getKafkaServers(boolean useSecurityStep2) {
		assertNotClosed();
		final List<String> kafkaUrlList = new ArrayList<>();

		try {
			if (useSecurityStep2) {
				kafkaUrlList.addAll(kafkaApiClient.getKafkaSecureUrlList());
			} else {
				kafkaUrlList.addAll(kafkaApiClient.getKafkaUrlList());
			}
		} catch (Exception exc) {
			throw new RuntimeException(
					"An error happened while retrieving list of Kafka servers: '" + exc.getMessage() + "' "
							+ "[useSecurityStep2='" + useSecurityStep2 + "']", exc);
		}

		if (kafkaUrlList.isEmpty()) {
		}

		return kafkaUrlList;
	}

	/**
	 * Any failure is wrapped in a RuntimeException that keeps the cause's message.
	 */
	public URL getSGIUrl() {
		try {
			return sgiHttpClient.getSGIUrl();
		} catch (Exception exc) {
			throw new RuntimeException("An error happened while retrieving SGI url: '" + exc.getMessage() + "'", exc);
		}
	}

	/**
	 * Pings through the SGI health check and rethrows any exception as a RuntimeException with the
	 * same message.
	 */
	public void pingSGI() {
		assertNotClosed();
		try {
			sgiHttpClient.healthcheck();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		// The flag is tested and set under the lock, so only the first caller goes on. Logout and
		// client close run outside the lock.
		synchronized (closeLock) {
			if (closed) {
				//already closed
				return;
			}

			closed = true;
		}

		//logout
		final String passportUrl = casCookies.getPassportUrlForTenant().toExternalForm();
		// A logout failure is only logged, so the HTTP client is still closed afterwards.
		try {
			CASHelper.logout(casCookies.getCookies(), passportUrl);
		} catch (Exception exc) {
			LOGGER.error("An error happened during CAS logout [casUrl='{}']", passportUrl, exc);
		}

		//close Http client
		if (sgiHttpClient != null) {
			try {
				this.sgiHttpClient.close();
			} catch (Exception exc) {
				LOGGER.error("An error happened while closing SGI Http client", exc);
			}
		}
	}

	/**
	 * Reads the volatile flag without the lock, so a call that races close may still pass this
	 * check.
	 */
	private void assertNotClosed() {
		if (closed) {
			throw new IllegalStateException("closed");
		}
	}
}
