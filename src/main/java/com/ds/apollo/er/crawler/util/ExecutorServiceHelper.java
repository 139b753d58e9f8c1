package com.ds.apollo.er.crawler.util;

import org.slf4j.Logger;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for {@link ExecutorService}.
 */
public final class ExecutorServiceHelper
{
    /**
     * Shuts the given executor down, waits at most the given time for its tasks to end, then interrupts those left.
     */
    public static void shutdown(final Logger logger, final ExecutorService executor, final long timeout,
        final TimeUnit unit)
    {
        executor.shutdown();
        try
        {
            if (executor.awaitTermination(timeout, unit))
            {
                return;
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        final List<Runnable> notStarted = executor.shutdownNow();
        logger.debug("Executor forced to shut down, {} task(s) not started", notStarted.size());
    }

    private ExecutorServiceHelper()
    {
        // Utility class
    }
}
