/*
 * Builds a new default logging configuration with three logger entries: the bus message and
 * crawler loggers at INFO and the Kafka logger at WARN. Each call creates a new configuration and
 * list, so callers may change the result without affecting later defaults.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.service.impl.config.LogLevel;
import com.ds.apollo.er.crawler.service.impl.config.LoggerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Logging configurations helper class.
 */
public class LoggingConfigurations {

	/**
	 * @return the default logging configuration.
	 */
	public static final LoggingConfiguration newDefaultLoggingConfiguration() {
		final LoggingConfiguration config = new LoggingConfiguration();
		
		// LoggingConfigurationHelper.createLevelPerLoggerMap turns these entries into a map keyed
		// by name, so if a name is repeated, only its last level is kept.
		final List<LoggerConfiguration> defaultLoggerConfigs = new ArrayList<>();
		defaultLoggerConfigs.add(new LoggerConfiguration().withName(
			ERCrawlerConstants.Logging.Logger.BUS_MESSAGE.getName()).withLevel(LogLevel.INFO));

		defaultLoggerConfigs.add(new LoggerConfiguration().withName(
			ERCrawlerConstants.Logging.Logger.CRAWLER.getName()).withLevel(LogLevel.INFO));

		defaultLoggerConfigs.add(new LoggerConfiguration().withName(
			ERCrawlerConstants.Logging.Logger.KAFKA.getName()).withLevel(LogLevel.WARN));

		config.withLoggers(defaultLoggerConfigs);
		
		return config;
	}

	/**
	 * Private constructor.
	 */
	private LoggingConfigurations() {
	}
}
