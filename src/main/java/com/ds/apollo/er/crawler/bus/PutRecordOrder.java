package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.data.RecordHelper;

import java.util.Objects;

/**
 * Indexing command definition to add a data model instance into the backend.
 *
 */

public class PutRecordOrder extends IndexingOrder {

    private final com.ds.apollo.er.crawler.data.Record record;

    /**
     * A unique identifier will be assigned to this new PutRecordOrder instance.
     *
     * @param record
     *            the {@link com.ds.apollo.er.crawler.data.Record} instance to add
     * @param tenant
     *            the tenant id
     */
    public PutRecordOrder(final com.ds.apollo.er.crawler.data.Record record, final String tenant) {

        // Delegates with a null transaction id to the transactional constructor.
        this(record, tenant, null);
    }

    /**
     * @param record
     *            the {@link com.ds.apollo.er.crawler.data.Record} instance to add
     * @param tenant
     *            the tenant id
     * @param transactionId
     *            assigned to this transactional order
     */
    public PutRecordOrder(final com.ds.apollo.er.crawler.data.Record record, final String tenant, final String transactionId) {

        super(tenant, transactionId);

        // The record is required. It is used by equals, hashCode and getIdentifier.
        this.record = Objects.requireNonNull(record, "record");
    }

    @Override
    public <C, R> R accept(IndexingOrderVisitor<C, R> visitor, C context) {

        return visitor.visit(this, context);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        // Equal orders need equal superclass state and equal records.
        if (!super.equals(o) || !(o instanceof PutRecordOrder)) {
            return false;
        }

        final PutRecordOrder order = (PutRecordOrder) o;

        if (!record.equals(order.record)) {
            return false;
        }

        return true;
    }

    @Override
    public String getIdentifier() {
        // Built from the record on every call, so it follows whatever RecordHelper derives from
        // the record.
        return RecordHelper.createExternalId(record);
    }

    public com.ds.apollo.er.crawler.data.Record getRecord() {
        return record;
    }

    @Override
    public int hashCode() {

        int result = super.hashCode();
        // Combines the superclass hash with the record hash, matching the fields compared in
        // equals.
        result = 31 * result + record.hashCode();

        return result;
    }

    @Override
    public String toString() {

        return "PutRecordOrder [record=" + record
                + ", tenant=" + tenant
                + ", transactionId=" + transactionId
                + "]";
    }
}
