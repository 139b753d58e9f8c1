package com.ds.apollo.er.crawler.ext.crawler.service.v2;

/**
 * Base of the crawl strategies; travels in JSON with its {@code type} name.
 */
public abstract class CrawlStrategy {

    /** Type name written in JSON, set by each concrete class (see util.ObjectMapper). */
    String type;

    protected CrawlStrategy() {
    }

    public String getType() {
        return type;
    }

    /**
     * Calls the {@code visitXxx} method matching this strategy kind.
     *
     * @param visitor the visitor
     * @return what the visitor returns
     */
    public abstract <R> R accept(Visitor<R> visitor);

    /** Visitor of the crawl strategy kinds. */
    public interface Visitor<R> {

        R visitIncrementalCrawlStrategy(IncrementalCrawlStrategy item);

        R visitInitialCrawlStrategy(InitialCrawlStrategy item);

        R visitMaintenanceCrawlStrategy(MaintenanceCrawlStrategy item);

        R visitERInitialCrawlStrategy(ERInitialCrawlStrategy item);

        R visitERMaintenanceCrawlStrategy(ERMaintenanceCrawlStrategy item);
    }
}
