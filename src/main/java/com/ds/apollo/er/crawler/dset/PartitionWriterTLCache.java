package com.ds.apollo.er.crawler.dset;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A thread-local partition writers cache that allows to retrieve a partition writer local to the calling thread.
 * <p>
 * This class <b>must be closed</b> after usage to ensure that all underlying partition writer are properly closed.
 *
 * @param <PartitionValueType>
 */
@ThreadSafe
public class PartitionWriterTLCache<PartitionValueType> implements Closeable
{

    /**
     * An interface to be implemented by partition writer initializer instances. A partition writer initializer creates
     * new partition writer instances.
     */
    public interface PartitionWriterInitializer<PartitionValueType>
    {

        /**
         * Initializes a {@link PartitionWriter} instance.
         *
         * @return the created instance.
         */
        PartitionWriter<PartitionValueType> initializePartitionWriter();

    }

    /**
     * Per-thread holder, also listed centrally so close() can reach writers created on other
     * threads.
     */
    private class LocalPartitionWriter
    {

        private PartitionWriter<PartitionValueType> partitionWriter = null;

        private boolean initialized = false;

        /**
         * Only called for holders already in the list, which are always initialized; the holder
         * afterwards counts as uninitialized again.
         */
        public synchronized void destroy() throws IOException
        {
            // Flush last partition and destroy it
            partitionWriter.close();
            partitionWriter = null;
            initialized = false;
        }

        /**
         * Returns true only on the first call after construction or after destroy, so each writer
         * is added to the list exactly once.
         */
        public synchronized boolean initialize(PartitionWriterInitializer<PartitionValueType> initializer)
        {
            if (!initialized)
            {
                partitionWriter = initializer.initializePartitionWriter();
                initialized = true;
                return true;
            }
            return false;
        }

    }

    /**
     * One holder per thread for each cache instance.
     */
    private final ThreadLocal<LocalPartitionWriter> threadLocalCache = buildLocalCache();

    /**
     * The list of all initialized thread-local instances. This list is used to close all instances when the
     * {@link #close()} method is called.
     */
    private final List<LocalPartitionWriter> localPartitionWriters = Collections.synchronizedList(new ArrayList<>());

    /**
     * The partition writer initializer.
     */
    private final PartitionWriterInitializer<PartitionValueType> initializer;

    /**
     * Builds a new {@link PartitionWriterTLCache} instance.
     *
     * @param initializer
     *            The instance responsible for the initialization of {@link PartitionWriter} instances.
     *
     */
    public PartitionWriterTLCache(PartitionWriterInitializer<PartitionValueType> initializer)
    {
        this.initializer = Objects.requireNonNull(initializer, "initializer");
    }

    /**
     * Closes each thread-local partition writer by calling their {@link PartitionWriter#close()} method.
     *
     * @see java.io.Closeable#close()
     */
    @Override
    public void close() throws IOException
    {
        // Iterating a synchronized list requires holding its lock by hand.
        synchronized (localPartitionWriters)
        {
            for (LocalPartitionWriter localPartitionWriter : localPartitionWriters)
            {
                // If one destroy throws, the remaining writers stay open and the list is not
                // cleared.
                localPartitionWriter.destroy();
            }
        }
        // A thread calling get() after this gets a new writer, because its holder was reset and is
        // registered again.
        this.localPartitionWriters.clear();
    }

    /**
     * Returns an instance of {@link PartitionWriter} that is local to the calling thread. If no {@link PartitionWriter} instance
     * exists yet, this method will provide one by requesting the {@link #initializer} to create one.
     *
     * @return the {@link PartitionWriter} instance local to the calling thread.
     */
    public PartitionWriter<PartitionValueType> get()
    {
        return getLocalPartitionWriter().partitionWriter;
    }

    private final ThreadLocal<LocalPartitionWriter> buildLocalCache()
    {
        return new ThreadLocal<LocalPartitionWriter>()
        {
            @Override
            protected synchronized LocalPartitionWriter initialValue()
            {
                return new LocalPartitionWriter();
            }
        };
    }

    private LocalPartitionWriter getLocalPartitionWriter()
    {
        LocalPartitionWriter result = this.threadLocalCache.get();
        // The initializer runs on the calling thread, at most once per thread between closes.
        if (result.initialize(initializer))
        {
            localPartitionWriters.add(result);
        }
        return result;
    }

}
