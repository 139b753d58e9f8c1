package com.ds.apollo.er.crawler.bus;

public interface IIndexingOrder {

	/**
	 * Returns the order identifier.
	 */
	String getIdentifier();

	/**
	 * Returns the identifier of the transaction wrapping the order or null if the order is not
	 * declared inside a transaction.
	 */
	String getTransactionId();

	/**
	 * Returns the tenant that originated the order.
	 */
	String getTenant();

	/**
	 * Passes null as the parameter, so visitors reached through this overload must accept a null
	 * parameter.
	 */
	default <P, R> R accept(IndexingOrderVisitor<P, R> visitor) {
		return this.accept(visitor, null);
	}

	<P, R> R accept(IndexingOrderVisitor<P, R> visitor, P parameter);
}
