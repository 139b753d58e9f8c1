package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;

import java.util.Collection;

/**
 * Runners call initializeCrawlStatus at construction, before any crawl, and read getCrawlStatuses
 * to build job status.
 */
@ThreadSafe
public interface ICrawlStrategy {
	
	/**
	 * Initialize the crawl status of this crawl strategy.
	 * 
	 * @param tenant 
	 * @param epochMilli 
	 */
	void initializeCrawlStatus(final String tenant, final long epochMilli);
	
	/**
	 * Execute a crawl using the given context.
	 * 
	 * @param context 
	 */
	void crawl(final CrawlContext context);
	
	/** @return the current crawl statuses of this crawl strategy */
	Collection<ICrawlStatus> getCrawlStatuses();

}
