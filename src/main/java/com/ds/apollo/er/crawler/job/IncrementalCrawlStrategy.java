/*
 * Crawls several tenants incrementally by listing pending transactions from an event monitor for
 * each started tenant and merging them oldest first. Each transaction is then loaded, turned into
 * indexing orders and sent to the tenant's crawl end point, and the transactions already sent are
 * purged from the monitor. Per-tenant statuses live in a started map and a stopped list, both
 * guarded by one lock. A tenant must be put in the started map (startTenantCrawl or
 * initializeCrawlStatus) before crawl handles its transactions, and stopTenantCrawl moves its
 * status to the stopped list so later transactions for it are skipped. Totals for one crawl call
 * are kept in a CrawlStats and logged at the end.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.bus.TransactionOrderStats;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.db.event.CloseableLoadedTransactionIterator;
import com.ds.apollo.er.crawler.db.event.IEventMonitorManager;
import com.ds.apollo.er.crawler.db.event.LoadedTransaction;
import com.ds.apollo.er.crawler.db.event.TransactionDetails;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;
import com.ds.apollo.er.crawler.db.event.UnknownEventMonitorException;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextsTLCache;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatusProvider;
import com.ds.apollo.er.crawler.job.status.IIncrementalCrawlStatus;
import com.ds.apollo.er.crawler.job.status.MutableIncrementalCrawlStatus;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Strategy capable of crawling multiple tenants in an incremental manner, by
 * reading the transactions recorded on an event monitor.
 */
@ThreadSafe
public class IncrementalCrawlStrategy implements ICrawlStrategy, ICrawlStatusProvider<MutableIncrementalCrawlStatus> {
  /**
   * sendLoadedTransaction purges at most once per this many seconds; crawl runs one more purge
   * after the loop whatever the elapsed time.
   */
  private static final int PURGE_INTERVAL_IN_SECONDS = 60;
  /**
   * Ascending timestamp order, so the iterator in crawl loads the oldest transaction across all
   * tenants first.
   */
  private static final Comparator<TransactionDetails> TRANSACTION_DETAILS_TIMESTAMP_PRIORITY_COMPARATOR = (t1, t2) -> Long
      .compare(t1.getTimestamp(), t2.getTimestamp());

  /**
   * Created from getClass(), so a subclass logs under its own class name.
   */
  protected final Logger logger;

  /**
   * Event monitor
   */
  private final IEventMonitorManager eventMonitorManager;

  /**
   * Db access layer
   */
  private final RecordDataLoaderService recordDataLoaderSvc;

  /**
   * Cached event monitor name
   */
  private final String eventMonitorName;

  /**
   * Minimum number of events accumulated per batch
   */
  private final int minEventsPerBatchedTransactions;

  /**
   * Maximum number of events extracted per transaction
   */
  private final int maxEventsPerTransaction;

  /**
   * Monitoring stuffs: started crawl status for each handled tenant
   */
  private final Map<String, MutableIncrementalCrawlStatus> startedCrawlStatusCachePerTenant;

  /**
   * Monitoring stuffs: stopped crawl status for each handled tenant (FIFO with
   * oldest object first)
   */
  private final List<IIncrementalCrawlStatus> stoppedCrawlStatusCache;

  /**
   * Guards startedCrawlStatusCachePerTenant and stoppedCrawlStatusCache; after construction every
   * read or write of either collection in this class takes this lock first.
   */
  private final ReentrantLock crawlStatusesLock = new ReentrantLock();

  /**
   * Ctor.
   * 
   * @param eventMonitorManager
   *          The event monitor manager.
   * @param recordDataLoaderSvc
   *          The record loader service.
   * @param eventMonitorName
   *          The name of the event monitor to observe.
   * @param minEventsPerBatchedTransactions
   *          events are accumulated until this minimum number of events is
   *          reached to process them as a single batch.
   * @param maxEventsPerTransaction
   *          the maximum number of events allowed to be processed in a single
   *          transaction.
   */

  public IncrementalCrawlStrategy(IEventMonitorManager eventMonitorManager, RecordDataLoaderService recordDataLoaderSvc,
      String eventMonitorName, int minEventsPerBatchedTransactions, int maxEventsPerTransaction) {
    // Both limits must be at least 1; a minimum of exactly 1 turns off per-tenant accumulation in
    // crawl.
    if (minEventsPerBatchedTransactions <= 0)
      throw new IllegalArgumentException("minEventsPerBatchedTransactions MUST BE greater than 0");
    if (maxEventsPerTransaction <= 0)
      throw new IllegalArgumentException("maxEventsPerTransaction MUST BE greater than 0");

    this.logger = LoggerFactory.getLogger(getClass());

    this.eventMonitorManager = Objects.requireNonNull(eventMonitorManager, "eventMonitorManager");
    this.recordDataLoaderSvc = Objects.requireNonNull(recordDataLoaderSvc, "recordDataLoaderSvc");
    this.eventMonitorName = Objects.requireNonNull(eventMonitorName, "eventMonitorName");
    // Plain HashMap and ArrayList; their consistency rests on crawlStatusesLock, not on the
    // collections themselves.
    this.startedCrawlStatusCachePerTenant = new HashMap<>();
    // Statuses are appended in stop order, so the oldest stopped status is first.
    this.stoppedCrawlStatusCache = new ArrayList<>();
    this.minEventsPerBatchedTransactions = minEventsPerBatchedTransactions;
    this.maxEventsPerTransaction = maxEventsPerTransaction;
  }

  @Override
  public void crawl(CrawlContext crawlContext) {
    Objects.requireNonNull(crawlContext, "crawlContext");
    // An empty tenant list returns before any logging, timing or database context creation.
    if (crawlContext.getTenants()
        .isEmpty())
      return;

    if (logger.isInfoEnabled())
      logger.info("{}", crawlContext.toString());

    long startTime = System.nanoTime();

    // Global budget of transactions to list across all tenants for this run;
    // computeTransactionsToProcess splits it among the tenants.
    final int maxTransactionsToProcess = CrawlerVariable.IntVariable.INCREMENTAL_CRAWL_MAX_TRANSACTIONS.getValue();

    logger.info("Started incremental crawl [maxTransactionsToProcess='{}', tenants='{}']",
        maxTransactionsToProcess, crawlContext.getTenants()
            .stream()
            .collect(Collectors.joining(",")));

    // The cache opens tenant database contexts on demand and is closed on every exit path,
    // including the early return when nothing is found.
    try (/*
     * Auto close multi tenant resources
     */
         TenantDatabaseContextsTLCache tenantDatabaseContextsCache = new TenantDatabaseContextsTLCache(
             recordDataLoaderSvc.getTenantDatabaseContextFactory())) {

      /*
       * Sort the event monitor entries by timestamp to process the oldest first
       */
      SortedSet<TransactionDetails> sortedLeftTransactionsToProcess = computeTransactionsToProcess(
          tenantDatabaseContextsCache, crawlContext, maxTransactionsToProcess);

      // No transactions at all: no iterator is created and no purge runs.
      if (sortedLeftTransactionsToProcess.isEmpty())
        return;

      CrawlStats processingStats = new CrawlStats();

      /*
       * Prepare the accumulators for batched loaded transaction per tenant (only if
       * configured)
       */
      Map<String, LoadedTransactionAccumulator> loadedTransactionAccumulatorsPerTenant = null;
      // The map stays null when the minimum is 1, which makes the loop below send each loaded
      // transaction directly.
      if (minEventsPerBatchedTransactions > 1) {
        loadedTransactionAccumulatorsPerTenant = new HashMap<>();
      }

      // One manager is handed to each send and each purge in this run, so they all work on the
      // same transaction status state.
      TransactionStatusManager transactionStatusManager = new TransactionStatusManager();
      // Loads the sorted transactions one at a time, with at most maxEventsPerTransaction events
      // each; it is closed when the block ends.
      try (CloseableLoadedTransactionIterator closeableLoadedTransactionIterator = new CloseableLoadedTransactionIterator(
          logger, crawlContext.getCrawlJobId(), sortedLeftTransactionsToProcess, eventMonitorManager,
          tenantDatabaseContextsCache, recordDataLoaderSvc, maxEventsPerTransaction)) {
        // The listener is unregistered in the finally below, so it is detached even when a send
        // throws.
        IncrementalCrawlEventListener listener = new IncrementalCrawlEventListener(this);
        closeableLoadedTransactionIterator.registerEventListener(listener);
        try {
          while (closeableLoadedTransactionIterator.hasNext()) {
            LoadedTransaction nextTransaction = closeableLoadedTransactionIterator.next();
            if (loadedTransactionAccumulatorsPerTenant != null) {
              // Accumulate 'small' transactions for a tenant to send them all together at
              // the same time
              LoadedTransactionAccumulator tenantAccumulator = loadedTransactionAccumulatorsPerTenant
                  .computeIfAbsent(nextTransaction.getTenant(), t -> new LoadedTransactionAccumulator());
              // Example with a minimum of 100: tenant transactions of 30, 50 and 40 events give
              // counts 30, 80, 120, so the third one triggers a single combined send and resets
              // the accumulator; one transaction of 150 events is sent as soon as it arrives.
              tenantAccumulator.accumulate(nextTransaction);

              if (tenantAccumulator.getAccumulatedEventCount() >= minEventsPerBatchedTransactions) {
                sendLoadedTransaction(tenantDatabaseContextsCache, crawlContext, transactionStatusManager,
                    processingStats, tenantAccumulator.getThenReset());
              }
            } else {
              // Simply send the newly loaded transaction
              sendLoadedTransaction(tenantDatabaseContextsCache, crawlContext, transactionStatusManager,
                  processingStats, nextTransaction);
            }
          }
          // Accumulators still below the threshold, for example a tenant holding only 30 events,
          // would never be sent without this flush; tenants are visited in HashMap order.
          if (loadedTransactionAccumulatorsPerTenant != null) {
            // Must send the remaining accumulated transactions for all tenants
            for (LoadedTransactionAccumulator tenantAccumulator : loadedTransactionAccumulatorsPerTenant.values()) {
              // Tests the transaction count rather than the event count, so accumulated
              // transactions carrying no events are still sent.
              if (tenantAccumulator.getAccumulatedTransactions() > 0) {
                sendLoadedTransaction(tenantDatabaseContextsCache, crawlContext, transactionStatusManager,
                    processingStats, tenantAccumulator.getThenReset());
              }
            }
          }
        } finally {
          closeableLoadedTransactionIterator.unregisterEventListener(listener);
        }
      } catch (IOException e) {
        // The catch also covers closing the iterator; an IOException there is rethrown unchecked
        // with the same message and cause.
        throw new RuntimeException(e.getMessage(), e);
      }

      /*
       * Purge the remaining sent transactions
       */
      processingStats.nbTransactionsPurged += purgeSentTransactionsFromEventMonitor(tenantDatabaseContextsCache,
          transactionStatusManager);

      // Each placeholder pair puts one value and one line separator, so every total lands on its
      // own tab-indented line.
      logger.info(
          "Incremental crawl of '{}' transaction(s) done in '{}' {{}\ttotalEventsProcessed='{}'{}\ttotalPurged='{}'{}\ttotalPutRecord='{}'{}\ttotalPutRecordLoadingFailure='{}'{}\ttotalDeleteRecord='{}'{}"
              + "\ttotalPutDataModelClass='{}'{}\ttotalPutDataModelClassLoadingFailure='{}'{}\ttotalDeleteDataModelClass='{}'{}}",
          processingStats.nbTransactionProcessed, Strings.nanosecondsToString(System.nanoTime() - startTime),
          System.lineSeparator(), processingStats.nbEventsProcessed, System.lineSeparator(),
          processingStats.nbTransactionsPurged, System.lineSeparator(), processingStats.nbPutRecord,
          System.lineSeparator(), processingStats.nbPutRecordLoadingFailure, System.lineSeparator(),
          processingStats.nbDeleteRecord, System.lineSeparator(), processingStats.nbPutDataModelClass,
          System.lineSeparator(), processingStats.nbPutDataModelClassLoadingFailure, System.lineSeparator(),
          processingStats.nbDeleteDataModelClass, System.lineSeparator());
    }
  }

  /**
   * Returns a snapshot; later starts or stops do not change the returned set.
   */
  public Set<String> getCrawledTenants() {
    crawlStatusesLock.lock();
    try {
      /*
       * Make a copy to not expose the internal cache
       */
      return new HashSet<>(startedCrawlStatusCachePerTenant.keySet());
    } finally {
      crawlStatusesLock.unlock();
    }
  }

  /**
   * Null when the tenant was never started or has been stopped; stopped statuses are reachable
   * only through getCrawlStatuses.
   */
  @Override
  public MutableIncrementalCrawlStatus getCrawlStatus(String tenant) {
    crawlStatusesLock.lock();
    try {
      return startedCrawlStatusCachePerTenant.get(tenant);
    } finally {
      crawlStatusesLock.unlock();
    }
  }

  @Override
  public Collection<ICrawlStatus> getCrawlStatuses() {
    // The list is filled under the lock and returned after it: started statuses first, then
    // stopped ones in stop order. A tenant stopped and then started again shows up once for each
    // stop plus once for its current status.
    List<ICrawlStatus> crawlStatuses = new ArrayList<>();
    crawlStatusesLock.lock();
    try {
      crawlStatuses.addAll(startedCrawlStatusCachePerTenant.values());
      crawlStatuses.addAll(stoppedCrawlStatusCache);
    } finally {
      crawlStatusesLock.unlock();
    }
    return crawlStatuses;
  }

  /**
   * @return The internal event monitor name used by this strategy instance.
   */
  public String getEventMonitorName() {
    return eventMonitorName;
  }

  public boolean isCrawlingTenant(String tenant) {
    // The tenant is checked before the lock is taken.
    Strings.requireNotNullOrEmpty(tenant, "tenant");
    crawlStatusesLock.lock();
    try {
      return startedCrawlStatusCachePerTenant.get(tenant) != null;
    } finally {
      crawlStatusesLock.unlock();
    }
  }

  public boolean isCrawlingTenants() {
    crawlStatusesLock.lock();
    try {
      return startedCrawlStatusCachePerTenant.size() > 0;
    } finally {
      crawlStatusesLock.unlock();
    }
  }

  /**
   * computeIfAbsent keeps an existing status, so a second call for a started tenant keeps the
   * first creation time and only moves the start time forward.
   */
  public void startTenantCrawl(String tenant) {
    crawlStatusesLock.lock();
    try {
      MutableIncrementalCrawlStatus startedCrawlStatus = startedCrawlStatusCachePerTenant.computeIfAbsent(tenant, t -> {
        MutableIncrementalCrawlStatus mutableCrawlStatus = new MutableIncrementalCrawlStatus(t);
        mutableCrawlStatus.setCrawlCreationTimeInEpochMilli(Instant.now()
            .toEpochMilli());
        return mutableCrawlStatus;
      });
      startedCrawlStatus.setCrawlStartTimeInEpochMilli(Instant.now()
          .toEpochMilli());
    } finally {
      crawlStatusesLock.unlock();
    }
  }

  /**
   * Returns false when the tenant is not started. A crawl already running sees the missing status
   * at its next sendLoadedTransaction and skips that tenant's remaining transactions.
   */
  public boolean stopTenantCrawl(String tenant) {
    /*
     * Global lock to ensure the started tenant cache consistency
     */
    crawlStatusesLock.lock();
    try {
      MutableIncrementalCrawlStatus startedCrawlStatus = startedCrawlStatusCachePerTenant.remove(tenant);
      if (startedCrawlStatus == null)
        return false;
      startedCrawlStatus.setCrawlEndTimeInEpochMilli(Instant.now()
          .toEpochMilli());
      stoppedCrawlStatusCache.add(startedCrawlStatus);
      return true;
    } finally {
      crawlStatusesLock.unlock();
    }
  }

  /**
   * Registers a status with only a creation time (the current time) and no start time; an existing
   * status is left untouched. Either way the tenant counts as started for crawl afterwards.
   */
  @Override
  public void initializeCrawlStatus(String tenant, long creationTimeInEpochMilli) {
    crawlStatusesLock.lock();
    try {
      startedCrawlStatusCachePerTenant.computeIfAbsent(tenant, t -> {
        MutableIncrementalCrawlStatus mutableCrawlStatus = new MutableIncrementalCrawlStatus(t);
        mutableCrawlStatus.setCrawlCreationTimeInEpochMilli(Instant.now()
            .toEpochMilli());
        return mutableCrawlStatus;
      });
    } finally {
      crawlStatusesLock.unlock();
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("IncrementalCrawlStrategy [");
    builder.append("eventMonitorName='");
    builder.append(eventMonitorName);
    builder.append("', maxEventsPerTransaction='");
    builder.append(maxEventsPerTransaction);
    builder.append("']");
    builder.append(" {");
    builder.append(System.lineSeparator());
    builder.append("}");
    return builder.toString();
  }

  /**
   * Looks up the tenant status, builds a TransactionOrder from the loaded transaction, sends and
   * flushes it, adds its counters to the run totals and sometimes purges sent transactions.
   */
  private void sendLoadedTransaction(ITenantDatabaseContextsProvider databaseContextsProvider,
      CrawlContext crawlContext, TransactionStatusManager transactionStatusManager, CrawlStats processingStats,
      LoadedTransaction nextTransaction) {

    // The lock is held only for the lookup, not during the send, so status queries and stops do
    // not wait on the end point.
    MutableIncrementalCrawlStatus crawlStatus;
    crawlStatusesLock.lock();
    try {
      crawlStatus = startedCrawlStatusCachePerTenant.get(nextTransaction.getTenant());
    } finally {
      crawlStatusesLock.unlock();
    }
    // The tenant was stopped after its transactions were listed.
    if (crawlStatus == null) {
      // Skip transaction for tenant with stopped crawl
      logger.debug("Skip transaction '{}' processing: crawl stopped for tenant '{}'",
          nextTransaction.getTransactionId(), nextTransaction.getTenant());
      return;
    }
    // Log lines written during the send carry the tenant; the key is removed in the finally even
    // on failure.
    MDC.put("tenant", crawlStatus.getTenant());
    try {
      // Paired with endTransactionProcessing in the inner finally, so the status is updated
      // whether or not the send succeeds.
      crawlStatus.startTransactionProcessing(nextTransaction.getEvents()
          .size());
      TransactionOrderStats transactionOrderProcessingStats;
      try {
        TransactionOrder transactionOrder = makeTransactionOrder(nextTransaction);
        transactionOrderProcessingStats = transactionOrder.getStats()
            .get();
        // The end point is chosen per tenant from the crawl context, so merged transactions of
        // different tenants go to their own end points.
        ICrawlEndPoint crawlEndPoint = crawlContext.getContext(transactionOrder.getTenant())
            .getCrawlEndPoint();
        // Each transaction order is sent alone and flushed right away, before the next loaded
        // transaction is handled.
        crawlEndPoint.sendIndexingOrders(Collections.singletonList(transactionOrder), transactionStatusManager);
        crawlEndPoint.flush();
        // Update overall crawl process stats (not internal crawl status)
        processingStats.nbTransactionProcessed++;
        processingStats.nbEventsProcessed += transactionOrderProcessingStats.getNbEvents();
        processingStats.nbPutRecord += transactionOrderProcessingStats.getNbPutRecord();
        processingStats.nbPutRecordLoadingFailure += transactionOrderProcessingStats.getNbPutRecordLoadingFailure();
        processingStats.nbDeleteRecord += transactionOrderProcessingStats.getNbDeleteRecord();
        processingStats.nbPutDataModelClass += transactionOrderProcessingStats.getNbPutDataModelClass();
        processingStats.nbPutDataModelClassLoadingFailure += transactionOrderProcessingStats
            .getNbPutDataModelClassLoadingFailure();
        processingStats.nbDeleteDataModelClass += transactionOrderProcessingStats.getNbDeleteDataModelClass();
      } finally {
        // Updated the internal crawl status
        crawlStatus.endTransactionProcessing();
      }
      logger.info(
          "Processed transaction '{}' ({}) {{}\tphysicalTransactionIds={{}{}{}\t}{}\ttimestamp='{}'{}\tnbEvents='{}'{}\tnbPutRecord='{}'{}\tnbPutRecordLoadingFailure='{}'{}"
              + "\tnbDeleteRecord='{}'{}\tnbPutDataModelClass='{}'{}\tnbPutDataModelClassLoadingFailure='{}'{}\tnbDeleteDataModelClass='{}'{}}",
          nextTransaction.getTransactionId(), // 1
          processingStats.nbTransactionProcessed, // 2
          System.lineSeparator(), // 3
          System.lineSeparator(), // 4
          nextTransaction.getPhysicalTransactionsIds()
              .stream()
              .map(physicalTransactionId -> "\t\t" + physicalTransactionId)
              .collect(Collectors.joining(System.lineSeparator())), // 5
          System.lineSeparator(), // 6
          System.lineSeparator(), // 7
          nextTransaction.getTransactionInstant(), // 8
          System.lineSeparator(), // 9
          transactionOrderProcessingStats.getNbEvents(), // 10
          System.lineSeparator(), // 11
          transactionOrderProcessingStats.getNbPutRecord(), // 12
          System.lineSeparator(), // 13
          transactionOrderProcessingStats.getNbPutRecordLoadingFailure(), // 14
          System.lineSeparator(), // 15
          transactionOrderProcessingStats.getNbDeleteRecord(), // 16
          System.lineSeparator(), // 17
          transactionOrderProcessingStats.getNbPutDataModelClass(), // 18
          System.lineSeparator(), // 19
          transactionOrderProcessingStats.getNbPutDataModelClassLoadingFailure(), // 20
          System.lineSeparator(), // 21
          transactionOrderProcessingStats.getNbDeleteDataModelClass(), // 22
          System.lineSeparator()); // 23
    } catch (Throwable e) {
      // Record the (fatal) error before re-throwing it
      crawlStatus.setExecutionError(e);
      // The failure is recorded on the tenant status and then propagates, so the periodic purge
      // below is skipped for this call.
      throw e;
    } finally {
      MDC.remove("tenant");
    }

    /*
     * Purge the sent transactions only once per purge interval
     */
    if (Duration.between(processingStats.lastPurgeInstant, Instant.now())
        .getSeconds() >= PURGE_INTERVAL_IN_SECONDS) {
      // Example: the clock starts when CrawlStats is created; a send ending 61 s later gives 61 >=
      // 60, so a purge runs and the clock restarts, while one ending at 30 s skips it. getSeconds
      // truncates, so 59.9 s still counts as 59.
      processingStats.lastPurgeInstant = Instant.now();
      processingStats.nbTransactionsPurged += purgeSentTransactionsFromEventMonitor(databaseContextsProvider,
          transactionStatusManager);
    }
  }

  /**
   * Lists each started tenant's transactions with a share of the budget and merges them into one
   * timestamp-ordered set.
   */
  private SortedSet<TransactionDetails> computeTransactionsToProcess(
      ITenantDatabaseContextsProvider databaseContextsProvider, CrawlContext crawlContext,
      int maxTransactionsToProcess) {
    SortedSet<TransactionDetails> transactions = new TreeSet<>(TRANSACTION_DETAILS_TIMESTAMP_PRIORITY_COMPARATOR);
    int leftTenants = crawlContext.getTenants()
        .size();
    int leftTransactionsToProcess = maxTransactionsToProcess;
    for (String tenant : crawlContext.getTenants()) {
      try {
        MutableIncrementalCrawlStatus crawlStatus;
        crawlStatusesLock.lock();
        try {
          crawlStatus = startedCrawlStatusCachePerTenant.get(tenant);
        } finally {
          crawlStatusesLock.unlock();
        }
        // Not started or already stopped; decrementing leftTenants hands its share to the
        // remaining tenants.
        if (crawlStatus == null) {
          // Skip tenant with stopped crawl
          logger.debug("Skip tenant '{}': crawl not started", tenant);
          leftTenants--;
          continue;
        }
        List<TransactionDetails> leftTransactionsPerTenant;
        try {
          // Try to balance the left transactions to process between the left tenants
          final int leftMaxTransactionsPerTenantToProcess = Math.max(1, leftTransactionsToProcess / leftTenants);
          leftTransactionsPerTenant = eventMonitorManager.listTransactions(
              databaseContextsProvider.getTenantDatabaseContext(tenant), eventMonitorName,
              leftMaxTransactionsPerTenantToProcess);
          leftTransactionsToProcess -= leftTransactionsPerTenant.size();
        } catch (UnknownEventMonitorException e) {
          logger.error("Unknown event monitor '{}' for tenant '{}', did you run an initial crawl ?",
              e.getEventMonitorName(), e.getTenant());
          // A tenant without this event monitor is logged and skipped; its share goes to the
          // others.
          leftTenants--;
          continue;
        }
        // The number of listed transactions is added to the tenant's status before any of them is
        // processed.
        crawlStatus.addNbTransactionsAndGet(leftTransactionsPerTenant.size());
        if (logger.isInfoEnabled()) {
          if (leftTransactionsPerTenant.isEmpty()) {
            logger.info(
                "No transactions available on event monitor '{}' of tenant '{}' (suspicious: there might be dangling events on this event monitor)",
                eventMonitorName, tenant);
          } else {
            // The timestamp is divided by 1000 before Instant.ofEpochMilli, so it is treated as
            // microseconds since the epoch for this log line.
            logger.info(" Found '{}' transaction(s) on event monitor '{}' of tenant '{}' {{}{}{}}",
                leftTransactionsPerTenant.size(), eventMonitorName, tenant, System.lineSeparator(),
                leftTransactionsPerTenant.stream()
                    .map(t -> "\t" + t.getTransactionId() + " [nbEvents='" + t.getNbEvents() + "', timestamp='"
                        + DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime
                            .ofInstant(Instant.ofEpochMilli(t.getTimestamp() / 1000), ZoneId.systemDefault()))
                        + "']")
                    .collect(Collectors.joining(System.lineSeparator())),
                System.lineSeparator());
          }
        }
        // Tenants' transactions are merged into the single set that the iterator consumes in
        // timestamp order.
        transactions.addAll(leftTransactionsPerTenant);
        leftTenants--;
      } catch (Throwable e) {
        // Any failure other than an unknown event monitor leaves the method, so no transactions
        // are returned for any tenant.
        leftTenants--;
        throw e;
      }
    }
    return transactions;
  }

  /**
   * Delegates to the shared status manager with this strategy's event monitor name; the returned
   * count is added to nbTransactionsPurged.
   */
  private int purgeSentTransactionsFromEventMonitor(ITenantDatabaseContextsProvider databaseContextsProvider,
      TransactionStatusManager transactionStatusManager) {
    return transactionStatusManager.purgeSentTransactionsFromEventMonitor(eventMonitorManager, databaseContextsProvider,
        eventMonitorName);
  }

  /**
   * Every event of the loaded transaction visits the processor, which holds the loaded records and
   * counts what it sees, and the order list, which collects the orders. The counters are copied
   * into a TransactionOrderStats and the orders into a new list.
   */
  private final static TransactionOrder makeTransactionOrder(LoadedTransaction loadedTransaction) {
    TransactionEventProcessor transactionEventYieldingListener = new TransactionEventProcessor(
        loadedTransaction.getRecords());
    IndexingOrderList indexingOrders = new IndexingOrderList(loadedTransaction.getTenant(),
        loadedTransaction.getTransactionId());
    loadedTransaction.getEvents()
        .values()
        .forEach(kv -> kv.accept(transactionEventYieldingListener, indexingOrders));

    TransactionOrderStats transactionOrderStats = new TransactionOrderStats(
        transactionEventYieldingListener.getNbEvents(), transactionEventYieldingListener.getNbPutRecord(),
        transactionEventYieldingListener.getNbPutRecordLoadingFailure(),
        transactionEventYieldingListener.getNbDeleteRecord(), transactionEventYieldingListener.getNbPutDataModelClass(),
        transactionEventYieldingListener.getNbPutDataModelClassLoadingFailure(),
        transactionEventYieldingListener.getNbDeleteDataModelClass());
    return new TransactionOrder(loadedTransaction.getTenant(), loadedTransaction.getTransactionId(),
        loadedTransaction.getPhysicalTransactionsIds(), indexingOrders.getOrders(), transactionOrderStats);
  }

  /**
   * Totals for one crawl call, used only by the thread running it.
   */
  private static class CrawlStats {
    public int nbTransactionProcessed = 0;
    public long nbEventsProcessed = 0;
    public long nbPutRecord = 0;
    public long nbPutRecordLoadingFailure = 0;
    public long nbDeleteRecord = 0;
    public long nbPutDataModelClass = 0;
    public long nbPutDataModelClassLoadingFailure = 0;
    public long nbDeleteDataModelClass = 0;
    public int nbTransactionsPurged = 0;
    /**
     * Starts at creation, so the first periodic purge happens no earlier than 60 s after the crawl
     * begins processing.
     */
    public Instant lastPurgeInstant = Instant.now();

  }

}
