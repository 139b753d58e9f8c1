/*
 * Exposes the record data loader and crawl jobs service metrics, plus a Dropwizard Metrics
 * MetricSet view of the crawler's metrics.
 */
package com.ds.apollo.er.crawler;

import com.codahale.metrics.MetricSet;
import com.ds.apollo.er.crawler.db.IRecordDataLoaderServiceMetrics;
import com.ds.apollo.er.crawler.job.ICrawlJobsServiceMetrics;

/**
 * Metrics of the {@link ICrawler crawler}.
 */
public interface ICrawlerMetrics {

    IRecordDataLoaderServiceMetrics getRecordDataLoaderServiceMetrics();

    ICrawlJobsServiceMetrics getCrawlJobsServiceMetrics();

    MetricSet asMetricRegistry();

}
