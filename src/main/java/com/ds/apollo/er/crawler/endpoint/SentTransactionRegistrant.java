/*
 * Marks transaction orders as sent. Visiting a transaction order registers each of its physical
 * transaction ids with the status manager under the order's tenant; every other order kind is
 * ignored, and each visit returns null. The DFS end point creates one of these per order once
 * every chunk of a flush has been ingested.
 */
package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.bus.DeleteDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.IndexingOrderVisitor;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.bus.PutDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;

import java.util.Objects;

import org.slf4j.Logger;

/**
 * Registers sent crawl end point transactions in transaction manager.
 *
 */
@ThreadSafe
public class SentTransactionRegistrant
    implements IndexingOrderVisitor<Void, Void> {

    private final Logger logger;

    private final TransactionStatusManager transactionStatusManager;

    public SentTransactionRegistrant(final Logger logger, final TransactionStatusManager transactionStatusManager) {
        // Both dependencies are checked up front, so a null fails at construction rather than
        // inside a later visit.
        this.logger = Objects.requireNonNull(logger, "logger");
        this.transactionStatusManager = Objects.requireNonNull(transactionStatusManager, "transactionStatusManager");
    }

    @Override
    public Void visit(final TransactionOrder order, final Void args) {
        // The trace guard skips building the log arguments when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Register sent transaction order: '{}'", order.getIdentifier());
        }
        // register each physical transaction to transaction status manager
        order.getPhysicalTransactionsIds()
            .forEach(physicalTransactionId -> transactionStatusManager.registerSentTransaction(order.getTenant(), physicalTransactionId));
        // The visitor's result type is Void, so null is the only possible return.
        return null;
    }

    /**
     * Only transaction orders register anything; this visit and the remaining ones leave the
     * manager untouched.
     */
    @Override
    public Void visit(final DeleteRecordOrder order, final Void args) {
        // nothing to do
        return null;
    }

    @Override
    public Void visit(final PutRecordOrder order, final Void args) {
        // nothing to do
        return null;
    }

    @Override
    public Void visit(final PutDataModelClassOrder order, final Void args) {
        // nothing to do
        return null;
    }

    @Override
    public Void visit(final DeleteDataModelClassOrder order, final Void args) {
        // nothing to do
        return null;
    }

    @Override
    public Void visit(final NotificationOrder order, final Void args) {
        // nothing to do
        return null;
    }

}
