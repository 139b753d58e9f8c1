package com.ds.apollo.er.crawler;

/**
 * Defines the available crawler activities.
 */
public enum CrawlActivity {

    /**
     * An initial crawl activity
     */
    INITIAL_CRAWL,

    /**
     * An incremental crawl activity
     */
    INCREMENTAL_CRAWL,

    /**
     * A maintenance crawl activity
     */
    MAINTENANCE_CRAWL
}
