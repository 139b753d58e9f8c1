/*
 * Holds a Guava loading cache of string keys to values of type T, built by initialize and emptied
 * by close. Values come from the supplied loader, are dropped after a maximum count or an idle
 * time, and are closed on removal when they are AutoCloseable. Every method that touches the cache
 * is synchronized on the instance. initialize must run before get, invalidate or close, because
 * until then the cache field is null and those calls throw NullPointerException.
 */
package com.ds.apollo.er.crawler.util;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
class LocalObjectCache<T> implements AutoCloseable {

  private final RemovalListener<String, T> cacheRemovalListener;

  private final Logger logger;

  private boolean initialized = false;

  private LoadingCache<String, T> cache;

  public LocalObjectCache() {
    logger = LoggerFactory.getLogger(getClass());
    // The listener runs for each removed entry, whether evicted, expired or invalidated, and
    // closes the value first when it is AutoCloseable.
    cacheRemovalListener = notification -> {
      final T object = notification.getValue();
      try {
        if (object instanceof AutoCloseable) {
          ((AutoCloseable) object).close();
        }
        logger.debug("Removed key '{}'", notification.getKey());
      }
      catch (Exception e) {
        logger.error(e.getMessage(), e);
        throw new RuntimeException(e);
      }
    };
  }

  @Override
  public synchronized void close() {
    // cleanUp after invalidateAll runs pending cache maintenance so closeable values are closed
    // before the cache reference is dropped.
    cache.invalidateAll();
    cache.cleanUp();
    cache = null;
    // Clearing the flag lets a later initialize call build a new cache.
    initialized = false;
    logger.debug("Closed");
  }

  public synchronized void invalidate(final String cacheKey) {
    cache.invalidate(cacheKey);
  }

  public synchronized T get(final String cacheKey) {
    try {
      return cache.get(cacheKey);
    }
    catch (ExecutionException e) {
      // ExecutionException wraps a checked exception thrown by the loader; it is rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
  }

  public synchronized boolean initialize(final CacheLoader<String, T> cacheLoader, final int maximumSize,
      final long expireAfterTimeout) {
    if (!initialized) {
      // One entry holds one key; with a timeout of 300, an entry is dropped 300 seconds after its
      // last read or write, and concurrency level 1 fits because every access is already
      // serialized by the lock.
      cache = CacheBuilder.newBuilder().maximumSize(maximumSize).concurrencyLevel(1).expireAfterAccess(
          expireAfterTimeout, TimeUnit.SECONDS).removalListener(cacheRemovalListener).build(cacheLoader);

      initialized = true;
      logger.debug("Initialized");
      return true;
    }
    // A repeat call ignores its loader, size and timeout and keeps the existing cache.
    logger.trace("Skipped initialization, already done");
    return false;
  }

}
