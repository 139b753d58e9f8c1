package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;

/**
 * Configuration manager interface.
 * <p>
 * Note: implementations MUST be thread-safe.
 */
@ThreadSafe
public interface IConfigurationManager {

	/**
	 * @return the crawler configuration
	 * Note: calls {@code getCrawlerConfiguration(false)}
	 */
	default CrawlerConfiguration getCrawlerConfiguration() {
		// May return a cached value. Call getCrawlerConfiguration(true) to see a change made
		// directly in the backend.
		return this.getCrawlerConfiguration(false);
	}

	/**
	 * @param force set {@code true} to force the reading of the configuration from the backend (e.g. file, database),
	 * {@code false} to return the cached configuration
	 * @return the crawler configuration
	 */
	CrawlerConfiguration getCrawlerConfiguration(final boolean force);

	/**
	 * Sets the crawler configuration.
	 *
	 * @param newConfig the configuration to update
	 */
	void setCrawlerConfiguration(final CrawlerConfiguration newConfig);

	/**
	 * @param force set {@code true} to force the reading of the configuration from the backend (e.g. file, database),
	 * {@code false} to return the cached configuration
	 * @return the logging configuration
	 */
	LoggingConfiguration getLoggingConfiguration(final boolean force);

	/**
	 * @return the logging configuration
	 */
	default LoggingConfiguration getLoggingConfiguration() {
		// Same caching rule as getCrawlerConfiguration(): a backend change is only seen with force
		// set to true.
		return getLoggingConfiguration(false);
	}

	/**
	 * Sets the logging configuration.
	 *
	 * @param newConfig the configuration to update
	 */
	void setLoggingConfiguration(final LoggingConfiguration newConfig);
}
