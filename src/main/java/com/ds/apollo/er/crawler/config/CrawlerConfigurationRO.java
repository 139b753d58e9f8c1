package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.db.SelectableSets;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;

import java.util.List;
import java.util.Objects;

/**
 * Crawler configuration attributes in read-only access.
 */
public class CrawlerConfigurationRO {
	
	/**
	 * Crawler configuration.
	 */
	private final CrawlerConfiguration crawlerConfig;

	/**
	 * Minimum number of events per batched transactions.
	 */
	private final int minEventsPerBatchedTransactions;

	/**
	 * Selectable sets.
	 */
	private final SelectableSets selectableSets;

	/**
	 * Constructor.
	 *
	 * @param crawlerEnvironment the crawler environment
	 * @param crawlerConfig the crawler configuration
	 */
	public CrawlerConfigurationRO(final ICrawlerEnvironment crawlerEnvironment,
			final CrawlerConfiguration crawlerConfig) {
		// The variable is read once here, so later changes to it do not affect this instance. The
		// value still has to pass the greater-than-zero check below.
		this(crawlerEnvironment, crawlerConfig,
				CrawlerVariable.IntVariable.INCREMENTAL_CRAWL_MIN_EVENTS_PER_BATCHED_TRANSACTIONS.getValue());
	}

	/**
	 * Constructor.
	 *
	 * @param crawlerEnvironment the crawler environment
	 * @param crawlerConfig the crawler configuration
	 * @param minEventsPerBatchedTransactions the minimum number of events per batched transactions 
	 */
	public CrawlerConfigurationRO(final ICrawlerEnvironment crawlerEnvironment,
			final CrawlerConfiguration crawlerConfig, final int minEventsPerBatchedTransactions) {
		// The environment is only checked for null. It is not stored or used afterwards.
		Objects.requireNonNull(crawlerEnvironment, "crawlerEnvironment");
		this.crawlerConfig = Objects.requireNonNull(crawlerConfig, "crawlerConfig");

		// Zero and negative values are rejected, so the smallest accepted value is 1.
		if (minEventsPerBatchedTransactions <= 0) {
			throw new IllegalArgumentException("minEventsPerBatchedTransactions MUST BE greater than 0");
		}

		this.minEventsPerBatchedTransactions = minEventsPerBatchedTransactions;
		
		// Selectable sets are computed once. A null list keeps the default sets unchanged, while a
		// non-null list, even an empty one, goes through disableSelectables. If crawlerConfig's
		// disabled list changes later, getSelectableSets keeps the sets computed here, but
		// getDisabledSelectables returns the new list.
		if (crawlerConfig.getDisabledSelectables() != null) {
			this.selectableSets = ERCrawlerConstants.Crawler.DEFAULT_SELECTABLE_SETS.disableSelectables(
					crawlerConfig.getDisabledSelectables());
		} else {
			this.selectableSets = ERCrawlerConstants.Crawler.DEFAULT_SELECTABLE_SETS;
		}
	}

	/**
	 * @return the incrementalCrawlIntervalInMilli period in milliseconds between two incremental crawls
	 */
	public long getIncrementalCrawlIntervalInMilli() {
		// This getter and the similar ones below delegate to crawlerConfig on every call. They see
		// changes made to that object after construction.
		return crawlerConfig.getIncrementalCrawlIntervalInMilli();
	}

	/**
	 * @return the maximum number of completed crawl job statuses to keep in memory.
	 */
	public int getMaxCompletedCrawlJobStatuses() {
		return crawlerConfig.getMaxCompletedCrawlJobStatuses();
	}

	/**
	 * @return the nbParallelCrawlJobs the maximum number of crawl jobs that can be processed at the same time
	 */
	public int getNbParallelCrawlJobs() {
		return crawlerConfig.getNbParallelCrawlJobs();
	}

	/**
	 * @return the maxQueuedCrawlJobs the maximum number of crawl jobs that can be queued at the same
	 * time (in excess of the active crawl jobs)
	 */
	public int getMaxQueuedCrawlJobs() {
		return crawlerConfig.getMaxQueuedCrawlJobs();
	}

	/**
	 * @return the nbDataLoaderThreads the number of threads for loading data for a single crawl job (minimum 1).
	 * The total number of threads for loading data is equal to
	 * nbParallelCrawlJobs multiplied by nbDataLoaderThreads
	 */
	public int getNbDataLoaderThreads() {
		return crawlerConfig.getNbDataLoaderThreads();
	}

	/**
	 * @return {@code true} to enable the ownership vectors updater service
	 */
	public boolean isEnableOwnershipVectorsUpdaterService() {
		return crawlerConfig.isEnableOwnershipVectorsUpdaterService();
	}

	/**
	 * @return the crawler configuration
	 */
	public CrawlerConfiguration toCrawlerConfiguration() {
		// Returns the wrapped instance itself, not a copy. Changes made through it show up in this
		// object's delegating getters, but not in selectableSets or
		// minEventsPerBatchedTransactions.
		return crawlerConfig;
	}

	/** 
	 * @return the minEventsPerBatchedTransactions
	 */
	public int getMinEventsPerBatchedTransactions() {
		// Fixed at construction. It is not read from crawlerConfig.
		return minEventsPerBatchedTransactions;
	}

	/**
	 * @return the maxEventsPerTransaction
	 */
	public int getMaxEventsPerTransaction() {
		return crawlerConfig.getMaxEventsPerTransaction();
	}

	/**
	 * @return {@code true} to compute tenant statistics, {@code false} otherwise
	 */
	public boolean isComputeTenantStats() {
		return crawlerConfig.isComputeTenantStats();
	}
	
	/**
	 * @return the list of disabled selectables
	 */
	public List<String> getDisabledSelectables() {
		return crawlerConfig.getDisabledSelectables();
	}

	/**
	 * @return the selectable sets
	 */
	public SelectableSets getSelectableSets() {
		return selectableSets;
	}

	/**
	 * @return the nbCrawlEndPointThreads
	 */
	public int getNbCrawlEndPointThreads() {
		return crawlerConfig.getNbCrawlEndPointThreads();
	}

	@Override
	public String toString() {
		// Produces a multi-line text with one tab-indented entry per setting. Selectable sets are
		// not printed, and a null disabled list prints as 'null'.
		final StringBuilder sb = new StringBuilder();
		sb.append("Crawler configuration:").append(System.lineSeparator());
		sb.append("\tnbParallelCrawlJobs='").append(getNbParallelCrawlJobs()).append("'").append(System.lineSeparator());
		sb.append("\tmaxQueuedCrawlJobs='").append(getMaxQueuedCrawlJobs()).append("'").append(System.lineSeparator());
		sb.append("\tnbDataLoaderThreads='").append(getNbDataLoaderThreads()).append("'").append(System.lineSeparator());
		sb.append("\tnbCrawlEndPointThreads='").append(getNbCrawlEndPointThreads()).append("'").append(System.lineSeparator());
		sb.append("\tmaxCompletedCrawlJobStatuses='").append(getMaxCompletedCrawlJobStatuses()).append("'").
			append(System.lineSeparator());
		sb.append("\tincrementalCrawlIntervalInMilli='").append(getIncrementalCrawlIntervalInMilli()).append("'").
			append(System.lineSeparator());
		sb.append("\tminEventsPerBatchedTransactions='").append(getMinEventsPerBatchedTransactions()).append("'").
			append(System.lineSeparator());
		sb.append("\tmaxEventsPerTransaction='").append(getMaxEventsPerTransaction()).append("'").
			append(System.lineSeparator());
		sb.append("\tcomputeTenantStats='").append(isComputeTenantStats()).append("'").append(System.lineSeparator());
		sb.append("\tenableOwnershipVectorsUpdaterService='").append(isEnableOwnershipVectorsUpdaterService()).append("'"). append(System.lineSeparator());
		sb.append("\tdisabledSelectables='").append(getDisabledSelectables()).append("'");
		return sb.toString();
	}
}
