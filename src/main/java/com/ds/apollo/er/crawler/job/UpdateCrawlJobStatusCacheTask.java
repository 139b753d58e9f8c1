/*
 * Takes the status of every registered crawl job and hands the full list to the status cache in
 * one refresh call.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.job.status.CrawlJobStatusCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable task which, when executed, updates the crawl job statuses.
 */
class UpdateCrawlJobStatusCacheTask implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateCrawlJobStatusCacheTask.class);

	private final CrawlJobRegistry crawlJobsRegistry;
	private final CrawlJobStatusCache crawlJobsStatusCache;

	public UpdateCrawlJobStatusCacheTask(final CrawlJobRegistry crawlJobsRegistry, final CrawlJobStatusCache crawlJobsStatusCache) {
		this.crawlJobsRegistry = Objects.requireNonNull(crawlJobsRegistry, "crawlJobsRegistry");
		this.crawlJobsStatusCache = Objects.requireNonNull(crawlJobsStatusCache, "crawlJobsStatusCache");
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		try {
			final List crawlJobStatuses = new ArrayList<>();
			for (final ICrawlJob crawlJob : crawlJobsRegistry.listRegisteredCrawlJobs()) {
				crawlJobStatuses.add(crawlJob.getStatus());
			}

			crawlJobsStatusCache.refreshCrawlJobsStatuses(crawlJobStatuses);
		} catch (final Exception e) {
			LOGGER.error("An error happened while refreshing crawl jobs statuses: '{}'", e.getMessage(), e);
		}
	}
}
