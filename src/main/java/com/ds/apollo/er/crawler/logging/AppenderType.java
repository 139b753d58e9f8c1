package com.ds.apollo.er.crawler.logging;

/**
 * Appender types that {@link LogbackHelper} can attach to loggers.
 */
public enum AppenderType {
	/** Appender writing to the standard output. */
	CONSOLE,

	/** Appender writing to a file rolled by date and size. */
	ROLLING_FILE
}
