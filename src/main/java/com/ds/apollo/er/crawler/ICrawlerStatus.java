/*
 * Adds the crawler's start time, in epoch milliseconds, to the crawl job status queries.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

/**
 * Crawler status.
 */
@ThreadSafe
public interface ICrawlerStatus extends ICrawlJobsStatusesProvider {

    long getStartTimeInEpochMilli();

}
