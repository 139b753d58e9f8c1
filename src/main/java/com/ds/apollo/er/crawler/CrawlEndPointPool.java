package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.RefCounted;
import com.ds.apollo.er.crawler.util.Reference;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of {@link ICrawlEndPoint} references, one per tenant.
 *
 * See {@link #close()} that must be called explicitly or in a try-with-resources statement.
 */
@ThreadSafe
public class CrawlEndPointPool implements ICrawlEndPointReferenceProvider, Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlEndPointPool.class);

    /**
     * Used by the single-argument constructor and in cloud environments.
     */
    private static final Duration DEFAULT_MAX_NOT_REACHABLE_DURATION = Duration.ofHours(1);

    private final Map<String, ICrawlEndPointProvider> crawlEndPointProviderPerTenant = new HashMap<>();

    // This map always represents the *current* crawl end point for a specific tenant
    private final Map<String, RefCounted<ICrawlEndPoint>> crawlEndPointPerTenant = new HashMap<>();

    private final String producerId;

    /**
     * The maximun duration that a {@link ICrawlEndPoint} reference (peristed to {@link #crawlEndPointPerTenant}
     * is valid, i.e., when a given {@link ICrawlEndPoint} reference consecutively tells that its target is not reachable during a period longer or equal than this
     * then it will be automatically released and a new one created.
     */
    private final Duration maxNotReachableDuration;

    /**
     * Set by close() and never reset. Like both maps, it is guarded by the instance lock.
     */
    private boolean closed = false;

    public CrawlEndPointPool(final String producerId) {

        this(producerId, DEFAULT_MAX_NOT_REACHABLE_DURATION);
    }

    public CrawlEndPointPool(final String producerId, ICrawlerEnvironment crawlerEnv) {

        // Outside the cloud the limit is zero. Any reported not-reachable duration, even zero, is
        // then >= the limit, so the pooled end point is replaced on the next acquire.
        this(producerId, crawlerEnv.isCloudEnvironment() ? DEFAULT_MAX_NOT_REACHABLE_DURATION : Duration.ofSeconds(0));
    }

    public CrawlEndPointPool(final String producerId, final Duration maxNotReachableDuration) {

        Objects.requireNonNull(maxNotReachableDuration, "maxNotReachableDuration");

        this.producerId = Strings.requireNotNullOrEmpty(producerId, "producerId");
        this.maxNotReachableDuration = maxNotReachableDuration;
    }

    @Override
    public synchronized void close() throws IOException {

        // Closing twice is harmless: later calls return at once.
        if (this.closed) return;

        LOGGER.debug("Closing pool, ALL crawl end points will be released");

        this.closed = true;

        int released = 0;

        // When closing ALL crawl end points must be released

        RefCounted<ICrawlEndPoint> ref;
        final Iterator<RefCounted<ICrawlEndPoint>> i = this.crawlEndPointPerTenant.values().iterator();

        while (i.hasNext()) {

            ref = i.next();

            // The entry leaves the map before its release. Even if release throws, the pool no
            // longer hands that end point out.
            i.remove();

            try {

                ref.release();
            }
            catch (Exception ex) {

                // Close errors are logged but otherwise ignored, any unexpected condition must be
                // handled within the close of the reference

                LOGGER.error("An error happened while releasing crawl end point: '{}'",
                        ex.getMessage(), ex);
            }

            // Counts the entry even when its release threw.
            ++released;
        }

        LOGGER.info("Closed pool, released '{}' crawl end points [remainingCrawlEndPoints='{}']",
                released, this.crawlEndPointPerTenant.size());

        assert this.crawlEndPointPerTenant.size() == 0;
    }

    /**
     * Configures a tenant {@link ICrawlEndPointProvider}
     *
     * @param tenant
     * @param crawlEndPointProvider
     */
    public synchronized void configureTenantCrawlEndPointProvider(
            final String tenant,
            final ICrawlEndPointProvider crawlEndPointProvider) {

        Strings.requireNotNullOrEmpty(tenant, "tenant");

        LOGGER.info("Configure crawl end point provider for tenant '{}'...", tenant);

        // A tenant provider is being (re)configured:
        // (1) discard any existing ICrawlEndPoint instance associated to the tenant

        if (this.crawlEndPointProviderPerTenant.containsKey(tenant)) {

            // Only the pool's own hold on the current end point is dropped. The count can stay
            // above zero while callers still hold references from earlier acquires. The next
            // acquire builds a new end point from the new provider.
            final RefCounted<ICrawlEndPoint> ep = this.crawlEndPointPerTenant.remove(tenant);

            if (ep != null) {

                try {

                    if (ep.release().getRefCount() == 0) {

                        LOGGER.info("Released previously configured crawl end point for tenant '{}'", tenant);
                    }
                }
                catch (Exception ex) {

                    // Close errors are logged but otherwise ignored, any unexpected condition must be
                    // handled within the close of the reference

                    LOGGER.error("An error happened while releasing crawl end point for tenant '{}'",
                            tenant, ex.getMessage(), ex);
                }
            }
        }

        // (2) reconfigure with the new provider

        if (crawlEndPointProvider != null) {

            // Replacing the provider does not touch end points already handed out.
            this.crawlEndPointProviderPerTenant.put(tenant, crawlEndPointProvider);

            LOGGER.info("Reconfigured crawl end point provider for tenant '{}'", tenant);
        }
        else {

            // A null provider unregisters the tenant. Later acquires for it throw
            // IllegalStateException.
            this.crawlEndPointProviderPerTenant.remove(tenant);

            LOGGER.info("Removed configured crawl end point provider for tenant '{}'", tenant);
        }
    }

    /**
     * Counts the currently active crawl end point referenced for a specific tenant
     */
    public synchronized int countTenantCrawlEndPointReferences(final String tenant) {

        Strings.requireNotNullOrEmpty(tenant, "tenant");

        final RefCounted<ICrawlEndPoint> ep = this.crawlEndPointPerTenant.get(tenant);

        if (ep != null) {

            // Returns 0 when no end point is cached, for example before the first acquire, after
            // reconfiguration or after close().
            return ep.getRefCount();
        }

        return 0;
    }

    /**
     * Reuses the tenant's cached end point unless it reports being unreachable for at least
     * maxNotReachableDuration. In that case a new one is created from the tenant's provider. Every
     * call adds a reference that the caller must release.
     */
    @Override
    public synchronized Reference<ICrawlEndPoint> acquireCrawlEndPoint(final String tenant) {

        Strings.requireNotNullOrEmpty(tenant, "tenant");

        RefCounted<ICrawlEndPoint> ep = this.crawlEndPointPerTenant.get(tenant);

        if (ep != null) {

            final Optional<Duration> crawlEndPointNotReachableDuration = ep.get().getNotReachableDuration();

            if (crawlEndPointNotReachableDuration.isPresent() &&
                crawlEndPointNotReachableDuration.get().compareTo(this.maxNotReachableDuration) >= 0) {

                // Release cached endpoint if how long it is not reachable
                // is greater or equal than maxNotReachableDuration

                try {

                    this.crawlEndPointPerTenant.remove(tenant);

                    ep.release();

                    LOGGER.info("Released pooled crawl end point for tenant '{}': reached max not reachable duration ('{}')",
                            tenant, this.maxNotReachableDuration.toString());
                }
                catch (Exception ex) {

                    // Close errors are logged but otherwise ignored, any unexpected condition must be
                    // handled within the close of the reference

                    LOGGER.error("An error happened while releasing crawl end point for tenant '{}'",
                            tenant, ex.getMessage(), ex);
                }

                ep = null;
            }
        }

        if (ep == null) {

            // An IllegalStateException is thrown if no provider is configured; nothing is cached
            // in that case.
            final ICrawlEndPointProvider provider = this.crawlEndPointProviderPerTenant.get(tenant);

            if (provider == null) {

                throw new IllegalStateException("Crawl end point provider not configured for tenant '" + tenant + "'");
            }

            // The provider receives the pool's producerId rather than a caller's id, because one
            // end point is shared by all callers for the tenant.
            final ICrawlEndPoint tenantCrawlEndPoint = provider.provideCrawlEndPoint(this.producerId);

            ep = new RefCounted<ICrawlEndPoint>(tenantCrawlEndPoint) {

                @Override
                protected void close() {

                    try {

                        LOGGER.debug("Closing crawl end point for tenant '{}'...", tenant);

                        tenantCrawlEndPoint.close();

                        LOGGER.info("Crawl end point closed for tenant '{}'", tenant);
                    }
                    catch (Exception ex) {

                        // Close errors are logged and not rethrown.
                        LOGGER.warn("An error happened while closing crawl end point: '{}'",
                                ex.getMessage(), ex);
                    }
                }
            };

            // The new entry becomes the tenant's current end point.
            this.crawlEndPointPerTenant.put(tenant, ep);
        }

        // Finally, acquire a reference to the current crawl end point for the tenant

        return ep.acquireReference();
    }
}
