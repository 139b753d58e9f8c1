/*
 * Runs an UpgradeStatusUpdater on a single daemon thread and exposes its queries as a closeable
 * IUpgradeStatusProvider. The updater reads tenant database contexts from a
 * TenantDatabaseContextsTLCache built over the given factory. The task runs every second, but the
 * updater's own interval decides when the database is actually checked. The one-second schedule
 * only sets how soon an expired interval is noticed. Wait methods refuse to start after close,
 * while isUpgradeDone calls pass through without that check.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextsTLCache;
import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UpgradeStatusUpdaterService implements Closeable, IUpgradeStatusProvider {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeStatusUpdaterService.class);
	private static final LogUncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER = new LogUncaughtExceptionHandler(LOGGER);
	private static final String UPGRADE_STATUS_UPDATER_ID_FORMAT = "UpgradeStatusUpdater-%d"; //$NON-NLS-1$
	
	private final Object closeLock = new Object();
	/**
	 * Volatile so assertNotClosed can read it without taking closeLock.
	 */
	private volatile boolean closed = false;
	private final TenantDatabaseContextsTLCache tenantDbContextsTLCache;
	private final ListeningScheduledExecutorService upgradeStatusUpdaterSvc;
	private final UpgradeStatusUpdater upgradeStatusUpdaterTask;

	public UpgradeStatusUpdaterService(TenantDatabaseContextFactory tenantDbContextFactory, int updateIntervalInSeconds) {
		this(tenantDbContextFactory, updateIntervalInSeconds, null);
	}

	public UpgradeStatusUpdaterService(TenantDatabaseContextFactory tenantDbContextFactory, int updateIntervalInSeconds, Set<String> checkedTenants) {
		this.tenantDbContextsTLCache = new TenantDatabaseContextsTLCache(tenantDbContextFactory);
		
		final ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
		tfb.setNameFormat(UPGRADE_STATUS_UPDATER_ID_FORMAT);
		tfb.setDaemon(true);
		tfb.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
		this.upgradeStatusUpdaterSvc = MoreExecutors
				.listeningDecorator(Executors.newSingleThreadScheduledExecutor(tfb.build()));
		this.upgradeStatusUpdaterTask = new UpgradeStatusUpdater(tenantDbContextsTLCache, updateIntervalInSeconds, checkedTenants);
		
		// Schedule the task with a fixed delay
		Futures.addCallback(this.upgradeStatusUpdaterSvc.scheduleWithFixedDelay(upgradeStatusUpdaterTask, 1, 1,
				TimeUnit.SECONDS), UNCAUGHT_EXCEPTION_HANDLER,
				MoreExecutors.directExecutor());
	}

	@Override
	public void close() throws IOException {
		// The check-and-set is atomic under closeLock, so only the first caller goes on to shut
		// things down.
		synchronized (closeLock) {
			if(this.closed) {
				return;
			}
			
			this.closed = true;
		}
		
		// The updater task reads its contexts from the cache, so the executor is shut down before
		// the cache is closed.
		ExecutorServiceHelper.shutdown(LOGGER, upgradeStatusUpdaterSvc, 0, TimeUnit.SECONDS);
		this.tenantDbContextsTLCache.close();
	}
	
	@Override
	public boolean isUpgradeDone(String tenant) {
		return this.upgradeStatusUpdaterTask.isUpgradeDone(tenant);
	}
	
	public boolean isUpgradeDone(String tenant, boolean force) {
		return this.upgradeStatusUpdaterTask.isUpgradeDone(tenant, force);
	}
	
	@Override
	public void waitUntilUpgradeDone(String tenant) throws InterruptedException {
		// Checked only before waiting; a close during the wait does not wake the caller.
		assertNotClosed();
		this.upgradeStatusUpdaterTask.waitUntilUpgradeDone(tenant);
	}
	
	private void assertNotClosed() {
		if(closed) {
			throw new IllegalStateException("closed"); //$NON-NLS-1$
		}
	}

	@Override
	public boolean isUpgradeDone() {
		return this.upgradeStatusUpdaterTask.isUpgradeDone();
	}

	@Override
	public void waitUntilUpgradeDone() throws InterruptedException {
		assertNotClosed();
		this.upgradeStatusUpdaterTask.waitUntilUpgradeDone();
	}
}
