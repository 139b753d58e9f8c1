package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;

/**
 * Package-private callback given to crawl job runners to report job status updates.
 */
interface ICrawlJobStatusListener {
	
	/**
	 * Method called when the status of a crawl job is updated.
	 * 
	 * @param crawlJobStatus the updated status of the crawl job
	 */
	void onCrawlJobStatusUpdate(final CrawlJobStatus crawlJobStatus);
	
}
