package com.ds.apollo.er.crawler.db.event;

/**
 * The interface to implement to visit a class that implements {@link ITransactionEvent}
 * <p>
 * a visitor java implementation must implement ALL available visit methods
 * 
 * @param <P>
 *            the type of visitor parameter
 * @param <R>
 *            the type of visitor result
 */
public interface ITransactionEventVisitor<P, R> {
	/**
	 * Visit the given DeleteRecordEvent argument
	 * 
	 * @param dre
	 *            the DeleteRecordEvent to visit
	 * @param param
	 *            the visitor parameter
	 * @return the visitor result
	 */
	R visit(DeleteRecordEvent dre, P param);

	/**
	 * Visit the given PutRecordEvent argument
	 * 
	 * @param pre
	 *            the PutRecordEvent to visit
	 * @param param
	 *            the visitor parameter
	 * @return the visitor result
	 */
	R visit(PutRecordEvent pre, P param);
}
