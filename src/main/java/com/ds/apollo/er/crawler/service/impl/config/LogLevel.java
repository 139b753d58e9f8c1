/*
 * Five log levels; declaration order, and so ordinal(), isn't severity order.
 */
package com.ds.apollo.er.crawler.service.impl.config;

public enum LogLevel {
    WARN, INFO, DEBUG, TRACE, ERROR;

}
