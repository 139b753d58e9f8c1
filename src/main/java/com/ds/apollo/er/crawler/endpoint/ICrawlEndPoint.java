package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;

import java.io.Closeable;
import java.time.Duration;
import java.util.Optional;

/**
 * Abstraction representing a crawling component end point.
 * 
 * <ul>
 * <li>
 * <h2>Reachability</h2>
 * A crawl end point is deemed not reachable when there is something preventing it to send notification and/or indexing Orders (i.e TCP link broken,
 * etc.).
 * </li>
 * 
 * <li>
 * <h2>Failure to process indexing orders</h2>
 * A crawl end point explicitly states that it is not reachable when it fails to process notification and/or indexing Orders.
 * </li>
 * </ul>
 */
@ThreadSafe
public interface ICrawlEndPoint extends Closeable {

    /**
     * @return true if the crawl end point is pointing to a working reachable bus
     */
    boolean isReachable();

    /**
     * Asserts the current bus referenced by the crawl end point is reachable.
     * 
     * @throws IllegalStateException
     *             - if the current bus is not reachable
     * 
     */
    void assertReachable();

    /**
     * @return Current not reachable duration, if not reachable
     */
    Optional<Duration> getNotReachableDuration();

    /**
     * Sets the bus as not reachable if it is not already so.
     */
    void setAsNotReachable();

    /**
     * Processes any outstanding order.
     */
    void flush();

    /**
     * @return The statistics about the crawl end point.
     */
    ICrawlEndPointStats getStats();

    /**
     * Registers a crawl end point event listener.
     * 
     * @param listener
     *            - The crawl end point event listener
     * @return true if the listener has been registered
     */
    boolean registerEventListener(ICrawlEndPointEventListener listener);

    /**
     * Produces and sends a notification order to the bus referenced by the crawl end point.
     * 
     * @param notificationOrder
     *            - The notification order
     */
    void sendNotification(NotificationOrder notificationOrder);

    /**
     * Produces and sends indexing Orders to the bus referenced by the crawl end point.
     * 
     * @param indexingOrders
     *            - The indexing Orders to produce and send to the bus
     */
    default void sendIndexingOrders(final Iterable<IIndexingOrder> indexingOrders) {
        // Convenience overload; implementations receive a null transaction status manager.
        sendIndexingOrders(indexingOrders, null);
    }

    /**
     * Produces and sends indexing Orders to the bus referenced by the crawl end point.
     * 
     * @param indexingOrders
     *            - The indexing Orders to produce and send to the bus
     */
    void sendIndexingOrders(final Iterable<IIndexingOrder> indexingOrders, TransactionStatusManager transactionStatusManager);

    /**
     * Unregisters a crawl end point event listener.
     * 
     * @param listener
     *            - The crawl end point event listener
     * @return true if the listener has been unregistered
     */
    boolean unregisterEventListener(ICrawlEndPointEventListener listener);

    /**
     * Longer description for logs. MTCrawlEndPoint lists each wrapped end point on its own line.
     */
    String toDebugString();
}
