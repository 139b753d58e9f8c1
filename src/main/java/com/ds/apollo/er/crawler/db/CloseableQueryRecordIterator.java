/*
 * Streams the records matched by a query for one tenant, with a background task producing record
 * promises into a queue while the caller reads earlier batches. The constructor starts that task.
 * hasNext and next pull promises through loadNextRecords, which waits for each result, reports
 * failures and loaded data to listeners, and hands back a batch buffered in resultRecords.
 * Iteration ends for good at the poison promise or at a batch with no loaded records. close stops
 * the producer and cancels what is still queued, and a later load attempt throws
 * IllegalStateException.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.util.AsyncTaskExecutor;
import com.google.common.base.Throwables;
import com.google.common.collect.Streams;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * An iterator over the records of a query.
 * <p>
 * It loads asynchronously each batch of records while the iterator is iterating
 * over records.
 * 
 *
 */
@NotThreadSafe
public class CloseableQueryRecordIterator implements Iterator<Record>, Closeable {

	private static final String PROMISE_PRODUCER_THREAD_NAME = "RecordsPromiseProducer";

	/**
	 * Listeners are called from loadNextRecords on the caller's thread; the copy-on-write set
	 * tolerates registration changes during those loops.
	 */
	private final CopyOnWriteArraySet<IRecordIteratorEventListener> eventListeners = new CopyOnWriteArraySet<>();

	private final Logger $logger;

	private final RecordsPromiseQueue promisesQueue;

	private final AsyncTaskExecutor promisesProducerExecutor;

	/**
	 * Read position within resultRecords; it starts at 0 for each new batch.
	 */
	private int currentPosition;

	/**
	 * Once true, neither hasNext nor next reads the queue again.
	 */
	private boolean done = false;

	private List<Record> resultRecords;

	private final Object closeLock = new Object();

	/**
	 * Read by loadNextRecords on every pass of its loop; the first-close check on it is guarded by
	 * closeLock.
	 */
	private volatile boolean closed = false;

	public CloseableQueryRecordIterator(final Logger $logger, String originatorId,
			ITenantDatabaseContextsProvider tenantDbContextsProvider, String tenant,
			RecordDataLoaderService recordDataLoader, QueryContext query) {
		super();
		this.$logger = Objects.requireNonNull($logger, "logger");

		this.promisesQueue = new RecordsPromiseQueue();
		this.promisesProducerExecutor = new AsyncTaskExecutor($logger,
				new ProduceRecordsPromisesFromQueryTask($logger, originatorId, query, tenantDbContextsProvider, recordDataLoader, promisesQueue),
				PROMISE_PRODUCER_THREAD_NAME);
		this.promisesProducerExecutor.execute();
	}

	/**
	 * Tries to cancel all not started promises.
	 * 
	 * {@inheritDoc}
	 * 
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close() throws IOException {
		// Only the first caller gets past this block; repeated or concurrent closes return at
		// once.
		synchronized (this.closeLock) {
			if (this.closed)
				return;
			this.closed = true;
		} // else a call to this method has been already processed
			// (only the first call will be processed)
		this.promisesProducerExecutor.terminate();
		// Cancels the queued promises that the terminated producer left behind.
		final Iterator<IRecordsPromise> it = promisesQueue.iterator();
		while (it.hasNext()) {
			final IRecordsPromise promise = it.next();
			promise.cancel("closed '" + getClass().getName() + "'");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNext() {
		if (done) {
			return false;
		}
		// hasNext may load a batch itself; at the end it sets done, so later calls skip the queue.
		if (resultRecords != null && currentPosition < resultRecords.size()) {
			return true;
		} else {
			resultRecords = loadNextRecords();
			currentPosition = 0;
			if (resultRecords == null) {
				done = true;
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record next() {
		Record result = null;
		// With an exhausted or absent buffer, next loads a batch directly, so a caller may loop on
		// next alone until NoSuchElementException.
		if (resultRecords != null && currentPosition < resultRecords.size()) {
			result = resultRecords.get(currentPosition++);
		} else {
			if (!done) {
				resultRecords = loadNextRecords();
				currentPosition = 0;
				if (resultRecords == null) {
					done = true;
				} else {
					result = resultRecords.get(currentPosition++);
				}
			}
		}
		if (result == null) {
			throw new NoSuchElementException();
		}
		return result;
	}

	/**
	 * Registers an EventListener
	 * 
	 * @param listener listener to be registered
	 */
	public boolean registerEventListener(final IRecordIteratorEventListener listener) {
		// Returns false when the listener was already registered.
		return this.eventListeners.add(listener);
	}

	/**
	 * Unregisters an EventListener
	 * 
	 * @param listener listener to be unregistered
	 */
	public boolean unregisterEventListener(final IRecordIteratorEventListener listener) {
		return eventListeners.remove(listener);
	}

	private final List<Record> loadNextRecords() {
		for (;;) {
			// Checked before each take, so a closed iterator fails at once instead of waiting for
			// a promise.
			if (this.closed) {
				throw new IllegalStateException("closed");
			}
			try {
				final IRecordsPromise promise = this.promisesQueue.take();
				// A poison promise signals the end of input and yields null.
				if (this.promisesQueue.isPoison(promise)) {
					return null;
				} else {
					IRecordsPromise.Result result;
					try {
						result = promise.getResult();
						// Partial failures: an Error propagates. Other failures are logged (a
						// RecordDataLoaderException as a warning, others as an error with stack)
						// and passed to listeners with the records concerned.
						for (final Throwable loadingFailure : result.getLoadingFailures()) {
							if (loadingFailure instanceof Error) {
								throw ((Error) loadingFailure);
							} else {
								RecordKind descriptionsKind = null;
								List descriptions = null;

								if (loadingFailure instanceof RecordDataLoaderException) {
									$logger.warn(loadingFailure.getMessage());
									final RecordDataLoaderException e = (RecordDataLoaderException) loadingFailure;
									descriptionsKind = e.getRecordDescriptionsKind();
									descriptions = e.getRecordDescriptions();
								} else {
									$logger.error("An error happened while loading data: '"
											+ loadingFailure.getMessage() + "'", loadingFailure);
									descriptions = promise.getPromisedRecords();
									descriptionsKind = promise.getPromisedRecordsKind();
								}
								for (final IRecordIteratorEventListener listener : eventListeners) {
									listener.onRecordDataLoadingFailure(promise.getTenant(), descriptionsKind,
											descriptions, loadingFailure);
								}
							}
						}
					} catch (final ExecutionException e) {
						// getResult threw: the root cause is reported for all promised records and
						// logged as a warning, and the loop moves on to the next promise.
						final Throwable ee = Throwables.getRootCause(e);
						for (final IRecordIteratorEventListener listener : eventListeners) {
							listener.onRecordDataLoadingFailure(promise.getTenant(),
									promise.getPromisedRecordsKind(), promise.getPromisedRecords(), ee);
						}
						RecordsPromiseHelper.logPromiseProcessingExceptionAsWarning($logger, promise, ee);
						continue;
					}
					final List<Record> loadedRecords = result.getLoadedRecords();
					// No loaded records means the query is exhausted, even without a poison
					// promise.
					if (loadedRecords.isEmpty()) {
						// Done
						return null;
					} else {
						for (final IRecordIteratorEventListener listener : eventListeners) {
							listener.onRecordDataLoaded(promise.getTenant(), loadedRecords);
						}
						final List<Record> loadedDependentRecords = result.getLoadedDependentRecords();
						// For example, 10 loaded and 3 dependent records give a 13-record batch
						// with the dependents last.
						if (loadedDependentRecords.size() > 0) {
							for (final IRecordIteratorEventListener listener : eventListeners) {
								listener.onDependentRecordsLoaded(promise.getTenant(), loadedDependentRecords);
							}
							return Streams
									.concat(loadedRecords.stream(), loadedDependentRecords.stream())
									.collect(Collectors.toList());
						} else {
							return loadedRecords;
						}
					}
				}
			} catch (InterruptedException e) {
				// Keeps the thread's interrupt status for callers higher up.
				Thread.currentThread().interrupt();
				throw new RuntimeException("interrupted");
			}
		}
	}
}
