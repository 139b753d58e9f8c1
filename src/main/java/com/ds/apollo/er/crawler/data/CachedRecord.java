/*
 * Pairs a record with the instant it was cached; both must be non-null at construction and never
 * change afterwards.
 */
package com.ds.apollo.er.crawler.data;

import java.time.Instant;
import java.util.Objects;

public class CachedRecord
{
    private final Instant cachedInstant;

    private final Record record;

    /**
     * A null argument throws NullPointerException naming that argument.
     */
    public CachedRecord(Record record, Instant cachedInstant)
    {
        this.record = Objects.requireNonNull(record, "record");
        this.cachedInstant = Objects.requireNonNull(cachedInstant, "cachedInstant");
    }

    public Instant getCachedInstant()
    {
        return cachedInstant;
    }

    public Record getRecord()
    {
        return record;
    }

}
