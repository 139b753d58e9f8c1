/*
 * Makes crawl job identifiers as random UUID strings, with a new value on each call.
 */
package com.ds.apollo.er.crawler;

import java.util.UUID;

public class CrawlJobIdentifierFactory {

    public static final String make() {

        return UUID.randomUUID().toString();
    }

    private CrawlJobIdentifierFactory() {
        // Static class
    }
}
