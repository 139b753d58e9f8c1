/*
 * Status of a maintenance crawl, with no counters beyond the base ones. It overrides accept so
 * that visitors get the overload for this type, and toString labels its output with this class
 * name.
 */
package com.ds.apollo.er.crawler.job.status;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

/**
 * Defines the status of a maintenance crawl job.
 *
 */
@ThreadSafe
public class MutableMaintenanceCrawlStatus extends MutableCrawlStatus implements IMaintenanceCrawlStatus {

    /**
     * Creates a new instance of {@link MutableMaintenanceCrawlStatus}
     */
    public MutableMaintenanceCrawlStatus(final String tenant) {
        super(tenant);
    }
    @Override
    public <P, R> R accept(final ICrawlStatusVisitor<P, R> visitor, final P p) {
        // Here this has the static type MutableMaintenanceCrawlStatus, so the visitor's overload
        // for that type is chosen.
        return visitor.visit(this, p);
    }
    @Override
    public String toString() {
        return "MutableMaintenanceCrawlStatus [tenant=" + tenant + ", crawlCreationTimeInEpochMilli=" + crawlCreationTimeInEpochMilli
                + ", crawlStartTimeInEpochMilli=" + crawlStartTimeInEpochMilli + ", crawlEndTimeInEpochMilli=" + crawlEndTimeInEpochMilli
                + ", nbLoadedRecords=" + nbLoadedRecords.get() + ", nbLoadedDependentRecords=" + nbLoadedDependentRecords.get()
                + ", nbLoadFailures=" + nbLoadFailures.get() + "]";
    }

}
