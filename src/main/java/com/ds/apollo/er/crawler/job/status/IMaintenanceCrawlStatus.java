package com.ds.apollo.er.crawler.job.status;

/**
 * Daily Maintenance status of a crawl job for a particular tenant, that can be used or encapsulates useful information in an UI.
 *
 * For the moment, use default implementation from {@link ICrawlStatus} only.
 *
 */
public interface IMaintenanceCrawlStatus extends ICrawlStatus {

}
