/*
 * Walks a configuration object depth-first and fires enter and exit events on a listener, wrapping
 * each public walk in one root-element pair. Only LoggingConfiguration has children: for loggers
 * [a, null] the events are root, LoggingConfiguration, list attribute loggers, then element 0 with
 * enter and exit LoggerConfiguration a, then element 1 with nothing inside, then the matching
 * exits in reverse.
 */
package com.ds.apollo.er.crawler.service.impl.config;

public class Traverser {

    public static void traverseCrawlerConfiguration(CrawlerConfiguration object, TraverserListener listener) {
        listener.enterRootElement();

        internalTraverseCrawlerConfiguration(object, listener);

        listener.exitRootElement();
    }

    private static void internalTraverseCrawlerConfiguration(CrawlerConfiguration object, TraverserListener listener) {
        listener.enterCrawlerConfiguration(object);

        listener.exitCrawlerConfiguration(object);
    }

    public static void traverseLoggerConfiguration(LoggerConfiguration object, TraverserListener listener) {
        listener.enterRootElement();

        internalTraverseLoggerConfiguration(object, listener);

        listener.exitRootElement();
    }

    private static void internalTraverseLoggerConfiguration(LoggerConfiguration object, TraverserListener listener) {
        listener.enterLoggerConfiguration(object);

        listener.exitLoggerConfiguration(object);
    }

    public static void traverseLoggingConfiguration(LoggingConfiguration object, TraverserListener listener) {
        listener.enterRootElement();

        internalTraverseLoggingConfiguration(object, listener);

        listener.exitRootElement();
    }

    private static void internalTraverseLoggingConfiguration(LoggingConfiguration object, TraverserListener listener) {
        listener.enterLoggingConfiguration(object);

        internalLoggingConfiguration(object, listener);

        listener.exitLoggingConfiguration(object);
    }

    /**
     * A null list produces no list events at all; a null element still gets its enter and exit
     * element pair but no logger events, so listeners must catch null entries themselves.
     */
    private static void internalLoggingConfiguration(LoggingConfiguration object, TraverserListener listener) {
        if(object.getLoggers() != null) {
            listener.enterListAttribute("loggers");

            for(int idx = 0; idx < object.getLoggers().size(); ++idx) {
                listener.enterListElement(idx);

                if(object.getLoggers().get(idx) != null) {
                    // Calls the internal walk, not the public one, so nested entries don't emit
                    // another root pair.
                    Traverser.internalTraverseLoggerConfiguration(object.getLoggers().get(idx), listener);
                }

                listener.exitListElement();
            }

            listener.exitListAttribute();
        }
    }
}
