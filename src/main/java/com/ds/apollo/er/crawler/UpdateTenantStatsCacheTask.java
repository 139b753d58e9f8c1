/*
 * Refreshes the per-tenant stats cache from each tenant's database, only for tenants whose cached
 * status is both active and registered, and only during night hours in the service's time zone.
 * The scheduler calls run, which logs and swallows errors; forceRun skips the minimum-interval
 * check but not the night window. updateStats is synchronized, so scheduled and forced runs never
 * overlap. Each run rebuilds missing entries and entries older than 24 hours, evicts those whose
 * rebuild fails, removes entries of tenants outside the active-registered set, and then records
 * the run time.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.db.tenant.TenantStatsFactory;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Runnable} which update a tenant stats cache. Only active and registered tenants are considered when performing the
 * update.
 * The update performs two actions:
 * <ol>
 * <li>Update the outdated tenant stats cache entries associated with {@link TenantStatus#isRegistered() active+registered tenant} statuses,
 *
 * <li>Purge tenant stats cache entries of tenants which are no longer active and registered
 * </ol>
 * 
 * @see Runnable
 * 
 */
@ThreadSafe
class UpdateTenantStatsCacheTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateTenantStatsCacheTask.class);

    /**
     * Stats older than this many hours are rebuilt on the next allowed run.
     */
    private static final int MAX_TENANT_STATS_LIFETIME_IN_HOURS = 24;
    // Timezone of the service
    private static final ZoneId POD_ZONE_ID;

    static {
        // The value must be an offset string accepted by ZoneOffset.of, such as "+02:00"; without
        // it the JVM default zone is used.
        final String podTzOffsetProperty = System.getProperty("pod.timezone.offset");
        ZoneId zoneId = ZoneId.systemDefault();
        if (podTzOffsetProperty != null) {
            LOGGER.info("Detected 'pod.timezone.offset' property which is set to '{}'",
                    podTzOffsetProperty);
            try {
                // ZoneOffset.of throws on a malformed offset, and the catch below keeps the system
                // default.
                zoneId = ZoneOffset.of(podTzOffsetProperty);
            } catch (Exception e) {
                LOGGER.warn("Invalid 'pod.timezone.offset' property value, let's fallback to system default",
                        e);
            }
        }
        POD_ZONE_ID = zoneId;
    }

    private final TenantDatabaseContextFactory tenantDbContextFactory;
    private final TenantAwareObjectCache<TenantStatus> tenantStatusCache;
    private final TenantAwareObjectCache<TenantStats> tenantStatsCache;
    /**
     * Volatile so getLastUpdateTimeInEpochMilli reads it without the lock; it stays null until the
     * first run that gets past both skip checks.
     */
    private volatile Instant lastUpdateInstant;

    public UpdateTenantStatsCacheTask(final TenantDatabaseContextFactory tenantDbContextFactory,
            final TenantAwareObjectCache<TenantStatus> tenantStatusCache,
            final TenantAwareObjectCache<TenantStats> tenantStatsCache) {
        this.tenantDbContextFactory = Objects.requireNonNull(tenantDbContextFactory, "tenantDbContextFactory");
        this.tenantStatusCache = Objects.requireNonNull(tenantStatusCache, "tenantStatusCache");
        this.tenantStatsCache = Objects.requireNonNull(tenantStatsCache, "tenantStatsCache");
    }

    public void forceRun() {
        updateStats(true);
    }

    public long getLastUpdateTimeInEpochMilli() {
        final Instant instant = lastUpdateInstant;
        // A result of 0 means no update has finished yet.
        return instant == null ? 0L : instant.toEpochMilli();
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void run() {
        try {
            // Exceptions are caught here so they never leave run.
            updateStats(false);
        } catch (Exception e) {
            LOGGER.error("An error happened while updating tenant stats: '{}'",
                    e.getMessage(),
                    e);
        }
    }

    private synchronized void updateStats(boolean forceRun) {
        // The interval check applies only to scheduled runs after the first update. For example,
        // with an interval of 3600 and a last update 600 seconds ago, 600 < 3600 and the run is
        // skipped. Skipped runs do not reset lastUpdateInstant.
        if (!forceRun && lastUpdateInstant != null) {
            final long elapsedTimeInSeconds = Duration.between(lastUpdateInstant, Instant.now()).getSeconds();
            if (elapsedTimeInSeconds < CrawlerVariable.IntVariable.TENANT_STATS_CACHE_UPDATE_INTERVAL_IN_SECONDS.getValue()) {
                LOGGER.trace("Skip update: elapsed time since last update is '{}' second(s)",
                        elapsedTimeInSeconds);
                return;
            }
        }
        // Work happens only for hours 20 to 23 and 0 to 6 in POD_ZONE_ID. For example, 21:30 gives
        // hour 21 and runs, while 12:00 gives hour 12 and returns.
        final int hourOfDay = LocalDateTime.ofInstant(Instant.now(), POD_ZONE_ID).getHour();
        if (hourOfDay >= 7 && hourOfDay < 20) {
            LOGGER.trace("Skip update: can run only during the night from 8pm to 7am [hourOfDay='{}']",
                    hourOfDay);
            return;
        }
        final StringBuilder buffer;
        // The buffer is allocated only when debug logging is on, and a null buffer turns off all
        // trace collection below.
        if (LOGGER.isDebugEnabled()) {
            buffer = new StringBuilder();
        } else {
            buffer = null;
        }
        // Collect the active and registered tenants
        Set<String> activeAndRegisteredTenants = tenantStatusCache
                .asMap(v -> v.isActive() && v.isRegistered())
                .keySet();
        // The set is taken once at the start and used both for the updates and for the purge
        // further down.
        activeAndRegisteredTenants.forEach(tenant -> {
            TenantStats tenantStats = tenantStatsCache.compute(tenant, (k, v) -> {
                try {
                    // OK, let's update the tenant stats
                    if (isTenantStatsOutdated(v)) {
                        // The database context is closed after each tenant's stats are built,
                        // whether building succeeds or throws.
                        try (TenantDatabaseContext ctx = tenantDbContextFactory.makeContext(tenant)) {
                            return TenantStatsFactory.make(ctx);
                        }
                    }
                    // This stats are still ok, keep it
                    return v;
                } catch (Exception e) {
                    LOGGER.warn("An error happened while trying to update tenant '{}' stats: '{}'",
                            tenant,
                            e.getMessage(),
                            e);
                }
                return null; // Evict on error
            });
            if (buffer != null) {
                if (buffer.length() > 0) {
                    buffer.append(System.lineSeparator());
                }
                buffer.append("\t");
                // An entry evicted on error is appended as "null".
                buffer.append(tenantStats);
            }
        });
        // Check for stale tenant stats, i.e. tenant active registered entry doesn't exist anymore
        for (String tenant : tenantStatsCache.asMap().keySet()) {
            // Any cached stats whose tenant was not in the set taken at the start of this run are
            // removed, even if their computation has not failed.
            if (!activeAndRegisteredTenants.contains(tenant)) {
                tenantStatsCache.invalidate(tenant);
                LOGGER.debug("Invalidated tenant stats cache entry '{}': tenant not active or registered",
                        tenant);
            }
        }
        // Debug traces
        if (buffer != null && buffer.length() > 0) {
            LOGGER.debug("Updated tenant stats cache {{}{}{}}",
                    System.lineSeparator(),
                    buffer.toString(),
                    System.lineSeparator());
        }
        // Update last update timestamp
        lastUpdateInstant = Instant.now();
    }

    private final static boolean isTenantStatsOutdated(final TenantStats tenantStats) {
        // An entry is outdated when it is missing or more than 24 hours old. For example, stats
        // created at 01:00 are reused until 01:00 the next day and rebuilt on the first allowed
        // run after that.
        return tenantStats == null || Instant.now().compareTo(
                tenantStats.getCreationInstant().plusMillis(
                        Duration
                                .ofHours(MAX_TENANT_STATS_LIFETIME_IN_HOURS)
                                .toMillis()))
                > 0;
    }
}
