/*
 * Logs exceptions that end threads or fail Guava futures at error level, unless they are instances
 * of a configured class; onFailure hands the failure to uncaughtException with the calling thread,
 * so both paths share one check.
 */
package com.ds.apollo.er.crawler.util;

import com.google.common.util.concurrent.FutureCallback;
import org.slf4j.Logger;

import java.util.Objects;
import java.util.Set;

/**
 * Logs the exceptions that end a thread or fail a future, but those of the ignored classes.
 */
public class LogUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler, FutureCallback<Object>
{
    private final Logger logger;
    private final Set<Class<?>> ignoredThrowableClasses;

    public LogUncaughtExceptionHandler(final Logger logger, final Class<?>... ignoredThrowableClasses)
    {
        this.logger = Objects.requireNonNull(logger, "logger");
        // Set.of throws on a duplicate or null class, so each ignored class may be given only
        // once.
        this.ignoredThrowableClasses = Set.of(ignoredThrowableClasses);
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable)
    {
        // isInstance also matches subclasses, so ignoring a class ignores its whole hierarchy;
        // those exceptions go to debug level, without stack trace.
        if (this.ignoredThrowableClasses.stream().anyMatch(c -> c.isInstance(throwable)))
        {
            this.logger.debug("Ignored exception in thread '{}': {}", thread.getName(), throwable.toString());
            return;
        }
        this.logger.error("Uncaught exception in thread '{}'", thread.getName(), throwable);
    }

    @Override
    public void onSuccess(final Object result)
    {
        // Nothing to log
    }

    @Override
    public void onFailure(final Throwable throwable)
    {
        uncaughtException(Thread.currentThread(), throwable);
    }
}
