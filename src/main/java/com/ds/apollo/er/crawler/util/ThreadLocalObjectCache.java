package com.ds.apollo.er.crawler.util;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.google.common.cache.CacheLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Each thread gets its own LocalObjectCache, so the same key may be loaded once in every thread
 * that asks for it. Values are not shared between threads through this class.
 */
@ThreadSafe
public class ThreadLocalObjectCache<T> implements AutoCloseable {

    private static final int DEFAULT_CACHE_SIZE_PER_THREAD = 8;
    /**
     * 10 * 60 = 600 seconds, which is ten minutes.
     */
    private static final long DEFAULT_EXPIRATION_TIME_AFTER_LAST_ACCESS_IN_SECONDS = 10 * 60;

    private final ThreadLocal<LocalObjectCache<T>> threadLocalCache = buildLocalCache();
    private final Function<? super String, ? extends T> mappingFunction;
    private final int cacheSizePerThread;
    private final long expirationTimeAfterLastAccessInSeconds;

    // NOTE:  Maintain a reference to all of the per-thread local caches so that close() can dispose of them,
    // even while the owning threads are still alive.
    private final List<LocalObjectCache<T>> localCaches = Collections.synchronizedList(new ArrayList<LocalObjectCache<T>>());

    /**
     * Creates a new object cache with the default sizing constraints.
     *
     * @param mappingFunction <code>Function</code> for determining the cached value for a given key; may not be <code>null</code>.
     */
    public ThreadLocalObjectCache(final Function<? super String, ? extends T> mappingFunction) {
        this(mappingFunction, DEFAULT_CACHE_SIZE_PER_THREAD, DEFAULT_EXPIRATION_TIME_AFTER_LAST_ACCESS_IN_SECONDS);
    }

    /**
     * Creates a new Object cache with the provided sizing constraints.
     *
     * @param mappingFunction <code>Function</code> for determining the cached value for a given key; may not be <code>null</code>.
     * @param cacheSizePerThread maximum number of items to keep in a thread's local cache.
     * @param expirationTimeAfterLastAccessInSeconds the number of seconds to keep an item in the local cache after its last access time.
     */
    public ThreadLocalObjectCache(
            final Function<? super String, ? extends T> mappingFunction,
            final int cacheSizePerThread,
            final long expirationTimeAfterLastAccessInSeconds)
    {
        this.mappingFunction = Objects.requireNonNull(mappingFunction, "mappingFunction");
        // Negative limits are clamped to zero; for example, a size of -5 becomes 0.
        this.cacheSizePerThread = Math.max(0, cacheSizePerThread);
        this.expirationTimeAfterLastAccessInSeconds = Math.max(0L, expirationTimeAfterLastAccessInSeconds);
    }

    /**
     * Ensures that all local thread-caches have been disposed of.
     */
    @Override
    public void close() {
        // Iterating a synchronized list needs its own lock, because the list only guards single
        // calls.
        synchronized (localCaches) {
            for (final LocalObjectCache<T> localCache : localCaches) {
                localCache.close();
            }
        }
        localCaches.clear();
    }

    /**
     * Determines the appropriate value for a given key.
     *
     * @param key key to use; may not be <code>null</code>.
     *
     * @return the appropriate corresponding value.
     */
    public T get(final String key) {
        return getLocalCache().get(key);
    }

    /**
     * Determines the appropriate value for a given key using the given predicate to further
     * validate an existing cached values.
     * @param key key to use; may not be <code>null</code>.
     * @param isValidForUse Predicate which tests if a cached value is still valid; may be <code>null</code>.
     * @return the appropriate corresponding value.
     */
    public T get(final String key, final Predicate<T> isValidForUse) {
        final LocalObjectCache<T> localCache = getLocalCache();

        T value = localCache.get(key);
        // A null predicate skips the check. A rejected value is dropped and loaded once more, and
        // the reloaded value is returned without being tested again.
        if(isValidForUse != null && !isValidForUse.test(value)) {
            localCache.invalidate(key);
            value = localCache.get(key);
        }
        return value;
    }

    private final ThreadLocal<LocalObjectCache<T>> buildLocalCache() {
        return new ThreadLocal<LocalObjectCache<T>>() {
            @Override
            protected synchronized LocalObjectCache<T> initialValue() {
                return new LocalObjectCache<T>();
            }
        };
    }

    private LocalObjectCache<T> getLocalCache() {
        final LocalObjectCache<T> existingCache = threadLocalCache.get();
        // A new loader is built on each call. The cache is added to localCaches only when
        // initialize() returns true, so that close() can reach it from another thread.
        if (existingCache.initialize(
                new CacheLoader<String, T>() {
                    @Override
                    public T load(final String key) throws Exception {
                        return mappingFunction.apply(key);
                    }
                },
                cacheSizePerThread,
                expirationTimeAfterLastAccessInSeconds))
        {
            localCaches.add(existingCache);
        }

        return existingCache;
    }
}
