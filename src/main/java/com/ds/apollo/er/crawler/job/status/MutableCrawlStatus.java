/*
 * Tracks the progress of one tenant's crawl so that several threads can update and read it without
 * locks. Timestamps and the execution error sit in volatile fields, so a value set by one thread
 * is seen by the next read on another. Counts of loaded records, dependent records and failures
 * sit in AtomicIntegers, and the add methods return the new total. Accumulate folds another
 * status's counts into this one, and accept passes this object to a visitor.
 */
package com.ds.apollo.er.crawler.job.status;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Defines the status of a crawl job.
 *
 */
@ThreadSafe
public class MutableCrawlStatus implements ICrawlStatus {

    protected final String tenant;
    /**
     * The three timestamps read 0 until their setters are called.
     */
    protected volatile long crawlCreationTimeInEpochMilli = 0L;
    protected volatile long crawlStartTimeInEpochMilli = 0L;
    protected volatile long crawlEndTimeInEpochMilli = 0L;
    protected final AtomicInteger nbLoadedRecords = new AtomicInteger(0);
    protected final AtomicInteger nbLoadedDependentRecords = new AtomicInteger(0);
    protected final AtomicInteger nbLoadFailures = new AtomicInteger(0);
    /**
     * Stays null until setExecutionError is called.
     */
    protected volatile Throwable executionError = null;

    /**
     * Creates a new instance of {@link MutableCrawlStatus}
     */
    public MutableCrawlStatus(final String tenant) {
        super();
        // A null tenant fails here with a NullPointerException whose message is "tenant".
        this.tenant = Objects.requireNonNull(tenant, "tenant");
    }

    @Override
    public <P, R> R accept(final ICrawlStatusVisitor<P, R> visitor, final P p) {
        // The visit overload is chosen by the static type of this, so each subclass overrides
        // accept to reach its own overload.
        return visitor.visit(this, p);
    }

    /**
     * Accumulates the given status to this one.
     *
     * @see #addNbLoadedRecordsAndGet(int)
     * @see #addNbLoadedDependentRecordsAndGet(int)
     *
     * @param status the status to accumulate.
     */
    public final void accumulate(final ICrawlStatus status) {
        // Only the three counters are summed; timestamps, tenant and error are left as they are.
        // Each add is atomic, but the three are not one unit, so a reader may see some added and
        // not others. For example, 5 loaded plus 3 loaded gives 8.
        nbLoadedRecords.addAndGet(status.getNbLoadedRecords());
        nbLoadedDependentRecords.addAndGet(status.getNbLoadedDependentRecords());
        nbLoadFailures.addAndGet(status.getNbLoadFailures());
    }

    /**
     * The number of loaded dependent records.
     *
     * @see #getNbLoadedDependentRecords
     *
     * @return the number of loaded dependent records.
     */
    public final int addNbLoadedDependentRecordsAndGet(int nbLoadedDependentRecords) {
        // Returns the total after the add, so 2 plus 4 gives 6. A negative argument lowers the
        // total, and going past the int maximum wraps to a negative value.
        return this.nbLoadedDependentRecords.addAndGet(nbLoadedDependentRecords);
    }

    /**
     * The total number of loaded records.
     *
     * @see #getNbLoadedRecords
     *
     * @return the total number of loaded records.
     */
    public final int addNbLoadedRecordsAndGet(int nbLoadedRecords) {
        return this.nbLoadedRecords.addAndGet(nbLoadedRecords);
    }

    /**
     * Returns the running failure total after adding the given count.
     */
    public final int addNbLoadFailureAndGet(int nbLoadFailures) {
        return this.nbLoadFailures.addAndGet(nbLoadFailures);
    }

    @Override
    public long getCrawlCreationTimeInEpochMilli() {
        return this.crawlCreationTimeInEpochMilli;
    }

    @Override
    public long getCrawlEndTimeInEpochMilli() {
        return this.crawlEndTimeInEpochMilli;
    }

    @Override
    public long getCrawlStartTimeInEpochMilli() {
        return this.crawlStartTimeInEpochMilli;
    }

    @Override
    public Throwable getExecutionError() {
        return this.executionError;
    }

    @Override
    public final int getNbLoadedDependentRecords() {
        return nbLoadedDependentRecords.get();
    }

    @Override
    public final int getNbLoadedRecords() {
        return nbLoadedRecords.get();
    }

    @Override
    public final int getNbLoadFailures() {
        return nbLoadFailures.get();
    }

    @Override
    public final String getTenant() {
        return tenant;
    }

    public void setCrawlCreationTimeInEpochMilli(final long crawlCreationTimeInEpochMilli) {
        // A volatile write, so getters on other threads see the new value.
        this.crawlCreationTimeInEpochMilli = crawlCreationTimeInEpochMilli;
    }

    public void setCrawlEndTimeInEpochMilli(final long crawlEndTimeInEpochMilli) {
        this.crawlEndTimeInEpochMilli = crawlEndTimeInEpochMilli;
    }

    public void setCrawlStartTimeInEpochMilli(final long crawlStartTimeInEpochMilli) {
        this.crawlStartTimeInEpochMilli = crawlStartTimeInEpochMilli;
    }

    public void setExecutionError(final Throwable executionError) {
        this.executionError = executionError;
    }
    @Override
    public String toString() {
        // Each counter is read on its own, so the output is not one snapshot. The execution error
        // is not shown.
        return "MutableCrawlStatus [tenant=" + tenant + ", crawlCreationTimeInEpochMilli=" + crawlCreationTimeInEpochMilli
                + ", crawlStartTimeInEpochMilli=" + crawlStartTimeInEpochMilli + ", crawlEndTimeInEpochMilli=" + crawlEndTimeInEpochMilli
                + ", nbLoadedRecords=" + nbLoadedRecords.get() + ", nbLoadedDependentRecords=" + nbLoadedDependentRecords.get()
                + ", nbLoadFailures=" + nbLoadFailures.get() + "]";
    }

}
