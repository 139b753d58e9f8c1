/*
 * Groups several indexing orders into one transaction under a tenant and transaction id, keeping
 * them in the given order. Stats are optional and exposed as an Optional. The set of physical
 * transaction ids defaults to a single element, the transaction id, unless a caller passes its own
 * set. Visitors dispatch through accept, and getIdentifier returns the transaction id.
 */
package com.ds.apollo.er.crawler.bus;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A transaction command definition, that is composed of several sub indexing commands, to be issued in the specified order.
 *
 */

public class TransactionOrder extends IndexingOrder {

    private final List<IIndexingOrder> orders;
    private final Optional<TransactionOrderStats> optStats;

    /**
     * Holds the ids of the physical transactions behind this logical one; it is never null after
     * construction.
     */
    private final Set<String> physicalTransactionsIds;

    public TransactionOrder(final String tenant, final String transactionId, List<IIndexingOrder> orders) {

        this(tenant, transactionId, orders, (TransactionOrderStats) null);
    }

    // TODO: the stats could be directly directly computed from orders, to always be accurate
    public TransactionOrder(final String tenant, final String transactionId, Set<String> physicalTransactionIds, List<IIndexingOrder> orders, TransactionOrderStats stats) {

        super(tenant, transactionId);

        // The unmodifiable view wraps the caller's list without copying it, so later changes the
        // caller makes to that list show through getOrders.
        this.orders = Collections.unmodifiableList(Objects.requireNonNull(orders, "orders"));
        // A null stats argument gives an empty Optional rather than a null field.
        this.optStats = Optional.ofNullable(stats);
        // As with orders, the caller's set is wrapped rather than copied.
        this.physicalTransactionsIds = Collections.unmodifiableSet(Objects.requireNonNull(physicalTransactionIds, "physicalTransactionsIds"));
    }

    public TransactionOrder(final String tenant, final String transactionId, List<IIndexingOrder> orders, TransactionOrderStats stats) {

        super(tenant, transactionId);

        this.orders = Collections.unmodifiableList(Objects.requireNonNull(orders, "orders"));
        this.optStats = Optional.ofNullable(stats);
        // A fresh one-element set holding transactionId; a null transactionId would be stored as a
        // null element.
        final Set<String> ptisl = new HashSet<>();
        ptisl.add(transactionId);
        this.physicalTransactionsIds = Collections.unmodifiableSet(ptisl);
    }

    @Override
    public <C, R> R accept(IndexingOrderVisitor<C, R> visitor, C context) {

        return visitor.visit(this, context);
    }

    @Override
    public String getIdentifier() {
        return transactionId;
    }

    public List<IIndexingOrder> getOrders() {
        return orders;
    }

    public Optional<TransactionOrderStats> getStats() {
        return optStats;
    }

    public Set<String> getPhysicalTransactionsIds() {
        return physicalTransactionsIds;
    }

    @Override
    public String toString() {

        return "TransactionOrder ["
                + "orders='" + orders
                + "', tenant='" + tenant
                + "', transactionId='" + transactionId
                + "', physicalTransactionsIds='" + physicalTransactionsIds.stream().collect(Collectors.joining(","))
                + "']";
    }
}
