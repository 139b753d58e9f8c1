package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

/**
 * Base of the crawl end point configurations; travels in JSON with its {@code type} name.
 */
public abstract class CrawlEndPointConfiguration {

    /** Type name written in JSON, set by each concrete class (see util.ObjectMapper). */
    String type;

    protected CrawlEndPointConfiguration() {
    }

    public String getType() {
        return type;
    }

    public abstract CrawlEndPointConfiguration copy();
}
