/*
 * Queues batch record-load requests as promises and serves them with a fixed pool of worker tasks
 * that share one blocking queue, one size-bounded record cache and per-thread tenant database
 * contexts. The constructor clamps the concurrency level, builds the cache, the admin loader and
 * the executor, then starts one LoadRecordsTask per thread, each given the shared queue. Callers
 * enqueue through the loadRecordsData overloads, which all end in the eight-argument form. Every
 * promise carries a LoadRequestsMetricUpdater that times the request and updates counters on
 * completion before passing the promise to any caller listener. close stops the executor first,
 * then the admin loader and the context cache, and logs the cache statistics.
 */
package com.ds.apollo.er.crawler.db;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.data.CachedRecord;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseLoadContextsTLCache;
import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.cache.Weigher;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class RecordDataLoaderService implements Closeable {

	private static final Logger LOGGER = LoggerFactory.getLogger(RecordDataLoaderService.class);

	/**
	 * Keeps its own registry of a queue-size gauge, a request-size histogram, a request timer and
	 * loaded/failure counters. Per-kind counters are created only for non-dependent kinds, so the
	 * per-kind getters throw UnsupportedOperationException for a dependent kind because its map
	 * lookup returns null.
	 */
	private class Metrics implements IRecordDataLoaderServiceMetrics {

		private final MetricRegistry metrics = new MetricRegistry();

		private final Histogram loadRequestsSizesHistogram;
		private final Timer loadRequestsTimer;
		private final Counter loadingFailuresCounter;
		private final Counter loadedCounter;

		private final Map<RecordKind, Counter> loadingFailuresCounterPerKind = new HashMap<>();
		private final Map<RecordKind, Counter> loadedCounterPerKind = new HashMap<>();

		public Metrics() {
			// The gauge reads the live queue size each time it is polled; no value is stored.
			metrics.register(
					ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOAD_REQUESTS_QUEUE_SIZE
							.getRegistryName(),
					(Gauge<Integer>) () -> getLoadRequestsQueueSize());
			loadRequestsSizesHistogram = metrics.histogram(
					ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOAD_REQUESTS_SIZES.getRegistryName());
			loadRequestsTimer = metrics
					.timer(ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOAD_REQUESTS.getRegistryName());
			loadedCounter = metrics
					.counter(ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOADED.getRegistryName());
			loadingFailuresCounter = metrics.counter(
					ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOADING_FAILURE.getRegistryName());

			// Initializes metrics per kind
			for (RecordKind kind : RecordKind.values()) {
				// Dependent kinds get no per-kind counters, so they are absent from both maps.
				if (!kind.isDependent()) {
					loadingFailuresCounterPerKind.put(kind, metrics.counter(
							ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOADING_FAILURE.getRegistryName(
									kind.name().toLowerCase(Locale.ENGLISH))));
					loadedCounterPerKind.put(kind, metrics.counter(
							ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOADED.getRegistryName(
									kind.name().toLowerCase(Locale.ENGLISH))));
				}
			}
		}

		@Override
		public MetricSet asMetricSet() {
			return metrics;
		}

		@Override
		public long getLoadedCount() {
			return loadedCounter.getCount();
		}

		@Override
		public long getLoadedCount(RecordKind kind) {
			Counter counter = loadedCounterPerKind.get(kind);

			if (counter == null) {
				throw new UnsupportedOperationException(kind.toString());
			}

			return counter.getCount();
		}

		@Override
		public long getLoadingFailureCount() {
			return loadingFailuresCounter.getCount();
		}

		@Override
		public long getLoadingFailureCount(RecordKind kind) {
			Counter counter = loadingFailuresCounterPerKind.get(kind);

			if (counter == null) {
				throw new UnsupportedOperationException(kind.toString());
			}

			return counter.getCount();
		}

		@Override
		public int getLoadRequestsQueueSize() {
			return loadRequestsQueue.size();
		}

		@Override
		public Snapshot getLoadRequestsSizesSnapshot() {
			return loadRequestsSizesHistogram.getSnapshot();
		}

		@Override
		public Snapshot getLoadRequestsSnapshot() {
			return this.loadRequestsTimer.getSnapshot();
		}

		public void storeLoadRequestSize(int size) {
			loadRequestsSizesHistogram.update(size);
		}

		public Timer.Context timeLoadRequest() {
			return this.loadRequestsTimer.time();
		}
	}

	/**
	 * Built when a request is submitted, so the timer started in the constructor measures from
	 * enqueueing to completion, queue wait included. It wraps an optional caller listener and
	 * calls it after the metrics are updated.
	 */
	private class LoadRequestsMetricUpdater implements IRecordsPromiseCompletionListener {

		private final IRecordsPromiseCompletionListener adaptee;
		private final Timer.Context timerCtx;

		/**
		 * No caller listener, so only the metrics are updated.
		 */
		public LoadRequestsMetricUpdater() {
			this((IRecordsPromiseCompletionListener) null);
		}

		public LoadRequestsMetricUpdater(IRecordsPromiseCompletionListener adaptee) {
			this.adaptee = adaptee;
			this.timerCtx = metrics.timeLoadRequest();
		}

		@Override
		public void onPromiseDone(IRecordsPromise promise) {
			IRecordsPromise.Result result;

			// The timer stops first, so the measured time covers only the request and not the
			// counter updates that follow.
			timerCtx.stop();
			// The histogram records the promised count whatever the outcome, e.g. 10 for a
			// 10-record request that fails outright.
			metrics.storeLoadRequestSize(promise.getPromisedRecords().size());

			// On success the counters rise by the result list sizes, e.g. 8 loaded and 2 failures
			// add 8 and 2. On failure every promised record counts as a failure, so a failed
			// 10-record request adds 10 to both failure counters.
			if (promise.isSuccess()) {
				try {
					result = promise.getResult();
				} catch (InterruptedException e) {
					// The interrupt flag is restored before wrapping. If getResult throws, the
					// exception leaves this method before the adaptee below is called.
					Thread.currentThread().interrupt();
					throw new RuntimeException("interrupted", e);
				} catch (ExecutionException e) {
					throw new RuntimeException(e);
				}

				// Per-kind counters exist only for non-dependent kinds, so this lookup relies on
				// the promised kind being one of them.
				metrics.loadedCounterPerKind.get(promise.getPromisedRecordsKind())
						.inc(result.getLoadedRecords().size());
				metrics.loadedCounter.inc(result.getLoadedRecords().size());
				metrics.loadingFailuresCounterPerKind.get(promise.getPromisedRecordsKind())
						.inc(result.getLoadingFailures().size());
				metrics.loadingFailuresCounter.inc(result.getLoadingFailures().size());
			} else {
				metrics.loadingFailuresCounterPerKind.get(promise.getPromisedRecordsKind())
						.inc(promise.getPromisedRecords().size());
				metrics.loadingFailuresCounter.inc(promise.getPromisedRecords().size());
			}

			if (adaptee != null) {
				adaptee.onPromiseDone(promise);
			}
		}

	}

	/**
	 * Shared with every LoadRecordsTask, which takes promises from it. Its capacity is
	 * Integer.MAX_VALUE, so put waits only once that many promises are pending.
	 */
	protected final LinkedBlockingQueue<IRecordsPromise> loadRequestsQueue;
	private final TenantDatabaseContextFactory tenantDbContextFactory;
	private final TenantDatabaseLoadContextsTLCache tenantDatabaseLoadContextsTLCache;
	private final ExecutorService executor;
	private final AdminRecordLoaderService adminRecordLoaderSvc;
	private final Cache<String, CachedRecord> recordCache;
	private final DateTimeFormatter outputDateTimeFormatter;

	private final Metrics metrics;

	/**
	 * Guards only the check-and-set of closed, so only the first close call runs the shutdown
	 * steps.
	 */
	private final Object closeLock = new Object();
	/**
	 * Volatile so loadRecordsData sees a close made on another thread without taking the lock.
	 */
	private volatile boolean closed = false;

	public RecordDataLoaderService(TenantDatabaseContextFactory tenantDbContextFactory, SelectableSets selectableSets,
			int concurrencyLevel, boolean isResetCaches) {
		this(tenantDbContextFactory, selectableSets, concurrencyLevel, isResetCaches,
				ERCrawlerConstants.INDEX_DEFAULT_DATE_TIME_FORMATTER);
	}

	public RecordDataLoaderService(TenantDatabaseContextFactory tenantDbContextFactory, SelectableSets selectableSets,
			int concurrencyLevel, boolean isResetCaches, DateTimeFormatter outputDateTimeFormatter) {
		this.tenantDbContextFactory = Objects.requireNonNull(tenantDbContextFactory, "tenantDbContextFactory");

		// Zero and negative values are rejected before clamping; values above the limit are only
		// logged here and lowered below.
		if (concurrencyLevel <= 0) {
			throw new IllegalArgumentException("concurrentLevel MUST BE > 0");
		}
		if (concurrencyLevel > ERCrawlerConstants.Crawler.RecordDataLoaderService.MAX_CONCURRENCY_LEVEL_LIMIT) {
			LOGGER.warn(
					"The provided concurrency level configuration is too high ('{}'), it will be forced to max limit ('{}')",
					concurrencyLevel, ERCrawlerConstants.Crawler.RecordDataLoaderService.MAX_CONCURRENCY_LEVEL_LIMIT);
		}
		// Clamps into 1 to the limit, e.g. a value above MAX_CONCURRENCY_LEVEL_LIMIT becomes the
		// limit, and a valid value is unchanged.
		concurrencyLevel = Math.max(1,
				Math.min(ERCrawlerConstants.Crawler.RecordDataLoaderService.MAX_CONCURRENCY_LEVEL_LIMIT,
						concurrencyLevel));

		final int recordCacheSizeInBytes = CrawlerVariable.IntVariable.RECORD_CACHE_SIZE_IN_BYTES.getValue();
		// Entries expire five minutes after their last access. recordStats lets close log the hit
		// and miss statistics.
		recordCache = CacheBuilder.newBuilder().concurrencyLevel(concurrencyLevel).expireAfterAccess(5L, TimeUnit.MINUTES)
				.removalListener(new RemovalListener<String, CachedRecord>() {
					@Override
					public void onRemoval(RemovalNotification<String, CachedRecord> notification) {
						LOGGER.debug("Removed entry '{}' from record cache [cause='{}']", notification.getKey(),
								notification.getCause());
					}
				}).weigher(new Weigher<String, CachedRecord>() {
					@Override
					public int weigh(String key, CachedRecord record) {
						// Weight is the sum over attributes of 2 × (key length + attribute name
						// length + value length) + 38, capped at Integer.MAX_VALUE. For example, a
						// 10-char key with one attribute named with 4 chars holding 6 chars weighs
						// 2 × 20 + 38 = 78. A record without attributes weighs 0.
						int weight = Ints.saturatedCast(
								record.getRecord().getAttributes().entrySet().stream().mapToLong(e -> Long.sum(2L
										* Long.sum(key.length(), Long.sum(e.getKey().length(), e.getValue().length())),
										38L))
										.sum());
						LOGGER.debug("Computed weight for '{}' is '{}'", key, weight);
						return weight;
					}
				}).maximumWeight(recordCacheSizeInBytes).recordStats().build();
		this.tenantDatabaseLoadContextsTLCache = new TenantDatabaseLoadContextsTLCache(tenantDbContextFactory,
				selectableSets,
				CrawlerVariable.IntVariable.DATABASE_CONTEXT_CACHE_SIZE_PER_THREAD.getValue(),
				CrawlerVariable.IntVariable.DATABASE_CONTEXT_CACHE_EXPIRATION_TIME_AFTER_LAST_ACCESS_IN_SECONDS
						.getValue());
		// Created before the tasks start, since every task is handed this same queue.
		this.loadRequestsQueue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);
		this.adminRecordLoaderSvc = new AdminRecordLoaderService(tenantDatabaseLoadContextsTLCache, isResetCaches);

		// Prepare executor service
		final ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
		threadFactoryBuilder.setNameFormat("RecordDataLoader-%d");
		threadFactoryBuilder.setUncaughtExceptionHandler(new LogUncaughtExceptionHandler(LOGGER));
		// The pool has exactly concurrencyLevel threads and the loop below submits exactly that
		// many tasks, so each thread takes one task.
		this.executor = Executors.newFixedThreadPool(concurrencyLevel, threadFactoryBuilder.build());
		this.outputDateTimeFormatter = Objects.requireNonNull(outputDateTimeFormatter, "outputDateTimeFormatter");

		// Starts all tasks
		for (int i = 0; i < concurrencyLevel; ++i) {
			this.executor.execute(new LoadRecordsTask(LOGGER, tenantDatabaseLoadContextsTLCache,
					adminRecordLoaderSvc, selectableSets, outputDateTimeFormatter, this.loadRequestsQueue, recordCache));
		}

		LOGGER.info("Record data loader service started - Concurrency level set to '{}' [recordCacheMaxWeight='{}']",
				concurrencyLevel, Strings.bytesToString(recordCacheSizeInBytes));

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(selectableSets.toString());
		}

		this.metrics = new Metrics();
	}

	@Override
	public void close() throws IOException {
		synchronized (closeLock) {
			if (closed) {
				return;
			}

			closed = true;
		}

		// Called outside the lock, so a concurrent second close returns at once instead of waiting
		// here.
		ExecutorServiceHelper.shutdown(LOGGER, executor, 0, TimeUnit.SECONDS);

		// The executor is shut down before the admin loader and context cache its tasks were given
		// are closed.
		this.adminRecordLoaderSvc.close();
		this.tenantDatabaseLoadContextsTLCache.close();

		LOGGER.info("Record data loader service stopped {{}\t{}{}}", System.lineSeparator(),
				recordCache.stats().toString(), System.lineSeparator());
	}

	public TenantDatabaseContextFactory getTenantDatabaseContextFactory() {
		return tenantDbContextFactory;
	}

	public IRecordDataLoaderServiceMetrics getMetrics() {
		return metrics;
	}

	public DateTimeFormatter getOutputDateTimeFormatter() {
		return outputDateTimeFormatter;
	}

	/**
	 * Uses origin "UNK", no transaction id, no cache and no caller listener.
	 */
	public IRecordsPromise loadRecordsData(RecordKind kind, String tenant, List<RecordDescription> descs,
			boolean mustLoadDependents) throws InterruptedException {
		return loadRecordsData("UNK", kind, tenant, null, descs, mustLoadDependents, false, null);
	}

	public IRecordsPromise loadRecordsData(RecordKind kind, String tenant, List<RecordDescription> descs,
			boolean mustLoadDependents, boolean useCache) throws InterruptedException {
		return loadRecordsData("UNK", kind, tenant, null, descs, mustLoadDependents, useCache, null);
	}

	public IRecordsPromise loadRecordsData(String origin, RecordKind kind, String tenant, String transactionId,
			List<RecordDescription> descs, boolean mustLoadDependents, boolean useCache)
			throws InterruptedException {
		// Only this overload demands a transaction id, rejecting null or empty.
		return loadRecordsData(origin, kind, tenant, Strings.requireNotNullOrEmpty(transactionId, "transactionId"),
				descs, mustLoadDependents, useCache, null);
	}

	public IRecordsPromise loadRecordsData(String origin, RecordKind kind, String tenant,
			List<RecordDescription> descs, boolean mustLoadDependents) throws InterruptedException {
		return loadRecordsData(origin, kind, tenant, null, descs, mustLoadDependents, false, null);
	}

	public IRecordsPromise loadRecordsData(String origin, RecordKind kind, String tenant,
			List<RecordDescription> descs, boolean mustLoadDependents,
			IRecordsPromiseCompletionListener updateListener) throws InterruptedException {
		return loadRecordsData(origin, kind, tenant, null, descs, mustLoadDependents, false, updateListener);

	}

	/**
	 * All overloads end here. It rejects a null or empty description list and refuses new work
	 * once closed.
	 */
	public IRecordsPromise loadRecordsData(String origin, RecordKind kind, String tenant, String transactionId,
			List<RecordDescription> descs, boolean mustLoadDependents, boolean useCache,
			IRecordsPromiseCompletionListener updateListener) throws InterruptedException {
		if (descs == null || descs.isEmpty()) {
			throw new IllegalArgumentException("descs is null or empty");
		}

		if (closed) {
			throw new IllegalStateException("stopped");
		}

		RecordsPromise promise;

		// Both branches attach a metric updater; a null listener selects the constructor that
		// wraps nothing.
		if (updateListener == null) {
			promise = new RecordsPromise(origin, kind, tenant, transactionId, descs, mustLoadDependents,
					useCache, new LoadRequestsMetricUpdater());
		} else {
			promise = new RecordsPromise(origin, kind, tenant, transactionId, descs, mustLoadDependents,
					useCache, new LoadRequestsMetricUpdater(updateListener));
		}
		// Returns the promise right after enqueueing, without waiting for any worker to load the
		// records.
		this.loadRequestsQueue.put(promise);

		return promise;
	}

}
