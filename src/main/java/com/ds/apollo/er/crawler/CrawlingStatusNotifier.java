package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.IncrementalCrawlStrategy;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.util.Reference;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodic task that sends an in-progress notification for every tenant whose incremental crawl is
 * running. It keeps no state between runs.
 */
class CrawlingStatusNotifier implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlingStatusNotifier.class);

    private final ICrawlEndPointReferenceProvider crawlEndPointReferenceProvider;
    private final ICrawlJobsStatusesProvider      crawlJobsStatusesProvider;

    public CrawlingStatusNotifier(final ICrawlEndPointReferenceProvider crawlEndPointReferenceProvider,
                                  final ICrawlJobsStatusesProvider crawlJobsStatusesProvider) {
        Objects.requireNonNull(crawlEndPointReferenceProvider, "crawlEndPointReferenceProvider");
        Objects.requireNonNull(crawlJobsStatusesProvider, "crawlJobsStatusesProvider");

        this.crawlEndPointReferenceProvider = crawlEndPointReferenceProvider;
        this.crawlJobsStatusesProvider = crawlJobsStatusesProvider;
    }

    @Override
    public void run() {

        // 1. fetch uncompleted crawl jobs statuses
        // 2. for each incremental job, check each tenant status: a notification message is sent when the crawl has
        // started, its end timestamp is unknown and no error has been recorded
        // 3. flush the tenant crawl end point

        final Thread        thread                        = Thread.currentThread(); // used to determine if thread has been interrupted

        List<CrawlJobStatus> uncompletedCrawlJobsStatuses = null;

        // If the statuses can't be fetched, this run does nothing and the next scheduled run tries
        // again. Catching here keeps the exception from reaching the scheduler, which would stop
        // all future runs.
        try {
            uncompletedCrawlJobsStatuses = this.crawlJobsStatusesProvider.getUncompletedCrawlJobsStatuses();
        } catch (final Exception e) {
            CrawlingStatusNotifier.LOGGER.error("An error happened while fetching uncompleted crawl jobs statuses: '{}'"
                    , e.getMessage(), e);
            return;
        }

        for (final CrawlJobStatus crawlJobStatus : uncompletedCrawlJobsStatuses) {

            // Exact class comparison, so only IncrementalCrawlStrategy itself matches and
            // subclasses are skipped.
            if (crawlJobStatus.getStrategyClass() != IncrementalCrawlStrategy.class) {
                continue;
            }

            for (final ICrawlStatus tenantStatus : crawlJobStatus.getTenantStatuses()) {

                // check thread interrupted flag as each iteration can be quite long
                if (thread.isInterrupted()) {
                    return;
                }

                // A timestamp of zero or less means "not set". The tenant must be started, not
                // ended, and have no recorded error.
                if (tenantStatus.getCrawlEndTimeInEpochMilli() > 0 || tenantStatus.getCrawlStartTimeInEpochMilli() <= 0
                        || tenantStatus.getExecutionError() != null) {
                    continue;
                }

                //
                // Process each tenant status which is started but neither completed nor in error status
                //
                // ------------------------------------------------------------------------------

                try (final Reference<ICrawlEndPoint> crawlEndPointRef = this.crawlEndPointReferenceProvider.acquireCrawlEndPoint(
                        tenantStatus.getTenant())) {

                    // Try-with-resources releases the endpoint reference even when sending or
                    // flushing throws. The flush sends the message out within this run.
                    final ICrawlEndPoint crawlEndPoint = crawlEndPointRef.get();

                    NotificationHelper.sendCrawlingNotificationMessage(crawlEndPoint, CrawlActivity.INCREMENTAL_CRAWL,
                            tenantStatus.getTenant(), crawlJobStatus.getJobId());

                    crawlEndPoint.flush();

                } catch (final Exception e) {
                    // A failure for one tenant is only logged, and the loop goes on with the next
                    // tenant.
                    CrawlingStatusNotifier.LOGGER.error(
                            "An error happened while sending incremental crawl job `crawling` notification for tenant '{}': '{}'"
                            , tenantStatus.getTenant(), e.getMessage(), e);
                }
            }
        }
    }
}
