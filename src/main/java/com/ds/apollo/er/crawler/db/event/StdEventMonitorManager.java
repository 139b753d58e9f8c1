/*
 * Reads and maintains the transactions queued in a tenant's event monitors: it creates monitors,
 * purges, counts, lists and loads transactions, and waits for a monitor to drain. Count, list and
 * load calls share one shape. They check that the monitor exists, build a processor that gathers
 * results, get a frame context, run ObjectEventMonitor.processObjectEvents with that processor,
 * close the context, then read the processor's state. The load selects are fixed once when the
 * class initialises. The wait method repeatedly lists transactions until the monitor is empty or
 * the timeout passes.
 */
package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.db.FrameContextLocalCache;
import com.ds.apollo.er.crawler.db.MatrixApiVersion;
import com.ds.apollo.er.crawler.db.MatrixApiVersionHolder;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.ObjectEventMonitor;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StdEventMonitorManager implements IEventMonitorManager
{
  /**
   * static logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(StdEventMonitorManager.class);

  /**
   * Business-object selects sent with every load call; "id" is always present.
   */
  private static final Set<String> LOAD_BO_SELECTS;

  private static final Set<String> LOAD_CO_SELECTS;

  /**
   * The API version is read only once, during class initialisation, so a later change in
   * MatrixApiVersionHolder does not alter these select sets.
   */
  static
  {
	Set<String> boSelects = new HashSet<>();
	boSelects.add("id");
	// The two invalid-view selects are added only when the running API is R2020X or newer.
	if (MatrixApiVersionHolder.get().isGreaterThanOrEqualsTo(MatrixApiVersion.R2020X))
	{
	  boSelects.add("hasinvaliddov");
	  boSelects.add("hasinvalidiov");
	}
	LOAD_BO_SELECTS = Collections.unmodifiableSet(boSelects);

	Set<String> coSelects = new HashSet<>();
	// The connection-object selects start as a copy of the final business-object set, so both sets
	// hold the same entries.
	coSelects.addAll(LOAD_BO_SELECTS);
	LOAD_CO_SELECTS = Collections.unmodifiableSet(coSelects);
  }

  /**
   * Constructor for StdEventMonitorManager.
   */
  public StdEventMonitorManager()
  {
	super();
  }

  @Override
  public boolean createEventMonitor(TenantDatabaseContext tenantDbContext, String eventMonitorName, Set<String> eventTypes) throws MatrixException
  {
	return EventMonitorManagementHelper.add(tenantDbContext, eventMonitorName, eventTypes, false);
  }

  @Override
  public void purgeTransactions(TenantDatabaseContext tenantDbContext, String eventMonitorName, Set<String> transactionIds)
  {
	try
	{
	  // The purge gets its own frame context, named after the tenant, and starts it with true; it
	  // is later committed with commitWithCheck.
	  final Context context = tenantDbContext.getDatabaseContext().getFrameContext("PurgeTransaction-" + tenantDbContext.getTenant());
	  context.start(true);
	  try
	  {
		//
		// Build log
		//
		StringBuilder sb = new StringBuilder();
		sb.append("Purge '");
		sb.append(transactionIds.size());
		sb.append("' transaction(s) on event monitor '");
		sb.append(eventMonitorName);
		sb.append("' of tenant '");
		sb.append(tenantDbContext.getTenant());
		sb.append("', identifier(s) {");
		for (String transactionId : transactionIds)
		{
		  sb.append(System.lineSeparator());
		  sb.append("\t");
		  sb.append(transactionId);
		}
		sb.append(System.lineSeparator());
		sb.append("}");
		LOGGER.info(sb.toString());
		// If purge throws, the commit is skipped and the finally block still closes the context.
		ObjectEventMonitor.purge(context, eventMonitorName, transactionIds);
		context.commitWithCheck();
	  }
	  finally
	  {
		context.close();
	  }
	}
	catch (Exception e)
	{
	  // Any failure, including from obtaining or starting the context, reaches callers as an
	  // unchecked exception naming the tenant.
	  throw new RuntimeException("Failed to purge transactions for tenant '" + tenantDbContext.getTenant() + "'", e);
	}
  }

  @Override
  public int countTransactions(TenantDatabaseContext tenantDbContext, String eventMonitorName) throws UnknownEventMonitorException
  {
	Objects.requireNonNull(tenantDbContext, "tenantDbContext");
	Objects.requireNonNull(eventMonitorName, "eventMonitorName");
	// The presence check runs before any context is opened, so a missing monitor fails without
	// touching the database.
	assertEventMonitorPresence(tenantDbContext, eventMonitorName);
	LOGGER.debug("Count transactions from event monitor '{}' of tenant '{}'...", eventMonitorName, tenantDbContext.getTenant());
	// The processor receives callbacks during processObjectEvents and keeps the running count that
	// is returned at the end.
	CountTransactionsEventMonitorProcessor processor = new CountTransactionsEventMonitorProcessor(tenantDbContext.getTenant(), eventMonitorName);
	final int[] counts = {512};
	final int[] batchSizes = {10};
	// Counting needs no selected values, so empty select arrays are passed.
	final String[] boSelects = ERCrawlerConstants.EMPTY_STRING_ARRAY;
	final String[] coSelects = ERCrawlerConstants.EMPTY_STRING_ARRAY;
	try
	{
	  final Context context = tenantDbContext.getDatabaseContext().getFrameContext("CountTransactions-" + tenantDbContext.getTenant());
	  // Start context.
	  context.start(false);
	  try
	  {
		ObjectEventMonitor.processObjectEvents(context,
			eventMonitorName,
			"*",
			counts,
			batchSizes,
			boSelects,
			coSelects,
			true,
			true,
			false,
			CrawlerVariable.IntVariable.LIST_EVENT_MONITOR_TRANSACTIONS_PAGE_SIZE.getValue(),
			processor);
	  }
	  catch (MatrixException e)
	  {
		// A processing failure is rethrown with the monitor, tenant and original message. The
		// outer catch below handles MatrixException raised outside processing, such as when
		// getting or starting the context.
		throw new RuntimeException("An error happened while counting transactions from event monitor '" + eventMonitorName + "' of tenant '"
			+ tenantDbContext.getTenant() + "': '" + e.getMessage() + "'", e);
	  }
	  finally
	  {
		context.close();
	  }
	}
	catch (MatrixException e)
	{
	  throw new RuntimeException(e);
	}
	// This is read only after the context is closed; the processor already holds everything it
	// collected.
	return processor.getNbTransactions();
  }

  @Override
  public List<TransactionDetails> listTransactions(TenantDatabaseContext tenantDbContext, String eventMonitorName, int nbTransactions) throws UnknownEventMonitorException
  {
	Objects.requireNonNull(tenantDbContext, "tenantDbContext");
	Objects.requireNonNull(eventMonitorName, "eventMonitorName");
	assertEventMonitorPresence(tenantDbContext, eventMonitorName);
	LOGGER.debug("List transactions from event monitor '{}' of tenant '{}'...", eventMonitorName, tenantDbContext.getTenant());
	// nbTransactions is handed to the processor, which decides how many transactions it gathers;
	// this method does no trimming itself.
	ListTransactionsEventMonitorProcessor processor = new ListTransactionsEventMonitorProcessor(tenantDbContext.getTenant(), eventMonitorName, nbTransactions);
	final int[] counts = {512};
	final int[] batchSizes = {10};
	// Listing uses the same fixed counts, batch sizes and empty selects as countTransactions. Only
	// the processor differs.
	final String[] boSelects = ERCrawlerConstants.EMPTY_STRING_ARRAY;
	final String[] coSelects = ERCrawlerConstants.EMPTY_STRING_ARRAY;
	try
	{
	  final Context context = tenantDbContext.getDatabaseContext().getFrameContext("ListTransactions-" + tenantDbContext.getTenant());
	  // Start context.
	  context.start(false);
	  try
	  {
		ObjectEventMonitor.processObjectEvents(context,
			eventMonitorName,
			"*",
			counts,
			batchSizes,
			boSelects,
			coSelects,
			true,
			true,
			false,
			CrawlerVariable.IntVariable.LIST_EVENT_MONITOR_TRANSACTIONS_PAGE_SIZE.getValue(),
			processor);
	  }
	  catch (MatrixException e)
	  {
		throw new RuntimeException("An error happened while listing transactions from event monitor '" + eventMonitorName + "' of tenant '"
			+ tenantDbContext.getTenant() + "': '" + e.getMessage() + "'", e);
	  }
	  finally
	  {
		context.close();
	  }
	}
	catch (MatrixException e)
	{
	  throw new RuntimeException(e);
	}
	// Returns whatever the processor collected during the scan. If the monitor holds no
	// transactions, that comes from the processor's initial state.
	return processor.getReadTransactions();
  }

  @Override
  public Transaction loadTransaction(TenantDatabaseContext tenantDbContext, String eventMonitorName, String transactionId, boolean skipPresenceCheck,
	  FrameContextLocalCache frameContextCache) throws UnknownEventMonitorException
  {
	Objects.requireNonNull(tenantDbContext, "tenantDbContext");
	Objects.requireNonNull(eventMonitorName, "eventMonitorName");
	Objects.requireNonNull(transactionId, "transactionId");
	// Callers that have already checked the monitor can skip the check and save a round trip.
	if (!skipPresenceCheck)
	{
	  assertEventMonitorPresence(tenantDbContext, eventMonitorName);
	}
	LOGGER.debug("Load transaction '{}' from the event monitor '{}' of tenant '{}'...", transactionId, eventMonitorName, tenantDbContext.getTenant());
	// The formatter is built from the tenant's generic database date format, so the processor
	// parses event dates in that tenant's format.
	LoadTransactionEventMonitorProcessor processor =
		new LoadTransactionEventMonitorProcessor(tenantDbContext.getTenant(), eventMonitorName, transactionId,
			DateTimeFormatter.ofPattern(tenantDbContext.getGenericDatabaseDateFormat().toPattern()));
	// Loads pass -1 for counts and batch sizes, unlike the 512 and 10 used for counting and
	// listing.
	final int[] counts = {-1};
	final int[] batchSizes = {-1};
	// Fresh arrays are built from the shared static sets on each call, so processObjectEvents
	// never gets the shared sets themselves.
	final String[] boSelects = LOAD_BO_SELECTS.toArray(new String[LOAD_BO_SELECTS.size()]);
	final String[] coSelects = LOAD_CO_SELECTS.toArray(new String[LOAD_CO_SELECTS.size()]);
	try
	{
	  final Context context;
	  // Ownership rule: without a cache this method opens, starts and later closes its own
	  // context. With a cache, the cached context is reused and left open for the cache to manage.
	  if (frameContextCache == null)
	  {
		context = tenantDbContext.getDatabaseContext().getFrameContext("LoadTransaction-" + tenantDbContext.getTenant());
		// Start context.
		context.start(false);
	  }
	  else
	  {
		context = frameContextCache.getOrCreate(tenantDbContext);
	  }
	  try
	  {
		// Loads page with LOAD_EVENT_MONITOR_TRANSACTION_PAGE_SIZE rather than the list page size.
		ObjectEventMonitor.processObjectEvents(context,
			eventMonitorName,
			"*",
			counts,
			batchSizes,
			boSelects,
			coSelects,
			true,
			true,
			false,
			CrawlerVariable.IntVariable.LOAD_EVENT_MONITOR_TRANSACTION_PAGE_SIZE.getValue(),
			processor);
	  }
	  catch (MatrixException e)
	  {
		throw new RuntimeException("An error happened while loading transaction '" + transactionId + "' from event monitor '" + eventMonitorName + "' of tenant '"
			+ tenantDbContext.getTenant() + "': '" + e.getMessage() + "'", e);
	  }
	  finally
	  {
		// The context is closed only when this method opened it. Closing a cached one would break
		// later calls that reuse it.
		if (frameContextCache == null)
		{
		  context.close();
		}
	  }
	}
	catch (MatrixException e)
	{
	  throw new RuntimeException(e);
	}
	// Returns the processor's loaded transaction.
	return processor.getLoadedTransaction();
  }

  @Override
  public List<Transaction> loadTransactions(TenantDatabaseContext tenantDbContext, String eventMonitorName, Collection<String> transactionIds,
	  boolean skipPresenceCheck, FrameContextLocalCache frameContextCache) throws UnknownEventMonitorException
  {
	Objects.requireNonNull(tenantDbContext, "tenantDbContext");
	Objects.requireNonNull(eventMonitorName, "eventMonitorName");
	Objects.requireNonNull(transactionIds, "transactionIds");
	if (!skipPresenceCheck)
	{
	  assertEventMonitorPresence(tenantDbContext, eventMonitorName);
	}
	LOGGER.debug("Load transactions '{}' from the event monitor '{}' of tenant '{}'...",
		transactionIds.stream().collect(Collectors.joining(",")),
		eventMonitorName,
		tenantDbContext.getTenant());
	// One processor gathers every requested id in a single scan of the monitor, instead of one
	// scan per id.
	LoadTransactionsEventMonitorProcessor processor =
		new LoadTransactionsEventMonitorProcessor(tenantDbContext.getTenant(), eventMonitorName, transactionIds,
			DateTimeFormatter.ofPattern(tenantDbContext.getGenericDatabaseDateFormat().toPattern()));
	final int[] counts = {-1};
	final int[] batchSizes = {-1};
	final String[] boSelects = LOAD_BO_SELECTS.toArray(new String[LOAD_BO_SELECTS.size()]);
	final String[] coSelects = LOAD_CO_SELECTS.toArray(new String[LOAD_CO_SELECTS.size()]);
	try
	{
	  final Context context;
	  // Same ownership rule as loadTransaction: only a context opened here is closed here.
	  if (frameContextCache == null)
	  {
		context = tenantDbContext.getDatabaseContext().getFrameContext("LoadTransaction-" + tenantDbContext.getTenant());
		// Start context.
		context.start(false);
	  }
	  else
	  {
		context = frameContextCache.getOrCreate(tenantDbContext);
	  }
	  try
	  {
		ObjectEventMonitor.processObjectEvents(context,
			eventMonitorName,
			"*",
			counts,
			batchSizes,
			boSelects,
			coSelects,
			true,
			true,
			false,
			CrawlerVariable.IntVariable.LOAD_EVENT_MONITOR_TRANSACTION_PAGE_SIZE.getValue(),
			processor);
	  }
	  catch (MatrixException e)
	  {
		// The error message lists every requested id, comma-joined.
		throw new RuntimeException("An error happened while loading transactions '" + transactionIds.stream().collect(Collectors.joining(","))
			+ "' from event monitor '" + eventMonitorName + "' of tenant '" + tenantDbContext.getTenant() + "': '" + e.getMessage() + "'", e);
	  }
	  finally
	  {
		if (frameContextCache == null)
		{
		  context.close();
		}
	  }
	}
	catch (MatrixException e)
	{
	  throw new RuntimeException(e);
	}
	// The result follows the order of transactionIds. An id given twice is looked up twice and
	// appears twice.
	List<Transaction> result = new ArrayList<>();
	for (String transactionId : transactionIds)
	{
	  result.add(processor.getLoadedTransaction(transactionId));
	}
	return result;
  }

  @Override
  public void waitUntilAllTransactionsProcessed(TenantDatabaseContext tenantDbContext, String eventMonitorName, Duration timeoutDuration)
	  throws UnknownEventMonitorException
  {
	Objects.requireNonNull(tenantDbContext, "tenantDbContext");
	Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");
	Objects.requireNonNull(timeoutDuration, "timeoutDuration");
	Instant startInstant = Instant.now();
	// If the monitor is already empty, the loop never runs and the method returns at once.
	List<TransactionDetails> listTransactions = listTransactions(tenantDbContext, eventMonitorName);
	while (listTransactions.size() > 0)
	{
	  Duration elapsedDuration = Duration.between(startInstant, Instant.now());
	  // The timeout throws only once elapsed time strictly exceeds it. For example, with a 5 s
	  // timeout, a check at 5.4 s sleeps again and a check at 6.4 s throws. Each round also spends
	  // time listing, so the real wait can run past the timeout by up to one sleep plus one
	  // listing.
	  if (timeoutDuration.compareTo(elapsedDuration) < 0)
	  {
		throw new RuntimeException(
			"timeout after '" + elapsedDuration.toMillis() + "ms': remaining transactions count is '" + listTransactions.size() + "'");
	  }
	  LOGGER.info("Wait for transactions to be processed, still '{}' transactions in event monitor '{}'...", listTransactions.size(), eventMonitorName);
	  try
	  {
		// Waits one second between polls.
		Thread.sleep(1000L);
	  }
	  catch (InterruptedException e)
	  {
		// The interrupt flag is set again before the exception is thrown, so callers further up
		// can still see the interruption.
		Thread.currentThread().interrupt();
		throw new RuntimeException("interrupted", e);
	  }
	  // The list is fetched again and the loop test uses the new size.
	  listTransactions = listTransactions(tenantDbContext, eventMonitorName);
	}
  }
}
