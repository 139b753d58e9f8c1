/*
 * Runs a CrawlingStatusNotifier periodically on one daemon thread from construction until close.
 * The constructor builds the executor, wraps it for Guava listenable futures and schedules the
 * notifier at once, so no separate start call is needed. Close shuts the executor down and takes
 * effect only once, however often it is called.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CrawlingStatusNotifierService implements Closeable {

    //
    // Constants
    // ---------
    //

    private static final Logger                   LOGGER                     = LoggerFactory
            .getLogger(CrawlingStatusNotifierService.class);
    /**
     * Used both as the worker threads' uncaught exception handler and as the callback on the
     * scheduled future.
     */
    private static final LogUncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER = new LogUncaughtExceptionHandler(
            CrawlingStatusNotifierService.LOGGER, new Class<?>[] {});

    //
    // Fields
    //

    private final Object                             closeLock                  = new Object();
    private volatile boolean                         closed                     = false;
    private final ListeningScheduledExecutorService  crawlingStatusNotifierSvc;
    private final CrawlingStatusNotifier             crawlingStatusNotifier;

    public CrawlingStatusNotifierService(final ICrawlEndPointReferenceProvider crawlEndPointReferenceProvider,
                                         final ICrawlJobsStatusesProvider crawlJobsStatusesProvider,
                                         final String name,
                                         final int updateIntervalInSecond) {

        final ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
        // Threads are named after the notifier class, the given name and a counter, e.g.
        // CrawlingStatusNotifier-main-0; as daemons they do not keep the JVM alive.
        threadFactoryBuilder
                .setNameFormat(CrawlingStatusNotifier.class.getSimpleName() + "-" + name + "-%d");
        threadFactoryBuilder.setDaemon(true);
        threadFactoryBuilder.setUncaughtExceptionHandler(CrawlingStatusNotifierService.UNCAUGHT_EXCEPTION_HANDLER);

        // A single thread means runs never overlap; a run longer than the interval delays the next
        // one instead of running concurrently.
        this.crawlingStatusNotifierSvc = MoreExecutors
                .listeningDecorator(Executors.newSingleThreadScheduledExecutor(threadFactoryBuilder.build()));

        this.crawlingStatusNotifier = new CrawlingStatusNotifier(crawlEndPointReferenceProvider,
                crawlJobsStatusesProvider);

        // First run after 1 second, then every updateIntervalInSecond seconds; a value of 0 or
        // less makes scheduleAtFixedRate throw IllegalArgumentException. If a run throws, later
        // runs are suppressed and the future completes exceptionally.
        final ListenableScheduledFuture<?> scheduledFuture = this.crawlingStatusNotifierSvc
                .scheduleAtFixedRate(this.crawlingStatusNotifier, 1, updateIntervalInSecond, TimeUnit.SECONDS);

        // The callback fires only when the periodic future ends, for example because a run threw;
        // directExecutor runs it on the thread that completes the future.
        Futures.addCallback(scheduledFuture, CrawlingStatusNotifierService.UNCAUGHT_EXCEPTION_HANDLER,
                MoreExecutors.directExecutor());
    }

    @Override
    public void close() throws IOException {

        // The lock plus flag let only the first close proceed; later or concurrent calls return at
        // once, and the shutdown itself runs outside the lock.
        synchronized (this.closeLock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
        }

        ExecutorServiceHelper.shutdown(CrawlingStatusNotifierService.LOGGER, this.crawlingStatusNotifierSvc, 0,
                TimeUnit.SECONDS);
    }
}
