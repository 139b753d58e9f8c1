/*
 * Implements ICrawlerStatus by pairing a start time fixed at construction with crawl-job status
 * queries that are forwarded unchanged to an ICrawlJobsStatusesProvider. Nothing is cached: each
 * getter and toString queries the provider again, so results reflect its state at the moment of
 * the call. The tenant overloads pass the tenant string through exactly as given.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;

import java.util.List;
import java.util.Objects;

@ThreadSafe
class CrawlerStatus implements ICrawlerStatus {

    /**
     * Stored as given; no check is made that it is positive or lies in the past.
     */
    private final long                        startTimeInEpochMilli;

    private final ICrawlJobsStatusesProvider crawlJobsStatusesProvider;

    public CrawlerStatus(final long startTimeInEpochMilli,
                         final ICrawlJobsStatusesProvider crawlJobsStatusesProvider) {

        this.startTimeInEpochMilli        = startTimeInEpochMilli;
        // A null provider fails here with a NullPointerException instead of on the first query.
        this.crawlJobsStatusesProvider = Objects.requireNonNull(crawlJobsStatusesProvider, "crawlJobsStatusesProvider");
    }

    @Override
    public CrawlJobStatus getCrawlJobStatus(final String jobId) {
        return this.crawlJobsStatusesProvider.getCrawlJobStatus(jobId);
    }

    @Override
    public List<CrawlJobStatus> getCrawlJobsStatuses() {
        return this.crawlJobsStatusesProvider.getCrawlJobsStatuses();
    }

    @Override
    public List<CrawlJobStatus> getCompletedCrawlJobsStatuses() {
        return this.crawlJobsStatusesProvider.getCompletedCrawlJobsStatuses();
    }

    @Override
    public List<CrawlJobStatus> getCompletedCrawlJobsStatuses(final String tenant) {
        return this.crawlJobsStatusesProvider.getCompletedCrawlJobsStatuses(tenant);
    }

    /**
     * Returns the constructor value unchanged; it does not depend on the provider.
     */
    @Override
    public long getStartTimeInEpochMilli() {
        return this.startTimeInEpochMilli;
    }

    @Override
    public List<CrawlJobStatus> getUncompletedCrawlJobsStatuses() {
        return this.crawlJobsStatusesProvider.getUncompletedCrawlJobsStatuses();
    }

    @Override
    public List<CrawlJobStatus> getUncompletedCrawlJobsStatuses(final String tenant) {
        return this.crawlJobsStatusesProvider.getUncompletedCrawlJobsStatuses(tenant);
    }

    @Override
    public List<CrawlJobStatus> getCrawlJobsStatuses(final String tenant) {
        return this.crawlJobsStatusesProvider.getCrawlJobsStatuses(tenant);
    }

    /**
     * Prints the start time, then one line per status from the full list, then one line per status
     * from the uncompleted list, each through CrawlJobStatus.toString; a job returned by both
     * provider calls appears in both sections.
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();

        sb.append("CrawlerStatus [");
        sb.append("startTimeInEpochMilli='");
        sb.append(this.startTimeInEpochMilli);
        sb.append("']");

        for (final CrawlJobStatus crawlJobStatus : this.crawlJobsStatusesProvider.getCrawlJobsStatuses()) {
            sb.append(System.lineSeparator());
            sb.append(crawlJobStatus.toString());
        }

        for (final CrawlJobStatus crawlJobStatus : this.crawlJobsStatusesProvider.getUncompletedCrawlJobsStatuses()) {
            sb.append(System.lineSeparator());
            sb.append(crawlJobStatus.toString());
        }

        return sb.toString();
    }
}
