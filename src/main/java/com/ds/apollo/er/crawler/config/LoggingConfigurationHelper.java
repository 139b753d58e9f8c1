package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.service.impl.config.LogLevel;
import com.ds.apollo.er.crawler.service.impl.config.LoggerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Helper class that allows to convert different logging configurations from one to another.
 */
public class LoggingConfigurationHelper {

	/**
	 * Creates a map object that associates each logger with its configured level.
	 *
	 * @param loggingConfiguration the logging configuration
	 * @return the map which associates for each logger its configured level
	 */
	public static final Map<String, org.slf4j.event.Level> createLevelPerLoggerMap(
			final LoggingConfiguration loggingConfiguration) {
		// Fails fast with the parameter name rather than at the loop below.
		Objects.requireNonNull(loggingConfiguration, "loggingConfiguration");
		
		final Map<String, org.slf4j.event.Level> levelPerLogger = new HashMap<>();

		// If a logger name appears twice, the later entry's level replaces the earlier one.
		for (final LoggerConfiguration loggerConfig : loggingConfiguration.getLoggers()) {
			final org.slf4j.event.Level level = transformLogLevelToLevel(loggerConfig.getLevel());
			levelPerLogger.put(loggerConfig.getName(), level);
		}
		return levelPerLogger;
	}

	/**
	 * @param logLevel the logLevel object defined in the {@link LoggingConfiguration}
	 * @return the corresponding {@link org.slf4j.event.Level} object
	 */
	public static final org.slf4j.event.Level transformLogLevelToLevel(final LogLevel logLevel) {
		final org.slf4j.event.Level level;
		// Switching on a null logLevel throws NullPointerException rather than reaching the INFO
		// fallback.
		switch (logLevel) {
			case DEBUG:
				level = org.slf4j.event.Level.DEBUG;
				break;
			case ERROR:
				level = org.slf4j.event.Level.ERROR;
				break;
			case INFO:
				level = org.slf4j.event.Level.INFO;
				break;
			case TRACE:
				level = org.slf4j.event.Level.TRACE;
				break;
			case WARN:
				level = org.slf4j.event.Level.WARN;
				break;
			// Any LogLevel constant not listed above maps to INFO.
			default:
				level = org.slf4j.event.Level.INFO;
				break;
		}
		return level;
	}

	/**
	 * Private constructor.
	 */
	private LoggingConfigurationHelper() {
	}
}
