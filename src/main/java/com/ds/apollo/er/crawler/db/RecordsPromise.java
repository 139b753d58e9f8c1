/*
 * Holds the outcome of loading one batch of record descriptions, which another thread completes
 * once through setSuccess, setFailure or cancel while callers block in getResult. The first
 * completion wins: both setters check the volatile result and failureCause fields without the
 * lock, then again under resultLock, so at most one of the two is ever set. Waiters sleep on
 * notDoneCond and are woken by signalAll when a value lands. The completion listener runs after
 * the lock is released, and only in the thread whose completion took effect.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.base.Throwables;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RecordsPromise implements IRecordsPromise {
	private static final Logger LOGGER = LoggerFactory.getLogger(RecordsPromise.class);

	/**
	 * Shared by every instance in the JVM; incrementAndGet makes the first id 1.
	 */
	private static final AtomicInteger PROMISE_ID_GENERATOR = new AtomicInteger(0);

	private final int id;

	private final String originatorId;

	private final String tenant;

	private final Instant creationInstant;

	private final RecordKind promisedRecordsKind;

	private final List<RecordDescription> promisedRecords;

	private final Optional<String> optTransactionId;

	private final Optional<IRecordsPromiseCompletionListener> optCompletionListener;

	private final Lock resultLock = new ReentrantLock();

	private final Condition notDoneCond = resultLock.newCondition();

	/**
	 * Written only while resultLock is held, but volatile so that isDone, isSuccess and the
	 * fast-path checks in the setters can read it without locking.
	 */
	private volatile Result result = null;

	private volatile Throwable failureCause = null;

	private final boolean mustLoadDependents;

	private final boolean useCache;

	public RecordsPromise(final String originatorId, final RecordKind promisedRecordsKind, final String tenant,
			final String transactionId, final List<RecordDescription> promisedRecords, boolean mustLoadDependents,
			boolean useCache,
			IRecordsPromiseCompletionListener completionListener) {
		// Rejects a null or empty list. originatorId and tenant must be non-empty, and
		// completionListener must be non-null because Optional.of throws NullPointerException on
		// null.
		Objects.requireNonNull(promisedRecords, "promisedRecords");
		if (promisedRecords.isEmpty()) {
			throw new IllegalArgumentException("empty promisedRecords");
		}
		this.id = PROMISE_ID_GENERATOR.incrementAndGet();
		this.creationInstant = Instant.now();
		this.optTransactionId = Optional.ofNullable(transactionId);
		this.originatorId = Strings.requireNotNullOrEmpty(originatorId, "originatorId");
		this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
		this.promisedRecordsKind = promisedRecordsKind;
		// Copies the list before wrapping it, so later changes to the caller's list never show
		// through getPromisedRecords.
		this.promisedRecords = Collections.unmodifiableList(new ArrayList<RecordDescription>(promisedRecords));
		this.mustLoadDependents = mustLoadDependents;
		this.useCache = useCache;
		this.optCompletionListener = Optional.of(completionListener);
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public Instant getCreationInstant() {
		return this.creationInstant;
	}

	@Override
	public Optional<String> getTransactionId() {
		return this.optTransactionId;
	}

	@Override
	public List<RecordDescription> getPromisedRecords() {
		return this.promisedRecords;
	}

	@Override
	public boolean mustLoadDependents() {
		return this.mustLoadDependents;
	}

	@Override
	public String getPromisedRecordsIdsAsString() {
		// For records with ids a, b and c this yields "a,b,c"; the list is never empty, so at
		// least one id is joined.
		return this.promisedRecords.stream().map(RecordDescription::getId).collect(Collectors.joining(","));
	}

	@Override
	public RecordKind getPromisedRecordsKind() {
		return this.promisedRecordsKind;
	}

	@Override
	public Result getResult() throws InterruptedException, ExecutionException {

		this.resultLock.lock();
		try {
			Throwable failureCause = this.failureCause;
			Result result = this.result;
			// wait until either a result or a failure has been set
			while (result == null && failureCause == null) {
				this.notDoneCond.await();
				// Both fields are re-read after each await, so a spurious wakeup simply loops back
				// into the wait.
				failureCause = this.failureCause;
				result = this.result;
			}
			if (failureCause != null) {
				// Errors are rethrown unchanged. Anything else, including the
				// CancellationException set by cancel, reaches the caller wrapped in an
				// ExecutionException.
				if (failureCause instanceof Error) {
					throw (Error) failureCause;
				}
				throw new ExecutionException(failureCause);
			}
			return result;

		} finally {
			this.resultLock.unlock();
		}
	}

	@Override
	public String getOriginatorId() {
		return this.originatorId;
	}

	@Override
	public String getTenant() {
		return this.tenant;
	}

	@Override
	public boolean isDone() {
		return this.result != null || this.failureCause != null;
	}

	@Override
	public boolean isSuccess() {
		return this.result != null && this.failureCause == null;
	}

	@Override
	public void cancel() {
		cancel(null);
	}

	@Override
	public void cancel(final String message) {
		try {
			// Cancelling an already completed promise does nothing, because setFailure returns
			// early once a result or failure exists.
			setFailure(new CancellationException(message));
		} catch (final Exception e) {
			LOGGER.debug("An error happened during cancellation: '{}'", e.getMessage(), e);
		}
	}

	@Override
	public void setFailure(final Throwable failureCause) {
		// Lock-free fast path for a repeated completion; the check under the lock below is the one
		// that decides.
		if (isDoneWithDebug()) {
			return;
		}
		this.resultLock.lock();
		try {
			// it's possible a result arrived just before acquiring the lock
			if (isDoneWithDebug()) {
				return;
			}
			this.failureCause = failureCause;
			this.notDoneCond.signalAll();

		} finally {
			this.resultLock.unlock();

		}
		try {
			// Invoked after unlocking, so the listener never runs while resultLock is held. An
			// exception it throws is logged and not passed to the caller of setFailure.
			this.optCompletionListener.ifPresent(l -> l.onPromiseDone(this));
		} catch (final Exception e) {
			LOGGER.error("An error happened while registering promise failure: '{}'", e.getMessage(), e);
		}
	}

	@Override
	public void setSuccess(final List<com.ds.apollo.er.crawler.data.Record> records,
			final List<com.ds.apollo.er.crawler.data.Record> dependentRecords) {
		setSuccess(records, dependentRecords, Collections.emptyList());
	}

	@Override
	public void setSuccess(final List<com.ds.apollo.er.crawler.data.Record> records,
			final List<com.ds.apollo.er.crawler.data.Record> dependentRecords,
			final List<Throwable> loadingFailures) {
		if (isDoneWithDebug()) {
			return;
		}
		this.resultLock.lock();
		try {
			// it's possible a failure arrived just before acquiring the lock
			if (isDoneWithDebug()) {
				return;
			}
			// The lists are stored in the Result as given; the two-argument overload passes an
			// empty list for loadingFailures.
			this.result = new Result(records, dependentRecords, loadingFailures);
			this.notDoneCond.signalAll();

		} finally {
			this.resultLock.unlock();

		}
		try {
			this.optCompletionListener.ifPresent(l -> l.onPromiseDone(this));
		} catch (final Exception e) {
			LOGGER.error("An error happened while registering promise success: '{}'", e.getMessage(), e);
		}
	}

	@Override
	public boolean useCache() {
		return this.useCache;
	}

	private boolean isDoneWithDebug() {
		if (this.result != null) {
			LOGGER.debug("Already done with result");
			return true;
		} else if (this.failureCause != null) {
			if (LOGGER.isDebugEnabled()) {
				// Builds the failure's stack trace string only when debug logging is enabled.
				LOGGER.debug("Already done with failure: '{}'", Throwables.getStackTraceAsString(this.failureCause));
			}
			return true;
		} else {
			return false;
		}
	}

}
