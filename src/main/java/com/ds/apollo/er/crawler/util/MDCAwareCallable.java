/*
 * Carries the logging MDC of the thread that creates the task onto the thread that runs it. The
 * parent context is captured at construction, installed for the duration of _call, and the running
 * thread's own context is restored afterwards.
 */
package com.ds.apollo.er.crawler.util;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.MDC;

public abstract class MDCAwareCallable<V> implements Callable<V> {

  /**
   * The field initializer runs at construction, so the context copied is the creating thread's,
   * not the executing thread's.
   */
  private final Map<String, String> parentContext = MDC.getCopyOfContextMap();

  @Override
  public final V call() throws Exception {
    Map<String, String> currentContext = MDC.getCopyOfContextMap();
    // When the creator had no context, the executing thread keeps its own context while _call
    // runs.
    if (null != parentContext) {
      MDC.setContextMap(parentContext);
    }
    try {
      return _call();
    }
    finally {
      // Restoring in finally puts the thread's own context back even when _call throws.
      if (null != currentContext) {
        MDC.setContextMap(currentContext);
      }
      else {
        // The thread had no context before, so the parent's must not stay on it
        MDC.clear();
      }
    }
  }

  /**
   * Subclasses put their work here; call is final so the context swap always wraps it.
   */
  protected abstract V _call() throws Exception;
}
