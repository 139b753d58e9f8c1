/*
 * Reports a crawl job id that is not recognised and keeps the id for callers.
 */
package com.ds.apollo.er.crawler;

import java.util.Objects;

public class UnknownCrawlJobException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private final String crawlJobId;

    public UnknownCrawlJobException(final String crawlJobId) {
        super("Unknown crawl job '" + crawlJobId + "'");
        // The message is built first, so a null id ends in NullPointerException after
        // concatenation.
        this.crawlJobId = Objects.requireNonNull(crawlJobId, "crawlJobId");
    }

    public String getCrawlJobId() {
        return crawlJobId;
    }
}
