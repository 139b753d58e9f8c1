package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;

import matrix.db.Context;
import matrix.db.ObjectEvent;

/**
 * Count number of transactions from the Event Monitor
 * 
 * This class is not thread-safe: must be used with a dedicated event monitor ... and a single thread 
 */
@NotThreadSafe
class CountTransactionsEventMonitorProcessor extends AbstractEventMonitorProcessor {

	// Instance's state
	private int nbTransactions;

	/**
	 * Constructor
	 * 
	 * @param tenant
	 *            the name of the tenant where the event monitor will be read from
	 * @param eventMonitorName
	 *            the name of the event monitor
	 */
	public CountTransactionsEventMonitorProcessor(String tenant, String eventMonitorName) {
		super(tenant, eventMonitorName, false);
	}

	/**
	 * @return the number of computed transactions 
	 */
	public int getNbTransactions() {
		// Each commit event adds one. Other transaction event types and non-transaction events
		// leave the count unchanged. The value is only final once reading has finished.
		return nbTransactions;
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
				// The int counter wraps to a negative value past Integer.MAX_VALUE commits.
				nbTransactions++;
				break;

			default :
				// Do nothing
			}
		}
		
		// Never asks to stop early, so every event the processor is fed is inspected, unlike the
		// listing processor, which stops at its limit.
		return true; // Continue list all transactions
	}
}
