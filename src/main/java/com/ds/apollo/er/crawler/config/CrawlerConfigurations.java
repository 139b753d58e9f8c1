package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;

/**
 * Crawler configurations helper class.
 */
public class CrawlerConfigurations {

	/**
	 * Version id
	 */
	public static final int VERSION_ID = 4;

	/**
	 * @return the default crawler configuration.
	 */
	public static final CrawlerConfiguration newDefaultCrawlerConfiguration() {
		CrawlerConfiguration config = new CrawlerConfiguration();
		// Uses the processor count, with at least 1 thread and at most
		// MAX_CONCURRENCY_LEVEL_LIMIT. Math.min is applied last, so the limit wins over the lower
		// bound.
		config.setNbDataLoaderThreads(Math.min(ERCrawlerConstants.Crawler.RecordDataLoaderService.MAX_CONCURRENCY_LEVEL_LIMIT, Math.max(1, Runtime.getRuntime().availableProcessors())));
		return config;
	}

	/**
	 * Generates a new default crawler configuration.
	 *
	 * @param maxEventsPerTransaction the maximum number of events (included in the transactions)
	 * @return the crawler configuration.
	 */
	public static final CrawlerConfiguration newDefaultCrawlerConfiguration(final int maxEventsPerTransaction) {
		CrawlerConfiguration config = newDefaultCrawlerConfiguration();
		// All other settings keep the values from the no-argument default.
		config.setMaxEventsPerTransaction(maxEventsPerTransaction);
		return config;
	}

	/**
	 * The 3Dspace crawler configuration
	 *
	 * @param is3DExperienceInstalled a flag, {@code true} if we are running together with 3DSpace
	 * @return the default 3DSpace crawler configuration
	 */
	public static final CrawlerConfiguration new3DSpaceCrawlerConfiguration(
			final boolean is3DExperienceInstalled) {
		// Starts from a bare CrawlerConfiguration rather than newDefaultCrawlerConfiguration, so
		// unset fields keep that class's own defaults.
		CrawlerConfiguration config = new CrawlerConfiguration();
		// Both branches below use two parallel crawl jobs.
		config.setNbParallelCrawlJobs(2);
		
		if (is3DExperienceInstalled) {
			// Fixed, smaller thread counts and a longer interval when sharing the host
			config.setNbDataLoaderThreads(4);
			config.setIncrementalCrawlIntervalInMilli(5000L);
			config.setNbCrawlEndPointThreads(1);
		} else {
			config.setIncrementalCrawlIntervalInMilli(1000L);
			// At least 4 loader threads even on small hosts, unless MAX_CONCURRENCY_LEVEL_LIMIT is
			// lower than 4.
			config.setNbDataLoaderThreads(Math.min(ERCrawlerConstants.Crawler.RecordDataLoaderService.MAX_CONCURRENCY_LEVEL_LIMIT, Math.max(4, Runtime.getRuntime().availableProcessors())));
			// One endpoint thread per 4 processors, using integer division and clamped to 1..4.
			// For example, 2 processors give 0, raised to 1; 8 give 2; 32 give 8, capped to 4.
			config.setNbCrawlEndPointThreads(Math.min(4, Math.max(1, Runtime.getRuntime().availableProcessors() /
				4)));
		}
		
		return config;
	}

	/**
	 * Private constructor.
	 */
	private CrawlerConfigurations() {
	}
}
