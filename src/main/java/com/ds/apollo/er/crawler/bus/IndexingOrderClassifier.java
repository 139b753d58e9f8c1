/*
 * Sorts indexing orders by type as a visitor: put and delete orders for records and data model
 * classes land in per-transaction lists keyed by the order's transaction id, notifications go into
 * one flat list, and transaction orders are counted and then unpacked so their sub-orders are
 * sorted the same way. Callers feed orders through classify and read results through getters that
 * flatten all transactions, look up one, or filter one further by record kind. Orders outside a
 * transaction share the null key, which HashMap accepts. State accumulates across calls and is
 * never cleared.
 */
package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class is used to classify indexing orders by their kind.
 */
@NotThreadSafe
public class IndexingOrderClassifier implements IndexingOrderVisitor<Void, Void> {

    /**
     * Lists keyed by transaction id, with a null key gathering orders declared outside any
     * transaction; the other three maps below follow the same layout.
     */
    private final Map<String, List<DeleteDataModelClassOrder>> deleteDMClassOrdersPerTransaction = new HashMap<>();
    private final Map<String, List<DeleteRecordOrder>> deleteRecordOrdersPerTransaction = new HashMap<>();
    private final Map<String, List<PutDataModelClassOrder>> putDMClassOrdersPerTransaction = new HashMap<>();
    private final Map<String, List<PutRecordOrder>> putRecordOrdersPerTransaction = new HashMap<>();
    private final List<NotificationOrder> notificationOrders = new ArrayList<>();
    /**
     * Read by getTransactionsCount and not tied to the map keys, so it counts transaction orders
     * even when they hold no put or delete orders.
     */
    private int transactionCount = 0;

    public void classify(Collection<IIndexingOrder> orders) {
        // Each order dispatches to its matching visit method, and a TransactionOrder in turn
        // classifies its sub-orders.
        orders.forEach(order -> order.accept(this));
    }

    public void classify(IIndexingOrder order) {
        order.accept(this);
    }

    /**
     * Sums put and delete data model class orders for one transaction; 2 puts and no deletes give
     * 2, and an unknown transaction gives 0.
     */
    public int getDataModelClassOrdersCount(String transactionId) {
        int result = 0;
        List<PutDataModelClassOrder> orders = this.putDMClassOrdersPerTransaction.get(transactionId);
        if (orders != null) {
            result += orders.size();
        }
        List<DeleteDataModelClassOrder> deleteOrders = this.deleteDMClassOrdersPerTransaction.get(transactionId);
        if (deleteOrders != null) {
            result += deleteOrders.size();
        }
        return result;
    }

    public List<NotificationOrder> getNotificationOrders() {
        // Read-only view over the live list, so orders classified later show up in a list returned
        // earlier.
        return Collections.unmodifiableList(this.notificationOrders);
    }

    public List<DeleteDataModelClassOrder> getDeleteDataModelClassOrders() {
        // Flattens every transaction into a new list in HashMap iteration order, so the order
        // across transactions is not fixed, while within one transaction it follows visiting
        // order.
        return this.deleteDMClassOrdersPerTransaction.values()
            .stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    public List<DeleteDataModelClassOrder> getDeleteDataModelClassOrders(String transactionId) {
        List<DeleteDataModelClassOrder> orders = this.deleteDMClassOrdersPerTransaction.get(transactionId);
        if (orders != null) {
            // Read-only view of the stored list; an unknown transaction id yields an empty list
            // rather than null.
            return Collections.unmodifiableList(orders);
        }
        return Collections.emptyList();
    }

    public Map<String, List<DeleteDataModelClassOrder>> getDeleteDataModelClassOrdersPerTransaction() {
        // The map is read-only, but the lists inside it are the same mutable lists this classifier
        // keeps appending to.
        return Collections.unmodifiableMap(this.deleteDMClassOrdersPerTransaction);
    }

    public List<DeleteRecordOrder> getDeleteRecordOrders() {
        return this.deleteRecordOrdersPerTransaction.values()
            .stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    public List<DeleteRecordOrder> getDeleteRecordOrders(String transactionId) {
        List<DeleteRecordOrder> orders = this.deleteRecordOrdersPerTransaction.get(transactionId);
        if (orders != null) {
            return Collections.unmodifiableList(orders);
        }
        return Collections.emptyList();
    }

    /**
     * The returned list comes straight from groupingBy, so unlike the single-argument getter it is
     * not wrapped as read-only, and a kind with no orders ends as an empty list.
     */
    public List<DeleteRecordOrder> getDeleteRecordOrders(String transactionId, RecordKind recordKind) {

        // For each transaction:
        // - group by kind
        // - filter by kind
        // - retrieve list
        List<DeleteRecordOrder> orders =
            getDeleteRecordOrders(transactionId).stream()
                // group by kind
                .collect(Collectors.groupingBy(DeleteRecordOrder::getRecordKind))
                // filter by kind
                .get(recordKind);

        if (orders != null) {
            return orders;
        }
        return Collections.emptyList();
    }

    public Map<String, List<DeleteRecordOrder>> getDeleteRecordOrdersPerTransaction() {
        return Collections.unmodifiableMap(this.deleteRecordOrdersPerTransaction);
    }

    public List<PutDataModelClassOrder> getPutDataModelClassOrders() {
        return this.putDMClassOrdersPerTransaction.values()
            .stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    public List<PutDataModelClassOrder> getPutDataModelClassOrders(String transactionId) {
        List<PutDataModelClassOrder> orders = this.putDMClassOrdersPerTransaction.get(transactionId);
        if (orders != null) {
            return Collections.unmodifiableList(orders);
        }
        return Collections.emptyList();
    }

    public Map<String, List<PutDataModelClassOrder>> getPutDataModelClassOrdersPerTransaction() {
        return Collections.unmodifiableMap(this.putDMClassOrdersPerTransaction);
    }

    public List<PutRecordOrder> getPutRecordOrders() {
        return this.putRecordOrdersPerTransaction.values()
            .stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    /**
     * Same grouping as the per-transaction variant but over every transaction;
     * getRecord().getKind() is read for each put order, and a null kind would make groupingBy
     * throw.
     */
    public List<PutRecordOrder> getPutRecordOrders(RecordKind recordKind) {

        // For all transactions:
        List<PutRecordOrder> orders =
            getPutRecordOrders().stream()
                // group by kind
                .collect(Collectors.groupingBy(order -> order.getRecord()
                    .getKind()))
                // filter by kind
                .get(recordKind);
        if (orders != null) {
            return orders;
        }
        return Collections.emptyList();
    }

    public List<PutRecordOrder> getPutRecordOrders(String transactionId) {
        List<PutRecordOrder> orders = this.putRecordOrdersPerTransaction.get(transactionId);
        if (orders != null) {
            return Collections.unmodifiableList(orders);
        }
        return Collections.emptyList();
    }

    /**
     * An unknown transaction and a kind absent from a known transaction both end as an empty list.
     */
    public List<PutRecordOrder> getPutRecordOrders(String transactionId, RecordKind recordKind) {
        // For each transaction:
        // - group by kind
        // - filter by kind
        // - retrieve list
        List<PutRecordOrder> orders =
            getPutRecordOrders(transactionId).stream()
                // group by kind
                .collect(Collectors.groupingBy(order -> order.getRecord()
                    .getKind()))
                // filter by kind
                .get(recordKind);

        if (orders != null) {
            return orders;
        }
        return Collections.emptyList();

    }

    public Map<String, List<PutRecordOrder>> getPutRecordOrdersPerTransaction() {
        return Collections.unmodifiableMap(this.putRecordOrdersPerTransaction);
    }

    /**
     * Same sum as getDataModelClassOrdersCount, but over put and delete record orders.
     */
    public int getRecordOrdersCount(String transactionId) {
        int result = 0;
        List<PutRecordOrder> orders = this.putRecordOrdersPerTransaction.get(transactionId);
        if (orders != null) {
            result += orders.size();
        }
        List<DeleteRecordOrder> deleteOrders = this.deleteRecordOrdersPerTransaction.get(transactionId);
        if (deleteOrders != null) {
            result += deleteOrders.size();
        }
        return result;
    }

    public int getTransactionsCount() {
        return this.transactionCount;
    }

    @Override
    public Void visit(DeleteDataModelClassOrder order, Void param) {

        // Creates the list the first time a transaction id is seen, then appends; duplicates are
        // kept, so one order visited twice appears twice.
        List<DeleteDataModelClassOrder> orders = this.deleteDMClassOrdersPerTransaction.get(order.getTransactionId());
        if (orders == null) {
            orders = new ArrayList<>();
            this.deleteDMClassOrdersPerTransaction.put(order.getTransactionId(), orders);
        }
        orders.add(order);
        return null;
    }

    @Override
    public Void visit(DeleteRecordOrder order, Void param) {

        List<DeleteRecordOrder> orders = this.deleteRecordOrdersPerTransaction.get(order.getTransactionId());
        if (orders == null) {
            orders = new ArrayList<>();
            this.deleteRecordOrdersPerTransaction.put(order.getTransactionId(), orders);
        }
        orders.add(order);
        return null;
    }

    @Override
    public Void visit(PutDataModelClassOrder order, Void param) {

        List<PutDataModelClassOrder> orders = this.putDMClassOrdersPerTransaction.get(order.getTransactionId());
        if (orders == null) {
            orders = new ArrayList<>();
            this.putDMClassOrdersPerTransaction.put(order.getTransactionId(), orders);
        }
        orders.add(order);
        return null;

    }

    @Override
    public Void visit(PutRecordOrder order, Void param) {

        List<PutRecordOrder> orders = this.putRecordOrdersPerTransaction.get(order.getTransactionId());

        if (orders == null) {
            orders = new ArrayList<>();
            this.putRecordOrdersPerTransaction.put(order.getTransactionId(), orders);
        }
        orders.add(order);
        return null;
    }

    @Override
    public Void visit(TransactionOrder order, Void param) {
        // Counted before recursing, so a transaction nested inside another transaction adds to the
        // count as well.
        this.transactionCount++;
        for (IIndexingOrder subOrder : order.getOrders()) {
            // Each sub-order goes through the same visit methods and is filed under its own
            // transaction id, not the enclosing order's.
            subOrder.accept(this, param);
        }
        return null;
    }

    @Override
    public Void visit(NotificationOrder order, Void param) {
        // Notifications keep their visiting order and are not split by transaction.
        this.notificationOrders.add(order);
        return null;
    }

}
