package com.ds.apollo.er.crawler.job;

import com.codahale.metrics.MetricSet;

/**
 * Exposes the jobs queue size alongside the Codahale metric set.
 */
public interface ICrawlJobsServiceMetrics {
	
	/** @return number of jobs currently waiting to be executed */
	int getJobsQueueSize();
	
	/** @return Codahale's metrics */
	MetricSet asMetricSet();

}
