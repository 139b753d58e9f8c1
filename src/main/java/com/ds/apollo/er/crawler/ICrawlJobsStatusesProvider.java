/*
 * Read-only queries for crawl job statuses: all jobs, one job by id, or only the completed or
 * uncompleted ones, each optionally narrowed to a single tenant.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;

import java.util.List;

public interface ICrawlJobsStatusesProvider {

    List<CrawlJobStatus> getCrawlJobsStatuses();

    CrawlJobStatus getCrawlJobStatus( String crawlJobId );

    List<CrawlJobStatus> getCompletedCrawlJobsStatuses();

    List<CrawlJobStatus> getUncompletedCrawlJobsStatuses();

    List<CrawlJobStatus> getCrawlJobsStatuses( String tenant );

    List<CrawlJobStatus> getCompletedCrawlJobsStatuses( String tenant );

    List<CrawlJobStatus> getUncompletedCrawlJobsStatuses( String tenant );

}
