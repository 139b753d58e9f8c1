/*
 * Checked exception that reports a failed batch load, carrying the record kind and the
 * descriptions involved along with the message and cause, so callers can tell which batch failed.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class RecordDataLoaderException extends Exception {
    private static final long serialVersionUID = 1L;

    private final RecordKind descsKind;
    private final List<RecordDescription> descs;

    public RecordDataLoaderException(RecordKind descsKind, List<RecordDescription> descs, String msg, Throwable wrappedEx) {
        super(msg, wrappedEx);
        this.descsKind = Objects.requireNonNull(descsKind, "descsKind");
        // Collections.unmodifiableList gives a read-only view, not a copy, so later changes to the
        // caller's list show through getRecordDescriptions.
        this.descs = Collections.unmodifiableList(Objects.requireNonNull(descs, "descs"));
    }

    public RecordDataLoaderException(RecordKind descsKind, List<RecordDescription> descs, Throwable wrappedEx) {
        // With only a cause, the message is the cause's toString, or null if the cause is null.
        super(wrappedEx);
        this.descsKind = Objects.requireNonNull(descsKind, "descsKind");
        this.descs = Collections.unmodifiableList(Objects.requireNonNull(descs, "descs"));
    }

    public List<RecordDescription> getRecordDescriptions() {
        return descs;
    }

    public RecordKind getRecordDescriptionsKind() {
        return descsKind;
    }

}
