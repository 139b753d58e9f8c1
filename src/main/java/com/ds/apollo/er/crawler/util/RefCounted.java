package com.ds.apollo.er.crawler.util;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class to implement reference counting
 * 
 * Type is the underlying resource
 */
public abstract class RefCounted<Type>
{
  protected final Type resource;
  protected final AtomicInteger refCount;
  /**
   * Volatile so that incrRef on another thread sees the close.
   */
  private volatile boolean closed = false; // Set once the resource has been closed

  public RefCounted(Type type)
  {
    // A null resource is rejected.
    resource = Preconditions.checkNotNull(type);
    // The creator holds the first reference; its decrRef is what can bring the count to zero.
    refCount = new AtomicInteger(1);
  }

  /**
   * This method will call the {@link #incrRef()} method and return a new {@link Reference} to the backed object.
   * When we are done with the backed resource, we call its {@link Reference#release()} method to decrement the ref. count.
   */
  public Reference<Type> acquireReference()
  {
    incrRef();
    return new Reference<Type>()
    {
      @Override
      public void close()
      {
        decrRef();
      }

      @Override
      public Type get()
      {
        return resource;
      }
    };
  }

  /**
   * Will return the backed resource
   */
  public Type get()
  {
    return this.resource;
  }

  /**
   * Increment this reference count by one.
   * May be useful to prevent deletion/close of this object while we are still operating on it.
   * Caller must call decrRef or use acquireReference after caller is done using this reference.
   */
  public int incrRef()
  {
    // Once closed, the resource cannot be acquired again.
    if (closed) // For debugging this should never happen...
      throw new IllegalStateException("Resource already closed, impossible to acquire it.");
    return refCount.incrementAndGet();
  }

  /**
   * Decrement the reference count, if the reference count is down to zero, close this reference.
   */
  public int decrRef()
  {
    int ref = refCount.decrementAndGet();
    // Only the call that reaches zero closes the resource, once.
    if (ref == 0)
    {
      boolean success = false;
      try
      {
        if (closed) // For debugging this should never happen...
          throw new IllegalStateException("Resource already closed, impossible to close it again.");
        close();
        closed = true;
        success = true;
      }
      finally
      {
        // If close() throws, the count returns to 1, so a later decrRef can retry closing.
        if (!success)
          refCount.incrementAndGet();
      }
    }
    else if (ref < 0)
    {
      throw new IllegalStateException("Too many calls to decRef:" + ref);
    }
    return ref;
  }

  /**
   * Same as calling {@link #incrRef()} and this method is more readable
   */
  public RefCounted<Type> acquire()
  {
    incrRef();
    return this;
  }

  /**
   * Same as calling {@link #decrRef()} and this method is more readable
   */
  public RefCounted<Type> release()
  {
    decrRef();
    return this;
  }

  /**
   * Return the current reference count
   */
  public int getRefCount()
  {
    return refCount.get();
  }

  /**
   * Closes the underlying resource
   */
  protected abstract void close();
}
