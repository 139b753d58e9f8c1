package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Iterator;
import java.util.Objects;

import matrix.db.Context;
import matrix.db.ObjectEvent;
import matrix.db.ObjectEventList;
import matrix.db.ObjectEventMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds unsynchronized per-run state (the event count and the continue flag), so one instance must
 * be driven by a single thread for the whole run.
 */
@NotThreadSafe
abstract class AbstractEventMonitorProcessor implements ObjectEventMonitor.objectEventProcessor
{ 
  protected final Logger logger;
 
  protected final String tenant;
  
  protected final String eventMonitorName;
  
  /**
   * Elapsed time reported by done is measured from construction, not from the first chunk.
   */
  private final long startTimeInNS;
  
  private int processedEventCount;
  
  /**
   * Carries over between chunks. An empty chunk returns whatever the previous chunk ended with,
   * which is true before any event.
   */
  private boolean continueProcessing;
  
  private final boolean purgeAll;
  
  /**
   * Constructor.
   * @param tenant the tenant on which processing is executed.
   * @param eventMonitorName the name of event monitor performing processing.
   */
  public AbstractEventMonitorProcessor(String tenant, String eventMonitorName)
  {
    this(tenant, eventMonitorName, false);
  }
  
  /**
   * Constructor.
   * @param tenant the tenant on which processing is executed.
   * @param eventMonitorName the name of event monitor performing processing.
   * @param purgeAll <code>true</code> to purge all unprocessed events; otherwise, <code>false</code>.
   */
  public AbstractEventMonitorProcessor(String tenant, 
                                       String eventMonitorName,
                                       boolean purgeAll)
  {
    logger = LoggerFactory.getLogger(getClass());
    
    processedEventCount = 0;
    continueProcessing = true;
    this.tenant = Objects.requireNonNull(tenant, "tenant");
    this.eventMonitorName = Objects.requireNonNull(eventMonitorName, "eventMonitorName");
    startTimeInNS = System.nanoTime();
    this.purgeAll = purgeAll;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public final void done(Context context)
  {
    // Runs before the summary log, so an exception thrown by onDone skips that log.
    onDone(context); // Allow override...
    
    logger.debug("Processing of '{}' event(s) for monitor '{}' of tenant '{}', done in '{}'", 
        processedEventCount,
        eventMonitorName,
        tenant,
        Strings.nanosecondsToString(System.nanoTime() - startTimeInNS));
  }
  
  /**
   * Called when processing is done.
   * <p>This method is meant to be overridden in order to implement additionnal behavior when processing is done.</p>
   * @param context the context on which query of this class was executed. 
   */
  protected abstract void onDone(final Context context);
  
  /**
   * {@inheritDoc}
   * @return <code>true</code> to continue processing next events; otherwise, <code>false</code>.
   */
  @Override
  public final boolean processChunk(Context context, ObjectEventList objectEventList)
  {
    logger.debug("Process '{}' event(s) for monitor '{}' of tenant '{}'", objectEventList.size(), eventMonitorName, tenant);
    try
    {
      ObjectEvent objectEvent;
      Iterator<ObjectEvent> itEvents = objectEventList.iterator();
      // Testing hasNext at the top of a do-while stops right after the event whose handler returns
      // false, and the rest of that chunk is never handed to onObjectEvent.
      do
      {
        if(itEvents.hasNext() == false)
        {
          break;
        }
        objectEvent = itEvents.next();
        
        // Skips building the multi-line event description when debug logging is off.
        if(logger.isDebugEnabled() == true)
        {
          logger.debug("Process object event:{}{}", System.lineSeparator(), ObjectEventHelper.createObjectEventDebugString(objectEvent));
        }
        
        continueProcessing = onObjectEvent(objectEvent);
        // Counted only after the handler returns, so an event whose handler throws is left out of
        // the total logged by done.
        processedEventCount += 1;
      }
      while(continueProcessing == true);
    }
    catch(Exception e)
    {
      logger.error("An error happened while processing object event list of tenant '{}': '{}'", tenant, e.getMessage(), e);
      // Any exception from a handler ends processing: false is returned and kept for later chunks.
      continueProcessing = false;
    }
    
    return(continueProcessing);
  }

  /**
   * Called when an object even has been found.
   * <p>This object is not thread safe and is meant to be invoked by a single thread.</p>
   * @param objectEvent an object event. 
   * @return <code>true</code> to continue and process next events; otherwise, <code>false</code>.
   */
  protected abstract boolean onObjectEvent(final ObjectEvent objectEvent);
  
  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean purgeAll()
  {
    return(purgeAll);
  }
}
