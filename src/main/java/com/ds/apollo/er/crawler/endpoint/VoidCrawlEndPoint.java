package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;

import java.io.IOException;

/**
 * Void crawl end point that does not really send orders, but only registers them and notifies listeners.
 *
 */
public class VoidCrawlEndPoint
    extends AbstractCrawlEndPoint {

    public VoidCrawlEndPoint() {
        super();
    }

    /**
     * Orders are never buffered here, so there is nothing to flush or release.
     */
    @Override
    public void flush() {
        // nothing to do
    }

    @Override
    public void onClose()
        throws IOException {
        // nothing to do
    }

    /**
     * Registration happens before listeners are notified, so a listener always sees the
     * transaction already registered. A null manager skips registration only; listeners are still
     * notified for every order, transactional or not.
     */
    @Override
    protected void sendIndexingOrder(final IIndexingOrder indexingOrder, final TransactionStatusManager transactionStatusManager) {
        // register each physical transaction to transaction status manager
        if (transactionStatusManager != null) {
            if ((indexingOrder instanceof TransactionOrder)) {
                final TransactionOrder transactionOrder = (TransactionOrder) indexingOrder;
                transactionOrder.getPhysicalTransactionsIds()
                    .forEach(physicalTransactionId -> transactionStatusManager.registerSentTransaction(indexingOrder.getTenant(), physicalTransactionId));
            }
        }
        for (final ICrawlEndPointEventListener eventListener : eventListeners) {
            eventListener.onIndexingOrderSent(indexingOrder);
        }
    }

}
