/*
 * Queue order carrying a batch of indexing orders and an optional transaction status manager; the
 * worker's visitor passes both to its end point's sendIndexingOrders.
 */
package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;

import java.util.Objects;

public class SendIndexingOrder implements ICrawlEndPointOrder {

    private final Iterable<IIndexingOrder> indexingOrders;
    private final TransactionStatusManager transactionStatusManager;

    public SendIndexingOrder(Iterable<IIndexingOrder> indexingOrders, final TransactionStatusManager transactionStatusManager) {
        // Stores the reference without copying, so the batch is iterated only when a worker
        // processes it.
        this.indexingOrders = Objects.requireNonNull(indexingOrders, "indexingOrders");
        // May be null, since the one-argument sendIndexingOrders passes null.
        this.transactionStatusManager =transactionStatusManager;
    }

    public Iterable<IIndexingOrder> getIndexingOrders() {
        return indexingOrders;
    }

    public TransactionStatusManager getTransactionStatusManager() {
        return transactionStatusManager;
    }

    @Override
    public <P, R> R accept(ICrawlEndPointOrderVisitor<P, R> v, P p) {
        return v.visit(this, p);
    }

}
