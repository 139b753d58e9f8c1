package com.ds.apollo.er.crawler.job.status;

/**
 * Dummy incremental status of a crawl job for a particular tenant, for fallback purpose (ex. when no crawl strategy is executed for this particular tenant).<br>
 * All counts are always equals to 0.
 *
 */
public class DummyIncrementalCrawlStatus extends DummyCrawlStatus implements IIncrementalCrawlStatus {

    /**
     * Times follow the DummyCrawlStatus rule: start and end read 0 unless an error is given.
     */
    public DummyIncrementalCrawlStatus(String tenant,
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
        // Overridden so this resolves to visit(IIncrementalCrawlStatus, P); the inherited accept
        // would dispatch to visit(ICrawlStatus, P).
        return visitor.visit(this, parameter);
    }

    /**
     * Nb of events being processed at current transaction.
     */
    @Override

    public int getNbEventsBeingProcessedTransaction() {
        return 0;
    }

    /**
     * Nb of processed transactions.
     */
    @Override

    public int getNbProcessedTransactions() {
        return 0;
    }

    /**
     * Nb of transactions that will be processed during the full incremental load.
     */
    @Override

    public int getNbTransactions() {
        return 0;
    }

}
