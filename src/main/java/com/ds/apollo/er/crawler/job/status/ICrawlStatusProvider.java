package com.ds.apollo.er.crawler.job.status;

/**
 * Provides crawl statuses corresponding to each crawl job and each tenant.
 *
 */
public interface ICrawlStatusProvider<CrawlStatusType extends ICrawlStatus> {

    /**
     * Gets the crawl status of the given tenant.
     *
     * @param tenant Tenant to get the status of
     * @return Statuses of the crawl strategies
     */
    CrawlStatusType getCrawlStatus(String tenant);

}
