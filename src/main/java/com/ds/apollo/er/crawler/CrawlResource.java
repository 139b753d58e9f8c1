package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.endpoint.MTCrawlEndPoint;
import com.ds.apollo.er.crawler.util.Reference;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link CrawlResource} represents a tenant's crawl resource.
 */
public class CrawlResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlResource.class);

    private final TenantSemaphore tenantSemaphore;
    private final ICrawlEndPointProvider crawlEndPointProvider;
    private final CrawlEndPointPool crawlEndPointPool;

    public CrawlResource(final String tenant, final ICrawlEndPointProvider crawlEndPointProvider) {

        this.tenantSemaphore = new TenantSemaphore(tenant);
        this.crawlEndPointProvider = Objects.requireNonNull(crawlEndPointProvider, "crawlEndPointProvider");
        // Without a pool, every acquire creates a dedicated end point.
        this.crawlEndPointPool = null;
    }

    public CrawlResource(final String tenant, final CrawlEndPointPool crawlEndPointPool, final ICrawlEndPointProvider crawlEndPointProvider) {

        this.tenantSemaphore = new TenantSemaphore(tenant);

        this.crawlEndPointPool = Objects.requireNonNull(crawlEndPointPool, "crawlEndPointPool");
        this.crawlEndPointProvider = Objects.requireNonNull(crawlEndPointProvider, "crawlEndPointProvider");
    }

    /**
     * Acquires the exclusive use of this resource.
     * If the resource is already acquired, the call blocks until the resource can be acquired.
     *
     * @param concurrencyLevel the specified concurrency level for the crawl end point
     * @return an instance of {@link AcquiredCrawlResource} that provides access to the acquired resource
     * @throws InterruptedException if the current thread is interrupted
     */
    public AcquiredCrawlResource acquire(final String acquisitorId, final int concurrencyLevel) throws InterruptedException {

        Strings.requireNotNullOrEmpty(acquisitorId, "acquisitorId");

        // Blocks until the tenant is free. If creating the end point then fails, the semaphore is
        // released again, so a failed acquire never leaves the tenant locked.
        this.tenantSemaphore.acquire();

        Reference<ICrawlEndPoint> ref = null;

        try {

            ref = this.createCrawlEndPointRef(acquisitorId, concurrencyLevel);
        }
        catch (Throwable ex) {

            this.tenantSemaphore.release();

            throw ex;
        }

        return new AcquiredCrawlResource(this, ref);
    }

    /**
     * Checks whether the resource is acquired or not
     *
     * @return <tt>true</tt> if the resource is acquired, <tt>false</tt> otherwise
     */
    public boolean isAcquired() {

        return this.tenantSemaphore.isAcquired();
    }

    /**
     * Tries to acquire the use of this resource.
     * If the resource is already acquired, returns <tt>null</tt>.
     *
     * @param concurrencyLevel the specified concurrency level for the crawl end point
     * @return an instance of {@link AcquiredCrawlResource} that provides access to the acquired resource,
     *         or <tt>null</tt> if the resource cannot be acquired
     */
    public AcquiredCrawlResource tryAcquire(final String acquisitorId, final int concurrencyLevel) {

        Strings.requireNotNullOrEmpty(acquisitorId, "acquisitorId");

        // Does not block: returns null at once when the tenant is already acquired.
        if (this.tenantSemaphore.tryAcquire()) {

            // The resource has been acquired, create a crawl end point for the given tenant

            Reference<ICrawlEndPoint> ref = null;

            try {

                ref = this.createCrawlEndPointRef(acquisitorId, concurrencyLevel);
            }
            catch (Throwable ex) {

                // Same rollback as in acquire: a failure must not leave the tenant held.
                this.tenantSemaphore.release();

                throw ex;
            }

            return new AcquiredCrawlResource(this, ref);
        }

        return null;
    }

    public String getTenant() {

        return this.tenantSemaphore.getTenant();
    }

    /**
     * Releases only the tenant semaphore. AcquiredCrawlResource.release calls this after releasing
     * the end point reference.
     */
    public void release() {

        this.tenantSemaphore.release();
    }

    /**
     * The pool is used only when one is configured and concurrencyLevel <= 1, including 0 or
     * negative values. The pooled end point is shared per tenant, so acquisitorId does not reach
     * it. A level above 1 gets an MTCrawlEndPoint built on the provider; otherwise a single end
     * point comes from the provider.
     */
    private final Reference<ICrawlEndPoint> createCrawlEndPointRef(final String acquisitorId, final int concurrencyLevel) {

        final ICrawlEndPoint crawlEndPoint;

        if (this.crawlEndPointPool != null && concurrencyLevel <= 1) {

            // If there's a pool and no concurrency, use the pool

            return this.crawlEndPointPool.acquireCrawlEndPoint(this.tenantSemaphore.getTenant());
        }

        // If a pool is not configured or concurrency greater than 1 create a crawl end point directly

        if (concurrencyLevel > 1) {

            // Special case is crawl end point concurrency greater than one, use a concurrent
            // crawl end point implementation

            crawlEndPoint = new MTCrawlEndPoint(this.crawlEndPointProvider, acquisitorId, concurrencyLevel);
        }
        else {

            crawlEndPoint = this.crawlEndPointProvider.provideCrawlEndPoint(acquisitorId);
        }

        LOGGER.debug("Created crawl end point [className='{}', acquisitorId='{}', concurrencyLevel='{}']",
                new Object[]{crawlEndPoint.getClass().getName(), acquisitorId, concurrencyLevel});

        // This end point belongs to this reference alone, and closing the reference closes it
        // directly. An IOException from close is rethrown unchecked, and
        // AcquiredCrawlResource.release logs it.
        return new Reference<ICrawlEndPoint>() {

                @Override
                public ICrawlEndPoint get() {

                    return crawlEndPoint;
                }

                @Override
                public void close() {

                    try {

                        crawlEndPoint.close();

                        LOGGER.debug("Closed crawl end point [className='{}', acquisitorId='{}']",
                                crawlEndPoint.getClass().getName(), acquisitorId);
                    }
                    catch (IOException ex) {

                        throw new RuntimeException("An error happened while closing CrawlEndPoint: '"+ex.getMessage()+"'", ex);
                    }
                }
        };
    }
}
