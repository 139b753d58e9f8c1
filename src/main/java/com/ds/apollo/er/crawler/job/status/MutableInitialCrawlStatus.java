package com.ds.apollo.er.crawler.job.status;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Defines the status of an initial crawl job.
 *
 */
@ThreadSafe
public class MutableInitialCrawlStatus extends MutableCrawlStatus implements IInitialCrawlStatus {

    /**
     * nbPartitions is set or accumulated directly. The "BeingProcessedPartition" counters describe
     * only the current partition and are reset when a new one starts.
     */
    protected final AtomicInteger nbPartitions = new AtomicInteger(0);
    protected final AtomicInteger nbProcessedPartitions = new AtomicInteger(0);
    protected final AtomicInteger nbLoadFailureBeingProcessedPartition = new AtomicInteger(0);
    protected final AtomicInteger nbLoadedRecordsBeingProcessedPartition = new AtomicInteger(0);
    protected final AtomicInteger nbLoadedDependentRecordsBeingProcessedPartition = new AtomicInteger(0);
    protected final AtomicInteger nbProcessedRecordsBeingProcessedPartition = new AtomicInteger(0);
    protected final AtomicInteger nbRecordsBeingProcessedPartition = new AtomicInteger(0);

    /**
     * Creates a new instance of {@link MutableInitialCrawlStatus}
     */
    public MutableInitialCrawlStatus(final String tenant) {
        super(tenant);
    }
    @Override
    public <P, R> R accept(final ICrawlStatusVisitor<P, R> visitor, final P p) {
        // This override is needed so the visitor receives the initial-crawl overload rather than
        // the base one.
        return visitor.visit(this, p);
    }

    /**
     * Accumulates the given status to this one.
     *
     * @see #addNbLoadedRecordsBeingProcessedPartitionAndGet(int)
     * @see #addNbLoadedDependentRecordsBeingProcessedPartitionAndGet(int)
     * @see #addNbLoadFailureBeingProcessedPartitionAndGet(int)
     * @see #addNbProcessedRecordsBeingProcessedPartitionAndGet(int)
     *
     * @param status The status to accumulate.
     */
    public final void accumulate(final IInitialCrawlStatus status) {
        // This overloads the base accumulate, so a status passed as ICrawlStatus skips every
        // partition counter. The current-partition counters of both statuses are summed, not
        // replaced.
        super.accumulate(status);
        nbProcessedPartitions.addAndGet(status.getNbProcessedPartitions());
        nbPartitions.addAndGet(status.getNbPartitions());
        nbLoadedRecordsBeingProcessedPartition.addAndGet(status.getNbLoadedRecordsBeingProcessedPartition());
        nbLoadedDependentRecordsBeingProcessedPartition.addAndGet(status.getNbLoadedDependentRecordsBeingProcessedPartition());
        nbLoadFailureBeingProcessedPartition.addAndGet(status.getNbLoadFailureBeingProcessedPartition());
        nbProcessedRecordsBeingProcessedPartition.addAndGet(status.getNbProcessedRecordsBeingProcessedPartition());
        nbRecordsBeingProcessedPartition.addAndGet(status.getNbRecordsBeingProcessedPartition());
    }

    /**
     * The number of retrieved dependent records of the partition being processed.
     *
     * @see #getNbLoadedDependentRecordsBeingProcessedPartition
     * @see #addNbLoadedDependentRecordsAndGet(int)
     *
     * @return The number of retrieved dependent records of the partition being processed.
     */
    public final int addNbLoadedDependentRecordsBeingProcessedPartitionAndGet(final int nbLoadedDependentRecords) {
        // The overall total is updated first, then the partition counter, as two separate atomic
        // steps. For example, with an overall total of 10 and a partition count of 0, adding 3
        // gives 13 overall and returns 3.
        addNbLoadedDependentRecordsAndGet(nbLoadedDependentRecords);
        return this.nbLoadedDependentRecordsBeingProcessedPartition.addAndGet(nbLoadedDependentRecords);
    }

    /**
     * The total number of retrieved records of the partition being processed.
     *
     * @see #getNbLoadedRecordsBeingProcessedPartition
     * @see #addNbLoadedRecordsAndGet
     *
     * @return The total number of retrieved records of the partition being processed.
     */
    public final int addNbLoadedRecordsBeingProcessedPartitionAndGet(final int nbLoadedRecords) {
        // Same two-step update as for dependent records: the overall total first, then the
        // partition count that is returned.
        addNbLoadedRecordsAndGet(nbLoadedRecords);
        return this.nbLoadedRecordsBeingProcessedPartition.addAndGet(nbLoadedRecords);
    }

    /**
     * The number of load failures for the partition being processed.
     *
     * @see #getNbLoadFailureBeingProcessedPartition()
     * @see #addNbLoadFailureAndGet(int)
     *
     * @param nbLoadFailureBeingProcessedPartition the number of load failure for the partition being processed.
     * @return the new value.
     */
    public final int addNbLoadFailureBeingProcessedPartitionAndGet(final int nbLoadFailureBeingProcessedPartition) {
        // Same two-step update: the overall failure total first, then the partition count that is
        // returned.
        addNbLoadFailureAndGet(nbLoadFailureBeingProcessedPartition);
        return this.nbLoadFailureBeingProcessedPartition.addAndGet(nbLoadFailureBeingProcessedPartition);
    }

    /**
     * The total number of processed records in the partition being processed.
     *
     * @see #getNbProcessedRecordsBeingProcessedPartition
     *
     * @return The total number of processed records in the partition being processed.
     */
    public final int addNbProcessedRecordsBeingProcessedPartitionAndGet(final int nbProcessedRecords) {
        // Processed records are counted only for the current partition; there is no overall
        // counterpart.
        return this.nbProcessedRecordsBeingProcessedPartition.addAndGet(nbProcessedRecords);
    }

    /**
     * Ends the partition processing by setting the number of processed records, the number of partition records and the load failures to 0,
     * and incrementing the number of processed partitions.
     */
    public final void endPartitionProcessing() {
        // Only the processed, total and failure partition counters are cleared. The loaded and
        // loaded-dependent partition counters keep their values until the next
        // startPartitionProcessing.
        nbProcessedRecordsBeingProcessedPartition.set(0);
        nbRecordsBeingProcessedPartition.set(0);
        nbLoadFailureBeingProcessedPartition.set(0);
        // The processed-partition count is incremented after the resets. A reader between the
        // steps sees cleared counters but the old partition count.
        nbProcessedPartitions.addAndGet(1);
    }

    @Override
    public int getNbLoadedDependentRecordsBeingProcessedPartition() {
        return this.nbLoadedDependentRecordsBeingProcessedPartition.get();
    }

    @Override
    public final int getNbLoadedRecordsBeingProcessedPartition() {
        return this.nbLoadedRecordsBeingProcessedPartition.get();
    }

    @Override
    public final int getNbLoadFailureBeingProcessedPartition() {
        return this.nbLoadFailureBeingProcessedPartition.get();
    }

    @Override
    public final int getNbPartitions() {
        return this.nbPartitions.get();
    }

    @Override
    public final int getNbProcessedPartitions() {
        return this.nbProcessedPartitions.get();
    }

    @Override
    public final int getNbProcessedRecordsBeingProcessedPartition() {
        return this.nbProcessedRecordsBeingProcessedPartition.get();
    }

    @Override
    public final int getNbRecordsBeingProcessedPartition() {
        return this.nbRecordsBeingProcessedPartition.get();
    }

    public final void setNbPartitions(final int nbPartitions) {
        // Replaces the value, whereas accumulate adds to it.
        this.nbPartitions.set(nbPartitions);
    }

    /**
     * Starts a new partition process.
     *
     * @param nbRecords the number of records of the partition.
     */
    public void startPartitionProcessing(final int nbRecords) {
        // All current-partition counters are cleared before the new record count is set. The
        // overall totals in the base class are left untouched.
        nbLoadedRecordsBeingProcessedPartition.set(0);
        nbLoadedDependentRecordsBeingProcessedPartition.set(0);
        nbLoadFailureBeingProcessedPartition.set(0);
        nbProcessedRecordsBeingProcessedPartition.set(0);
        nbRecordsBeingProcessedPartition.set(nbRecords);
    }

    @Override
    public String toString() {
        return "MutableInitialCrawlStatus [tenant=" + tenant + ", crawlCreationTimeInEpochMilli=" + crawlCreationTimeInEpochMilli
                + ", crawlStartTimeInEpochMilli=" + crawlStartTimeInEpochMilli + ", crawlEndTimeInEpochMilli=" + crawlEndTimeInEpochMilli
                + ", nbPartitions=" + nbPartitions.get() + ", nbProcessedPartitions=" + nbProcessedPartitions.get()
                + ", nbLoadFailureBeingProcessedPartition=" + nbLoadFailureBeingProcessedPartition.get()
                + ", nbLoadedRecordsBeingProcessedPartition=" + nbLoadedRecordsBeingProcessedPartition.get()
                + ", nbLoadedDependentRecordsBeingProcessedPartition=" + nbLoadedDependentRecordsBeingProcessedPartition.get()
                + ", nbProcessedRecordsBeingProcessedPartition=" + nbProcessedRecordsBeingProcessedPartition.get()
                + ", nbRecordsBeingProcessedPartition=" + nbRecordsBeingProcessedPartition.get() + ", nbLoadedRecords="
                + nbLoadedRecords.get() + ", nbLoadedDependentRecords=" + nbLoadedDependentRecords.get() + ", nbLoadFailures="
                + nbLoadFailures.get() + "]";
    }

}
