/*
 * Collects indexing orders for one tenant and optional transaction id, stamping each order with
 * both. Record put and delete orders are appended at the end, while data model class orders are
 * pushed at the front, so class orders are iterated before record orders, latest class order
 * first. Example: put record R, put class A, delete class B yields B, A, R.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.bus.DeleteDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.PutDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.ext.datamodel.api.ClassDefinition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class IndexingOrderList implements Iterable<IIndexingOrder> {
  private final String tenant;
  private final String transactionId;
  private final Deque<IIndexingOrder> orders;

  public IndexingOrderList(String tenant) {
    this.tenant = Objects.requireNonNull(tenant, "tenant");
    // Orders built through this list get a null transaction id.
    this.transactionId = null;
    this.orders = new ArrayDeque<>();
  }

  public IndexingOrderList(String tenant, String transactionId) {
    this.tenant = Objects.requireNonNull(tenant, "tenant");
    this.transactionId = Objects.requireNonNull(transactionId, "transactionId");
    this.orders = new ArrayDeque<>();
  }

  public IndexingOrderList addDeleteRecordOrder(String recordExternalId, RecordKind recordKind, String recordObjectId) {
    // Record orders keep their insertion order among themselves.
    orders.add(new DeleteRecordOrder(recordExternalId, recordKind, tenant, recordObjectId, transactionId));
    return this;
  }

  public IndexingOrderList addPutRecordOrder(com.ds.apollo.er.crawler.data.Record record) {
    orders.add(new PutRecordOrder(record, tenant, transactionId));
    return this;
  }

  public IndexingOrderList addDeleteDataModelClassOrder(String uri) {
    // Added at the front, ahead of all record orders and of earlier class orders.
    orders.addFirst(new DeleteDataModelClassOrder(uri, tenant, transactionId));
    return this;
  }

  public IndexingOrderList addPutDataModelClassOrder(String uri, ClassDefinition classDefinition) {
    orders.addFirst(new PutDataModelClassOrder(uri, classDefinition, tenant, transactionId));
    return this;
  }

  public List<IIndexingOrder> getOrders() {
    // Returns a copy in current order; changing it does not affect this list.
    return new ArrayList<IIndexingOrder>(orders);
  }

  /**
   * @return the tenant
   */
  public String getTenant() {
    return tenant;
  }

  public String getTransactionId() {
    return transactionId;
  }

  @Override
  public Iterator<IIndexingOrder> iterator() {
    // Iterates the internal deque directly, so removing through the iterator changes this list.
    return orders.iterator();
  }

  public int size() {
    return orders.size();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("IndexingOrderList [transactionId='");
    builder.append(transactionId);
    builder.append("', tenant='");
    builder.append(tenant);
    builder.append("', orders='");
    builder.append(System.lineSeparator());
    for (IIndexingOrder order : orders) {
      builder.append(" ");
      builder.append(order.toString());
      builder.append(System.lineSeparator());
    }
    builder.append("']");
    builder.append(System.lineSeparator());
    return builder.toString();
  }

}
