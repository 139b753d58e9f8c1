package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.db.FrameContextLocalCache;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * task to produce transaction promises
 */
class ProduceTransactionPromisesTask implements Runnable {

	/**
	 * holder for groups of details of transaction to load.
	 */
	private static final class TransactionDetailsBuffer {

		//@formatter:off
		/** reference tenant alias */
		private String tenant = null;
		/** reference event monitor name */
		private String eventMonitorName = null;
		/** count of events, for transactions to buffer */
		private int nbEvents = 0;
		/** list of transaction ids buffered */
		private final List<String> transactionIds = new ArrayList<>();
		/** max number of events per transaction */
		private final int maxNbEvents;
		//@formatter:on

		public TransactionDetailsBuffer(final int maxNbEvents) {
			super();

			if (maxNbEvents <= 0) {
				throw new IllegalArgumentException("maxNbEvents MUST BE greater than 0");
			}
			this.maxNbEvents = maxNbEvents;
		}

		/**
		 * Callers must check canAccumulate first. A refused transaction throws rather than being
		 * dropped.
		 */
		public void accumulate(final TransactionDetails transactionDetails) {
			if (this.canAccumulate(transactionDetails)) {
				this.transactionIds.add(transactionDetails.getTransactionId());
				// Tenant and monitor name are overwritten on every add, but canAccumulate has
				// already ensured they match the ones held.
				this.tenant = transactionDetails.getTenant();
				this.eventMonitorName = transactionDetails.getEventMonitorName();
				this.nbEvents += transactionDetails.getNbEvents();
			} else {
			    throw new RuntimeException("can't accumulate [transactionDetails='"
                    + transactionDetails.toString() + ", tenant='" + this.tenant
                    + "', eventMonitorName='" + this.eventMonitorName + "', nbEvents='"
                    + this.nbEvents + "', maxNbEvents='" + this.maxNbEvents + "']");
			}
		}

		/**
		 * check if accumulation of given details of transaction is
		 * possible and return <code>true</code> if possible,
		 * <code>false</code> otherwise to force a flush of the buffer.
		 * 
		 * @param transactionDetails
		 * @return
		 */
		public boolean canAccumulate(final TransactionDetails transactionDetails) {
			boolean canAccumulate = true;

			// An empty buffer accepts anything, so a single transaction is always taken even if
			// its own event count exceeds maxNbEvents.
			if (!this.transactionIds.isEmpty()) {
				// The limit is checked before adding, so a buffer can end above it. With a limit
				// of 10 and 10 events held, a 5-event transaction is still accepted, giving 15;
				// the next transaction forces a flush.
				canAccumulate = (this.tenant.equals(transactionDetails.getTenant())
						&& this.eventMonitorName.equals(transactionDetails.getEventMonitorName())
						&& (this.nbEvents <= this.maxNbEvents));
			}

			return canAccumulate;
		}

		//@formatter:off
		public String getEventMonitorName() { return this.eventMonitorName; }
		
		public String getTenant() { return this.tenant; }
		
		public List<String> getTransactionIds() { return this.transactionIds; }
		
		public boolean hasTransactions() { return (this.transactionIds.size() > 0); }
		//@formatter:on

		/**
		 * reset the buffer to empty state
		 */
		public void reset() {
			this.tenant = null;
			this.eventMonitorName = null;
			this.nbEvents = 0;
			this.transactionIds.clear();
		}
	}

	/** our logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(ProduceTransactionPromisesTask.class);

	/** originator id for extracted events */
	private final String originatorId;
	/** sorted set of transactions details */
	private final SortedSet<TransactionDetails> transactionsDetails;
	/** dependency on related manager */
	final IEventMonitorManager eventMonitorManager;
	/** dependency to provide tenant range database clients */
	final ITenantDatabaseContextsProvider tenantDbContextsProvider;
	/** dependency to provide re-cycled record data loader */
	private final RecordDataLoaderService recordDataLoaderSvc;
	/** dependency to target transaction promise queue */
	private final TransactionPromiseQueue promisesQueue;
	/** max number of event to have in a transaction */
	private final int maxEventsPerTransaction;

	/**
	 * maxEventsPerTransaction bounds each produced promise. The buffer size comes from the load
	 * threshold variable instead.
	 */
	public ProduceTransactionPromisesTask(final String originatorId,
			final SortedSet<TransactionDetails> transactionsDetails,
			final IEventMonitorManager eventMonitorManager,
			final ITenantDatabaseContextsProvider tenantDbContextsProvider,
			final RecordDataLoaderService recordDataLoaderSvc,
			final TransactionPromiseQueue promisesQueue,
			final int maxEventsPerTransaction) {
		super();

		if (maxEventsPerTransaction <= 0) {
			throw new IllegalArgumentException("maxEventsPerTransaction MUST BE greater than 0");
		}
		this.originatorId = Strings.requireNotNullOrEmpty(originatorId, "originatorId");
		this.transactionsDetails = Objects.requireNonNull(transactionsDetails, "transactionsDetails");
		this.eventMonitorManager = Objects.requireNonNull(eventMonitorManager, "eventMonitorManager");
		this.tenantDbContextsProvider = Objects.requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider");
		this.recordDataLoaderSvc = Objects.requireNonNull(recordDataLoaderSvc, "recordDataLoaderSvc");
		this.promisesQueue = Objects.requireNonNull(promisesQueue, "promisesQueue");
		this.maxEventsPerTransaction = maxEventsPerTransaction;
	}

	@Override
	public void run() {
		try {
			// One frame-context cache is shared by every load in this run and is closed when
			// dispatching ends.
			try (FrameContextLocalCache frameContextCache = new FrameContextLocalCache("ProduceTransactionPromises", false)) {
				// acting as dispatch, we dispatch tuples to buffers
				final LinkedHashMap<String, TransactionDetailsBuffer> buffers = new LinkedHashMap<>();
				// key for a buffer is {tenant}_{eventMonitorName} 
				String key = null;
				TransactionDetailsBuffer buffer = null;

				// Transactions are taken in the sorted set's order, so within one tenant and
				// monitor they are loaded and enqueued in that order.
				for (final TransactionDetails details : this.transactionsDetails) {
					//@formatter:off
					key = new StringBuilder()
							.append(details.getTenant())
								.append("_")
								.append(details.getEventMonitorName())
							.toString();
					//@formatter:on
					buffer = buffers.computeIfAbsent(key, ignored -> {
						// One buffer per key, reused after each flush; tenant "t1" and monitor "m"
						// give key "t1_m".
						return new TransactionDetailsBuffer(
								CrawlerVariable.IntVariable.LOAD_EVENT_MONITOR_TRANSACTIONS_NB_EVENTS_THRESHOLD.getValue());
					});

					if (buffer.canAccumulate(details)) {
						buffer.accumulate(details);
					} else {
						// buffer is full for this key, flush it and reuse it
						this.produceTransactionPromises(buffer, frameContextCache);
						// The flush left the buffer empty, so this accumulate cannot be refused.
						buffer.accumulate(details);
					}
				}

				// flush all remaining buffers
				for (final TransactionDetailsBuffer aBuffer : buffers.values()) {
					// Leftover buffers are flushed in first-seen key order because the map is a
					// LinkedHashMap.
					this.produceTransactionPromises(aBuffer, frameContextCache);
					assert (!aBuffer.hasTransactions());
				}
			} catch (final InterruptedException e) {
				// Restore the interrupt flag before wrapping, so callers can still see it.
				Thread.currentThread().interrupt();

				throw new RuntimeException("interrupted", e);
			} catch (final Exception e) {
				LOGGER.error(e.getMessage(), e);
				throw new RuntimeException(e.getMessage(), e);
			}
		} finally {
			try {
				// The queue is poisoned whether production succeeded or failed, so consumers
				// always learn that no more promises follow.
				this.promisesQueue.poison();
			} catch (final InterruptedException e) {
				// restore interrupted state...
				Thread.currentThread().interrupt();
				// XXX we are throwing out of finally block !!!
				throw new RuntimeException("interrupted", e);
			}
		}

	}

	/**
	 * build and enqueue TransactionPromises instances for given Transaction
	 * 
	 * @param transaction
	 * @throws InterruptedException
	 */
	private void buildAndEnqueueTransactionPromisesFromTransaction(final Transaction transaction)
			throws InterruptedException {
		// transaction object can contains more events than what configuration says,
        // break it into pieces if needed
		for (Transaction splitedTransaction : transaction.split(this.maxEventsPerTransaction,true)) {
			// Each piece becomes its own promise with its own tenant, id and instant, and is built
			// with the shared record loader and originator id.
			final TransactionPromise.Builder promiseBuilder = new TransactionPromise.Builder(splitedTransaction.getTenant(),
					splitedTransaction.getTransactionId(), splitedTransaction.getTransactionInstant());
			for (final ITransactionEvent transactionEvent : splitedTransaction.getEvents()) {
				promiseBuilder.withEvent(transactionEvent);
			}
			this.promisesQueue.put(promiseBuilder.build(this.recordDataLoaderSvc, this.originatorId));
		}
	}

	/**
	 * produce transaction promises given the buffer
	 * 
	 * @param buffer
	 * @throws InterruptedException
	 * @throws UnknownEventMonitorException 
	 */
	private void produceTransactionPromises(final TransactionDetailsBuffer buffer, final FrameContextLocalCache frameContextCache)
			throws InterruptedException, UnknownEventMonitorException {
		// An empty buffer is a no-op, which makes the final flush of already flushed buffers
		// harmless. The buffer is reset only after all its promises are enqueued. If loading
		// throws, the buffer keeps its ids.
		if (buffer.hasTransactions()) {
			// manage and produce TransactionPromise for each transaction
			if (buffer.getTransactionIds().size() > 1) {
				// Several ids are loaded in one batched call, while a single id goes through
				// loadTransaction.
				final List<Transaction> transactions = this.eventMonitorManager.loadTransactions(
						this.tenantDbContextsProvider.getTenantDatabaseContext(buffer.getTenant()),
						buffer.getEventMonitorName(), buffer.getTransactionIds(), true, frameContextCache);
				for (final Transaction transaction : transactions) {
					this.buildAndEnqueueTransactionPromisesFromTransaction(transaction);
				}
			} else {
				final Transaction transaction = this.eventMonitorManager.loadTransaction(
						this.tenantDbContextsProvider.getTenantDatabaseContext(buffer.getTenant()),
						buffer.getEventMonitorName(), buffer.getTransactionIds().get(0), true, frameContextCache);
				this.buildAndEnqueueTransactionPromisesFromTransaction(transaction);
			}

			// reset the buffer, ready for another load
			buffer.reset();
		}
	}

}
