/*
 * Turns a sorted set of transaction details into a sequence of fully loaded transactions. A
 * background producer task fills a promise queue, and the thread that iterates consumes it. The
 * constructor starts that task on its own thread. hasNext and next then pull promises from the
 * shared queue through loadNextOrder until the queue's poison marker appears. For each
 * transaction, the consumer reads the promised records, derives descriptions of further records
 * (connection ends, paths, links and branch contents), loads those in batches and merges
 * everything into one LoadedTransaction. Registered listeners hear of loaded record lists and of
 * loading failures, and close stops the producer and cancels the promises still queued.
 */
package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.MIBHelper;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordHelper;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.IRecordIteratorEventListener;
import com.ds.apollo.er.crawler.db.IRecordsPromise;
import com.ds.apollo.er.crawler.db.RecordDataLoaderException;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.db.RecordsPromiseHelper;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.util.AsyncTaskExecutor;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.ContentDelta;
import matrix.db.ContentDeltaQueryIterator;
import matrix.db.ContentDeltaQueryIterator.QueryKind;
import matrix.db.ContentDeltaQueryParams;
import matrix.db.QueryParamsBase.QueryScope;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.MDC;

public class CloseableLoadedTransactionIterator implements Closeable, Iterator<LoadedTransaction>
{
  /**
   * Name passed to the executor for the thread that runs the promise producer task.
   */
  private final static String PROMISE_PRODUCER_THREAD_NAME = "TransactionPromiseProducer";
  
  /**
   * Only records of these kinds get dependent path and link descriptions in loadNextOrder, and
   * only connections among them also get end descriptions; records of other kinds are used as
   * loaded.
   */
  private final static EnumSet<RecordKind> RECORD_KINDS_WITH_PATHS = EnumSet.of(
        RecordKind.BUSINESS_OBJECT,
        RecordKind.CONNECTION);
  
  /**
   * Store event listeners registered on this class.
   */
  private final CopyOnWriteArraySet<IRecordIteratorEventListener> eventListeners;
  
  /**
   * The logger.
   */
  private final Logger logger;
  
  /**
   * The queue that contains promises to process.
   */
  private final TransactionPromiseQueue promisesQueue;

  /**
   * Gives a tenant's database context; used here to run content delta queries for branch
   * iterations.
   */
  private final ITenantDatabaseContextsProvider tenantDbContextsProvider;

  /**
   * Loads the derived record descriptions of each transaction, returning one records promise per
   * batch.
   */
  private final RecordDataLoaderService recordDataLoaderSvc;
  
  /**
   * Runs the promise producer task; it is started at the end of the constructor and terminated in
   * close.
   */
  private final AsyncTaskExecutor promisesProducerExecutor;
  
  /**
   * Indicate whether all transactions have been iterated.
   */
  private boolean done;
  
  /**
   * The last computed result.
   */
  private LoadedTransaction loadedResult;
  
  /**
   * Constructor.
   * @param originatorId the identifier of the crawl job that loads the transactions.
   */
  public CloseableLoadedTransactionIterator(Logger logger, 
                                            String originatorId,
                                            SortedSet<TransactionDetails> transactions,
                                            IEventMonitorManager eventMonitorManager,
                                            ITenantDatabaseContextsProvider tenantDbContextsProvider,
                                            RecordDataLoaderService recordDataLoaderSvc,
                                            int maxEventsPerTransaction)
  {
    // A copy-on-write set lets listeners be added or removed while notification iterates it, and a
    // listener registered twice is kept once.
    eventListeners = new CopyOnWriteArraySet<IRecordIteratorEventListener>();
    done = false;
    
    this.logger = Objects.requireNonNull(logger, "logger");
    // The queue is handed to the producer task below, which makes it the state shared between the
    // producer thread and this iterator.
    promisesQueue = new TransactionPromiseQueue(maxEventsPerTransaction);
    this.tenantDbContextsProvider = Objects.requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider");
    this.recordDataLoaderSvc = Objects.requireNonNull(recordDataLoaderSvc, "recordDataLoaderSvc");
    promisesProducerExecutor = new AsyncTaskExecutor(logger, 
                                                     new ProduceTransactionPromisesTask(
                                                           originatorId, 
                                                           transactions,
                                                           eventMonitorManager,
                                                           tenantDbContextsProvider,
                                                           recordDataLoaderSvc,
                                                           promisesQueue,
                                                           maxEventsPerTransaction),
                                                     PROMISE_PRODUCER_THREAD_NAME);
    // Production starts right away, so promises may already be loading before the first hasNext
    // call; every field above must be set before this line.
    promisesProducerExecutor.execute();
  }

  /**
   * @see Closeable#close()
   */
  @Override
  public void close() throws IOException
  {
    // The producer is terminated before the queue is walked, and then each promise still in the
    // queue is cancelled with a reason naming this class.
    promisesProducerExecutor.terminate();
    ITransactionPromise promise;
    for(final Iterator<ITransactionPromise> itPromises = promisesQueue.iterator(); itPromises.hasNext();)
    {
      promise = itPromises.next();
      promise.cancel("closed '" + getClass().getName() + "'");
    }
  }

  /**
   * @see java.util.Iterator#hasNext()
   */
  @Override
  public boolean hasNext()
  {
    // Once the poison marker has been seen, done stays true and every later call returns false
    // without touching the queue.
    if(done == true)
    {
      return(false);
    }
    // A transaction loaded by an earlier hasNext but not yet returned by next is kept, so repeated
    // hasNext calls do not consume further transactions.
    if(loadedResult != null)
    {
      return(true);
    }
    // Loading runs here on the calling thread, and it can throw a RuntimeException on interruption
    // or on a branch record without a UUID.
    loadedResult = loadNextOrder();
    if(loadedResult == null)
    {
      done = true;
      return(false);
    }
    return(true);
  }

  /**
   * @see java.util.Iterator#next()
   */
  @Override
  public LoadedTransaction next()
  {
    // next also works without a prior hasNext: it uses the cached result if there is one, and
    // otherwise loads one itself unless the end was already reached.
    LoadedTransaction result = null;
    if (loadedResult != null)
    {
      result = loadedResult;
    }
    else if (!done)
    {
      loadedResult = loadNextOrder();
      if (loadedResult == null)
      {
        done = true;
      }
      else
      {
        result = loadedResult;
      }
    }

    // The cache is cleared in every case, so the following call moves on to the next transaction.
    loadedResult = null;

    if (result == null)
    {
      // Reached when the queue gave its poison marker or done was already set.
      throw new NoSuchElementException();
    }
    
    return result;
  }
  
  
  /**
   * Listeners are called from readRecordsPromiseResult on the iterating thread; this returns false
   * when the listener was already registered.
   */
  public boolean registerEventListener(final IRecordIteratorEventListener l)
  {
    return(eventListeners.add(l));
  }
  
  /**
   * Returns false when the listener was not registered.
   */
  public boolean unregisterEventListener(final IRecordIteratorEventListener l)
  {
    return(eventListeners.remove(l));
  }
  
  /**
   * Load next transaction from the promises queue.
   * @return the next loaded transaction or <code>null</code> when there are no more transactions.
   */
  private final LoadedTransaction loadNextOrder()
  {
    try
    {
      // Takes the next promise produced by the background task; an interruption here lands in the
      // outer catch.
      ITransactionPromise transactionPromise = promisesQueue.take();
      // The poison marker ends the sequence; returning null makes hasNext and next mark the
      // iterator done.
      if(promisesQueue.isPoison(transactionPromise) == true)
      {
        return(null);
      }
      
      // Tags this thread's log lines with the tenant while the transaction is built; the finally
      // below removes the tag even when loading throws.
      MDC.put("tenant", transactionPromise.getTenant());
      try
      {
        // Works on a copy of the promise's events, because derived and dependent records are added
        // below as PutRecordEvent entries.
        HashMap<String, ITransactionEvent> events = new HashMap<String, ITransactionEvent>(transactionPromise.getEvents());
        // Holds records keyed by external id: first those from the promise's own records promises,
        // then the ones loaded from derived descriptions.
        Map<String, Record> records = new HashMap<String, Record>();
        
        for(final IRecordsPromise recordsPromise : transactionPromise.getRecordsPromises())
        {
          // false: these records are not added as events, though their dependent records still are
          // (see readRecordsPromiseResult).
          readRecordsPromiseResult(recordsPromise, records, events, false);
        }
       
        // Groups descriptions of further records to load by kind, so that each kind can be
        // requested in its own batches.
        final Map<RecordKind, Set<RecordDescription>> descriptionsByKind = new HashMap<RecordKind, Set<RecordDescription>>();
        records.values().stream()
          .filter(r -> RECORD_KINDS_WITH_PATHS.contains(r.getKind()))
          .forEach(r -> 
          {
            // Build list of record descriptions
            
            if(r.getKind() == RecordKind.CONNECTION)
            {
              // Each connection yields up to four end descriptions: the from and to ends as
              // business objects, and the fromrel and torel ends as connections. An end is skipped
              // when its id is absent, it is already in records, or its physical id or type is
              // missing.
              createConnectionsEndRecordDescFromConnectionEvent(r, 
                  "from.id",
                  "from.type",
                  "from.physicalid",
                  "from.hasinvalidiov",
                  "from.hasinvaliddov",
                  records,
                  descriptionsByKind.computeIfAbsent(RecordKind.BUSINESS_OBJECT, (k) -> new HashSet<RecordDescription>()),
                  transactionPromise);
              
              createConnectionsEndRecordDescFromConnectionEvent(r, 
                  "to.id",
                  "to.type",
                  "to.physicalid",
                  "to.hasinvalidiov",
                  "to.hasinvaliddov",
                  records,
                  descriptionsByKind.computeIfAbsent(RecordKind.BUSINESS_OBJECT, (k) -> new HashSet<RecordDescription>()),
                  transactionPromise);
              
              createConnectionsEndRecordDescFromConnectionEvent(r, 
                  "fromrel.id",
                  "fromrel.type",
                  "fromrel.physicalid",
                  "fromrel.hasinvalidiov",
                  "fromrel.hasinvaliddov",
                  records,
                  descriptionsByKind.computeIfAbsent(RecordKind.CONNECTION, (k) -> new HashSet<RecordDescription>()),
                  transactionPromise);
              
              createConnectionsEndRecordDescFromConnectionEvent(r, 
                  "torel.id",
                  "torel.type",
                  "torel.physicalid",
                  "torel.hasinvalidiov",
                  "torel.hasinvaliddov",
                  records,
                  descriptionsByKind.computeIfAbsent(RecordKind.CONNECTION, (k) -> new HashSet<RecordDescription>()),
                  transactionPromise);
            }
                
            // Each dependent path id gets a PATH description whose external id combines the
            // record's external id with the path id; its type is not known at this point.
            for(final String id : com.ds.apollo.er.crawler.db.RecordHelper.getDependentPathIds(r))
            {
              descriptionsByKind.computeIfAbsent(RecordKind.PATH, (k) -> new HashSet<RecordDescription>())
                .add(new RecordDescription(id,
                                           "__UNKNOWN__",
                                           RecordHelper.createPathExternalId(RecordHelper.createExternalId(r), id),
                                           false, // Don't care about invalid iov/dov for path loading...
                                           transactionPromise.getTransactionId(),
                                           transactionPromise.getTransactionInstant(),
                                           null));
            }
            
            // Link descriptions are derived only when the CSL variable is enabled; the variable is
            // read again for each record.
            if(CrawlerVariable.BooleanVariable.ENABLE_CSL.getValue() == true)
            {
              for(final String id : com.ds.apollo.er.crawler.db.RecordHelper.getDependentLinkIds(r))
              {
                descriptionsByKind.computeIfAbsent(RecordKind.LINK, (k) -> new HashSet<RecordDescription>())
                  .add(new RecordDescription(id,
                                             "__UNKNOWN__",
                                             RecordHelper.createLinkExternalId(RecordHelper.createExternalId(r), id),
                                             false, // Don't care about invalid iov/dov for link loading...
                                             transactionPromise.getTransactionId(),
                                             transactionPromise.getTransactionInstant(),
                                             null));
              }
            }
          });
        
        // Branch records get content descriptions, but only when the branch's own event is a
        // PutRecordEvent that carries iteration details.
        records.values().stream()
          .filter(r -> r.getKind() == RecordKind.BRANCH)
          .forEach(r -> 
          {
            final ITransactionEvent event = events.get(RecordHelper.createExternalId(r));
            if (event instanceof PutRecordEvent)
            {
              final IterationDetails iterationDetails = ((PutRecordEvent)event).getIterationDetails();
              if (iterationDetails != null)
              {
                // An iteration above zero uses a content delta query between the previous and the
                // current iteration; zero or below reads the contents from the branch's
                // iteration[0] attributes instead.
                if (iterationDetails.getIteration() > 0)
                {
                  createContentsRecordDescForBranchIteration(iterationDetails, descriptionsByKind, transactionPromise);
                }
                else
                {
                  createContentsRecordDescForBranchIterationZero(r, descriptionsByKind, transactionPromise);
                }
              }
            }
          });
            
        IRecordsPromise prom;
        List<IRecordsPromise> proms = new ArrayList<IRecordsPromise>();
        for(Map.Entry<RecordKind, Set<RecordDescription>> kindEntry : descriptionsByKind.entrySet())
        {
          // Each kind is split into batches of RECORDS_PROMISE_SIZE. For example, 250 descriptions
          // with a size of 100 give three promises of 100, 100 and 50.
          for(final List<RecordDescription> batch : Iterables.partition(kindEntry.getValue(), CrawlerVariable.IntVariable.RECORDS_PROMISE_SIZE.getValue()))
          {
            try
            {
              // All batches are requested before any result is read, so the loading of several
              // batches can overlap.
              prom = recordDataLoaderSvc.loadRecordsData(transactionPromise.getOriginatorId(), 
                                                         kindEntry.getKey(),
                                                         transactionPromise.getTenant(),  
                                                         transactionPromise.getTransactionId(),
                                                         batch,
                                                         true,
                                                         true);
            }
            catch(InterruptedException ie)
            {
              // Restores the interrupt flag before failing, so code further up the stack can still
              // see the interruption.
              Thread.currentThread().interrupt();
              throw new RuntimeException("interrupted", ie);
            }
            proms.add(prom);
          }
        }
        // true: each record loaded from derived descriptions also becomes a PutRecordEvent in the
        // transaction's events.
        for(final IRecordsPromise proms2 : proms)
        {
          readRecordsPromiseResult(proms2, records, events, true);
        }
        return(new LoadedTransaction(transactionPromise.getTransactionId(), transactionPromise.getTransactionInstant(), transactionPromise.getTenant(), events, records));
      }
      finally
      {
        MDC.remove("tenant");
      }
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag; the RuntimeException that follows ends the iteration and
      // carries no cause.
      Thread.currentThread().interrupt();
      throw new RuntimeException("interrupted");
    }
  }
  
  private final void createContentsRecordDescForBranchIteration(final IterationDetails iterationDetails, 
                                                                final Map<RecordKind, Set<RecordDescription>> descriptionsByKind,
                                                                final ITransactionPromise transactionPromise)
  {
    // The delta runs from the previous iteration to the current one; for example, iteration 3
    // gives fromIteration "2" and toIteration "3".
    final String fromIteration = String.valueOf(iterationDetails.getIteration() - 1);
    final String toIteration = String.valueOf(iterationDetails.getIteration());
    StringBuilder sb;
    String contentURL;
    RecordKind contentRecordKind;
    // One query for business object contents and one for connection contents, each mapped to its
    // content record kind.
    for (final QueryKind qk : EnumSet.of(QueryKind.bocontent, QueryKind.rocontent))
    {
      contentRecordKind = transformQueryKindToRecordKind(qk);
      
      ContentDeltaQueryParams params = ContentDeltaQueryParams.getParams();
      params.setModule(iterationDetails.getModule());
      params.setBranch(iterationDetails.getBranch());
      params.setFromIteration(fromIteration);
      params.setToIteration(toIteration);
      params.setQueryKind(qk);
      params.setQueryScope(QueryScope.ALL);
      // The debug text is built only when debug logging is on; a null sb afterwards tells every
      // later step to skip the appends.
      if(logger.isDebugEnabled() == true)
      {
        sb = new StringBuilder();
        sb.append("Content Delta for objects of kind '");
        sb.append(params.getQueryKind().name());
        sb.append("' [module='");
        sb.append(params.getModule());
        sb.append("', branch='");
        sb.append(params.getBranch());
        sb.append("', fromIteration='");
        sb.append(params.getFromIteration());
        sb.append("', toIteration='");
        sb.append(params.getToIteration());
        sb.append("']");
      }
      else
      {
        sb = null;
      }
      
      // Try-with-resources closes the query iterator after each query kind, also when the query
      // fails.
      try (final ContentDeltaQueryIterator cdqit = new ContentDeltaQueryIterator(tenantDbContextsProvider.getTenantDatabaseContext(transactionPromise.getTenant()).getDatabaseContext(),
                                                                                 params,
                                                                                 iterationDetails.getModule(),
                                                                                 params.getBranch(),
                                                                                 params.getFromIteration(),
                                                                                 params.getToIteration()))
      {
        ContentDelta contentDelta;
        String contentId;
  
        while (cdqit.hasNext())
        {
          contentDelta = cdqit.next();
          contentURL = contentDelta.getContentURL();
          // Deltas without a content URL are skipped. The content id combines the URL without its
          // prefix with the delta's own branch iteration.
          if (contentURL != null && contentURL.length() > 0)
          {
            contentURL = MIBHelper.getContentURLWithoutPrefix(contentURL);
            contentId = MIBHelper.createFullyQualifiedContentId(contentURL, contentDelta.getBranchIteration()).toString();
            descriptionsByKind.computeIfAbsent(contentRecordKind, (k) -> new HashSet<RecordDescription>())
              .add(new RecordDescription(contentId, 
                                         contentRecordKind.getERDataModelClass().getFullyQualifiedName(), 
                                         transactionPromise.getTransactionId(),
                                         transactionPromise.getTransactionInstant(),
                                         iterationDetails.getIteration()));
            if (sb != null)
            {
              sb.append("\n\t Content Delta ");
              sb.append("[action='");
              sb.append(contentDelta.getAction());
              sb.append("', ");
              sb.append("contentUrl='");
              sb.append(contentDelta.getContentURL());
              sb.append("', ");
              sb.append("physicalId='");
              sb.append(contentDelta.getPhysicalID());
              sb.append("', ");
              sb.append("type='");
              sb.append(contentDelta.getType());
              sb.append("', ");
              sb.append("branchIteration='");
              sb.append(contentDelta.getBranchIteration());
              sb.append("', ");
              sb.append("from='");
              sb.append(contentDelta.getFrom());
              sb.append("', ");
              sb.append("to='");
              sb.append(contentDelta.getTo());
              sb.append("', ");
              sb.append("toBranch='");
              sb.append(contentDelta.getToBranch());
              sb.append("']");
            }
          }
        }
  
        if (sb != null)
        {
          logger.debug(sb.toString());
        }
      }
      catch (MatrixException me)
      {
        // A failed query is only logged, and the loop goes on with the next query kind, so the
        // transaction is still returned with fewer content descriptions.
        logger.error("An error happened while loading content delta: '{}' [module='{}', branch='{}', iteration='{}']",
                     me.getMessage(),
                     iterationDetails.getModule(),
                     iterationDetails.getBranch(),
                     iterationDetails.getIteration(),
                     me);
      }
    }
  }
  
  private final void createContentsRecordDescForBranchIterationZero(final Record record,
                                                                    final Map<RecordKind, Set<RecordDescription>> descriptionsByKind,
                                                                    final ITransactionPromise transactionPromise)
  {
    // A branch without a UUID cannot name its iteration zero contents, so the method throws
    // instead; the exception leaves loadNextOrder and reaches the caller of hasNext or next.
    final String branchUUID = record.getAttributeValue("uuid");
    if (branchUUID != null && branchUUID.isEmpty() == false)
    {
      String mapKey;
      Set<RecordDescription> rds;
      RecordKind recordKind;
      RecordDescription recordDescription;
      
      // Each attribute that matches the iteration zero content pattern stands for one content: the
      // pattern's mapKey group and the attribute's value, which is the content kind, define its
      // description.
      for (String attr : record.getAttributeNamesMatchingPattern("iteration[0].content", ERCrawlerConstants.SelectablePattern.ITERATION_ZERO_DOT_CONTENT_DOT_KIND))
      {
        final Matcher matcher = ERCrawlerConstants.SelectablePattern.ITERATION_ZERO_DOT_CONTENT_DOT_KIND.matcher(attr);
        if (matcher.matches())
        {
          mapKey = matcher.group("mapKey");
          if (mapKey != null && mapKey.isEmpty() == false)
          {
            String contentKind = record.getAttributeValue(attr);
            if (contentKind != null)
            {
              // Only the businessobject and relationship kinds are handled; continue in the
              // default branch moves on to the next attribute.
              switch (contentKind)
              {
                case "businessobject":
                  recordKind = RecordKind.BUSINESS_OBJECT_CONTENT;
                  break;
                case "relationship":
                  recordKind = RecordKind.CONNECTION_CONTENT;
                  break;
                default:
                  continue;
              }
              
              rds = descriptionsByKind.computeIfAbsent(recordKind, (k) -> new HashSet<RecordDescription>());
              // The id is built from the mapKey, the branch UUID and iteration "0", and the
              // description stores iteration 0.
              recordDescription = new RecordDescription(MIBHelper.createFullyQualifiedContentId(mapKey, branchUUID, "0"), 
                                                        recordKind.getERDataModelClass().getFullyQualifiedName(), 
                                                        transactionPromise.getTransactionId(),
                                                        transactionPromise.getTransactionInstant(),
                                                        Integer.valueOf(0));
              rds.add(recordDescription);
            }
          }
        }
      }
    }
    else
    {
      throw new IllegalStateException("Missing UUID on branch record '" + record.getId() + "'");
    }
  }
  
  private final void createConnectionsEndRecordDescFromConnectionEvent(final Record record,
                                                                       final String connectionEndTNRId,
                                                                       final String connectionEndType,
                                                                       final String connectionEndPhysicalId,
                                                                       final String connectionEndHasInvalidIovSelectable,
                                                                       final String connectionEndHasInvalidDovSelectable,
                                                                       final Map<String, Record> records,
                                                                       final Set<RecordDescription> rds,
                                                                       final ITransactionPromise transactionPromise)
  {
    // An absent or empty end id means the connection has no such end, so it is skipped silently
    // rather than logged.
    final String tnrId = record.getAttributeValue(connectionEndTNRId);
    if(tnrId != null && tnrId.length() > 0)
    {
      final String physicalId = record.getAttributeValue(connectionEndPhysicalId);
      if(physicalId == null || physicalId.isEmpty() == true)
      {
        logger.warn("Can't generate connection's end '{}' record event with id '{}', '{}' selectable value is null or empty", 
                    record.getId(), 
                    tnrId, 
                    connectionEndPhysicalId);
        return;
      }
      
      // Skips an end whose physical id is already a key of records, so that it is not requested a
      // second time.
      if(records.containsKey(physicalId) == true)
      {
        return;  
      }
      
      final String type = record.getAttributeValue(connectionEndType);
      if(type == null || type.isEmpty() == true)
      {
        logger.warn("Can't generate connection's end '{}' record event with id '{}', '{}' selectable value is null or empty", 
                    record.getId(), 
                    tnrId, 
                    connectionEndType);
        return;
      }
      
      // Defaults to invalid. For example, iov "FALSE" with dov missing stays true, while "false"
      // and "False" for both gives false.
      boolean hasInvalidIovOrDov = true;
      // The connection end is considered valid only when both its iov and dov are flagged as valid.
      final String hasInvalidIovString = record.getAttributeValue(connectionEndHasInvalidIovSelectable);
      final String hasInvalidDovString = record.getAttributeValue(connectionEndHasInvalidDovSelectable);
      if(Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidIovString) == true &&  Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidDovString) == true)
      {
        hasInvalidIovOrDov = false;
      }
      
      rds.add(new RecordDescription(tnrId,
                                    type,
                                    physicalId,
                                    hasInvalidIovOrDov,
                                    transactionPromise.getTransactionId(),
                                    transactionPromise.getTransactionInstant(),
                                    null));
    }
  }

  /**
   * Transform a {@link QueryKind} into the matching content {@link RecordKind}.
   */
  private static final RecordKind transformQueryKindToRecordKind(final QueryKind queryKind)
  {
    // pathcontent is mapped as well, although this class only passes bocontent and rocontent; any
    // other kind throws.
    Objects.requireNonNull(queryKind, "queryKind");
    switch (queryKind)
    {
      case bocontent:
        return RecordKind.BUSINESS_OBJECT_CONTENT;
      case rocontent:
        return RecordKind.CONNECTION_CONTENT;
      case pathcontent:
        return RecordKind.PATH_CONTENT;
      default:
        throw new UnsupportedOperationException(queryKind.name());
    }
  }
  
  private void readRecordsPromiseResult(final IRecordsPromise recordsPromise,
                                        final Map<String, Record> records,
                                        final Map<String, ITransactionEvent> events,
                                        final boolean addLoadedRecordsAsEvents) throws InterruptedException
  {
    try
    {
      // getResult may throw ExecutionException, which is handled at the end; in that case no
      // record from this promise reaches records or events.
      final IRecordsPromise.Result result = recordsPromise.getResult();
      
      List<RecordDescription> rds;
      RecordKind kind;
      
      for(Throwable cause : result.getLoadingFailures())
      {
        // Errors are rethrown as they are instead of being reported to listeners, so they end the
        // iteration.
        if(cause instanceof Error)
        {
          throw((Error)cause);
        }
        
        // A RecordDataLoaderException names the kind and the descriptions that failed; any other
        // failure is charged to every description of the promise.
        if(cause instanceof RecordDataLoaderException)
        {
          logger.warn(cause.getMessage());
          
          final RecordDataLoaderException rdle = (RecordDataLoaderException)cause;
          kind = rdle.getRecordDescriptionsKind();
          rds = rdle.getRecordDescriptions();
        }
        else
        {
          logger.error("An error happened while loading data: '" + cause.getMessage() + "'", cause);
          
          kind = recordsPromise.getPromisedRecordsKind();
          rds = recordsPromise.getPromisedRecords();
        }
        
        for(final IRecordIteratorEventListener l : eventListeners)
        {
          l.onRecordDataLoadingFailure(recordsPromise.getTenant(), kind, rds, cause);
        }
      }
      
      List<Record> rs = result.getLoadedRecords();
      // Listeners are called once per non-empty list, before the records are turned into events.
      if(rs.isEmpty() == false)
      {
        // Allow interested thread to be notified.
        for(final IRecordIteratorEventListener l : eventListeners)
        {
          l.onRecordDataLoaded(recordsPromise.getTenant(), rs);
        }
        if (addLoadedRecordsAsEvents)
        {
          Record rd;
          String externalId;
          for(Iterator<Record> irs = rs.iterator(); irs.hasNext();)
          {
            rd = irs.next();
            externalId = RecordHelper.createExternalId(rd);
            // Replaces any earlier event with the same external id, including one of the
            // transaction's original events.
            events.put(externalId, 
                       new PutRecordEvent(rd.getId(), rd.getKind(), rd.getAttributeValue("type"), externalId));
          }
        }
      }
      
      // Dependent records always become PutRecordEvent entries, whatever addLoadedRecordsAsEvents
      // says.
      List<Record> drs = result.getLoadedDependentRecords();
      if(drs.isEmpty() == false)
      {
        // Allow interested thread to be notified.
        for(final IRecordIteratorEventListener l : eventListeners)
        {
          l.onRecordDataLoaded(recordsPromise.getTenant(), drs);
        }
        Record rd;
        String externalId;
        for(Iterator<Record> idrs = drs.iterator(); idrs.hasNext();)
        {
          rd = idrs.next();
          externalId = RecordHelper.createExternalId(rd);
          events.put(externalId, 
                     new PutRecordEvent(rd.getId(), rd.getKind(), rd.getAttributeValue("type"), externalId));
        }
      }
      
      // Primary and dependent records are keyed by external id. When both lists hold the same id,
      // the merge keeps the first one, which is the primary record, and putAll then replaces any
      // record already stored under that id.
      records.putAll(Stream.concat(rs.stream(), drs.stream()).collect(Collectors.toMap((r) -> { return(RecordHelper.createExternalId(r)); }, 
                                                                                       Function.identity(),
                                                                                       (r, s) -> { return(r); })));
    }
    catch(ExecutionException ee)
    {
      // The root cause is reported to listeners against every promised record of this promise and
      // then logged as a warning; the exception does not propagate.
      final Throwable causeT = Throwables.getRootCause(ee);
      for(final IRecordIteratorEventListener l : eventListeners)
      {
        l.onRecordDataLoadingFailure(recordsPromise.getTenant(), 
                                     recordsPromise.getPromisedRecordsKind(),
                                     recordsPromise.getPromisedRecords(),
                                     causeT);
      }
      
      RecordsPromiseHelper.logPromiseProcessingExceptionAsWarning(logger, recordsPromise, causeT);
    }
  }
}
