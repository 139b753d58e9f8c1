package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.db.IRecordsPromise;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * The transaction promise implementation interface
 * <p>
 * This interface describes the methods that can be called on a {@code TransactionPromise} instance from its creation and while it is read
 * by the reading thread.<br>
 * <br>
 * The {@code TransactionPromiseImpl} implementation of this interface is consistent with the visitor {@link ITransactionEventVisitor
 * visitor} pattern used by a {@code TransactionPromiseProducer} reading thread: it contains logic to support specific transaction event
 * types available at compilation time.
 */
interface ITransactionPromise {

	/**
	 * @return the events hold by this promise. They are the the existing ones when the promise is created
	 */
	Map<String, ITransactionEvent> getEvents();

	/**
	 * @return the promises of records this transaction promise is dependent on
	 */
	List<IRecordsPromise> getRecordsPromises();

	/**
	 * @return the tenant name where this transaction belongs to
	 */
	String getTenant();

	/**
	 * @return the ID of this promised transaction
	 */
	String getTransactionId();

	/**
	 * @return the ID of the transaction originator
	 */
	String getOriginatorId();

	/**
	 * @return the instant of this promised transaction
	 */
	Instant getTransactionInstant();

	/**
	 * Cancel the instance without notifying user code
	 */
	void cancel();

	/**
	 * Cancel the instance and notify user that promise is cancelled
	 * 
	 * @param reason
	 *            the reason why the transaction promise is cancelled
	 */
	void cancel(String reason);
}
