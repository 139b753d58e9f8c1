package com.ds.apollo.er.crawler.job.monitoring;

/**
 * Read-only view of an entry, as returned by listMonitoredCrawlJobs.
 */
public interface IMonitoredCrawl {

	/**
	 * @return the crawl job identifier
	 */
	String getCrawlJobId();
	
	/**
	 * @return the crawl job tenant
	 */
	String getTenant();
	
	/**
	 * @return the maximum monitor interval in milliseconds
	 */
	long getMaxMonitorIntervalInMilli();
	
}
