package com.ds.apollo.er.crawler.job.status;

/**
 * Dummy maintenance status of a CrawJob for a particular tenant, for fallback purpose (ex. when no crawl strategy is executed for this particular tenant).
 * <p>
 * All counts are always equals to 0.
 *
 */
public class DummyMaintenanceCrawlStatus extends DummyCrawlStatus implements IMaintenanceCrawlStatus {

    public DummyMaintenanceCrawlStatus(String tenant,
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
        // Needed even though IMaintenanceCrawlStatus adds no methods: it makes this select
        // visit(IMaintenanceCrawlStatus, P) instead of the ICrawlStatus overload.
        return visitor.visit(this, parameter);
    }

}
