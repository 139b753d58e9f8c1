package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;

/**
 * Marked thread safe: status, cancel and wait may be called from threads other than the one
 * running the job.
 */
@ThreadSafe
public interface ICrawlJob {
	
	/** @return unique identifier of this crawl job */
	String getIdentifier();
	
	/** @return status of this crawl job */
	CrawlJobStatus getStatus();
	
	/** Cancel this crawl job. */
	void cancel();
	
	/**
	 * Put the calling thread into waiting mode, until the crawl job has been completed OR the crawl
	 * has been {@link #cancel() canceled} OR the job fails, leading
	 * to the job completion.
	 * 
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	void waitUntilDone() throws InterruptedException;
	
}
