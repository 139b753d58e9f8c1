package com.ds.apollo.er.crawler.job.status;

import com.ds.apollo.er.crawler.util.Strings;

/**
 * Dummy status of a CrawJob for a particular tenant, for fallback purpose (ex. when no crawl strategy is executed for this particular tenant). <br>
 * All counts are always equals to 0.
 *
 */
public class DummyCrawlStatus implements ICrawlStatus {

    private final long jobCreationTimeInEpochMilli;

    private final long jobEndTimeInEpochMilli;

    private final long jobStartTimeInEpochMilli;

    private final Throwable jobExecutionError;

    private final String tenant;

    public DummyCrawlStatus(String tenant,
                            long jobCreationTimeInEpochMilli,
                            long jobStartTimeInEpochMilli,
                            long jobEndTimeInEpochMilli,
                            Throwable jobExecutionError
                            )
    {
        // An empty tenant is rejected here, stricter than CrawlStatus.
        this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
        this.jobCreationTimeInEpochMilli = jobCreationTimeInEpochMilli;
        this.jobStartTimeInEpochMilli = jobStartTimeInEpochMilli;
        this.jobEndTimeInEpochMilli = jobEndTimeInEpochMilli;
        this.jobExecutionError = jobExecutionError;
    }

    @Override
    public <P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter) {
        // Static type DummyCrawlStatus selects visit(ICrawlStatus, P); subclasses override this to
        // reach their own overload.
        return visitor.visit(this, parameter);
    }

    /**
     * Time when crawl job has been created.
     */
    @Override
    public final long getCrawlCreationTimeInEpochMilli() {
        return jobCreationTimeInEpochMilli;
    }

    /**
     * Time when crawl execution has been ended.
     */
    @Override
    public final long getCrawlEndTimeInEpochMilli() {
        // Start and end times are reported only when an error is set; without one this status
        // reads as never started nor ended (0). Creation time is always reported.
        if (jobExecutionError != null) {
            return jobEndTimeInEpochMilli;
        }
        return 0L;
    }

    /**
     * Initialization time of this {@link ICrawlStrategy}.
     */
    @Override
    public final long getCrawlStartTimeInEpochMilli() {
        // Same rule as getCrawlEndTimeInEpochMilli.
        if (jobExecutionError != null) {
            return jobStartTimeInEpochMilli;
        }
        return 0L;
    }

    /**
     * Nb of dependent records that have been loaded so far.
     */
    @Override
    public final int getNbLoadedDependentRecords() {
        return 0;
    }

    /**
     * Nb of records that have been loaded so far.
     */
    @Override
    public final int getNbLoadedRecords() {
        return 0;
    }

    /**
     * Nb of failures that occurred so far.
     */
    @Override
    public final int getNbLoadFailures() {
        return 0;
    }

    /**
     * Tenant domain bound to this strategy execution.
     */
    @Override
    public final String getTenant() {
        return tenant;
    }

    /**
     * Gets the first error executed from this strategy.
     * <p>
     * <tt>null</tt> if no error occurred.
     */
    @Override
    public Throwable getExecutionError() {
        return jobExecutionError;
    }

    @Override
    public String toString() {
        // Uses the getters, so the masked times are printed; the label reads CrawlStatus like the
        // real status.
        return "CrawlStatus [tenant=" + tenant + ", crawlCreationTimeInEpochMilli=" + getCrawlCreationTimeInEpochMilli()
               + ", crawlStartTimeInEpochMilli=" + getCrawlStartTimeInEpochMilli()
               + ", crawlEndTimeInEpochMilli=" + getCrawlEndTimeInEpochMilli() + ", nbLoadedRecords="
               + getNbLoadedRecords() + ", nbLoadedDependentRecords=" + getNbLoadedDependentRecords()
               + ", nbLoadFailures=" + getNbLoadFailures() + "]";
    }
}
