/*
 * Keeps, for one crawl activity, a cache of tenant statuses and an optional cache of tenant stats,
 * and hands out crawl resources and crawl end points for registered tenants. Two single-thread
 * daemon schedulers refresh the caches. The status task runs once in the constructor and then
 * every second, and it can unregister tenants through a callback. The stats task, when enabled,
 * starts after one second and repeats every 60. registerTenant and unregisterTenant replace
 * immutable TenantStatus entries through compute, while the CrawlEndPointPool holds each tenant's
 * end point provider. close stops both schedulers and the pool, and after that the stats and
 * status getters throw IllegalStateException.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.ds.apollo.er.crawler.util.Reference;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ITenantRegistryService} implementation
 * 
 */
@ThreadSafe
public class TenantRegistryService implements ITenantRegistryService, Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TenantRegistryService.class);
    /**
     * One instance is used both as the uncaught exception handler of the updater threads and as
     * the callback on their scheduled futures.
     */
    private static final LogUncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER = new LogUncaughtExceptionHandler(LOGGER);

    private final String activity;
    private final UpdateTenantStatusCacheTask updateTenantStatusCacheTask;
    /**
     * Null when the stats cache is disabled; the forced-refresh paths check for null before
     * calling it.
     */
    private final UpdateTenantStatsCacheTask updateTenantStatsCacheTask;
    private final ListeningScheduledExecutorService tenantStatusCacheUpdaterSvc;
    /**
     * Created even when the stats cache is disabled, so close can always shut down both executors.
     */
    private final ListeningScheduledExecutorService tenantStatsCacheUpdaterSvc;
    private final TenantAwareObjectCache<TenantStats> tenantStatsCache;
    private final TenantAwareObjectCache<TenantStatus> tenantStatusCache;
    private final CrawlEndPointPool crawlEndPointPool;
    /**
     * closeLock guards the check-and-set in close, and the volatile flag lets assertNotClosed read
     * it without taking the lock.
     */
    private final Object closeLock = new Object();
    private volatile boolean closed = false;

    public TenantRegistryService(final String crawlerId, final ICrawlerEnvironment crawlerEnvironment,
            final String crawlActivity, final String eventMonitorName, final boolean enableTenantStatsCache) {
        // crawlerId is checked here and then passed only to the pool.
        Strings.requireNotNullOrEmpty(crawlerId, "crawlerId");
        this.activity = Strings.requireNotNullOrEmpty(crawlActivity, "activity");
        this.crawlEndPointPool = new CrawlEndPointPool(crawlerId, crawlerEnvironment);
        // Both caches and the pool must exist before the status task is built, because its first
        // run below can call unregisterTenant, which uses them.
        tenantStatusCache = new TenantAwareObjectCache<>();
        tenantStatsCache = new TenantAwareObjectCache<>();
        // Tenant status cache updater task
        final ThreadFactoryBuilder tenantStatusThreadFactoryBuilder = new ThreadFactoryBuilder();
        tenantStatusThreadFactoryBuilder.setNameFormat("TenantStatusCacheUpdater-" + crawlActivity + "-%d");
        tenantStatusThreadFactoryBuilder.setDaemon(true);
        tenantStatusThreadFactoryBuilder.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
        tenantStatusCacheUpdaterSvc = MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor(
                tenantStatusThreadFactoryBuilder.build()));
        updateTenantStatusCacheTask = new UpdateTenantStatusCacheTask(
                crawlerEnvironment.getTenantDatabaseContextFactory(),
                crawlActivity,
                eventMonitorName,
                tenantStatusCache,
                tenant -> {
                    try {
                        unregisterTenant(tenant);
                    } catch (TenantNotRegisteredException e) {
                        // Unregister failed, this happens if the tenant is not registered
                    }
                });
        // Runs on the constructor's thread, so the status cache is already filled when the
        // constructor returns.
        updateTenantStatusCacheTask.run(); // Initial update
        // A fixed-delay future completes only if the task throws or is cancelled, so the callback
        // hears of nothing else.
        Futures.addCallback(tenantStatusCacheUpdaterSvc.scheduleWithFixedDelay(
                updateTenantStatusCacheTask,
                1, 1, TimeUnit.SECONDS), // Initial delay, delay
                UNCAUGHT_EXCEPTION_HANDLER, MoreExecutors.directExecutor());
        // Tenant stats cache updater task
        final ThreadFactoryBuilder tenantStatsThreadFactoryBuilder = new ThreadFactoryBuilder();
        tenantStatsThreadFactoryBuilder.setNameFormat("TenantStatsCacheUpdater-" + crawlActivity + "-%d");
        tenantStatsThreadFactoryBuilder.setDaemon(true);
        tenantStatsThreadFactoryBuilder.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
        tenantStatsCacheUpdaterSvc = MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor(
                tenantStatsThreadFactoryBuilder.build()));
        // Until its first scheduled run gets past the task's own interval and night-hour checks,
        // the stats cache stays empty.
        if (enableTenantStatsCache) {
            updateTenantStatsCacheTask = new UpdateTenantStatsCacheTask(
                    crawlerEnvironment.getTenantDatabaseContextFactory(),
                    tenantStatusCache,
                    tenantStatsCache);
            // No initial update
            Futures.addCallback(tenantStatsCacheUpdaterSvc.scheduleWithFixedDelay(
                    updateTenantStatsCacheTask,
                    1, 60, TimeUnit.SECONDS), // Initial delay, delay in seconds
                    UNCAUGHT_EXCEPTION_HANDLER, MoreExecutors.directExecutor());
        } else {
            updateTenantStatsCacheTask = null;
        }

    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public String getActivity() {
        return activity;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public AcquiredCrawlResource acquireCrawlResource(final String holder,
            final String tenant, final int concurrencyLevel) throws InterruptedException, TenantNotRegisteredException {
        // The cache is read again after the check, so the null tests below cover an entry that is
        // gone or has no resource by the second read.
        assertTenantRegistered(tenant);
        final TenantStatus tenantStatus = tenantStatusCache.get(tenant);
        if (tenantStatus == null) {
            throw new TenantNotRegisteredException(tenant);
        }
        final CrawlResource crawlResource = tenantStatus.getCrawlResource();
        if (crawlResource == null) {
            throw new TenantNotRegisteredException(tenant);
        }
        // Declares InterruptedException, unlike tryAcquireCrawlResource, which returns without
        // waiting on the caller's thread.
        return crawlResource.acquire(holder, concurrencyLevel);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void assertTenantRegistered(final String tenant) throws TenantNotRegisteredException {
        if (!isTenantRegistered(tenant)) {
            throw new TenantNotRegisteredException(tenant);
        }
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void close() throws IOException {
        // Only the first caller sees closed as false, so the shutdown steps below run at most
        // once.
        synchronized (closeLock) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Each executor is shut down with a zero-second wait.
        ExecutorServiceHelper.shutdown(LOGGER,
                tenantStatusCacheUpdaterSvc,
                0, TimeUnit.SECONDS);
        ExecutorServiceHelper.shutdown(LOGGER,
                tenantStatsCacheUpdaterSvc,
                0, TimeUnit.SECONDS);
        // The pool is closed last, after both updater executors have been asked to stop.
        crawlEndPointPool.close();
    }

    public TenantStats getTenantStats(final String tenant) {
        return getTenantStats(tenant, false);
    }

    public TenantStats getTenantStats(final String tenant, final boolean forceCacheRefresh) {
        assertNotClosed();
        // A forced refresh runs the stats update on the caller's thread and skips the interval
        // check. It still obeys the night window, and it waits if a scheduled update holds the
        // task's lock.
        if (forceCacheRefresh && updateTenantStatsCacheTask != null) {
            updateTenantStatsCacheTask.forceRun();
        }
        return tenantStatsCache.get(tenant);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Map<String, TenantStats> getTenantStats(final boolean forceCacheRefresh) {
        assertNotClosed();
        if (forceCacheRefresh && updateTenantStatsCacheTask != null) {
            updateTenantStatsCacheTask.forceRun();
        }
        // The map is wrapped so callers cannot change the cache through it.
        return Collections.unmodifiableMap(tenantStatsCache.asMap());
    }

    public ITenantStatus getTenantStatus(final String tenant) {
        return getTenantStatus(tenant, false);
    }

    public ITenantStatus getTenantStatus(final String tenant, final boolean forceCacheRefresh) {
        assertNotClosed();
        // The status task always exists, so unlike the stats variant there is no null check.
        if (forceCacheRefresh) {
            updateTenantStatusCacheTask.forceRun();
        }
        return tenantStatusCache.get(tenant);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Map<String, ITenantStatus> getTenantStatuses(final boolean forceCacheRefresh) {
        assertNotClosed();
        if (forceCacheRefresh) {
            updateTenantStatusCacheTask.forceRun();
        }
        return Collections.unmodifiableMap(tenantStatusCache.asMap());
    }

    public boolean isCrawlResourceAcquired(final String tenant) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        final TenantStatus tenantStatus = tenantStatusCache.get(tenant);
        if (tenantStatus == null) {
            return false;
        }
        final CrawlResource crawlResource = tenantStatus.getCrawlResource();
        if (crawlResource != null) {
            // This is false when the tenant has no status entry or its status has no crawl
            // resource.
            return crawlResource.isAcquired();
        }
        return false;
    }

    public boolean isTenantRegistered(final String tenant) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        final TenantStatus tenantStatus = tenantStatusCache.get(tenant);
        // A status that exists but was marked unregistered, for example by unregisterTenant,
        // counts as not registered.
        return tenantStatus != null && tenantStatus.isRegistered();
    }

    public List<String> listRegisteredTenants() {
        // The keys are copied into a new list, so later registrations or removals do not change
        // the list returned here.
        return Collections.unmodifiableList(
                new ArrayList<>(
                        tenantStatusCache.asMap(TenantStatus::isRegistered).keySet()));
    }

    public void registerTenant(final String tenant,
            final ICrawlEndPointProvider crawlEndPointProvider) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        Objects.requireNonNull(crawlEndPointProvider, "crawlEndPointProvider");
        // The pool gets the provider first; then the status entry is created or replaced.
        crawlEndPointPool.configureTenantCrawlEndPointProvider(tenant, crawlEndPointProvider);
        tenantStatusCache.compute(tenant, (k, v) -> {
            if (v != null) { // Tenant status exists, just marked the tenant as registered
                CrawlResource crawlResource = v.getCrawlResource();
                // An existing crawl resource is reused, so holders of the old status share it with
                // the new one. A new resource is created only when none exists.
                if (crawlResource == null) {
                    crawlResource = new CrawlResource(tenant,
                            crawlEndPointPool,
                            crawlEndPointProvider);
                }
                // The flags and event count of the previous status are carried over; only
                // registered is forced to true, and a new timestamp is taken.
                return new TenantStatus(v.getTenant(),
                        v.getActivity(),
                        v.isActive(),
                        v.isCrawlInitialized(),
                        v.getCrawlableEventCount(),
                        true, // Registered
                        crawlResource);
            }
            // A tenant first seen here starts inactive, with crawl not initialized and zero
            // crawlable events.
            return new TenantStatus(tenant,
                    activity,
                    false, // Active
                    false, // Crawl not initialized
                    0, // Crawlable event count
                    true, // Registered
                    new CrawlResource(tenant,
                            crawlEndPointPool,
                            crawlEndPointProvider));
        });
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void releaseCrawlResource(final AcquiredCrawlResource acquiredCrawlResource) {
        // The null check runs before release, so a null argument fails with a message.
        Objects.requireNonNull(acquiredCrawlResource, "crawlResource").release();
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public AcquiredCrawlResource tryAcquireCrawlResource(final String holder,
            final String tenant, final int concurrencyLevel) throws TenantNotRegisteredException {
        // The same double lookup as acquireCrawlResource, but this path does not declare
        // InterruptedException.
        assertTenantRegistered(tenant);
        final TenantStatus tenantStatus = tenantStatusCache.get(tenant);
        if (tenantStatus == null) {
            throw new TenantNotRegisteredException(tenant);
        }
        final CrawlResource crawlResource = tenantStatus.getCrawlResource();
        if (crawlResource == null) {
            throw new TenantNotRegisteredException(tenant);
        }
        return crawlResource.tryAcquire(holder, concurrencyLevel);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Reference<ICrawlEndPoint> acquireCrawlEndPointReference(final String holder, final String tenant) {
        // holder is not used; only the registration check differs from acquireCrawlEndPoint.
        assertTenantRegistered(tenant);
        return crawlEndPointPool.acquireCrawlEndPoint(tenant);
    }

    public void unregisterTenant(final String tenant) throws TenantNotRegisteredException {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        // These two steps run before the status lookup, so the provider is cleared and the stats
        // entry is dropped even when the exception below is thrown.
        crawlEndPointPool.configureTenantCrawlEndPointProvider(tenant, null);
        tenantStatsCache.invalidate(tenant);
        tenantStatusCache.compute(tenant, (k, v) -> {
            if (v != null) { // Tenant status exists, just marked the tenant as not registered
                // The crawl resource is kept, so registerTenant can reuse it if the tenant comes
                // back.
                return new TenantStatus(v.getTenant(),
                        v.getActivity(),
                        v.isActive(),
                        v.isCrawlInitialized(),
                        v.getCrawlableEventCount(),
                        false, // Not registered
                        v.getCrawlResource());
            }
            // Throwing inside compute aborts it and passes the exception on to the caller.
            throw new TenantNotRegisteredException(tenant);
        });

    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Reference<ICrawlEndPoint> acquireCrawlEndPoint(final String tenant) {
        // No registration check is made here, unlike acquireCrawlEndPointReference.
        return crawlEndPointPool.acquireCrawlEndPoint(tenant);
    }

    private void assertNotClosed() {
        // The stats and status getters call this; the acquire, register and unregister paths do
        // not.
        if (closed) {
            throw new IllegalStateException("closed");
        }
    }
}
