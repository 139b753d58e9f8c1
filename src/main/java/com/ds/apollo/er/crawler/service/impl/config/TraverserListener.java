/*
 * Adds hooks for each configuration type to the base listener, which supplies the root and list
 * events; every hook defaults to doing nothing, so implementers override only what they need.
 */
package com.ds.apollo.er.crawler.service.impl.config;

public interface TraverserListener extends com.ds.apollo.er.crawler.ext.eco.TraverserListener {


    default void enterCrawlerConfiguration(CrawlerConfiguration object) {
    }

    default void exitCrawlerConfiguration(CrawlerConfiguration object) {
    }

    default void enterLoggerConfiguration(LoggerConfiguration object) {
    }

    default void exitLoggerConfiguration(LoggerConfiguration object) {
    }

    default void enterLoggingConfiguration(LoggingConfiguration object) {
    }

    default void exitLoggingConfiguration(LoggingConfiguration object) {
    }
}
