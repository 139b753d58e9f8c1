package com.ds.apollo.er.crawler.job.status;

/**
 * Dummy initial status of a CrawJob for a particular tenant, for fallback purpose (ex. when no crawl strategy is executed for this particular tenant). <br>
 * All counts are always equals to 0.
 *
 */
public class DummyInitialCrawlStatus extends DummyCrawlStatus implements IInitialCrawlStatus {

    /**
     * Times follow the DummyCrawlStatus rule: start and end read 0 unless an error is given.
     */
    public DummyInitialCrawlStatus(String tenant,
                                   long jobCreationTimeInEpochMilli,
                                   long jobStartTimeInEpochMilli,
                                   long jobEndTimeInEpochMilli,
                                   Throwable jobExecutionError
                                   )
    {
        super(tenant, jobCreationTimeInEpochMilli, jobStartTimeInEpochMilli, jobEndTimeInEpochMilli, jobExecutionError);
    }

    @Override
    public <P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter) {
        // Overridden so this resolves to visit(IInitialCrawlStatus, P); the inherited accept would
        // dispatch to visit(ICrawlStatus, P).
        return visitor.visit(this, parameter);
    }

    /**
     * Nb of dependent records that have been loaded so far for current partition being processed.
     */
    @Override

    public int getNbLoadedDependentRecordsBeingProcessedPartition() {
        return 0;
    }

    /**
     * Nb of records that have been loaded so far for current partition being processed.
     */
    @Override

    public int getNbLoadedRecordsBeingProcessedPartition() {
        return 0;
    }

    /**
     * Nb of failures that occurred so far for current partition being processed.
     */
    @Override

    public int getNbLoadFailureBeingProcessedPartition() {
        return 0;
    }

    /**
     * Nb of partitions that will be processed during the full initial load.
     */
    @Override

    public int getNbPartitions() {
        // Processed and total partitions are both 0 here, so a progress ratio computed from them
        // is 0 divided by 0.
        return 0;
    }

    /**
     * Nb of processed partitions.
     */
    @Override

    public int getNbProcessedPartitions() {
        return 0;
    }

    /**
     * Nb of records being processed at current partition.
     */
    @Override

    public int getNbProcessedRecordsBeingProcessedPartition() {
        return 0;
    }

    /**
     * Nb of records that will be processed during the full initial load.
     */
    @Override

    public int getNbRecordsBeingProcessedPartition() {
        return 0;
    }
}
