package com.ds.apollo.er.crawler.job;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.ICrawlJobsStatusesProvider;
import com.ds.apollo.er.crawler.ITenantRegistryService;
import com.ds.apollo.er.crawler.IUpgradeStatusProvider;
import com.ds.apollo.er.crawler.UnknownCrawlJobException;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextsTLCache;
import com.ds.apollo.er.crawler.job.monitoring.CrawlSupervisor;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatusCache;
import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that manages crawl jobs execution.
 */
public class CrawlJobsService implements Closeable, ICrawlJobsStatusesProvider {

	/**
	 * Every status a job reports is pushed straight into the cache. Once a job completes, its
	 * monitoring is stopped by job id for all tenants.
	 */
	private class CrawlJobStatusUpdater implements ICrawlJobStatusListener {

		@Override
		public void onCrawlJobStatusUpdate(final CrawlJobStatus crawlJobStatus) {
			crawlJobStatusCache.refreshCrawlJobsStatuses(crawlJobStatus);
			if (crawlJobStatus.isCompleted()) {
				crawlSupervisor.stopCrawlMonitoring(crawlJobStatus.getJobId());
			}
		}
	}

	/**
	 * The gauge reads the queue size on each poll rather than caching it. It counts only waiting
	 * normal crawls, not running or incremental ones.
	 */
	private class Metrics implements ICrawlJobsServiceMetrics {

		private final MetricRegistry metrics = new MetricRegistry();

		public Metrics() {
			this.metrics.register(ERCrawlerConstants.Crawler.CrawlJobsService.Metric.JOBS_QUEUE_SIZE.getRegistryName(),
					(Gauge<Integer>) () -> getJobsQueueSize());
		}

		@Override
		public MetricSet asMetricSet() {
			return metrics;
		}

		@Override
		public int getJobsQueueSize() {
			return crawlJobsExecutorSvcQueue.size();
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(CrawlJobsService.class);
	/**
	 * This is twice the processor count seen at class load. For example, 8 processors give a limit
	 * of 16.
	 */
	private static final int MAX_CRAWL_JOBS_IN_PARALLEL_LIMIT = 2 * Runtime.getRuntime().availableProcessors();
	private static final String CRAWL_JOB_ID_FORMAT = "CrawlJob-%d";
	private static final String INCREMENTAL_CRAWL_JOB_ID_FORMAT = "IncrementalCrawlJob-%d";
	private static final String CRAWL_JOBS_COMMON_ID_FORMAT = "CrawlJobs-CommonPool-%d";
	private static final String CRAWL_JOB_STATUS_CACHE_UPDATER_ID_FORMAT = "CrawlJobStatusCacheUpdater-%d";
	private static final LogUncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER = new LogUncaughtExceptionHandler(
			LOGGER);

	private final TenantDatabaseContextsTLCache tenantDatabaseContextsTLCache;
	private final BlockingQueue<Runnable> crawlJobsExecutorSvcQueue;
	private final ListeningExecutorService crawlJobsExecutorSvc;
	private final ListeningExecutorService incrementalCrawlJobsExecutorSvc;
	private final CrawlJobRegistry crawlJobsRegistry;
	private final CrawlSupervisor crawlSupervisor;
	private final CrawlJobStatusCache crawlJobStatusCache;
	private final ListeningScheduledExecutorService crawlJobStatusCacheUpdaterSvc;
	private final CrawlJobStatusUpdater crawlJobStatusUpdater;
	private final IUpgradeStatusProvider upgradeStatusProvider;
	private final ExecutorService crawlJobsCommonTaskSvc;
	private final int crawlEndPointConcurrencyLevel;
	private final Metrics metrics;
	private final Map<String, IncrementalCrawlJob> incrementalCrawlJobsPerActivity = new HashMap<>();
	private final Object incrementalCrawlJobLock = new Object();
	private final long incrementalCrawlIntervalInMilli;
	private final Object closeLock = new Object();
	private volatile boolean closed = false;

	/**
	 * @param tenantDatabaseContextFactory
	 *            Tenant database context factory.
	 * @param upgradeStatusProvider
	 *            Upgrade status provider.
	 * @param maxCrawlJobsInParallel
	 *            Maximum number of crawl jobs that can be executed at the same
	 *            time.
	 * @param maxCrawlJobsQueueCapacity
	 *            Maximum number of crawl jobs that can be queued.
	 * @param incrementalCrawlIntervalInMilli
	 *            Interval between incremental crawls, in milliseconds.
	 * @param crawlJobStatusesCacheCapacity
	 *            Crawl job status cache capacity.
	 * @param crawlEndPointConcurrencyLevel
	 *            Number of endpoints that can be processed at the same time in
	 *            each a crawl job.
	 */
	public CrawlJobsService(final TenantDatabaseContextFactory tenantDatabaseContextFactory,
							final IUpgradeStatusProvider upgradeStatusProvider,
							final int maxCrawlJobsInParallel,
							final int maxCrawlJobsQueueCapacity,
							final long incrementalCrawlIntervalInMilli,
							final int crawlJobStatusesCacheCapacity,
							final int crawlEndPointConcurrencyLevel) {
		this.upgradeStatusProvider = upgradeStatusProvider;
		this.incrementalCrawlIntervalInMilli = incrementalCrawlIntervalInMilli;
		// Values below 1 are raised to 1, so every crawl job processes at least one endpoint at a
		// time.
		this.crawlEndPointConcurrencyLevel = Math.max(1, crawlEndPointConcurrencyLevel);
		this.crawlJobsRegistry = new CrawlJobRegistry();
		this.crawlJobStatusCache = new CrawlJobStatusCache(crawlJobStatusesCacheCapacity);
		this.tenantDatabaseContextsTLCache = new TenantDatabaseContextsTLCache(tenantDatabaseContextFactory,
				CrawlerVariable.IntVariable.DATABASE_CONTEXT_CACHE_SIZE_PER_THREAD.getValue(),
				CrawlerVariable.IntVariable.DATABASE_CONTEXT_CACHE_EXPIRATION_TIME_AFTER_LAST_ACCESS_IN_SECONDS
						.getValue());
		this.crawlSupervisor = new CrawlSupervisor(crawlJobStatusCache);

		// Create crawl job status cache updater executor service
		final ThreadFactoryBuilder tfb1 = new ThreadFactoryBuilder();
		tfb1.setNameFormat(CRAWL_JOB_STATUS_CACHE_UPDATER_ID_FORMAT);
		// Daemon, so this updater thread never keeps the JVM alive. The crawl and common pool
		// threads are non-daemon and need close().
		tfb1.setDaemon(true);
		tfb1.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
		this.crawlJobStatusCacheUpdaterSvc = MoreExecutors
				.listeningDecorator(Executors.newSingleThreadScheduledExecutor(tfb1.build()));

		// Launch the crawl job status cache updater thread
		final ListenableFuture<?> updateFuture = this.crawlJobStatusCacheUpdaterSvc.scheduleWithFixedDelay(
				new UpdateCrawlJobStatusCacheTask(crawlJobsRegistry, crawlJobStatusCache), 0,
				CrawlerVariable.IntVariable.CRAWL_JOB_STATUS_CACHE_UPDATE_INTERVAL_IN_SECONDS.getValue(),
				TimeUnit.SECONDS);
		// With scheduleWithFixedDelay, this future only completes if the task throws or is
		// cancelled. An exception also ends all later runs, so the callback is the only trace of a
		// stopped updater.
		Futures.addCallback(updateFuture, UNCAUGHT_EXCEPTION_HANDLER, MoreExecutors.directExecutor());

		// Create common task executor service
		final int commonThreadPoolSize = CrawlerVariable.IntVariable.CRAWL_JOBS_COMMON_THREAD_POOL_MAX_SIZE
				.getValue();
		final ThreadFactoryBuilder tfb2 = new ThreadFactoryBuilder();
		tfb2.setNameFormat(CRAWL_JOBS_COMMON_ID_FORMAT);
		tfb2.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
		// The core and max sizes are equal and the queue is unbounded, so the pool never grows
		// past commonThreadPoolSize and the one-minute keep-alive has no effect. Rejection, and so
		// CallerRunsPolicy, only happens after shutdown, and that policy discards tasks once the
		// executor is shut down.
		this.crawlJobsCommonTaskSvc = new ThreadPoolExecutor(commonThreadPoolSize, commonThreadPoolSize, 1,
				TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), tfb2.build(),
				new ThreadPoolExecutor.CallerRunsPolicy());

		// Create crawl job executor service
		if (maxCrawlJobsInParallel > MAX_CRAWL_JOBS_IN_PARALLEL_LIMIT) {
			LOGGER.warn(
					"The provided maxCrawlJobsInParallel configuration is too high ('{}'), it will be forced to max limit ('{}')",
					maxCrawlJobsInParallel, MAX_CRAWL_JOBS_IN_PARALLEL_LIMIT);
		}
		// The requested value is clamped to [1, limit]. For example, with a limit of 16, a request
		// of 40 gives 16 and a request of 0 gives 1.
		final int nCrawlJobsInParallel = Math.max(1,
				Math.min(MAX_CRAWL_JOBS_IN_PARALLEL_LIMIT, maxCrawlJobsInParallel));
		final ThreadFactoryBuilder tfb3 = new ThreadFactoryBuilder();
		tfb3.setNameFormat(CRAWL_JOB_ID_FORMAT);
		tfb3.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
		// The executor below uses AbortPolicy on this bounded queue, so once every crawl thread is
		// busy and the queue is full, submit throws RejectedExecutionException out of startCrawl.
		// For example, 4 threads and a capacity of 10 reject the 15th concurrent crawl.
		// ArrayBlockingQueue also needs a capacity of at least 1.
		this.crawlJobsExecutorSvcQueue = new ArrayBlockingQueue<>(maxCrawlJobsQueueCapacity);
		this.crawlJobsExecutorSvc = MoreExecutors
				.listeningDecorator(new ThreadPoolExecutor(nCrawlJobsInParallel, nCrawlJobsInParallel, 0L,
						TimeUnit.MILLISECONDS, this.crawlJobsExecutorSvcQueue, tfb3.build(), new ThreadPoolExecutor.AbortPolicy()));

		// create incremental crawl executor service
		final ThreadFactoryBuilder tfb4 = new ThreadFactoryBuilder();
		tfb4.setNameFormat(INCREMENTAL_CRAWL_JOB_ID_FORMAT);
		tfb4.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
		// This pool is unbounded and creates a thread per submitted incremental job. Its only
		// limit is that there is at most one uncompleted job per activity.
		this.incrementalCrawlJobsExecutorSvc = MoreExecutors
				.listeningDecorator(Executors.newCachedThreadPool(tfb4.build()));
		LOGGER.info(
				"Crawl jobs service started - Max parallel crawl jobs set to '{}' | Max common thread pool size set to '{}'",
				nCrawlJobsInParallel, commonThreadPoolSize);
		// Created last. Neither is used until a crawl is started or the metrics are read after
		// construction.
		this.metrics = new Metrics();
		this.crawlJobStatusUpdater = new CrawlJobStatusUpdater();
	}

	/**
	 * Shutdown this service & stop any running jobs in progress gracefully.
	 * 
	 * @throws IOException
	 *             if a problem occurs during cleanup of resources.
	 */
	@Override
	public void close() throws IOException {
		// Idempotency required
		synchronized (closeLock) {
			// Only the first caller gets past this check. The volatile flag lets assertNotClosed
			// read it without taking closeLock.
			if (closed) {
				return;
			}
			closed = true;
		}
		
		// Stop job monitoring
		this.crawlSupervisor.close();

		// Shutdown the common task pool
		ExecutorServiceHelper.shutdown(LOGGER, this.crawlJobsCommonTaskSvc, 0, TimeUnit.SECONDS);

		// Shutdown the crawl status updater
		ExecutorServiceHelper.shutdown(LOGGER, this.crawlJobStatusCacheUpdaterSvc, 0, TimeUnit.SECONDS);

		// Initiate crawl jobs shutdown
		this.incrementalCrawlJobsExecutorSvc.shutdown();
		this.crawlJobsExecutorSvc.shutdown();
		LOGGER.info("Initiated shutdown of Crawl Jobs Executor Services, all jobs will be stopped");

		// The two waits run in sequence and short-circuit. If the incremental pool has not
		// terminated after 1 s, the crawl pool is not awaited before the forced stop. Graceful
		// shutdown therefore takes at most about 2 s before jobs are cancelled and interrupted,
		// followed by up to 30 s per pool.
		try {
			// Wait a while for graceful shutdown
			if (!this.incrementalCrawlJobsExecutorSvc.awaitTermination(1, TimeUnit.SECONDS)
					|| !this.crawlJobsExecutorSvc.awaitTermination(1, TimeUnit.SECONDS)) {
				// Immediately stop all running jobs
				for (final String crawlJobId : this.crawlJobsRegistry.listRegisteredCrawlJobsIds()) {
					// Cancels through the registry, including incremental jobs. shutdownNow alone
					// would only interrupt the worker threads.
					unsafeStopCrawl(crawlJobId);
				}
				this.incrementalCrawlJobsExecutorSvc.shutdownNow();
				this.crawlJobsExecutorSvc.shutdownNow();
				// Wait a while for tasks to respond to being cancelled
				if (!this.crawlJobsExecutorSvc.awaitTermination(30, TimeUnit.SECONDS)) {
					LOGGER.error("Crawl Jobs Executor Service did not terminate");
				}
				if (!this.incrementalCrawlJobsExecutorSvc.awaitTermination(30, TimeUnit.SECONDS)) {
					LOGGER.error("Incremental Crawl Jobs Executor Service did not terminate");
				}
			}
		} catch (final InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			this.incrementalCrawlJobsExecutorSvc.shutdownNow();
			this.crawlJobsExecutorSvc.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}

		// Close all tenant database context cache associated to this object
		this.tenantDatabaseContextsTLCache.close();

		LOGGER.info("Crawl jobs service stopped");
	}

	/**
	 * @return The statuses of all completed crawl jobs started through this
	 *         service.
	 */
	@Override
	public List<CrawlJobStatus> getCompletedCrawlJobsStatuses() {
		return this.crawlJobStatusCache.getCompletedCrawlJobsStatuses();
	}

	/**
	 * @param tenant
	 *            The tenant.
	 * @return The statuses of all completed crawl jobs started through this
	 *         service for the provided tenant.
	 */
	@Override
	public List<CrawlJobStatus> getCompletedCrawlJobsStatuses(final String tenant) {
		return this.crawlJobStatusCache.getCompletedCrawlJobsStatuses(tenant);
	}

	/**
	 * @return The statuses of all crawl jobs started through this service
	 * 
	 *         <br>
	 *         Note that this list accuracy is a best effort, it may or may not
	 *         include really recently started/finished crawl jobs. Also, jobs
	 *         statuses freshness may vary.
	 */
	@Override
	public List<CrawlJobStatus> getCrawlJobsStatuses() {
		return this.crawlJobStatusCache.getCrawlJobsStatuses();
	}

	/**
	 * @param tenant
	 *            The tenant.
	 * @return The statuses of all crawl jobs started through this service for
	 *         the provided tenant.
	 * 
	 *         <br>
	 *         Note that this list accuracy is a best effort, it may or may not
	 *         include really recently started/finished crawl jobs. Also, jobs
	 *         statuses freshness may vary.
	 */
	@Override
	public List<CrawlJobStatus> getCrawlJobsStatuses(final String tenant) {
		return this.crawlJobStatusCache.getCrawlJobsStatuses(tenant);
	}

	/**
	 * @param crawlJobId
	 *            Target crawl job identifier.
	 * @return The status of the target crawl job.
	 * 
	 *         <br>
	 *         Note that this status accuracy is a best effort, it may or may
	 *         not reflect the latest job status for an in-progress crawl.
	 */
	@Override
	public CrawlJobStatus getCrawlJobStatus(final String crawlJobId) {
		return this.crawlJobStatusCache.getCrawlJobStatus(crawlJobId);
	}

	/**
	 * @return Crawl jobs service metrics.
	 */
	public ICrawlJobsServiceMetrics getMetrics() {
		return this.metrics;
	}

	/**
	 * @return The statuses of all not completed crawl jobs started through this
	 *         service.
	 */
	@Override
	public List<CrawlJobStatus> getUncompletedCrawlJobsStatuses() {
		return this.crawlJobStatusCache.getUncompletedCrawlJobsStatuses();
	}

	/**
	 * @param tenant
	 *            The tenant.
	 * 
	 * @return The statuses of all not completed crawl jobs started through this
	 *         service for the provided tenant.
	 */
	@Override
	public List<CrawlJobStatus> getUncompletedCrawlJobsStatuses(final String tenant) {
		return this.crawlJobStatusCache.getUncompletedCrawlJobsStatuses(tenant);
	}

	/**
	 * @param crawlJobId
	 *            Target crawl job identifier.
	 * @param tenant
	 *            Target tenant.
	 * @return True if the target crawl job is done i.e. completed, stopped,
	 *         crashed with excepted exception, etc.
	 * 
	 * @throws UnknownCrawlJobException
	 *             if crawl job doesn't exist anymore
	 */
	public boolean isCrawlJobDone(final String crawlJobId, final String tenant) {
		Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
		Strings.requireNotNullOrEmpty(tenant, "tenant");
		assertNotClosed();
		// First, check if an incremental crawl job is available
		synchronized (incrementalCrawlJobLock) {
			for (final IncrementalCrawlJob crawlJob : incrementalCrawlJobsPerActivity.values()) {
				// Locate target incremental crawl job
				if (crawlJobId.equals(crawlJob.getIdentifier())) {
					if (crawlJob.getStatus().isUncompleted()) {
						// A running incremental job counts as done for a tenant as soon as it no
						// longer crawls that tenant, even though the job itself goes on. A
						// matching job that has already completed falls through to the status
						// cache below.
						return !crawlJob.isCrawlingTenant(tenant);
					}
					break;
				}
			}
		}
		// Normal crawl job
		final CrawlJobStatus crawlJobStatus = this.crawlJobStatusCache.getCrawlJobStatus(crawlJobId);
		if (crawlJobStatus == null) {
			throw new UnknownCrawlJobException(crawlJobId);
		}
		return crawlJobStatus.isCompleted();
	}

	/**
	 * Monitors an existing crawl job. The monitoring is canceled when the crawl
	 * end.
	 * 
	 * @param crawlJobId
	 *            Crawl job identifier.
	 * @param tenant
	 *            Tenant name.
	 */
	public void monitorCrawl(final String crawlJobId, final String tenant) {
		assertNotClosed();
		Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
		Strings.requireNotNullOrEmpty(tenant, "tenant");
		this.crawlSupervisor.monitorCrawl(crawlJobId, tenant);
	}
	
	/**
	 * Refreshes the cached crawl job statuses to reflect in the best effort
	 * manner the actual crawl jobs statuses.
	 */
	public void refreshCrawlJobsStatuses() {
		// Unlike most public methods, this one does not check closed. After close it still reads
		// the registry.
		List<ICrawlJob> registeredJobs = crawlJobsRegistry.listRegisteredCrawlJobs();
		List<CrawlJobStatus> registeredJobsStatuses = new ArrayList<>(registeredJobs.size());
		for (ICrawlJob registeredJob : registeredJobs) {
			registeredJobsStatuses.add(registeredJob.getStatus());
		}
		this.crawlJobStatusCache.refreshCrawlJobsStatuses(registeredJobsStatuses);
	}

	/**
	 * Starts a new crawl for the provided tenant with the provided parameters.
	 * 
	 * @param crawlStrategy
	 *            Crawl strategy.
	 * @param tenantRegistrySvc
	 *            Tenant registry implementation.
	 * @param tenant
	 *            Target tenant.
	 * @param extraParameters
	 *            Extra parameters.
	 * @return The crawl job identifier.
	 */
	public String startCrawl(final ICrawlStrategy crawlStrategy,
			final ITenantRegistryService tenantRegistrySvc,
			final String tenant,
			final Map<String, String> extraParameters) {
		assertNotClosed();
		Objects.requireNonNull(crawlStrategy, "crawlStrategy");
		Objects.requireNonNull(tenantRegistrySvc, "tenantRegistrySvc");
		Strings.requireNotNullOrEmpty(tenant, "tenant");

		// Assert tenant can be crawled, if so then initiate crawl
		tenantRegistrySvc.assertTenantRegistered(tenant);
		final ICrawlJob crawlJob;
		if (crawlStrategy instanceof IncrementalCrawlStrategy) {
			synchronized (incrementalCrawlJobLock) {
				// There is one incremental job per activity, shared by every tenant of that
				// activity. An uncompleted job only gets the tenant added, while a missing or
				// completed one is replaced by a freshly submitted job. The HashMap is only
				// touched under incrementalCrawlJobLock. If the lambda throws, compute leaves the
				// mapping unchanged.
				crawlJob = incrementalCrawlJobsPerActivity.compute(tenantRegistrySvc.getActivity(),
						(k, v) -> {
							final IncrementalCrawlJob inProgressCrawlJob;
							if (v == null || v.getStatus().isCompleted()) {
								inProgressCrawlJob = createIncrementalCrawlJob(tenantRegistrySvc,
										(IncrementalCrawlStrategy) crawlStrategy,
										extraParameters);
							} else {
								inProgressCrawlJob = v;
							}
							inProgressCrawlJob.startTenantCrawl(tenant);
							return inProgressCrawlJob;
						});
			}
		} else {
			crawlJob = createCrawlJob(tenant, tenantRegistrySvc, crawlStrategy, extraParameters);
		}
		// The first status is cached right away, so status queries right after startCrawl see the
		// job without waiting for the periodic updater.
		this.crawlJobStatusCache.refreshCrawlJobsStatuses(crawlJob.getStatus());

		final String extraParametersDebugString = getExtraParametersDebugString(extraParameters);
		LOGGER.info("Registered & started crawl job '{}' for tenant '{}' using '{}':{}{}{}", crawlJob.getIdentifier(),
				tenant, crawlStrategy.getClass().getSimpleName(),
				System.lineSeparator(),
				crawlStrategy.toString(),
				extraParametersDebugString != null && extraParametersDebugString.length() > 0
						? System.lineSeparator() + extraParametersDebugString
						: "");
		return crawlJob.getIdentifier();
	}

	/**
	 * Starts a new monitored crawl for the provided tenant with the provided parameters.
	 * 
	 * @param crawlStrategy
	 *            Crawl strategy.
	 * @param tenantRegistrySvc
	 *            Tenant registry implementation.
	 * @param tenant
	 *            Target tenant.
	 * @param maxMonitorIntervalInMilli
	 *            How long the crawl is monitored before it is stopped, in milliseconds.
	 * @param extraParameters
	 *            Extra parameters.
	 * @return The crawl job identifier.
	 */
	public String startMonitoredCrawl(final ICrawlStrategy crawlStrategy,
			final ITenantRegistryService tenantRegistrySvc,
			final String tenant,
			final long maxMonitorIntervalInMilli,
			final Map<String, String> extraParameters) {
		final String crawlJobId = startCrawl(crawlStrategy, tenantRegistrySvc, tenant, extraParameters);
		this.crawlSupervisor.startCrawlMonitoring(crawlJobId,
				tenant,
				maxMonitorIntervalInMilli,
				(cji, t, timeSinceMonitoringStartInNanos) -> {
					LOGGER.info("Stopping crawl job '{}' for tenant '{}': not monitored since '{}'",
							cji, t, Strings.nanosecondsToString(timeSinceMonitoringStartInNanos));
					try {
						stopCrawl(cji, t);
					} catch (final UnknownCrawlJobException ucje) {
						LOGGER.debug("Can't stop unknown crawl job '{}', already terminated", cji);
					}
				});
		return crawlJobId;
	}

	/**
	 * Stops the provided crawl job & waits indefinitely for it to terminate.
	 * 
	 * @param crawlJobId
	 *            Target crawl job identifier.
	 * @param tenant
	 *            Target for which to stop the crawl.
	 * 
	 * @throws UnknownCrawlJobException
	 *             if crawl job doesn't exist anymore
	 */
	public void stopCrawl(final String crawlJobId, final String tenant) throws UnknownCrawlJobException {
		Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
		Strings.requireNotNullOrEmpty(tenant, "tenant");
		assertNotClosed();

		// Stop any crawl monitoring
		if (this.crawlSupervisor.isMonitoringCrawl(crawlJobId, tenant)) {
			this.crawlSupervisor.stopCrawlMonitoring(crawlJobId, tenant);
		}

		// First, stop all incremental crawl job instances if applicable
		ICrawlJob jobToWaitFor = null;
		// Only an incremental job whose identifier matches is handled here, and the lock keeps
		// startCrawl from adding a tenant to it meanwhile. If the job still crawls other tenants,
		// only this tenant is dropped and the method returns without waiting.
		synchronized (incrementalCrawlJobLock) {
			for (final Iterator<IncrementalCrawlJob> iter = incrementalCrawlJobsPerActivity.values()
					.iterator(); iter.hasNext();) {
				final IncrementalCrawlJob crawlJob = iter.next();
				// Stop target crawl job instance
				if (crawlJobId.equals(crawlJob.getIdentifier())) {
					crawlJob.stopTenantCrawl(tenant);
					if (crawlJob.isCrawlingTenants()) {
						// Other tenants are still being crawled by this job
						return;
					}
					// Stop each incremental crawl instances but remember
					// the cancelled one
					unsafeStopCrawl(crawlJobId);
					jobToWaitFor = crawlJob;
					// Remove incremental crawl instance
					iter.remove();
					break;
				}
			}
		}

		// Stop normal crawl job if applicable
		if (jobToWaitFor == null) {
			jobToWaitFor = unsafeStopCrawl(crawlJobId);
			if (jobToWaitFor == null) {
				throw new UnknownCrawlJobException(crawlJobId);
			}
		}

		// Wait for job to terminate
		try {
			// The wait happens outside incrementalCrawlJobLock, so other starts and stops are not
			// blocked. It has no timeout. An interrupt is restored and rethrown unchecked, because
			// the signature only declares UnknownCrawlJobException.
			jobToWaitFor.waitUntilDone();
		} catch (final InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("interrupted", ie);
		}
	}

	/**
	 * Stops all uncompleted crawl jobs for the provided tenant & activity.
	 * <br/><br/>
	 * Be careful, as if a provided crawl doesn't support crawling multiple
	 * tenants at the same time, calling this method will cause other tenants
	 * ongoing crawl to stop as well.
	 * 
	 * @param tenant
	 *            Target tenant.
	 * @param activity
	 *            Optional crawl activity. If provided, only crawl jobs for that
	 *            activity will be stopped.
	 */
	public void stopUncompletedCrawlJobs(final String tenant, final String activity) {
		LOGGER.info("Stopping uncompleted crawl jobs for tenant '{}' & activity '{}'...", tenant, activity);
		getUncompletedCrawlJobsStatuses(tenant).forEach(crawlJobStatus -> {
			// A null activity matches every job of the tenant. Each stop failure is logged, so the
			// remaining jobs are still stopped. Only jobs the best-effort cache lists for the
			// tenant are seen.
			if (activity == null || (activity != null && activity.equals(crawlJobStatus.getActivity()))) {
				try {
					stopCrawl(crawlJobStatus.getJobId(), tenant);
				} catch (final Exception e) {
					LOGGER.error(
							"An error happened while stopping crawl job '{}' for tenant '{}' & activity '{}': '{}'",
							crawlJobStatus.getJobId(), tenant, activity, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Waits indefinitely for the provided crawl job to terminate.
	 * 
	 * @param crawlJobId
	 *            Target crawl job identifier.
	 * 
	 * @throws UnknownCrawlJobException
	 *             if crawl job doesn't exist anymore
	 * @throws InterruptedException
	 *             if interrupted while waiting
	 */
	public void waitUntilCrawlJobIsDone(final String crawlJobId)
			throws UnknownCrawlJobException, InterruptedException {
		Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
		assertNotClosed();
		// A job missing from the registry may still be in the status cache. That cache is the only
		// source left once the job has finished.
		final ICrawlJob crawlJob = this.crawlJobsRegistry.getRegisteredCrawlJob(crawlJobId);
		if (crawlJob != null) {
			crawlJob.waitUntilDone();
		} else {
			final CrawlJobStatus cjs = crawlJobStatusCache.getCrawlJobStatus(crawlJobId);
			// Should never happen
			if (cjs == null) {
				throw new UnknownCrawlJobException(crawlJobId);
			}
			// Should never happen
			assert cjs.isCompleted() : "Crawl job status cache not updated properly: " + cjs.toString();
		}
	}

	private ICrawlJob createCrawlJob(final String tenant,
			final ITenantRegistryService tenantRegistrySvc,
			final ICrawlStrategy crawlStrategy,
			final Map<String, String> extraParameters) {
		// Initiate crawl
		final GenericCrawlJobRunner crawlJobRunner = new GenericCrawlJobRunner(tenant,
				tenantRegistrySvc,
				this.crawlJobsCommonTaskSvc,
				this.crawlJobStatusUpdater,
				crawlStrategy,
				this.upgradeStatusProvider,
				this.crawlEndPointConcurrencyLevel,
				extraParameters);
		// If submit is rejected, the exception leaves this method before a CrawlJob is built or
		// any callback is attached.
		final ListenableFuture<Void> crawlJobFuture = this.crawlJobsExecutorSvc.submit(crawlJobRunner);

		// Register crawl job
		final ICrawlJob crawlJob = new CrawlJob(crawlJobRunner, crawlJobFuture);
		Futures.addCallback(crawlJobFuture,
				new CrawlJobFutureCallback(LOGGER, this.crawlJobsRegistry, crawlJob),
				MoreExecutors.directExecutor());
		return crawlJob;
	}
	
	private IncrementalCrawlJob createIncrementalCrawlJob(final ITenantRegistryService tenantRegistrySvc,
			final IncrementalCrawlStrategy crawlStrategy,
			final Map<String, String> extraParameters) {
		final IncrementalCrawlJobRunner crawlJobRunner = new IncrementalCrawlJobRunner(tenantRegistrySvc,
				this.crawlJobsCommonTaskSvc,
				this.crawlJobStatusUpdater,
				crawlStrategy,
				this.incrementalCrawlIntervalInMilli,
				this.upgradeStatusProvider,
				extraParameters);
		final ListenableFuture<Void> crawlJobFuture = this.incrementalCrawlJobsExecutorSvc.submit(crawlJobRunner);

		// Register crawl job
		final IncrementalCrawlJob crawlJob = new IncrementalCrawlJob(crawlJobRunner, crawlJobFuture);
		Futures.addCallback(crawlJobFuture,
				new CrawlJobFutureCallback(LOGGER, this.crawlJobsRegistry, crawlJob),
				MoreExecutors.directExecutor());
		return crawlJob;
	}
	
	private void assertNotClosed() {
		if (closed) {
			throw new IllegalStateException("closed");
		}
	}

	/**
	 * This never returns null. A null or empty map gives "", and a map {a=1} gives
	 * "ExtraParameters {", a line with a tab and a='1', then "}".
	 */
	private final String getExtraParametersDebugString(final Map<String, String> extraParameters) {
		final StringBuilder sb = new StringBuilder();
		if (extraParameters != null && extraParameters.size() > 0) {
			sb.append("ExtraParameters {");
			for (final Map.Entry<String, String> epe : extraParameters.entrySet()) {
				sb.append(System.lineSeparator());
				sb.append("\t");
				sb.append(epe.getKey());
				sb.append("='");
				sb.append(epe.getValue());
				sb.append("'");
			}
			sb.append(System.lineSeparator());
			sb.append("}");
		}
		return sb.toString();
	}

	/**
	 * This method checks nothing and takes no lock. It also never touches
	 * incrementalCrawlJobsPerActivity, so callers must handle that map themselves. It returns the
	 * cancelled job, or null when the registry no longer holds that id.
	 */
	private ICrawlJob unsafeStopCrawl(final String crawlJobId) {
		LOGGER.info("Stopping crawl job '{}'", crawlJobId);
		final ICrawlJob runningJob = this.crawlJobsRegistry.getRegisteredCrawlJob(crawlJobId);
		if (runningJob != null) {
			runningJob.cancel();
			LOGGER.info("Stopped crawl job '{}'", crawlJobId);
			return runningJob;
		} else {
			LOGGER.info("Crawl job '{}' already cancelled, stopped or unknown", crawlJobId);
			return null;
		}
	}

}
