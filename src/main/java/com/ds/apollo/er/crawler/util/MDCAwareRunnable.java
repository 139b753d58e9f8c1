/*
 * Captures the SLF4J diagnostic context of the thread that creates the task, installs it while the
 * task runs on another thread, then puts back that thread's own context.
 */
package com.ds.apollo.er.crawler.util;

import java.util.Map;

import org.slf4j.MDC;

public abstract class MDCAwareRunnable implements Runnable
{
  private final Map<String, String> parentContext;

  public MDCAwareRunnable()
  {
    this.parentContext = MDC.getCopyOfContextMap();
  }

  @Override
  public final void run()
  {
    Map<String, String> threadContext = MDC.getCopyOfContextMap();
    if (null != parentContext)
      MDC.setContextMap(parentContext);
    try
    {
      _run();
    }
    finally
    {
      // Restores the worker's previous map so pooled threads keep their own context, and clears
      // only when there was none.
      if (null != threadContext)
        MDC.setContextMap(threadContext);
      else
        MDC.clear();
    }
  }

  protected abstract void _run();
}
