/*
 * Collects a transaction's events through a visitor builder, then asks a record data loader for
 * the data of every put record and wraps the events and the resulting records promises into one
 * transaction promise. Each withEvent call dispatches to a visit overload that stores the event by
 * record external id, and a put event also queues a record description under its record kind.
 * build must come after all withEvent calls. It splits each kind's queued descriptions into
 * fixed-size chunks and requests one records promise per chunk. Cancelling the transaction promise
 * cancels every records promise it holds.
 */
package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.IRecordsPromise;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Promise representing a transaction.
 */
class TransactionPromise implements ITransactionPromise {

    private final String transactionId;

    private final String originatorId;

    private final Instant transactionInstant;

    private final String tenant;

    /**
     * Keyed by record external id, so a later event for the same record replaces the earlier one.
     */
    private final Map<String, ITransactionEvent> events;

    /**
     * Holds one entry per chunk per record kind, in the order build requested them.
     */
    private final List<IRecordsPromise> recordsPromises;

    /**
     * Builder for {@link ITransactionPromise}, {@link TransactionPromise}. <br>
     * Thread <b>not</b> safe.
     */
    public static class Builder implements ITransactionEventVisitor<Void, Void> {

        private final String tenant;

        private final String transactionId;

        private final Instant transactionInstant;

        /**
         * Passed by reference into the built promise, so events added after build also show up in
         * that promise's getEvents.
         */
        private final Map<String, ITransactionEvent> events = new HashMap<>();

        /**
         * Filled only by put events; an earlier put's description stays here even if a later
         * delete replaces that put in events.
         */
        private final Map<RecordKind, List<RecordDescription>> recordsToLoadPerKind = new HashMap<>();

        /**
         *
         * @param tenant
         * @param transactionId
         * @param transactionInstant
         *
         * @throws NullPointerException
         *             if any of the given parameters is {@code null}
         * @throws IllegalArgumentException
         *             {@code tenant} or {@code transactionId} is empty
         */
        public Builder(String tenant, String transactionId, Instant transactionInstant) {
            this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
            this.transactionId = Strings.requireNotNullOrEmpty(transactionId, "transactionId");
            this.transactionInstant = Objects.requireNonNull(transactionInstant, "transactionInstant");
        }

        /**
         *
         * @param recordsDataLoaderService
         * @param originatorId
         *
         * @return a {@code TransactionPromise} as the builder allows
         *
         * @throws NullPointerException
         *             if any of the given parameters is {@code null}
         * @throws IllegalArgumentException
         *             if {@code originatorId} is empty
         */
        public ITransactionPromise build(RecordDataLoaderService recordsDataLoaderService, String originatorId) {

            // Checked before any loader call, so an invalid id fails without starting any load.
            Strings.requireNotNullOrEmpty(originatorId, "originatorId");

            List<IRecordsPromise> recordsPromises = new ArrayList<>();

            for (Map.Entry<RecordKind, List<RecordDescription>> entry : recordsToLoadPerKind.entrySet()) {

                // Lists.partition cuts the list into consecutive views of at most the configured
                // size, with a shorter last view. For example, 250 descriptions with a size of 100
                // give chunks of 100, 100 and 50, and so three loader calls. Guava rejects a size
                // below 1 with an IllegalArgumentException.
                List<List<RecordDescription>> partitionedRecordsDescriptions = Lists
                        .partition(entry.getValue(), CrawlerVariable.IntVariable.RECORDS_PROMISE_SIZE.getValue());

                for (List<RecordDescription> recordsDescriptions : partitionedRecordsDescriptions) {

                    IRecordsPromise recordsPromise = null;

                    try {
                        recordsPromise = recordsDataLoaderService.loadRecordsData(originatorId, entry.getKey(), tenant,
                                transactionId, recordsDescriptions, true, true);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before wrapping, because build declares no
                        // InterruptedException and callers can still check the flag.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("interrupted", e);
                    }

                    recordsPromises.add(recordsPromise);
                }
            }

            // A transaction with only delete events has no queued kinds and gets an empty records
            // promise list.
            return new TransactionPromise(transactionId, originatorId, transactionInstant, tenant, events,
                    recordsPromises);
        }

        @Override
        public Void visit(DeleteRecordEvent event, Void parameter) {

            // A delete has no data to load, so only the event map is updated.
            events.put(event.getRecordExternalId(), event);

            return null;
        }

        @Override
        public Void visit(PutRecordEvent event, Void parameter) {

            events.put(event.getRecordExternalId(), event);

            // The list for a kind is created on the first put of that kind and then reused for all
            // later puts.
            List<RecordDescription> recordsToLoad = recordsToLoadPerKind.get(event.getRecordKind());

            if (recordsToLoad == null) {
                recordsToLoad = new ArrayList<>();
                recordsToLoadPerKind.put(event.getRecordKind(), recordsToLoad);
            }

            // Business objects and connections are described with their external id and
            // ownership-vector flag. Every other kind is described with an iteration number
            // instead.
            switch (event.getRecordKind()) {
            case BUSINESS_OBJECT:
                recordsToLoad.add(new RecordDescription(event.getRecordId(), event.getRecordType(),
                        event.getRecordExternalId(), event.hasInvalidOwnershipVectors(), transactionId,
                        transactionInstant, null));
                break;
            case CONNECTION:
                recordsToLoad.add(new RecordDescription(event.getRecordId(), event.getRecordType(),
                        event.getRecordExternalId(), event.hasInvalidOwnershipVectors(), transactionId,
                        transactionInstant, null));
                break;
            default:
                // Integer.MIN_VALUE stands in for the iteration when the event carries no
                // iteration details.
                Integer iteration = event.getIterationDetails() != null ? event.getIterationDetails().getIteration()
                        : Integer.MIN_VALUE;
                recordsToLoad.add(new RecordDescription(event.getRecordId(), event.getRecordType(), transactionId,
                        transactionInstant, iteration));
                break;
            }

            return null;
        }

        /**
         * Add an event to the Transaction being built.
         *
         * @param event
         *            event to be part of the Transaction
         *
         * @return This builder for chaining
         *
         * @throws NullPointerException
         *             if {@code event} is {@code null}
         */
        public Builder withEvent(ITransactionEvent event) {

            // Double dispatch: accept calls back the visit overload that matches the event's
            // concrete type. A null event fails here with the NullPointerException.
            event.accept(this);

            return this;
        }
    }

    /**
     * Create a promise that will be fulfilled once all the records' data were loaded.
     *
     * @param transactionId
     * @param originatorId
     * @param transactionInstant
     * @param tenant
     * @param events
     * @param recordsPromises
     * @throws NullPointerException
     *             if any of the given parameters is {@code null}
     */
    private TransactionPromise(String transactionId, String originatorId, Instant transactionInstant, String tenant,
            Map<String, ITransactionEvent> events, List<IRecordsPromise> recordsPromises) {

        // Reached only from Builder.build, which has already validated every argument except
        // events and recordsPromises, and those are never null there.
        this.transactionId = Objects.requireNonNull(transactionId, "transactionId");
        this.originatorId = Objects.requireNonNull(originatorId, "originatorId");
        this.transactionInstant = Objects.requireNonNull(transactionInstant, "transactionInstant");
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.events = Objects.requireNonNull(events, "events");
        this.recordsPromises = Objects.requireNonNull(recordsPromises, "recordsPromises");
    }

    @Override
    public Map<String, ITransactionEvent> getEvents() {

        // Returns the stored map itself, which is the builder's map.
        return events;
    }

    @Override
    public List<IRecordsPromise> getRecordsPromises() {

        return recordsPromises;
    }

    @Override
    public String getTenant() {

        return tenant;
    }

    @Override
    public String getTransactionId() {

        return transactionId;
    }

    @Override
    public String getOriginatorId() {

        return originatorId;
    }

    @Override
    public Instant getTransactionInstant() {

        return transactionInstant;
    }

    @Override
    public void cancel() {

        // Cancels without a reason.
        cancel(null);
    }

    @Override
    public void cancel(String reason) {

        // The reason is not passed on. Each records promise is cancelled in list order.
        for (IRecordsPromise recordsPromise : recordsPromises) {
            recordsPromise.cancel();
        }
    }

    @Override
    public String toString() {

        // Builds a multi-line dump. Events appear in the HashMap's iteration order, one per line.
        StringBuilder builder = new StringBuilder();

        builder.append("TransactionPromise [transactionId='");
        builder.append(transactionId);
        builder.append("', transactionInstant='");
        builder.append(transactionInstant);
        builder.append("', events='");
        builder.append(System.lineSeparator());
        for (ITransactionEvent evt : events.values()) {
            builder.append(" ");
            builder.append(evt.toString());
            builder.append(System.lineSeparator());
        }
        builder.append("', recordsPromises='");
        builder.append(System.lineSeparator());
        for (IRecordsPromise recordsPromise : recordsPromises) {
            builder.append(" ");
            // Prints each records promise's kind and promised ids, not its loaded data, so
            // toString never waits on a load.
            builder.append(recordsPromise.getPromisedRecordsKind());
            builder.append(" ");
            builder.append(recordsPromise.getPromisedRecordsIdsAsString());
            builder.append(System.lineSeparator());
        }
        builder.append("']");
        builder.append(System.lineSeparator());

        return builder.toString();
    }
}
