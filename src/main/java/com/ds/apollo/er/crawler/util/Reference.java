package com.ds.apollo.er.crawler.util;

import java.io.Closeable;

/**
 * This interface encapsulate a reference to a something T
 *
 * @param <T> The class referenced
 */
public interface Reference<T> extends Closeable
{
  /**
   * Release this reference
   */
  void close();

  /**
   * Return the object referenced.
   */
  T get();

  /**
   * Alias for {@link #close()}
   */
  default void release()
  {
    // Delegates to close(), so implementations only need to define close().
    close();
  }
}
