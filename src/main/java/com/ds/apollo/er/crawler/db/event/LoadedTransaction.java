/*
 * Carries the result of loading one transaction: its id, the set of physical transaction ids, its
 * instant, its tenant, the record events keyed by id, and the records keyed by id. Every field is
 * checked for null at construction. The id set and the record map are wrapped as unmodifiable
 * views, while the events map is stored and returned as given.
 */
package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.data.Record;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class LoadedTransaction {

    private final String transactionId;

    /**
     * Wrapped with unmodifiableSet, so callers cannot change it through this object, though
     * changes the constructor's caller makes to the original set still show through.
     */
    private final Set<String> physicalTransactionsIds;

    private final Instant transactionInstant;

    private final String tenant;

    /**
     * Stored without wrapping, so getEvents returns the same mutable map the constructor received.
     */
    private final Map<String, ITransactionEvent> events;

    private final Map<String, Record> recordPerId;

    public LoadedTransaction(final String transactionId,
            final Set<String> physicalTransactionsIds,
            final Instant transactionInstant,
            final String tenant,
            final Map<String, ITransactionEvent> events,
            final Map<String, Record> recordPerId) {

        this.transactionId = Objects.requireNonNull(transactionId, "transactionId");
        this.physicalTransactionsIds = Collections
                .unmodifiableSet(Objects.requireNonNull(physicalTransactionsIds, "physicalTransactionsIds"));
        this.transactionInstant = Objects.requireNonNull(transactionInstant, "transactionInstant");
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.events = Objects.requireNonNull(events, "events");
        this.recordPerId = Collections
                .unmodifiableMap(Objects.requireNonNull(recordPerId, "recordPerId"));
    }

    /**
     * Uses a one-element set holding transactionId as the physical id set, so the id is checked
     * for null before the set is built.
     */
    public LoadedTransaction(final String transactionId,
            final Instant transactionInstant,
            final String tenant,
            final Map<String, ITransactionEvent> events,
            final Map<String, Record> recordPerId) {
        this.transactionId = Objects.requireNonNull(transactionId, "transactionId");
        final Set<String> physicalTransactionsIds = new HashSet<>();
        physicalTransactionsIds.add(transactionId);
        this.physicalTransactionsIds = Collections
                .unmodifiableSet(physicalTransactionsIds);
        this.transactionInstant = Objects.requireNonNull(transactionInstant, "transactionInstant");
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.events = Objects.requireNonNull(events, "events");
        this.recordPerId = Collections
                .unmodifiableMap(Objects.requireNonNull(recordPerId, "recordPerId"));
    }

    public Map<String, ITransactionEvent> getEvents() {
        return this.events;
    }

    public String getTenant() {
        return this.tenant;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public Instant getTransactionInstant() {
        return this.transactionInstant;
    }

    public Map<String, Record> getRecords() {
        return this.recordPerId;
    }

    public Set<String> getPhysicalTransactionsIds() {
        return this.physicalTransactionsIds;
    }

    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder();
        s.append("LoadedTransaction [transactionId='");
        s.append(this.transactionId);
        s.append("', physicalTransactionsIds='");
        // Ids appear comma-joined in the set's iteration order.
        s.append(physicalTransactionsIds.stream().collect(Collectors.joining(",")));
        s.append("', transactionInstant='");
        s.append(this.transactionInstant);
        s.append("', tenant='");
        s.append(this.tenant);
        s.append("', event='");
        // With no events the output ends in event=''], and otherwise each event goes on its own
        // line, indented two spaces, before the closing quote.
        if (events.size() > 0) {
            s.append(System.lineSeparator());
            for (final ITransactionEvent event : events.values()) {
                s.append("  ");
                s.append(event.toString());
                s.append(System.lineSeparator());
            }
        }
        s.append("']");
        return s.toString();
    }
}
