package com.ds.apollo.er.crawler.logging;

import com.ds.apollo.er.crawler.ERCrawlerConstants;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * List {@link Logger}s helper.
 */
public class LoggingHelper {
	private LoggingHelper() {
		//helper
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(LoggingHelper.class);
	/**
	 * Looked up by name so logback is never needed at compile time; when it is absent every method
	 * here only logs and returns.
	 */
	private static final String LOGBACK_CONTEXT = "ch.qos.logback.classic.LoggerContext";

	/**
	 * Change default/root logger level.
	 *
	 * @param logLevel the level for root logger
	 */
	public static void configureRootLogLevel(Level logLevel) {
		// "ROOT" is the root logger name handed to logback.
		if (isUsingLogbackBackend()) {
			LogbackHelper.configureLoggerLevel("ROOT", logLevel);
		} else {
			LOGGER.info(
					"Skip root log level configuration, backend not supported [loggerFactoryClassStr='{}']",
					LoggerFactory.getILoggerFactory().getClass().getName());
		}
	}

	/**
	 * Change loggers level.
	 * <p>
	 * Only work with logback backend for now.
	 *
	 * @param levelPerLogger loggers level
	 * @see #isUsingLogbackBackend()
	 */
	public static void configureLoggersLevel(Map<String, Level> levelPerLogger) {
		Objects.requireNonNull(levelPerLogger, "levelPerLogger");

		if (isUsingLogbackBackend()) {
			LOGGER.debug("Configure logback loggers level...");
			LogbackHelper.configureLoggersLevel(levelPerLogger, true);
		} else {
			LOGGER.info(
					"Skip loggers level configuration, backend not supported [loggerFactoryClassStr='{}']",
					LoggerFactory.getILoggerFactory().getClass().getName());
		}
	}

	/**
	 * Configure loggers.
	 * <p>
	 * Only work with logback backend for now.
	 *
	 * @param logDirPath     the log directory path (where should be created rolling file(s))
	 * @param levelPerLogger loggers level
	 * @param appenders      appenders to add as child of loggers
	 * @param cloudEnvironment true if deployed on cloud
	 */
	public static void configureLoggers(
		Path logDirPath,
		Map<String, Level> levelPerLogger,
		EnumSet<ERCrawlerConstants.Logging.Appender> appenders,
		boolean cloudEnvironment) {
		Objects.requireNonNull(logDirPath, "logDirPath");
		Objects.requireNonNull(levelPerLogger, "levelPerLogger");
		Objects.requireNonNull(appenders, "appenders");

		if (isUsingLogbackBackend()) {
			LOGGER.debug("Configure logback loggers...");
			// Levels are applied first; the same map keys are then passed to configureAppenders as
			// the logger names that take the appenders.
			LogbackHelper.configureLoggersLevel(levelPerLogger, true);

			String logFileName;
			String rollingFilePattern;
			// Cloud and non-cloud use different file names. The pattern rolls daily with an index
			// %i within a day and gzips rolled files, e.g. "log_<day>_0.log.gz".
			if (cloudEnvironment) {
				logFileName = "log.log";
				rollingFilePattern = "log_%d{yyyy-MM-dd}_%i.log.gz";
			} else {
				logFileName = "er-crawler-service.log";
				rollingFilePattern = "er-crawler-service_%d{yyyy-MM-dd}_%i.log.gz";
			}

			// Maps each requested Appender to its AppenderType and name; an empty set gives an
			// empty map.
			Map<AppenderType, String> appenderTypes = new HashMap<>();
			for (ERCrawlerConstants.Logging.Appender appender : appenders) {
				// There is no default branch, so an Appender constant without a case is skipped.
				switch (appender) {
					case CONSOLE -> appenderTypes.put(AppenderType.CONSOLE, appender.getName());

					case ROLLING_FILE -> appenderTypes.put(AppenderType.ROLLING_FILE, appender.getName());
				}
			}

			// Each %replace drops an empty "[]" when the jobId or tenant MDC key is unset. With
			// jobId "j1" and no tenant this gives "[date][INFO ][main][Foo][j1] msg".
			LogbackHelper.configureAppenders(
				appenderTypes, logDirPath, levelPerLogger.keySet(),
				"[%date][%-5level][%thread][%logger{1}]%replace([%X{jobId}]){'\\[\\]', ''}%replace([%X{tenant}]){'\\[\\]', ''} %msg%n",
				logFileName, rollingFilePattern);
			LogbackHelper.printStatus();
		} else {
			LOGGER.info(
					"Skip loggers configuration, backend not supported [loggerFactoryClassStr='{}']",
					LoggerFactory.getILoggerFactory().getClass().getName());
		}
	}

	/**
	 * indicate if current logger backend is logback.
	 *
	 * @return {@code true} if logback, otherwise {@code false}
	 */
	private static final boolean isUsingLogbackBackend() {
		final Class<?> loggerContextClass;
		try {
			loggerContextClass = Class.forName(LOGBACK_CONTEXT);
		} catch (ClassNotFoundException exc) {
			//logback not used
			return false;
		}

		// Having the class on the classpath is not enough: the bound SLF4J factory must itself be
		// a logback LoggerContext.
		return loggerContextClass.isInstance(LoggerFactory.getILoggerFactory());
	}
}
