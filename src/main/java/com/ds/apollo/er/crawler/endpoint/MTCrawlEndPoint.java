/*
 * Spreads orders over a fixed set of inner end points, each driven by its own worker thread
 * through one bounded shared queue, so whichever worker is free sends the next order. The send
 * methods only enqueue, and they do so under a read lock; flush and close take the write lock, so
 * no new order enters while flush orders drain behind everything already queued. Reachability,
 * listener and debug calls go directly to every inner end point, and a failure on one is logged
 * before moving on to the next. After close, the methods that call assertNotClosed throw
 * IllegalStateException.
 */
package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.ICrawlEndPointProvider;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;
import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ICrawlEndPoint} wrapping {@link ICrawlEndPoint} instances to balance message to
 * be sent to its {@link ICrawlEndPoint} instances
 * 
 */
@ThreadSafe
public class MTCrawlEndPoint implements ICrawlEndPoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(MTCrawlEndPoint.class);
    private static final String THREAD_NAME_FORMAT = MTCrawlEndPoint.class.getSimpleName() + "-%d";

    private final ExecutorService executorSvc;
    /**
     * Filled only in the constructor and never changed afterwards, so threads can read it without
     * locking.
     */
    private final List<ICrawlEndPoint> crawlEndPoints = new ArrayList<>();
    /**
     * Number of inner end points, worker threads, flush orders and poison orders; these four
     * counts must match.
     */
    private final int concurrencyLevel;
    private final CrawlEndPointOrderQueue sharedOrderQueue;
    /**
     * The read lock covers enqueuing sends and listener changes; the write lock, taken by flush
     * and close, excludes all of them.
     */
    private final ReentrantReadWriteLock flushRWLock = new ReentrantReadWriteLock();
    private final Object closedLock = new Object();
    /**
     * Guarded by closedLock for the one-time transition, and volatile for the unlocked reads in
     * assertNotClosed.
     */
    private volatile boolean closed = false;

    /**
     * The requested level is clamped to at least 2 and at most the processor count. For example,
     * on 8 processors 1 becomes 2 and 16 becomes 8, and on one processor the result is 1. The
     * queue then holds twice that many orders.
     */
    public MTCrawlEndPoint(final ICrawlEndPointProvider crawlEndPointProducer, String crawlerId, int concurrencyLevel) {
        // crawl end point producer
        Objects.requireNonNull(crawlEndPointProducer, "crawlEndPointProvider");

        // number of crawl end point instances to use
        this.concurrencyLevel = Math.min(Runtime.getRuntime().availableProcessors(), Math.max(2, concurrencyLevel));

        // message queue shared between the crawl end points to be sent
        this.sharedOrderQueue = new CrawlEndPointOrderQueue(this.concurrencyLevel * 2);

        // a shared executor service running one thread per crawl end point instance
        ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        // Threads are named MTCrawlEndPoint-0, MTCrawlEndPoint-1 and so on.
        builder.setNameFormat(THREAD_NAME_FORMAT);
        // Logs any failure that escapes a worker's run.
        builder.setUncaughtExceptionHandler(new LogUncaughtExceptionHandler(LOGGER));
        // One thread per inner end point, since each worker loops until it is poisoned and holds
        // its thread for that whole time.
        this.executorSvc = Executors.newFixedThreadPool(this.concurrencyLevel, builder.build());

        // create the crawl end point instances
        for (int i = 0; i < this.concurrencyLevel; i++) {
            // Each worker gets its own end point, so each inner end point is sending from a single
            // worker thread.
            ICrawlEndPoint cep = crawlEndPointProducer.provideCrawlEndPoint(crawlerId);
            this.crawlEndPoints.add(cep);

            // pass the cep and start the execution
            this.executorSvc.execute(new CrawlEndPointOrderExecutor(LOGGER, cep, this.sharedOrderQueue));
        }
    }

    @Override
    public String toDebugString() {

        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName());
        sb.append(" {");
        sb.append(System.lineSeparator());
        // With two end points the result is the header line "MTCrawlEndPoint {", then lines
        // "\tc0='...'," and "\tc1='...'", then "}".
        for (int i = 0; i < this.crawlEndPoints.size(); i++) {

            if (i > 0) {
                sb.append(",");
                sb.append(System.lineSeparator());
            }
            sb.append("\tc");
            sb.append(i);
            sb.append("='");
            sb.append(this.crawlEndPoints.get(i).toDebugString());
            sb.append("'");
        }
        sb.append(System.lineSeparator());
        sb.append("}");
        return sb.toString();
    }

    @Override
    public void close() throws IOException {

        // Only the first close proceeds; later calls return at once without waiting for the first
        // one to finish.
        synchronized (closedLock) {
            if (closed) {
                return;
            }
            closed = true;
        }

        // get write lock to avoid anyone sending data to be sent
        final ReentrantReadWriteLock.WriteLock writeLock = flushRWLock.writeLock();
        // Waits for sends that hold the read lock to finish and blocks any new ones.
        writeLock.lock();
        // Calls flushUnsafe rather than flush, because flush would now throw with closed set. The
        // write lock is reentrant, so acquiring it again inside flushUnsafe succeeds.
        try {
            // Make sure that any outstanding crawl message gets flushed
            flushUnsafe();

            // stop any producing crawl end points instances
            for (int i = 0; i < this.concurrencyLevel; i++) {
                try {
                    // One poison per worker: each worker returns after taking one, and the flush
                    // just done has left every worker waiting on the queue.
                    this.sharedOrderQueue.poison();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // If interrupted, the remaining workers are not poisoned, but the executor
                    // shutdown below still runs.
                    break;
                }
            }

            // stop crawl end point executor services
            if (this.executorSvc != null) {
                // Workers are stopped before their end points are closed below.
                ExecutorServiceHelper.shutdown(LOGGER, this.executorSvc, 10, TimeUnit.SECONDS);
            }

            // close crawl end point instances
            for (ICrawlEndPoint cep : this.crawlEndPoints) {
                try {
                    // A failure closing one end point is logged so the others still get closed.
                    cep.close();
                } catch (Exception e) {
                    LOGGER.error("An error happened while closing crawl end point: '{}'", e.getMessage(), e);
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void assertReachable() {
        if (!isReachable()) {
            throw new IllegalStateException("Crawl end point is not reachable");
        }
    }

    @Override
    public boolean isReachable() {

        // Returns false as soon as any inner end point reports unreachable. An end point that
        // throws is logged and not counted as unreachable, and if every one reports reachable the
        // result is true.
        for (ICrawlEndPoint cep : this.crawlEndPoints) {
            try {
                if (!cep.isReachable()) {
                    return false;
                }
            } catch (Exception e) {
                LOGGER.error("An error happened while checking if crawl end point is reachable: '{}'", e.getMessage(), e);
            }
        }
        return true;
    }

    @Override
    public final Optional<Duration> getNotReachableDuration() {

        // Returns the first non-empty duration in list order, not the longest; a null result is
        // skipped.
        for (ICrawlEndPoint cep : this.crawlEndPoints) {
            try {
                Optional<Duration> opt = cep.getNotReachableDuration();
                if (opt != null && !opt.isEmpty()) {
                    return opt;
                }
            } catch (Exception e) {
                LOGGER.error("An error happened while getting crawl end point not reachable duration: '{}'", e.getMessage(), e);
            }
        }
        return Optional.empty();
    }

    @Override
    public final void setAsNotReachable() {

        for (ICrawlEndPoint cep : this.crawlEndPoints) {
            try {
                // Marks every inner end point; a failure on one does not stop the rest.
                cep.setAsNotReachable();
            } catch (Exception e) {
                LOGGER.error("An error happened while setting crawl end point as not reachable: '{}'", e.getMessage(), e);
            }
        }
    }

    @Override
    public ICrawlEndPointStats getStats() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean registerEventListener(ICrawlEndPointEventListener listener) {
        assertNotClosed();

        // The read lock lets registration run alongside sends but not during a flush or close.
        final ReentrantReadWriteLock.ReadLock readLock = flushRWLock.readLock();
        readLock.lock();
        try {
            boolean ret = false;
            for (ICrawlEndPoint cep : this.crawlEndPoints) {
                try {
                    // True if at least one inner end point added the listener; every end point is
                    // tried, even after one has returned true.
                    ret |= cep.registerEventListener(listener);
                } catch (Exception e) {
                    LOGGER.error("Failed to register event listener: '{}'", e.getMessage(), e);
                }
            }
            return ret;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean unregisterEventListener(ICrawlEndPointEventListener listener) {
        assertNotClosed();

        final ReentrantReadWriteLock.ReadLock readLock = flushRWLock.readLock();
        readLock.lock();
        try {
            boolean ret = false;
            for (ICrawlEndPoint cep : this.crawlEndPoints) {
                try {
                    // As with registration, true if any inner end point removed the listener.
                    ret |= cep.unregisterEventListener(listener);
                } catch (Exception e) {
                    LOGGER.error("Failed to unregister event listener: '{}'", e.getMessage(), e);
                }
            }
            return ret;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void sendNotification(final NotificationOrder notificationOrder) {
        assertNotClosed();

        final ReentrantReadWriteLock.ReadLock readLock = flushRWLock.readLock();
        readLock.lock();
        try {
            // Only enqueues the notification, and blocks while the queue is full. A worker sends
            // it later, so send errors reach the worker's log and not this caller.
            this.sharedOrderQueue.put(new SendNotificationOrder(notificationOrder));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Restores the interrupt flag and rethrows unchecked, because the interface method
            // declares no checked exception.
            throw new RuntimeException("interrupted", e);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void sendIndexingOrders(Iterable<IIndexingOrder> indexingOrders, final TransactionStatusManager transactionStatusManager) {
        assertNotClosed();

        final ReentrantReadWriteLock.ReadLock readLock = flushRWLock.readLock();
        readLock.lock();
        try {
            // The Iterable is kept by reference and iterated later on a worker thread, so changes
            // made to it after this call may be seen.
            this.sharedOrderQueue.put(new SendIndexingOrder(indexingOrders, transactionStatusManager));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted", e);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void flush() {
        assertNotClosed();
        flushUnsafe();
    }

    protected void assertNotClosed() {
        if (closed) {
            throw new IllegalStateException("closed");
        }
    }

    protected void flushUnsafe() {
        // get write lock to avoid anyone sending data to be sent
        final ReentrantReadWriteLock.WriteLock writeLock = flushRWLock.writeLock();
        writeLock.lock();
        try {
            // Sized to the worker count; each worker counts down once, after its own flush.
            final CountDownLatch doneSignal = new CountDownLatch(this.concurrencyLevel);
            try {
                // pass a flush order to each executor
                for (int i = 0; i < this.concurrencyLevel; i++) {
                    // These orders queue up behind every order already enqueued, and the write
                    // lock keeps new sends out, so when the latch reaches zero every earlier order
                    // has been taken and processed. For example, with 4 workers there are 4 flush
                    // orders and the latch starts at 4.
                    this.sharedOrderQueue.put(new FlushCrawlEndPointOrder(doneSignal));
                }

                // wait all of them completes the flush operation
                doneSignal.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("interrupted", e);
            }
        } finally {
            writeLock.unlock();
        }
    }

}
