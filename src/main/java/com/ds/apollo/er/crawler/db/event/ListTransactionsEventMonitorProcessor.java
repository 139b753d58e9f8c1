package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import matrix.db.Context;
import matrix.db.ObjectEvent;

/**
 * Populate a list of all transactions from the Event Monitor possibly capping read transactions number
 * 
 * This class is not thread-safe: must be used with a dedicated event monitor ... and a single thread 
 */
@NotThreadSafe
class ListTransactionsEventMonitorProcessor extends AbstractEventMonitorProcessor {

	// Maximum number of transactions to read
	private final int limit;

	// Instance's state
	private final List<TransactionDetails> readTransactions = new ArrayList<>();

	/**
	 * Constructor
	 * 
	 * @param tenant
	 *            the name of the tenant where the event monitor will be read from
	 * @param eventMonitorName
	 *            the name of the event monitor
	 * @param limitOfTransactionsToRead
	 *            the maximum number of transactions to read, at least 1
	 */
	public ListTransactionsEventMonitorProcessor(String tenant, String eventMonitorName, int limitOfTransactionsToRead) {
		// The limit is clamped to at least 1. Example: 0 or -5 becomes 1, so at least one commit
		// is always read.
		super(tenant, eventMonitorName, false);

		// If into this method, there is at least one transaction to read
		this.limit = Math.max(1, limitOfTransactionsToRead);
	}

	/**
	 * @return the list of all processed Transaction as a non modifiable instance
	 */
	public List<TransactionDetails> getReadTransactions() {
		// This is a read-only view, not a copy, so it reflects transactions added after the call.
		return Collections.unmodifiableList(this.readTransactions);
	}

	@Override
	protected void onDone(Context context) {
		// Do nothing
	}

	@Override
	protected boolean onObjectEvent(ObjectEvent event) {
		if (event.isTransactionEvent()) {
			switch (event.getEventType()) {
			case 10: // commit event
				// The CEStamp is used as the transaction ID. A missing one aborts reading instead
				// of recording an unidentifiable transaction.
				final String transactionId = event.getCEStamp();

				if ((transactionId == null) || transactionId.isEmpty()) {
					throw new RuntimeException(
							"Invalid commit event: null or empty CEStamp: " + ObjectEventHelper.createObjectEventDebugString(event));
				}

				long transactionInstant;
				try {
					// The details must parse as a long. Null or non-numeric text ends up in the
					// RuntimeException below.
					transactionInstant = Long.parseLong(event.getDetails());
				}
				catch (NumberFormatException e) {
					throw new RuntimeException("Invalid timestamp format '" + event.getDetails() +
							"' for transaction '" + transactionId + "'");
				}

				this.readTransactions.add(
						new TransactionDetails(eventMonitorName, transactionId, this.tenant, transactionInstant, event.getSequenceNumber()));
				break;

			default:
				if (logger.isDebugEnabled()) {
					logger.debug("Ignore unsupported event type '{}'", ObjectEvent.getEventType(event.getEventType()));
				}
			}
		}

		// Checked after every event, including non-commit ones. Example: with limit 3, the third
		// commit makes the size 3, false is returned, and the list never exceeds the limit.
		return this.readTransactions.size() < this.limit; // Continue while the limit is not reached
	}
}
