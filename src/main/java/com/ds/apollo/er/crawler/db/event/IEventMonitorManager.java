package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.db.FrameContextLocalCache;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

/**
 * A Tenant's Matrix Event Monitor helper interface
 */
public interface IEventMonitorManager {

	/**
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to create
	 * @param eventTypes
	 *            the set of all event types to add to the new event monitor. Use
	 *            {@code ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES} for default supported event types on Enterprise
	 *            Repository
	 * @return <code>true</code> if the event monitor has been created ; <code>false</code> if the event monitor already existed and so not
	 *         created
	 *
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code><br>
	 *             - context, eventMonitorName, eventTypes
	 * @throws IllegalArgumentException
	 *             if eventMonitorName is empty
	 * @throws MatrixException
	 *             if an error occurs while performing the creation operation
	 */
	boolean createEventMonitor(TenantDatabaseContext context, String eventMonitorName, Set<String> eventTypes) throws MatrixException;

	/**
	 * List and return all transactions in the event monitor
	 * 
	 * It is a blocking call: only the given context and its related JDBC collection are used
	 * 
	 * @param context
	 *            the tenant context to use to perform the operation
	 * @param eventMonitorName
	 *            the name of the event monitor to read
	 * @return the list of transactions in the order of the event monitor
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code><br>
	 *             - context , eventMonitorName
	 * @throws IllegalArgumentException
	 *             if:<br>
	 *             - eventMonitorName is null
	 * @throws UnknownEventMonitorException
	 *             if the event monitor to read doesn't exist
	 */
	default List<TransactionDetails> listTransactions(TenantDatabaseContext context, String eventMonitorName)
													throws UnknownEventMonitorException {
		// Integer.MAX_VALUE as the cap means every transaction in the monitor, in practice.
		return listTransactions(context, eventMonitorName, Integer.MAX_VALUE);
	}

	/**
	 * List and return transactions in the event monitor
	 * 
	 * It is a blocking call: only the given context and its related JDBC collection are used
	 * 
	 * @param context
	 *            the tenant context to use to perform the operation
	 * @param eventMonitorName
	 *            the name of the event monitor to read
	 * @param maxReturnedTransactions
	 *            the maximum number of transactions to return
	 * @return the list of transactions in the order of the event monitor
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code><br>
	 *             - context , eventMonitorName
	 * @throws IllegalArgumentException
	 *             if:<br>
	 *             - eventMonitorName is null
	 * @throws UnknownEventMonitorException
	 *             if the event monitor to read doesn't exist
	 */
	List<TransactionDetails> listTransactions(TenantDatabaseContext context, String eventMonitorName, int maxReturnedTransactions)
													throws UnknownEventMonitorException;

	/**
	 * Assert the given tenant has the given event monitor
	 * 
	 * @param context
	 *            the tenant context to use to perform the operation
	 * @param eventMonitorName
	 *            the name of the event monitor to read
	 *
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code><br>
	 *             - context, eventMonitorName
	 * @throws IllegalArgumentException
	 *             if eventMonitorName is empty
	 * @throws RuntimeException
	 *             wrapping the {@code MatrixException} if the check fails
	 * @throws UnknownEventMonitorException
	 *             if the event monitor to read doesn't exist
	 */	
	default void assertEventMonitorPresence(TenantDatabaseContext context, String eventMonitorName)
													throws UnknownEventMonitorException {
		// hasEventMonitor also aligns the monitor's event types with the supported set. This
		// assertion can therefore modify an existing monitor by removing unsupported types and
		// clearing their events.
		try {
			if (!EventMonitorManagementHelper.hasEventMonitor(context, eventMonitorName)) {
				// Thrown only when the lookup reports the not-found error. Other lookup failures
				// arrive as MatrixException below.
				throw new UnknownEventMonitorException(context.getTenant(), eventMonitorName);
			}

		}
		catch (MatrixException e) {
			// The checked MatrixException is wrapped unchecked, keeping it as the cause, so the
			// signature declares only UnknownEventMonitorException.
			throw new RuntimeException(e);
		}	
	}
	
	/**
	 * Purge the given transactions from the event monitor
	 * 
	 * @param sharedContext
	 *            the tenant context instance to use to perform the operation
	 * @param eventMonitorName
	 *            the name of the event monitor to purge
	 * @param transactionIds
	 *            the set of transaction id to purge
	 */
	void purgeTransactions(TenantDatabaseContext sharedContext, String eventMonitorName, Set<String> transactionIds);

	/**
	 * Count the total number of transactions from the event monitor
	 * 
	 * It is a blocking call: only the given context and its related JDBC collection are used
	 * 
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to read
	 * @return the total number of transactions
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code><br>
	 *             - context , eventMonitorName
	 * @throws IllegalArgumentException
	 *             if:<br>
	 *             - eventMonitorName is null
	 * @throws UnknownEventMonitorException
	 *             if the event monitor to read doesn't exist
	 */
	int countTransactions(TenantDatabaseContext context, String eventMonitorName) throws UnknownEventMonitorException;

	/**
	 * Load and return the transaction with the given id as read from the event monitor
	 * 
	 * It is a blocking call: only the given context and its related JDBC collection are used
	 * 
	 * @param context
	 *            the tenant context to use to perform the operation
	 * @param eventMonitorName
	 *            the name of the event monitor to read
	 * @param transactionId
	 *            the ID of the transaction to load
	 * @return the transaction
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code><br>
	 *             - context , eventMonitorName
	 * @throws IllegalArgumentException
	 *             if:<br>
	 *             - eventMonitorName is null<br>
	 *             - eventMonitorName is empty
	 * @throws UnknownEventMonitorException
	 *             if the event monitor to read doesn't exist
	 * @throws UnknownTransactionException
	 *             if the transaction to read doesn't exist
	 */
	default Transaction loadTransaction(TenantDatabaseContext context,
										String eventMonitorName,
										String transactionId)
					throws UnknownEventMonitorException {
		// Loads without technical records, which is the narrower result. Use the boolean overload
		// to include them.
		return loadTransaction(context, eventMonitorName, transactionId, false);
	}

	/**
	 * Load and return the transaction with the given id as read from the event monitor
	 * 
	 * It is a blocking call: only the given context and its related JDBC collection are used
	 * 
	 * @param context
	 *            the tenant context to use to perform the operation
	 * @param eventMonitorName
	 *            the name of the event monitor to read
	 * @param transactionId
	 *            the ID of the transaction to load
	 * @param includeTechnicalRecords
	 *            <code>true</code> if loaded {@code Transaction} should include all technical {@code Record} of the related
	 *            {@code RelatedProject}; <code>false</code> otherwise
	 * @return the transaction
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code><br>
	 *             - context , eventMonitorName
	 * @throws IllegalArgumentException
	 *             if:<br>
	 *             - eventMonitorName is null<br>
	 *             - eventMonitorName is empty
	 * @throws UnknownEventMonitorException
	 *             if the event monitor to read doesn't exist
	 * @throws UnknownTransactionException
	 *             if the transaction to read doesn't exist
	 */
	default Transaction loadTransaction(TenantDatabaseContext context,
										String eventMonitorName,
										String transactionId,
										boolean includeTechnicalRecords)
					throws UnknownEventMonitorException {
		// A null cache selects the implementation's default behaviour. No caching is set up here.
		return loadTransaction(context, eventMonitorName, transactionId, includeTechnicalRecords, null);
	}

	/**
	 * Load and return the transaction with the given id as read from the event monitor
	 * 
	 * It is a blocking call: only the given context and its related JDBC collection are used
	 * 
	 * @param tenantDbContext
	 *            the tenant context to use to perform the operation
	 * @param eventMonitorName
	 *            the name of the event monitor to read
	 * @param transactionId
	 *            the ID of the transaction to load
	 * @param includeAutoGeneratedTechRecords
	 *            <code>true</code> if loaded {@code Transaction} should include all technical {@code Record} of the related
	 *            {@code RelatedProject}; <code>false</code> otherwise
	 * @param processDataCache
	 *            the process data cache to use to optimize the computation or <code>null</code> to apply default behaviour
	 * @return the transaction
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code><br>
	 *             - context , eventMonitorName
	 * @throws IllegalArgumentException
	 *             if:<br>
	 *             - eventMonitorName is null<br>
	 *             - eventMonitorName is empty
	 * @throws UnknownEventMonitorException
	 *             if the event monitor to read doesn't exist
	 * @throws UnknownTransactionException
	 *             if the transaction to read doesn't exist
	 */
	Transaction loadTransaction(TenantDatabaseContext tenantDbContext,
								String eventMonitorName,
								String transactionId,
								boolean includeAutoGeneratedTechRecords,
								FrameContextLocalCache processDataCache)
													throws UnknownEventMonitorException;

	/**
	 * Load and return the transactions from the event monitor. All transactions will use the same metadata context
	 * 
	 * It is a blocking call: only the given context and its related JDBC collection are used
	 * 
	 * @param context
	 *            the tenant context to use to perform the operation
	 * @param eventMonitorName
	 *            the name of the event monitor to load
	 * @param transactionIds
	 *            the IDs of the transactions to load
	 * @return the list of loaded transactions
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName, transactionIds
	 * @throws IllegalArgumentException
	 *             if eventMonitorName is null or empty
	 * @throws UnknownEventMonitorException
	 *             if the event monitor to read doesn't exist
	 */
	default List<Transaction> loadTransactions(TenantDatabaseContext context,
												String eventMonitorName,
												Collection<String> transactionIds)
													throws UnknownEventMonitorException {
		// Same as the four-argument form with technical records excluded and no cache.
		return loadTransactions(context, eventMonitorName, transactionIds, false, null);
	}

	/**
	 * Load and return the transactions from the event monitor. All transactions will use the same metadata context (same associated
	 * {@code UserDataModel})
	 * 
	 * It is a blocking call: only the given context and its related JDBC collection are used
	 * 
	 * @param context
	 *            the tenant context to use to perform the operation
	 * @param eventMonitorName
	 *            the name of the event monitor to load
	 * @param transactionIds
	 *            the IDs of the transactions to load
	 * @param includeAutoGeneratedTechRecords
	 *            <code>true</code> if loaded {@code Transaction} should include all technical {@code Record} of the related
	 *            {@code RelatedProject}; <code>false</code> otherwise
	 * @return the list of loaded transactions
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName, transactionIds
	 * @throws IllegalArgumentException
	 *             if eventMonitorName is null or empty
	 * @throws UnknownEventMonitorException
	 *             if the event monitor to read doesn't exist
	 */
	default List<Transaction> loadTransactions(TenantDatabaseContext context,
												String eventMonitorName,
												Collection<String> transactionIds,
												boolean includeAutoGeneratedTechRecords)
														throws UnknownEventMonitorException {
		// A null cache selects the implementation's default behaviour. Ordering of the result is
		// not guaranteed by the full overload.
		return loadTransactions(context, eventMonitorName, transactionIds, includeAutoGeneratedTechRecords, null);
	}

	/**
	 * Load and return the transactions from the event monitor. All transactions will use the same metadata context (same associated
	 * {@code UserDataModel})
	 * 
	 * It is a blocking call: only the given context and its related JDBC collection are used
	 * 
	 * @param tenantDbContext
	 *            the tenant context to use to perform the operation
	 * @param eventMonitorName
	 *            the name of the event monitor to load
	 * @param transactionIds
	 *            the IDs of the transactions to load
	 * @param includeAutoGeneratedTechRecords
	 *            <code>true</code> if loaded {@code Transaction} should include all technical {@code Record} of the related
	 *            {@code RelatedProject}; <code>false</code> otherwise
	 * @param processDataCache
	 *            the process data cache to use to optimize the computation or <code>null</code> to apply default behaviour
	 * @return the list of loaded transactions. No guarantee about the return order of transaction in the list
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName, transactionIds
	 * @throws IllegalArgumentException
	 *             if eventMonitorName is null or empty
	 * @throws UnknownEventMonitorException
	 *             if the event monitor to read doesn't exist
	 */
	List<Transaction> loadTransactions(TenantDatabaseContext tenantDbContext,
										String eventMonitorName,
										Collection<String> transactionIds,
										boolean includeAutoGeneratedTechRecords,
										FrameContextLocalCache processDataCache) throws UnknownEventMonitorException;

	/**
	 * Wait until the existing transactions on the event monitor are processed (ie removed from the event monitor). A default timeout of
	 * 5 minutes is used
	 * 
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to read
	 * @throws UnknownEventMonitorException
	 *             if the event monitor doesn't exist
	 */
	default void waitUntilAllTransactionsProcessed(TenantDatabaseContext context, String eventMonitorName)
																		throws UnknownEventMonitorException {
		// Five minutes is the fixed default bound. Callers needing a different limit use the
		// Duration overload.
		waitUntilAllTransactionsProcessed(context, eventMonitorName, Duration.of(5, ChronoUnit.MINUTES));
	}
	
	/**
	 * Wait for Enterprise Repository Crawler to process all existing transactions on the event monitor or until a TimeoutException occurs
	 * 
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to read
	 * @param timeout
	 *            the maximum duration to wait/block until the processing is over
	 * @throws UnknownEventMonitorException
	 *             if the event monitor doesn't exist
	 */
	void waitUntilAllTransactionsProcessed(TenantDatabaseContext context, String eventMonitorName, Duration timeout)
			throws UnknownEventMonitorException;	
}
