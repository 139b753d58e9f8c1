package com.ds.apollo.er.crawler.job.status;

/**
 * Provides crawl statuses corresponding to each crawl job and each tenant.
 *
 */
public interface ICrawlStatusProvider<CrawlStatusType extends ICrawlStatus> {

    /**
     * Gets the crawl status of the given crawl job.
     *
     * @param crawlJobId Id of the crawl job to get statuses from
     * @return Statuses of the crawl strategies
     */
    CrawlStatusType getCrawlStatus(String crawlJobId);

}
