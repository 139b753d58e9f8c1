/*
 * Parameters that start a crawl for an activity with a chosen CrawlStrategy subtype; both fields
 * are set in place.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class StartCrawlParameters implements ActivityAware {

    /**
     * No default; Validator's notEmpty check needs it to be set.
     */
    String activity;

    /**
     * Any CrawlStrategy subclass. Validator requires it to be non-null, then visits it so that the
     * checks match its concrete type, reported under crawlStrategy.; for example,
     * crawlStrategy.reset for an InitialCrawlStrategy.
     */
    CrawlStrategy crawlStrategy;

    public StartCrawlParameters() {
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public CrawlStrategy getCrawlStrategy() {
        return crawlStrategy;
    }

    public void setCrawlStrategy(CrawlStrategy crawlStrategy) {
        this.crawlStrategy = crawlStrategy;
    }

    public StartCrawlParameters withActivity(String activity) {
        this.activity = activity;
        return this;
    }

    public StartCrawlParameters withCrawlStrategy(CrawlStrategy crawlStrategy) {
        this.crawlStrategy = crawlStrategy;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("StartCrawlParameters{");
        builder.append("activity=");
        builder.append(this.activity);
        builder.append(", crawlStrategy=");
        builder.append(this.crawlStrategy);
        builder.append("}");
        return builder.toString();
    }
}
