package com.ds.apollo.er.crawler.bus;

/**
 * In the {@link com.ds.apollo.er.crawler.bus.IndexingOrder} commands definition,
 * implementing the interface makes possible to apply computation according to
 * an {@link com.ds.apollo.er.crawler.bus.IndexingOrder} concrete instance.
 */

public interface IndexingOrderVisitor<C, R> {

    /**
     * One overload per concrete order. Each order's accept calls the overload for its own class,
     * so a new order type needs a new method here.
     */
    R visit(PutRecordOrder order, C context);
    R visit(DeleteRecordOrder order, C context);
    R visit(PutDataModelClassOrder order, C context);
    R visit(DeleteDataModelClassOrder order, C context);
    R visit(TransactionOrder order, C context);
    R visit(NotificationOrder order, C context);
}
