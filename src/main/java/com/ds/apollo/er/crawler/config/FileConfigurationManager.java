package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;
import com.ds.apollo.er.crawler.util.FilePageObjectAdministrator;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File configuration manager.
 * This configuration manager will use JSON files to store the configurations.
 */
@ThreadSafe
public class FileConfigurationManager extends AbstractConfigurationManager {

	/**
	 * A logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FileConfigurationManager.class);

	/**
	 * Constructor
	 * 
	 * @param configurationFolder the path to the configuration folder (where configurations are written)
	 * @param tenant tenant (repository) unique identifier.
	 * @param defaultCrawlerConfig the default crawler configuration (used if the configuration does not exists
	 * in the configuration folder)
	 * @param defaultLoggingConfig the default logging configuration (used if the configuration does not exists
	 * in the configuration folder); if {@code null}, no logging configuration file is managed
	 */
	public FileConfigurationManager(
			final Path configurationFolder,
			final String tenant,
			final CrawlerConfiguration defaultCrawlerConfig,
			final LoggingConfiguration defaultLoggingConfig) {
		// The logging administrator exists only when a default logging configuration is given.
		// Passing null to the superclass means no logging file is read or written. The argument
		// order must match the superclass: package, crawler, logging.
		super(new FilePageObjectAdministrator<>(LOGGER, configurationFolder, tenant,
			ConfigPage.PKG_CONFIG, PkgConfiguration.class),
			new FilePageObjectAdministrator<>(LOGGER, configurationFolder, tenant,
			ConfigPage.CRAWLER_CONFIG, CrawlerConfiguration.class),
			defaultLoggingConfig != null ? new FilePageObjectAdministrator<>(LOGGER, configurationFolder, tenant,
			ConfigPage.LOGGING_CONFIG, LoggingConfiguration.class) : null,
			defaultCrawlerConfig, defaultLoggingConfig);
	}
}
