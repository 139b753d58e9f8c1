/*
 * Takes record-load promises from a blocking queue on one thread and fulfils them one at a time.
 * _run blocks on take(), skips promises that are already done, and passes the rest to loadRecords.
 * loadRecords first serves records from a shared cache when the promise allows it, then loads the
 * remaining records through a RecordDataLoader, builds dependent records if asked, and completes
 * the promise. If a batch of more than one record fails with RecordDataLoaderException, the
 * records are retried one by one and the promise succeeds with whatever loaded plus the collected
 * errors. Cache keys combine tenant, kind name, and the physical id, or the id when the physical
 * id is empty.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.CachedRecord;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseLoadContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.MDCAwareRunnable;
import com.google.common.cache.Cache;
import com.google.common.collect.Iterables;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Regroups common functionalities to compute unfilled promises. This task will compute promises in a busy wait way, meaning it do not sleep nor
 * call wait() when there is no promise to compute. If no promise, take() method of the load request queue will block (and it's blocking is
 * interruptible).
 */
class LoadRecordsTask extends MDCAwareRunnable {

	private final Logger logger;
	private final ITenantDatabaseLoadContextsProvider dbLoadContextsProvider;
	/**
	 * Built in the constructor from the same load-contexts provider that loadRecords uses to look
	 * up tenant contexts, so both see the same tenants.
	 */
	private final RecordDataLoader recordDataLoader;
	/**
	 * Other code fills this queue; this task only takes from it.
	 */
	private final BlockingQueue<IRecordsPromise> loadRequestsQueue;
	/**
	 * Shared across all promises and keyed by getRecordCacheIdentifier. Entries are written in
	 * loadPromisedRecords and read in loadRecordsFromCache.
	 */
	private final Cache<String, CachedRecord> recordCache;

	public LoadRecordsTask(Logger logger, ITenantDatabaseLoadContextsProvider dbLoadContextsProvider, AdminRecordLoaderService adminRecordLoader,
			SelectableSets selectableSets, DateTimeFormatter outputDateTimeFormatter, BlockingQueue<IRecordsPromise> loadRequestsQueue,
			Cache<String, CachedRecord> recordCache) {
		this.logger = Objects.requireNonNull(logger, "logger");
		this.dbLoadContextsProvider = Objects.requireNonNull(dbLoadContextsProvider, "dbLoadContextsProvider");
		this.recordDataLoader = new RecordDataLoader(dbLoadContextsProvider, adminRecordLoader, selectableSets, outputDateTimeFormatter);
		this.loadRequestsQueue = Objects.requireNonNull(loadRequestsQueue, "loadRequestsQueue");
		this.recordCache = Objects.requireNonNull(recordCache, "recordCache");
	}

	@Override
	public void _run() {
		// Kept so the loop can test the interrupt flag and restore it.
		Thread runningThread = Thread.currentThread();
		try {
			for (;;) {

				// Checked on every pass, so an interrupt that arrives while a promise is loading
				// stops the loop before the next take().
				if (runningThread.isInterrupted()) {
					break;
				}

				IRecordsPromise promise = null;
				try {
					// Blocks with no timeout until a promise is queued; an interrupt is the only
					// way out of this wait.
					promise = this.loadRequestsQueue.take();
				} catch (InterruptedException e) {
					// Catching InterruptedException clears the flag, so it is set again here for
					// code further up the stack, and then the loop ends.
					runningThread.interrupt();
					this.logger.debug("LoadRecordsTask has been interrupted");
					break;
				}

				// A promise that is already complete, which the log calls cancelled, is dropped
				// without touching the database or the cache.
				if (promise.isDone()) {
					if (this.logger.isDebugEnabled()) {
						String format = "Skip cancelled promise [tenant='{}', originatorId='{}', promisedRecordsKind='{}', promisedRecordsIds='{}']";
						this.logger.debug(format, promise.getTenant(), promise.getOriginatorId(), promise.getPromisedRecordsKind(),
								promise.getPromisedRecordsIdsAsString());
					}
					continue;
				}

				// The fields are passed in explicitly because loadRecords is static.
				loadRecords(logger, dbLoadContextsProvider, recordDataLoader, recordCache, promise);

			}
		} catch (Exception e) {
			// Any exception that gets out of loadRecords ends the loop and therefore the task; it
			// is only logged.
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Collects cache hits and a single batch database load into loadedRecords, adds dependents
	 * when the promise asks for them, then calls setSuccess. Errors thrown inside the try either
	 * fail the promise or start the per-record retry in the catch block.
	 */
	private static final void loadRecords(Logger logger, ITenantDatabaseContextsProvider dbContextsProvider, RecordDataLoader recordDataLoader,
			Cache<String, CachedRecord> recordCache, IRecordsPromise promise) {

		// Stays null until the cache filter has run; the catch block relies on this to spot
		// failures that happened earlier.
		List<RecordDescription> records = null;
		// Null here means the tenant context or its date pattern could not be obtained, so
		// dependents cannot be built and the retry path is not taken.
		DateTimeFormatter spinsDateTimeFormatter = null;
		// Cache hits go in first and database results after them. The retry path keeps adding to
		// this same list, so earlier cache hits are kept.
		List<Record> loadedRecords = new ArrayList<>();

		//
		// If the promise requires dependent records to be loaded, keep the iteration loaded for each record so we can
		// use it to calculate the iteration of the promised dependent records.
		//
		final Map<String, Integer> promisedRecordsIterations;
		// Keyed with the promised kind and each description's physical id, or its id. Descriptions
		// without an iteration are left out, and on duplicate keys the first wins: iterations 3
		// then 5 for the same id keep 3.
		if (promise.mustLoadDependents()) {
			promisedRecordsIterations = promise.getPromisedRecords()
					.stream()
					.filter(rd -> rd.getIteration()
							.isPresent())
					.collect(Collectors.toMap(
							rd -> getRecordCacheIdentifier(promise.getTenant(), promise.getPromisedRecordsKind(), rd),
							rd -> rd.getIteration()
									.get(),
							(first, second) -> first));
		} else {
			// Never read in this case, because dependents are only computed when
			// mustLoadDependents is true.
			promisedRecordsIterations = Collections.emptyMap();
		}

		try {
			if (logger.isDebugEnabled()) {
				logger.debug(
						"Processing promise '{}' [creationInstant='{}', originatorId='{}', transactionId='{}', mustLoadDependents='{}', useCache='{}']",
						promise.getId(), promise.getCreationInstant(), promise.getOriginatorId(), promise.getTransactionId()
								.orElse("-"),
						promise.mustLoadDependents(), promise.useCache());
			}

			// The pattern of the tenant's database date format is parsed again into a java.time
			// formatter, which is used only to build dependent records.
			TenantDatabaseContext tenantDbContext = dbContextsProvider.getTenantDatabaseContext(promise.getTenant());
			spinsDateTimeFormatter = DateTimeFormatter.ofPattern(tenantDbContext.getDatabaseDateFormat().toPattern());

			// TODO: Track cache hits/miss

			if (promise.useCache()) {
				// Returns the descriptions that still need a database load and has already added
				// the cache hits to loadedRecords.
				records = loadRecordsFromCache(logger, recordCache, promise.getTenant(), promise.getPromisedRecordsKind(),
						promise.getPromisedRecords(), loadedRecords);
			} else {
				// With the cache disabled, every description goes to the database, and
				// loadPromisedRecords also skips writing results to the cache.
				records = promise.getPromisedRecords();
			}

			// No database call is made when every record came from the cache or when none were
			// promised.
			if (records.size() > 0) {
				// There are still records to load
				loadPromisedRecords(logger, tenantDbContext, recordDataLoader, recordCache, promise, records, loadedRecords);
			}

			final List<Record> dependents;
			// Dependents are built from every loaded record, whether it came from the cache or the
			// database.
			if (promise.mustLoadDependents()) {
				// Compute the dependent records also
				dependents = computeDependentRecords(logger, promise.getTenant(), loadedRecords, promisedRecordsIterations, spinsDateTimeFormatter,
						recordDataLoader.getOutputDateTimeFormatter());
			} else {
				dependents = new ArrayList<>();
			}

			promise.setSuccess(loadedRecords, dependents);

		} catch (Throwable e) {

			// The per-record retry runs only when the formatter exists, more than one record was
			// sent, and the error is a RecordDataLoaderException. With a single record, a retry
			// would just repeat the same call.
			if (records == null
					|| spinsDateTimeFormatter == null
					|| records.size() <= 1
					|| !(e instanceof RecordDataLoaderException)) {
				// Will fail the promise
				promise.setFailure(e);
			} else {
				// Security but work only with the could not be loaded error issue
				// RecordDataLoaderException can be raised also when sets could not be loaded but this is not what we are looking for
				List<Throwable> loadExceptions = new ArrayList<Throwable>();
				// Each description is loaded on its own, so one bad record does not sink the rest.
				// With three records where the second fails, the first and third are loaded and
				// one error is collected. Records loaded here are not written to the cache.
				for (RecordDescription record : records) {

					try {
						loadedRecords.addAll(recordDataLoader.load(
								promise.getTenant(),
								promise.getPromisedRecordsKind(),
								Arrays.asList(new RecordDescription[] { record }),
								promise.getTransactionId()));
					} catch (Throwable e1) {
						loadExceptions.add(e1);
					}
				}

				// Any loaded record counts as partial success, including cache hits made before
				// the batch failed.
				if (loadedRecords.size() > 0) {
					final List<Record> dependents;
					if (promise.mustLoadDependents()) {
						// Compute the dependent records also
						dependents = computeDependentRecords(logger, promise.getTenant(),
								loadedRecords, promisedRecordsIterations,
								spinsDateTimeFormatter, recordDataLoader.getOutputDateTimeFormatter());
					} else {
						dependents = Collections.emptyList();
					}
					promise.setSuccess(loadedRecords, dependents, loadExceptions);
				} else if (loadExceptions.size() > 0) {
					// When nothing loaded, only the last collected error is reported; the others
					// are dropped.
					promise.setFailure(Iterables.getLast(loadExceptions));
				} else {
					// Reached only when every single-record load returned an empty list without
					// throwing.
					promise.setFailure(new IllegalStateException(
							"No loading failures available, but something went wrong while loading records"));
				}
			}
		}
	}

	/**
	 * Calls RecordFactory for each loaded record and passes the iteration stored for its promised
	 * description, if there is one. A failure for one record is logged and skipped, so the other
	 * records still contribute their dependents.
	 */
	private static List<Record> computeDependentRecords(Logger logger, String tenant, List<Record> loadedRecords,
			Map<String, Integer> promisedRecordsIterations,
			DateTimeFormatter spinsDateTimeFormatter, DateTimeFormatter outputEdateTimeFormatter) {
		List<Record> dependents = new ArrayList<>();
		for (Record loadedRecord : loadedRecords) {
			try {
				// The key is rebuilt from the loaded record's own kind and its physicalid
				// attribute. It matches the promise's map only when these equal the promised kind
				// and the description's physical id, or the ids when physical ids are empty.
				dependents.addAll(RecordFactory.makeDependentRecords(logger, loadedRecord,
						spinsDateTimeFormatter, outputEdateTimeFormatter, Optional.ofNullable(
								promisedRecordsIterations.get(getRecordCacheIdentifier(tenant, loadedRecord)))));
			} catch (Exception e) {
				logger.error("An error happened while loading '{}' of kind '{}' dependent records: '{}'",
						loadedRecord.getId(), loadedRecord.getKind()
								.name(),
						e.getMessage(), e);
			}
		}
		return dependents;
	}

	/**
	 * Runs one batch load. If it throws, nothing has been added to loadedRecords. Each result is
	 * cached only when the promise uses the cache and the record's kind is cacheable.
	 */
	private static final void loadPromisedRecords(Logger logger, TenantDatabaseContext tenantDbContext, RecordDataLoader recordDataLoader,
			Cache<String, CachedRecord> recordCache, IRecordsPromise promise, List<RecordDescription> records, List<Record> loadedRecords)
			throws RecordDataLoaderException {
		recordDataLoader.load(promise.getTenant(), promise.getPromisedRecordsKind(), records, promise.getTransactionId()).forEach(record -> {
			if (promise.useCache() && record.getKind().isCacheable()) {
				// Stamped with the promise's creation time rather than the current time; this
				// stamp is what later promises compare against their cacheMinimalInstant.
				CachedRecord cachedRecord = new CachedRecord(record, promise.getCreationInstant());
				String recordCacheIdentifier = getRecordCacheIdentifier(tenantDbContext.getTenant(), record);
				// Replaces any entry already stored under the same key.
				recordCache.put(recordCacheIdentifier, cachedRecord);
				logger.debug("Added entry '{}' to record cache [cacheInstant='{}']", recordCacheIdentifier, cachedRecord.getCachedInstant());
			}
			loadedRecords.add(record);
		});
	}

	/**
	 * Only descriptions that carry a cacheMinimalInstant can be served from the cache. Returns the
	 * descriptions that still need a database load and appends copies of the hits to
	 * loadedRecords.
	 */
	private static final List<RecordDescription> loadRecordsFromCache(Logger logger, Cache<String, CachedRecord> recordCache, final String tenant,
			final RecordKind recordKind,
			final List<RecordDescription> records, List<Record> loadedRecords) { // TODO: Encapsulate the last parameter within a LoadContext class

		List<String> cacheIdentifiersToLoad = records.stream()
				.filter(rd -> rd.getCacheMinimalInstant()
						.isPresent())
				.map(rd -> getRecordCacheIdentifier(tenant, recordKind, rd))
				.collect(Collectors.toList());

		final List<RecordDescription> recordsToLoadFromDatabase;

		if (cacheIdentifiersToLoad.size() > 0) {

			if (logger.isDebugEnabled()) {
				logger.debug("Try to load existing cache entries for records '{}'", cacheIdentifiersToLoad.stream()
						.collect(Collectors.joining(",")));
			}

			// Working on a copy means removing hits never changes the promise's own list.
			recordsToLoadFromDatabase = new ArrayList<>(records);

			// Returns only entries already in the cache; nothing is loaded to fill the misses.
			Map<String, CachedRecord> cachedRecords = recordCache.getAllPresent(cacheIdentifiersToLoad);

			if (cachedRecords.size() > 0) {

				if (logger.isDebugEnabled()) {
					logger.debug("Found existing cache entries for records '{}'", cacheIdentifiersToLoad.stream()
							.collect(Collectors.joining(",")));
				}

				// An explicit iterator is needed so that hits can be removed while the loop runs.
				Iterator<RecordDescription> recordsToLoadIte = recordsToLoadFromDatabase.iterator();
				while (recordsToLoadIte.hasNext()) {
					RecordDescription recordToLoad = recordsToLoadIte.next();
					String recordCacheIdentifier = getRecordCacheIdentifier(tenant, recordKind, recordToLoad);
					CachedRecord cachedRecord = cachedRecords.get(recordCacheIdentifier);
					recordToLoad.getCacheMinimalInstant()
							.ifPresent(cacheMinimalInstant -> {
								// Adjust the minimal instant by adding one second to handle instant conversion between server/client
								Instant adjustedCacheMinimalInstant = cacheMinimalInstant.plus(1, ChronoUnit.SECONDS);
								// Example: a cacheMinimalInstant of 10:00:00 becomes 10:00:01. An
								// entry cached at exactly 10:00:01 or later is served; one cached
								// at 10:00:00.5 is reloaded from the database.
								if (cachedRecord != null && (cachedRecord.getCachedInstant()
										.equals(adjustedCacheMinimalInstant)
										|| cachedRecord.getCachedInstant()
												.isAfter(adjustedCacheMinimalInstant))) {
									// Load cached record if it respects the cache constraint
									recordsToLoadIte.remove();
									// Copy this record to avoid mixing various promises (other cache entries are also impacted)
									loadedRecords.add(new Record(cachedRecord.getRecord()));
									if (logger.isDebugEnabled()) {
										logger.debug(
												"Load cached record '{}' [cacheMinimalInstant='{}', adjustedCacheMinimalInstant='{}', cachedInstant='{}']",
												recordCacheIdentifier, cacheMinimalInstant,
												adjustedCacheMinimalInstant, cachedRecord.getCachedInstant());
									}
								} else if (logger.isDebugEnabled()) {
									if (cachedRecord != null) {
										logger.debug(
												"Skip cached record '{}' [cacheMinimalInstant='{}', adjustedCacheMinimalInstant='{}', cachedInstant='{}']",
												recordCacheIdentifier, cacheMinimalInstant,
												adjustedCacheMinimalInstant, cachedRecord.getCachedInstant());
									} else {
										logger.debug("No existing cache entry for record '{}'", recordCacheIdentifier);
									}
								}
							});
				}

			} else if (logger.isDebugEnabled()) {
				logger.debug("No existing cache entries for records '{}'", cacheIdentifiersToLoad.stream()
						.collect(Collectors.joining(",")));
			}

		} else {
			// There is no cache to be used at all
			recordsToLoadFromDatabase = records;
		}

		return recordsToLoadFromDatabase;
	}

	/**
	 * Prefers the physicalid attribute and falls back to the record id when that attribute is null
	 * or empty.
	 */
	private static final String getRecordCacheIdentifier(final String tenant, final Record record) {
		String physicalId = record.getAttributeValue("physicalid");
		if (physicalId == null || physicalId.length() == 0) {
			return getRecordCacheIdentifier(tenant, record.getKind(), record.getId());
		}
		return getRecordCacheIdentifier(tenant, record.getKind(), physicalId);
	}

	/**
	 * Uses the same physical-id-first rule as the Record overload, but the kind comes from the
	 * caller instead of the record.
	 */
	private static final String getRecordCacheIdentifier(final String tenant, final RecordKind recordKind, final RecordDescription record) {

		String physicalId = record.getPhysicalId();
		if (physicalId == null || physicalId.length() == 0) {
			return getRecordCacheIdentifier(tenant, recordKind, record.getId());
		}
		return getRecordCacheIdentifier(tenant, recordKind, physicalId);
	}

	/**
	 * The parts are joined with no separator: tenant "t1", kind name "DOC" and id "42" give
	 * "t1DOC42".
	 */
	private static final String getRecordCacheIdentifier(final String tenant, final RecordKind recordKind, String id) {
		final StringBuilder builder = new StringBuilder();
		builder.append(tenant);
		builder.append(recordKind.name());
		builder.append(id);
		return builder.toString();
	}

}
