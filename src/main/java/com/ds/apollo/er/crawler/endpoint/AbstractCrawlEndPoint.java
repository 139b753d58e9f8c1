/*
 * Base for single end points: it records reachability, guards a one-time close and keeps a
 * listener set, and every order reaches the subclass through sendIndexingOrder. close runs flush
 * and then onClose, and the not-reachable instant is shared between threads through an atomic
 * reference.
 */
package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.IndexingOrderCounter;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent class for {@link ICrawlEndPoint} implementations
 */
@ThreadSafe
public abstract class AbstractCrawlEndPoint implements ICrawlEndPoint {

    /**
     * Copy-on-write, so listeners can be added or removed while another thread iterates the set;
     * adding a duplicate returns false and leaves one entry.
     */
    protected final CopyOnWriteArraySet<ICrawlEndPointEventListener> eventListeners = new CopyOnWriteArraySet<>();

    protected final Logger logger;

    private final Object closedLock = new Object();
    private volatile boolean closed = false;
    /**
     * Null means reachable; otherwise it holds the instant the end point was first marked
     * unreachable. No method of this class resets it to null.
     */
    private final AtomicReference<Instant> notReachableInstantRef = new AtomicReference<>(null);

    protected AbstractCrawlEndPoint() {
        // Uses the runtime class, so each subclass logs under its own name.
        logger = LoggerFactory.getLogger(this.getClass());
    }

    @Override
    public String toDebugString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void assertReachable() {
        if (!isReachable()) {
            throw new IllegalStateException("Crawl end point is not reachable");
        }
    }

    @Override
    public boolean isReachable() {
        return notReachableInstantRef.get() == null;
    }

    @Override
    public final Optional<Duration> getNotReachableDuration() {
        Optional<Duration> optReachable = Optional.empty();
        Instant notReachable = notReachableInstantRef.get();
        if (notReachable != null) {
            // Time elapsed since the first mark; for example, an end point marked unreachable 30
            // seconds ago gives 30 seconds.
            optReachable = Optional.of(Duration.between(notReachable, Instant.now()));
        }
        return optReachable;
    }

    @Override
    public final void close() throws IOException {
        // The lock makes the check-and-set atomic, so when close is called repeatedly or
        // concurrently only one caller runs flush and onClose; the others return at once.
        synchronized (closedLock) {
            if (closed) {
                return;
            }
            closed = true;
        }

        // send any outstanding order
        flush();

        // allow sub classes to close their resources
        onClose();
    }

    @Override
    public ICrawlEndPointStats getStats() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean registerEventListener(final ICrawlEndPointEventListener listener) {
        return this.eventListeners.add(listener);
    }

    @Override
    public final void sendIndexingOrders(final Iterable<IIndexingOrder> orders, final TransactionStatusManager transactionStatusManager) {
        assertNotClosed();
        if (logger.isTraceEnabled()) {
            logger.trace("Preparing to produce and send '{}'", orders);
        }

        // A visitor that tallies orders by kind for the debug line; each order is counted only
        // after it has been sent.
        IndexingOrderCounter counter = new IndexingOrderCounter();
        for (IIndexingOrder order : orders) {
            sendIndexingOrder(order, transactionStatusManager);
            order.accept(counter);
        }

        // Iterables.size walks the orders a second time, so the Iterable must support being
        // iterated twice.
        logger.debug("Produced '{}' indexing order(s) [putRecord='{}', deleteRecord='{}', putDataModelClass='{}', deleteDataModelClass='{}', transaction='{}', notification='{}']",
                Iterables.size(orders), counter.getPutOrderCount(), counter.getDeleteOrderCount(), counter.getPutDataModelClassOrderCount(),
                counter.getDeleteDataModelClassOrderCount(),counter.getTransactionOrderCount(),counter.getNotificationOrderCount());
    }

    @Override
    public final boolean unregisterEventListener(final ICrawlEndPointEventListener listener) {
        return eventListeners.remove(listener);
    }

    @Override
    public final void sendNotification(NotificationOrder notificationOrder) {
        // Passes a null transaction status manager; notifications go through the same hook as
        // indexing orders.
        sendIndexingOrder(notificationOrder, null);
    }

    @Override
    public final void setAsNotReachable() {
        // Only a null value is replaced, so repeated calls keep the earliest instant. The lambda
        // may run again under contention, which is harmless because it has no side effects.
        notReachableInstantRef.getAndUpdate(value -> {
            if (value == null) {
                return Instant.now();
            }
            return value;
        });
    }

    protected void assertNotClosed() {
        // A volatile read, so a close on another thread is seen here without taking closedLock.
        if (closed) {
            throw new IllegalStateException("closed");
        }
    }

    protected abstract void onClose() throws IOException;

    protected abstract void sendIndexingOrder(final IIndexingOrder indexingOrder, TransactionStatusManager transactionStatusManager);
}
