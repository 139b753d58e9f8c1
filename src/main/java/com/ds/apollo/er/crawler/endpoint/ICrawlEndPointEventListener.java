package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.bus.IIndexingOrder;

/**
 * Listener for events related to {@link ICrawlEndPoint}
 * 
 */
public interface ICrawlEndPointEventListener {

    /**
     * The operation fails to send indexing order
     * 
     * @param indexingOrder
     *            - Indexing Order to bus.
     * @param e
     *            - The exception causing the failure
     */
    void onIndexingOrderChunkSendFailure(IIndexingOrder indexingOrder, Exception e);

    /**
     * The indexing Order has been successfully sent to the bus.
     * 
     * @param indexingOrder
     *            - Indexing Order sent to bus.
     */
    void onIndexingOrderSent(IIndexingOrder indexingOrder);
}
