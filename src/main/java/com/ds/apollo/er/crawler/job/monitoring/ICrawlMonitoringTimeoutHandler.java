package com.ds.apollo.er.crawler.job.monitoring;

/**
 * Called on the supervisor thread after the entry is removed. The nanos argument is the configured
 * interval.
 */
public interface ICrawlMonitoringTimeoutHandler {

	/**
	 * Invoked when the crawl job has timed-out while being monitored.
	 * @param crawlJobId the crawl job identifier
	 * @param tenant the crawl job tenant
	 * @param timeSinceMonitoringStartInNanos the time spent since the crawl monitoring has started
	 */
	void onCrawlMonitoringTimeout(String crawlJobId, String tenant, long timeSinceMonitoringStartInNanos);
	
}
