/*
 * Immutable per-tenant crawl progress: creation, start and end times in epoch milliseconds, counts
 * of loaded records, loaded dependent records and load failures, and the first error. The
 * constructor is package-private, so code outside the package creates instances through Builder,
 * whose setters can be chained in any order before build supplies the tenant. accept hands the
 * status to a visitor's visit overload.
 */
package com.ds.apollo.er.crawler.job.status;

import java.util.Objects;

/**
 * Basic status of a CrawJob for a particular tenant, that can be used or encapsulates useful information in an UI.
 *
 */
public class CrawlStatus implements ICrawlStatus {

    /**
     * Fields that are never set keep Java defaults: 0 for times and counts, null for the error.
     * One builder can build several statuses, each from its values at the time build is called.
     */
    public final static class Builder {

        private long crawlCreationTimeInEpochMilli;

        private long crawlEndTimeInEpochMilli;

        private Throwable executionError;

        private long crawlStartTimeInEpochMilli;

        private int nbLoadedDependentRecords;

        private int nbLoadedRecords;

        private int nbLoadFailures;

        /**
         * The tenant is given here rather than through a setter, and a null tenant makes the
         * constructor throw NullPointerException.
         */
        public CrawlStatus build(String tenant) {
            return new CrawlStatus(tenant,
                                   crawlCreationTimeInEpochMilli,
                                   crawlStartTimeInEpochMilli,
                                   crawlEndTimeInEpochMilli,
                                   nbLoadedRecords,
                                   nbLoadedDependentRecords,
                                   nbLoadFailures,
                                   executionError);
        }

        public Builder withCrawlCreationTimeInEpochMilli(long crawlCreationTimeInEpochMilli) {
            this.crawlCreationTimeInEpochMilli = crawlCreationTimeInEpochMilli;
            return this;
        }

        public Builder withCrawlEndTimeInEpochMilli(long crawlEndTimeInEpochMilli) {
            this.crawlEndTimeInEpochMilli = crawlEndTimeInEpochMilli;
            return this;
        }

        public Builder withCrawlStartTimeInEpochMilli(long crawlStartTimeInEpochMilli) {
            this.crawlStartTimeInEpochMilli = crawlStartTimeInEpochMilli;
            return this;
        }

        public Builder withExecutionError(Throwable executionError) {
            this.executionError = executionError;
            return this;
        }

        public Builder withNbLoadedDependentRecords(int nbLoadedDependentRecords) {
            this.nbLoadedDependentRecords = nbLoadedDependentRecords;
            return this;
        }

        public Builder withNbLoadedRecords(int nbLoadedRecords) {
            this.nbLoadedRecords = nbLoadedRecords;
            return this;
        }

        public Builder withNbLoadFailures(int nbLoadFailures) {
            this.nbLoadFailures = nbLoadFailures;
            return this;
        }
    }

    /**
     * Protected so subclasses can read the values directly. The getters for times, dependent
     * records and error are not final and may be overridden, while those for loaded records,
     * failures and tenant are final.
     */
    protected final long crawlCreationTimeInEpochMilli;

    protected final long crawlEndTimeInEpochMilli;

    protected final long crawlStartTimeInEpochMilli;

    protected final int nbLoadedDependentRecords;

    protected final int nbLoadedRecords;

    protected final int nbLoadFailures;

    protected final String tenant;

    protected final Throwable executionError;

    CrawlStatus(String tenant,
             long crawlCreationTimeInEpochMilli,
             long crawlStartTimeInEpochMilli,
             long crawlEndTimeInEpochMilli,
             int nbLoadedRecords,
             int nbLoadedDependentRecords,
             int nbLoadFailures,
             Throwable executionError
             )
    {
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.crawlCreationTimeInEpochMilli = crawlCreationTimeInEpochMilli;
        this.crawlStartTimeInEpochMilli = crawlStartTimeInEpochMilli;
        this.crawlEndTimeInEpochMilli = crawlEndTimeInEpochMilli;
        this.nbLoadedRecords = nbLoadedRecords;
        this.nbLoadedDependentRecords = nbLoadedDependentRecords;
        this.nbLoadFailures = nbLoadFailures;
        this.executionError = executionError;
    }

    @Override
    public <P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter) {
        // Here this is statically a CrawlStatus, which implements only ICrawlStatus, so the
        // overload chosen is visit(ICrawlStatus, P) and not one of the more specific ones.
        return visitor.visit(this, parameter);
    }

    /**
     * Time when crawl job has been created.
     */
    @Override
    public long getCrawlCreationTimeInEpochMilli() {
        return crawlCreationTimeInEpochMilli;
    }

    /**
     * Time when crawl execution has been ended.
     */
    @Override
    public long getCrawlEndTimeInEpochMilli() {
        return crawlEndTimeInEpochMilli;
    }

    /**
     * Initialization time of this {@link ICrawlStrategy}.
     */
    @Override
    public long getCrawlStartTimeInEpochMilli() {
        return crawlStartTimeInEpochMilli;
    }

    /**
     * Gets the first error executed from this strategy.
     * <p>
     * <tt>null</tt> if no error occurred.
     */
    @Override
    public Throwable getExecutionError() {
        return executionError;
    }

    /**
     * Nb of dependent records that have been loaded so far.
     */
    @Override
    public int getNbLoadedDependentRecords() {
        return nbLoadedDependentRecords;
    }

    /**
     * Nb of records that have been loaded so far.
     */
    @Override
    public final int getNbLoadedRecords() {
        return nbLoadedRecords;
    }

    /**
     * Nb of failures that occurred so far.
     */
    @Override
    public final int getNbLoadFailures() {
        return nbLoadFailures;
    }

    /**
     * Tenant domain bound to this strategy execution.
     */
    @Override
    public final String getTenant() {
        return tenant;
    }

    @Override
    public String toString() {
        // The execution error is left out of this text.
        return "CrawlStatus [tenant=" + tenant + ", crawlCreationTimeInEpochMilli=" + crawlCreationTimeInEpochMilli
               + ", crawlStartTimeInEpochMilli=" + crawlStartTimeInEpochMilli
               + ", crawlEndTimeInEpochMilli=" + crawlEndTimeInEpochMilli + ", nbLoadedRecords="
               + nbLoadedRecords + ", nbLoadedDependentRecords=" + nbLoadedDependentRecords
               + ", nbLoadFailures=" + nbLoadFailures + "]";
    }
}
