/*
 * Gives the crawler per-tenant access to platform services: URLs resolved through the registry
 * client, Kafka server lists read from a cached SGI client, and CAS cookies for a target service.
 * SGI clients live in a Guava loading cache keyed by tenant. Each client is pinged before use and
 * reloaded once if unreachable, and the cache's removal listener closes every evicted client. CAS
 * login first tries on-behalf credentials fetched over JMS, when pod messaging info yields a
 * connection factory, and then falls back to a username and password login. After close, the
 * methods that check the closed flag throw IllegalStateException.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.dassault_systemes.registry.client.RegistryClient;
import com.ds.apollo.er.crawler.dfs.DataFactoryServerUrlProvider;
import com.ds.apollo.er.crawler.util.CASCookies;
import com.ds.apollo.er.crawler.util.CASHelper;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import jakarta.jms.ConnectionFactory;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformServices implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformServices.class);

    /**
     * Login sent with every on-behalf CAS request; the service name and secret key that go with it
     * come from the loaded on-behalf credentials.
     */
    private static final String ON_BEHALF_AUTH_LOGIN = "svc_SGI_CloudUser";

    /**
     * Upper bound on waiting for on-behalf credentials, so one getCASCookies call can block up to
     * 30 seconds before it falls back to standard auth.
     */
    private static final Duration ON_BEHALF_CREDS_MAX_LOAD_DURATION = Duration.ofSeconds(30);

    /**
     * A cached SGI client is dropped after 10 minutes without use, and after 1 day since it was
     * loaded even if it is in constant use.
     */
    private static final int CACHE_EXPIRE_AFTER_ACCESS_IN_MINUTES = 10;
    private static final int CACHE_EXPIRE_AFTER_WRITE_IN_DAYS = 1;

    private final RegistryClient registryClient;

    private final LoadingCache<String, CloseableSGIClient> sgiClientCache;

    private final OnBehalfCredentialsLoaderService onBehalfCredsLoaderSvc;

    /**
     * Passed to the SGI client when asking for Kafka servers and echoed in the log line.
     */
    private final boolean useSecurityStep2;

    /**
     * Guards only the check-and-set of closed, so that when close is called several times only the
     * first call runs the cleanup.
     */
    private final Object closeLock;

    /**
     * Volatile so that assertNotClosed can read it without taking closeLock.
     */
    private volatile boolean closed;

    public PlatformServices(
            final String pod,
            final RegistryClient registryClient,
            final PodMessagingInfo podMessagingInfo,
            final boolean useSecurityStep2) {
        this.closeLock = new Object();
        this.closed = false;

        this.registryClient = Objects.requireNonNull(registryClient, "registryClient");
        this.useSecurityStep2 = useSecurityStep2;

        sgiClientCache = CacheBuilder
                .newBuilder()
                .expireAfterAccess(CACHE_EXPIRE_AFTER_ACCESS_IN_MINUTES, TimeUnit.MINUTES)
                .expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE_IN_DAYS, TimeUnit.DAYS)
                .removalListener(new RemovalListener<String, CloseableSGIClient>() {

                    @Override
                    public void onRemoval(final RemovalNotification<String, CloseableSGIClient> notification) {
                        try {
                            notification.getValue().close();
                            LOGGER.info(
                                    "Removed from cache SGI client for tenant '{}' [cause='{}']",
                                    notification.getKey(),
                                    notification.getCause());
                        } catch (final Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }

                })
                .build(new CacheLoader<String, CloseableSGIClient>() {

                    @Override
                    public CloseableSGIClient load(final String tenant) throws Exception {
                        // getServiceUrl checks the closed flag, so a load attempted after close
                        // fails instead of creating a new client.
                        final URL sgiUrl = getServiceUrl(tenant, ERCrawlerServiceConstants.SGI_SERVICE_NAME);
                        LOGGER.info("Retrieved new SGI URL for tenant '{}': '{}'", tenant, sgiUrl.toExternalForm());
                        final CloseableSGIClient client = new CloseableSGIClient(tenant, PlatformServices.this, sgiUrl);
                        LOGGER.info("Cached new SGI client for tenant '{}'", tenant);
                        return client;
                    }
                });

        // Without pod messaging info, onBehalfCredsLoaderSvc stays null and getCASCookies goes
        // straight to standard auth.
        if (podMessagingInfo == null) {
            LOGGER.info("Pod messaging info not available, on-behalf credentials won't be used");
            onBehalfCredsLoaderSvc = null;
        } else {
            ConnectionFactory connFactory = null;
            // Any failure while building the JNDI context or looking up the factory is swallowed,
            // which leaves connFactory null and disables on-behalf auth below.
            try {
                final Hashtable<String, String> properties = new Hashtable<>();
                properties.put(Context.INITIAL_CONTEXT_FACTORY, podMessagingInfo.getMessagingFactory());
                properties.put(Context.PROVIDER_URL, podMessagingInfo.getMessagingUrl());
                final Context initialContext = new InitialContext(properties);
                connFactory = (ConnectionFactory) initialContext.lookup("ConnectionFactory");
            } catch (final Exception ex) { /* Eat Exception on purpose */
            }
            if (connFactory == null) {
                LOGGER.info("Message bus connection factory not available, on-behalf credentials won't be used");
                onBehalfCredsLoaderSvc = null;
            } else {
                onBehalfCredsLoaderSvc = new OnBehalfCredentialsLoaderService(pod, connFactory, podMessagingInfo);
            }
        }

        LOGGER.info("Initialized platform services [useSecurityStep2='{}']", useSecurityStep2);
    }

    /**
     * Only the flag update is synchronized. The cleanup runs outside the lock, so calls that
     * passed assertNotClosed just before may still be running.
     */
    public void close() throws IOException {
        synchronized (closeLock) {
            if (closed) {
                return;
            } else {
                // Set closed first so that upcoming invocations are rejected
                closed = true;
            }
        }
        // invalidateAll evicts every cached client, and cleanUp makes the cache run its pending
        // maintenance so the removal listener closes those clients as part of close.
        sgiClientCache.invalidateAll();
        sgiClientCache.cleanUp();
        if (onBehalfCredsLoaderSvc != null) {
            onBehalfCredsLoaderSvc.close();
        }
        LOGGER.info("Closed platform services");
    }

    public URL getPassportUrl(final String tenant) {
        return ServiceURLProvider.get(tenant, ERCrawlerServiceConstants.PASSPORT_SERVICE_NAME, null, registryClient);
    }

    public URL getDataFactoryServerUrl(final String tenant) {
        // Built from the registry client's base URL and the tenant, not from a per-tenant registry
        // lookup.
        return DataFactoryServerUrlProvider.get(registryClient.getUrl(), tenant);
    }

    /**
     * Returns the SGI client's list unchanged, null or empty included; the log line is written
     * only for a non-empty list.
     */
    public List<String> getKafkaServersUrls(final String tenant) {
        final CloseableSGIClient sgiClient = getSGIClient(tenant);
        final List<String> kafkaServers = sgiClient.getKafkaServers(useSecurityStep2);

        if (kafkaServers != null && kafkaServers.size() > 0) {
            LOGGER.info(
                    "Retrieved new Kafka Servers URLs for tenant '{}': '{}' [useSecurityStep2='{}', sgiUrl='{}']",
                    tenant,
                    kafkaServers.stream().collect(Collectors.joining(",")),
                    useSecurityStep2,
                    sgiClient.getSGIUrl().toExternalForm());
        }

        return kafkaServers;
    }

    /**
     * First tries on-behalf login, then standard login, and throws if neither produced cookies.
     * For example, with no loader service the credentials are null, so only the standard path
     * runs, and it needs a non-null password.
     */
    public CASCookies getCASCookies(final String tenant, final String targetService) {
        assertNotClosed();

        final URL passportUrl = ServiceURLProvider.get(tenant, ERCrawlerServiceConstants.PASSPORT_SERVICE_NAME, null, registryClient);
        LOGGER.info("Retrieved new Passport URL for tenant '{}': '{}'", tenant, passportUrl.toExternalForm());

        List<Cookie> casCookies = null;

        // load may wait up to ON_BEHALF_CREDS_MAX_LOAD_DURATION; a null result skips case 1.
        final OnBehalfCredentials onBehalfCredentials = (onBehalfCredsLoaderSvc != null)
                ? onBehalfCredsLoaderSvc.load(ON_BEHALF_CREDS_MAX_LOAD_DURATION)
                : null;

        // Case 1) We have on-behalf credentials, let's try to use them
        if (onBehalfCredentials != null) {
            try {
                LOGGER.info("Retrieving CAS cookies using on-behalf auth... [tenant='{}', targetService='{}']", tenant, targetService);
                casCookies = CASHelper.loginOnBehalf(
                        passportUrl.toExternalForm(),
                        targetService,
                        ON_BEHALF_AUTH_LOGIN,
                        onBehalfCredentials.getServiceName(),
                        onBehalfCredentials.getServiceSecKey());
            } catch (final Exception e) {
                LOGGER.warn("An error happened while using on-behalf creds: '{}'", e.getMessage(), e);
                // Drops the current credentials so the next load fetches new ones; casCookies
                // stays null, so this call still tries the fallback.
                onBehalfCredsLoaderSvc.invalidateCurrentCredentials();
            }
        }

        // Case 2) No on-behalf cookies, fallback on standard auth (assuming ENOVIA_CLOUD infos are available)
        if (casCookies == null) {
            // A null password skips standard auth, so casCookies stays null and the exception
            // below is thrown.
            final String enoviaCloudInfoPassword = EnoviaCloudInfo.getInstance().getPassword();
            if (enoviaCloudInfoPassword != null) {
                LOGGER.info("ENOVIA_CLOUD infos are available, let's try to fallback on standard auth");
                casCookies = getAuthCookiesUsingStdAuth(
                        passportUrl.toExternalForm(),
                        targetService,
                        EnoviaCloudInfo.getInstance().getUsername(),
                        enoviaCloudInfoPassword);
            }
        }

        if (casCookies == null) {
            throw new RuntimeException(
                    "Failed to get CAS cookies [tenant='" + tenant + "', targetService='" + targetService + "']");
        }

        return new CASCookies(passportUrl, casCookies);
    }

    private URL getServiceUrl(final String tenant, final String serviceName) {
        return getServiceUrl(tenant, serviceName, null);
    }

    private URL getServiceUrl(final String tenant, final String serviceName, final String servicePath) {
        assertNotClosed();

        return ServiceURLProvider.get(tenant, serviceName, servicePath, registryClient);
    }

    /**
     * Returns a client that just answered a ping. On a failed ping the tenant's entry is
     * invalidated, which closes the old client through the removal listener. Then one fresh load
     * and ping are tried, so each call loads at most twice before giving up.
     */
    private final CloseableSGIClient getSGIClient(final String tenant) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        assertNotClosed();

        CloseableSGIClient sgiClient;
        try {
            // Checked failures from the loader arrive as ExecutionException; unchecked ones, such
            // as the closed check inside getServiceUrl, pass through Guava as
            // UncheckedExecutionException.
            sgiClient = sgiClientCache.get(tenant);
        } catch (final ExecutionException e) {
            throw new RuntimeException("An error happened while fetching SGI client from cache", e);
        }

        try {
            sgiClient.pingSGI();
        } catch (final Exception e) {
            LOGGER.warn(
                    "SGI for tenant '{}' is not reachable anymore, let's invalidate its cached client [sgiUrl='{}']",
                    tenant,
                    sgiClient.getSGIUrl(),
                    e);
            sgiClientCache.invalidate(tenant);
            sgiClient = null;
        }

        // Let's retry once
        if (sgiClient == null) {
            try {
                sgiClient = sgiClientCache.get(tenant);
            } catch (final ExecutionException e) {
                throw new RuntimeException("An error happened while fetching SGI client from cache", e);
            }
            try {
                sgiClient.pingSGI();
            } catch (final Exception e) {
                throw new RuntimeException("SGI is still not reachable: '" + e.getMessage() + "'", e);
            }
        }

        return sgiClient;
    }

    private final void assertNotClosed() {
        if (closed) {
            throw new IllegalStateException("closed");
        }
    }

    /**
     * Only IOException from the login is wrapped into a RuntimeException; other runtime exceptions
     * propagate as they are.
     */
    private static final List<Cookie> getAuthCookiesUsingStdAuth(
            final String casUrl,
            final String targetService,
            final String username,
            final String password) {
        try {
            LOGGER.warn(
                    "Retrieving CAS cookies using standard auth... [casUrl='{}', targetService='{}', username='{}']",
                    casUrl,
                    targetService,
                    username);
            return CASHelper.login(casUrl, targetService, username, password);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

}
