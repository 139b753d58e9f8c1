package com.ds.apollo.er.crawler.logging;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter2;

/**
 * Logback configuration helper.
 * <p>
 * Must only be called when logback is the SLF4J backend (see {@link LoggingHelper}).
 */
class LogbackHelper {
	private LogbackHelper() {
		//helper
	}

	/**
	 * Size at which the active file rolls again within the same date period, parsed by
	 * FileSize.valueOf.
	 */
	private static final String MAX_FILE_SIZE = "100MB";

	/**
	 * Names of the loggers whose level was set by {@link #configureLoggersLevel(Map, boolean)}.
	 */
	private static final Set<String> CONFIGURED_LOGGER_NAMES = ConcurrentHashMap.newKeySet();

	/**
	 * Change a logger level.
	 *
	 * @param loggerName the logger name ("ROOT" for the root logger)
	 * @param level      the level, or {@code null} to inherit the parent logger level
	 */
	static void configureLoggerLevel(String loggerName, Level level) {
		Objects.requireNonNull(loggerName, "loggerName");

		// Not recorded in CONFIGURED_LOGGER_NAMES, so a later configureLoggersLevel reset leaves
		// this level in place.
		getLoggerContext().getLogger(loggerName).setLevel(toLogbackLevel(level));
	}

	/**
	 * Change loggers level.
	 *
	 * @param levelPerLogger    loggers level
	 * @param resetOtherLoggers if {@code true}, the loggers configured by a previous call but absent from
	 *                          {@code levelPerLogger} get their level reset (they inherit it again)
	 */
	static void configureLoggersLevel(Map<String, Level> levelPerLogger, boolean resetOtherLoggers) {
		Objects.requireNonNull(levelPerLogger, "levelPerLogger");

		LoggerContext loggerContext = getLoggerContext();

		if (resetOtherLoggers) {
			// Removing from this set while iterating it is allowed, because its iterator is weakly
			// consistent and throws no ConcurrentModificationException.
			for (String loggerName : CONFIGURED_LOGGER_NAMES) {
				if (!levelPerLogger.containsKey(loggerName)) {
					// Logback refuses a null level on the root logger. The root keeps its last
					// level but is still dropped from the set.
					if (!Logger.ROOT_LOGGER_NAME.equalsIgnoreCase(loggerName)) {
						loggerContext.getLogger(loggerName).setLevel(null);
					}
					CONFIGURED_LOGGER_NAMES.remove(loggerName);
				}
			}
		}

		// Runs after the reset, so loggers in the map get their new level even if the reset
		// touched them. A null value makes a logger inherit again, which logback rejects for the
		// root.
		for (Map.Entry<String, Level> entry : levelPerLogger.entrySet()) {
			loggerContext.getLogger(entry.getKey()).setLevel(toLogbackLevel(entry.getValue()));
			CONFIGURED_LOGGER_NAMES.add(entry.getKey());
		}
	}

	/**
	 * Create appenders and add them to loggers. An appender already attached to a logger under the same name is
	 * replaced.
	 *
	 * @param appenderNamePerType    the appenders to create, with their name
	 * @param logDirPath             the directory of the rolling file(s)
	 * @param loggerNames            the loggers to add the appenders to
	 * @param pattern                the layout pattern of every appender
	 * @param logFileName            the name of the active log file (in {@code logDirPath})
	 * @param rollingFileNamePattern the file name pattern of rolled files (in {@code logDirPath}), with {@code %d} and
	 *                               {@code %i}
	 */
	static void configureAppenders(
		Map<AppenderType, String> appenderNamePerType,
		Path logDirPath,
		Set<String> loggerNames,
		String pattern,
		String logFileName,
		String rollingFileNamePattern) {
		Objects.requireNonNull(appenderNamePerType, "appenderNamePerType");
		Objects.requireNonNull(logDirPath, "logDirPath");
		Objects.requireNonNull(loggerNames, "loggerNames");
		Objects.requireNonNull(pattern, "pattern");
		Objects.requireNonNull(logFileName, "logFileName");
		Objects.requireNonNull(rollingFileNamePattern, "rollingFileNamePattern");

		LoggerContext loggerContext = getLoggerContext();

		for (Map.Entry<AppenderType, String> entry : appenderNamePerType.entrySet()) {
			final Appender<ILoggingEvent> appender;
			switch (entry.getKey()) {
				// One appender instance per type is shared by every logger in loggerNames. If a
				// logger and its ancestor both get it, additivity writes each event twice.
				case CONSOLE -> appender = createConsoleAppender(loggerContext, entry.getValue(), pattern);

				case ROLLING_FILE -> appender = createRollingFileAppender(
					loggerContext, entry.getValue(), pattern,
					logDirPath.resolve(logFileName), logDirPath.resolve(rollingFileNamePattern));

				// Reached only if an AppenderType constant is added without a case here.
				default -> throw new UnsupportedOperationException(entry.getKey().name());
			}

			for (String loggerName : loggerNames) {
				Logger logger = loggerContext.getLogger(loggerName);
				// Matching is by appender name. The previous appender is stopped as well as
				// detached, so its stream or file is released.
				Appender<ILoggingEvent> previous = logger.getAppender(appender.getName());
				if (previous != null) {
					logger.detachAppender(previous);
					previous.stop();
				}
				logger.addAppender(appender);
			}
		}
	}

	/**
	 * Print the logback internal status (configuration messages, errors) to the standard output.
	 */
	static void printStatus() {
		new StatusPrinter2().print(getLoggerContext());
	}

	private static LoggerContext getLoggerContext() {
		// Throws ClassCastException when SLF4J is bound to a backend other than logback.
		return (LoggerContext) LoggerFactory.getILoggerFactory();
	}

	private static ch.qos.logback.classic.Level toLogbackLevel(Level level) {
		// A null level stays null, which in logback means inherit the parent level.
		return level == null ? null : ch.qos.logback.classic.Level.convertAnSLF4JLevel(level);
	}

	private static PatternLayoutEncoder createEncoder(LoggerContext loggerContext, String pattern) {
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(loggerContext);
		encoder.setPattern(pattern);
		// The encoder is started before being handed to an appender, since a non-started encoder
		// is reported as an error when the appender starts.
		encoder.start();
		return encoder;
	}

	private static Appender<ILoggingEvent> createConsoleAppender(
		LoggerContext loggerContext, String name, String pattern) {
		ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
		appender.setContext(loggerContext);
		appender.setName(name);
		appender.setEncoder(createEncoder(loggerContext, pattern));
		appender.start();
		return appender;
	}

	private static Appender<ILoggingEvent> createRollingFileAppender(
		LoggerContext loggerContext, String name, String pattern, Path logFilePath, Path rollingFilePattern) {
		RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
		appender.setContext(loggerContext);
		appender.setName(name);
		appender.setFile(logFilePath.toString());
		appender.setEncoder(createEncoder(loggerContext, pattern));

		SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new SizeAndTimeBasedRollingPolicy<>();
		rollingPolicy.setContext(loggerContext);
		// The policy is tied to its appender before it starts, and the appender starts last, after
		// its encoder and policy.
		rollingPolicy.setParent(appender);
		// The pattern needs both %d and %i. For example, "crawler-%d{yyyy-MM-dd}.%i.log" rolls
		// each day and again every 100MB within a day, giving suffixes .0, .1 and so on.
		rollingPolicy.setFileNamePattern(rollingFilePattern.toString());
		rollingPolicy.setMaxFileSize(FileSize.valueOf(MAX_FILE_SIZE));
		rollingPolicy.start();

		appender.setRollingPolicy(rollingPolicy);
		appender.start();
		return appender;
	}
}
