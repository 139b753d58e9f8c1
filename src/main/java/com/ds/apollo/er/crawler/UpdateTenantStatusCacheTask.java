/*
 * Refreshes a per-tenant status cache from the global tenant database. Each run reads every tenant
 * state for one event monitor and rebuilds each cached TenantStatus, keeping its registration flag
 * and crawl resource. It then drops cache entries for tenants the database no longer returns and
 * reports them to an optional listener. Scheduled runs skip while the last refresh is younger than
 * the configured interval, but forceRun always refreshes. Both paths go through one synchronized
 * method, so refreshes on one instance never overlap.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantEventMonitorState;
import com.ds.apollo.er.crawler.db.tenant.TenantState;
import com.ds.apollo.er.crawler.db.tenant.TenantStateFactory;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @implNote This class is thread-safe.
 */
@ThreadSafe
class UpdateTenantStatusCacheTask implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateTenantStatusCacheTask.class);

	private final TenantDatabaseContextFactory tenantDbContextFactory;
	private final String eventMonitorName;
	private final String activity;
	private final TenantAwareObjectCache<TenantStatus> tenantStatusCache;
	private final Optional<ITenantStatusListener> optTenantStatusListener;

	/**
	 * Null until the first refresh completes, and getLastUpdateTimeInEpochMilli calls toEpochMilli
	 * on it unchecked, so that getter must not be called before then.
	 */
	private volatile Instant lastUpdateInstant;

	public UpdateTenantStatusCacheTask(TenantDatabaseContextFactory tenantDbContextFactory, String activity,
			String eventMonitorName, TenantAwareObjectCache<TenantStatus> tenantStatusCache,
			ITenantStatusListener optTenantStatusListener) {
		this.tenantDbContextFactory = Objects.requireNonNull(tenantDbContextFactory, "tenantDbContextFactory"); //$NON-NLS-1$
		this.activity = Strings.requireNotNullOrEmpty(activity, "activity"); //$NON-NLS-1$
		this.eventMonitorName = Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName"); //$NON-NLS-1$
		this.tenantStatusCache = Objects.requireNonNull(tenantStatusCache, "tenantStatusCache"); //$NON-NLS-1$
		// A null listener becomes an empty Optional, so stale-tenant detection just skips the
		// notification.
		this.optTenantStatusListener = Optional.ofNullable(optTenantStatusListener);
	}

	/**
	 * Called once per refresh for each cached tenant missing from the database, before that
	 * tenant's entry is invalidated.
	 */
	public static interface ITenantStatusListener {
		void onUnknownTenantDetection(String tenant);
	}

	/**
	 * Bypasses the interval check and, unlike run, lets failures such as the RuntimeException
	 * wrapping a database error reach the caller.
	 */
	public void forceRun() {
		updateStatuses(true);
	}

	public long getLastUpdateTimeInEpochMilli() {
		return lastUpdateInstant.toEpochMilli();
	}

	@Override
	public void run() {
		// Any exception is logged and swallowed here, so a failed scheduled refresh never reaches
		// the caller of run.
		try {
			updateStatuses(false);
		} catch (Exception e) {
			LOGGER.error("An error happened while updating tenant statuses: '{}'", e.getMessage(), e); //$NON-NLS-1$
		}
	}

	private synchronized void updateStatuses(boolean force) {
		final StringBuilder sb;

		// The first run always proceeds because lastUpdateInstant is null. Example: with an
		// interval of 60 and a last refresh 45 s ago, getSeconds gives 45 < 60, so the method
		// returns without touching the cache.
		if (!force && lastUpdateInstant != null && Duration.between(lastUpdateInstant, Instant.now())
				.getSeconds() < CrawlerVariable.IntVariable.TENANT_STATUS_CACHE_UPDATE_INTERVAL_IN_SECONDS.getValue()) {
			return;
		}

		// The builder is only allocated when debug logging is on; a null sb then acts as the
		// "don't collect" flag for the rest of the method.
		if (LOGGER.isDebugEnabled()) {
			sb = new StringBuilder();
		} else {
			sb = null;
		}

		List<TenantState> tenantStates;
		// The context is opened on the global tenant and closed by try-with-resources before the
		// cache is touched. A checked database or I/O error aborts the refresh, leaving the cache
		// and lastUpdateInstant unchanged.
		try (TenantDatabaseContext ctx = this.tenantDbContextFactory
				.makeContext(ERCrawlerConstants.GLOBAL_TENANT)) {
			tenantStates = TenantStateFactory.make(ctx, this.eventMonitorName);
		} catch (MatrixException | IOException e) {
			throw new RuntimeException(e);
		}

		tenantStates.forEach((tenantState) -> {
			final int nbEvents;
			final boolean crawlInitialized;

			// Tenants without event monitor state are recorded with zero events and crawl not
			// initialized.
			if (tenantState.getOptionalEventMonitorState().isPresent()) {
				final TenantEventMonitorState evtMonState = tenantState.getOptionalEventMonitorState().get();
				nbEvents = evtMonState.getNbEvents();
				crawlInitialized = evtMonState.hasInitializedCrawl();
			} else {
				nbEvents = 0;
				crawlInitialized = false;
			}

			// compute replaces the entry with database values but carries over isRegistered and
			// the crawl resource from the previous entry. A tenant seen for the first time starts
			// unregistered with a null resource.
			final TenantStatus tenantStatus = tenantStatusCache.compute(tenantState.getName(),
					(key, oldValue) -> new TenantStatus(tenantState.getName(), UpdateTenantStatusCacheTask.this.activity,
							tenantState.isActive(), crawlInitialized, nbEvents,
							oldValue != null ? oldValue.isRegistered() : false,
							oldValue != null ? oldValue.getCrawlResource() : null));

			if (sb != null) {
				// The separator goes only between entries, so the dump has no leading blank line.
				if (sb.length() > 0) {
					sb.append(System.lineSeparator());
				}

				sb.append("\t").append(tenantStatus.toString()); //$NON-NLS-1$
			}
		});

		// Identify tenants that are in cache but not found in the DB
		final Set<String> tenantsInDb = tenantStates.stream().map((ts) -> ts.getName()).collect(Collectors.toSet());
		// Any cached key not in the database list triggers the listener, and the debug message is
		// logged only when invalidate returns true.
		for (String tenant : tenantStatusCache.asMap().keySet()) {
			if (!tenantsInDb.contains(tenant)) {
				this.optTenantStatusListener.ifPresent((listener) -> listener.onUnknownTenantDetection(tenant));
				if (tenantStatusCache.invalidate(tenant)) {
					LOGGER.debug("Invalidated tenant status cache entry '{}': tenant not available from DB", //$NON-NLS-1$
							tenant);
				}
			}
		}

		if (sb != null && sb.length() > 0) {
			LOGGER.debug("Updated tenant status cache {{}{}{}}", //$NON-NLS-1$
					new Object[] { System.lineSeparator(), sb.toString(), System.lineSeparator() });
		}

		// Stamped only after a full refresh, so when the database read fails the interval is still
		// measured from the last successful refresh.
		lastUpdateInstant = Instant.now();
	}
}
