package com.ds.apollo.er.crawler.db.event;

/**
 * Interface to implement by a class that represents a transaction event
 * <p>
 * This a passive marker interface consistent with the visitor {@link ITransactionEventVisitor visitor} pattern: it cannot contain logic
 * designed to access data from the implementing instances.<br>
 * It is the visitor responsibility to compute/access the instance data.
 */
public interface ITransactionEvent {

	/**
	 * @return the sequence number associated to this transaction event. From 1 to ever incrementing
	 */
	int getSequenceNumber();

	/**
	 * @return <code>true</code> if this transaction event has an impact on the associated tenant {@code DataModel}; <code>false</code>
	 *         otherwise
	 */
	boolean hasDataModelImpact();

	/**
	 * Accept the given visitor with no parameter
	 * 
	 * @param <P>
	 *            the type of the visitor's parameter
	 * @param <R>
	 *            the type of the visitor's result
	 * @param visitor
	 *            the transaction event visitor to accept
	 * @return the result of the visitor accept
	 */
	default <P, R> R accept(ITransactionEventVisitor<P, R> visitor) {
		// The visitor receives null as its parameter. Visitors used through this form must accept
		// a null P.
		return accept(visitor, null);
	}

	/**
	 * Accept the given visitor
	 * 
	 * @param <P>
	 *            the type of the visitor's parameter
	 * @param <R>
	 *            the type of the visitor's result
	 * @param visitor
	 *            the transaction event visitor to accept
	 * @param visitorParameter
	 *            the parameter to provide to the visitor
	 * @return the result of the visitor accept
	 */
	<P, R> R accept(ITransactionEventVisitor<P, R> visitor, P visitorParameter);
}
