/*
 * Wraps the one end point that a crawl sends its data to, which may be any subclass of the end
 * point base; copying, equality and hashing each delegate to that end point.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

import java.util.Objects;

/**
 * Crawl configuration of a tenant activity: where the crawled data goes.
 */
public class CrawlConfiguration {

    CrawlEndPointConfiguration crawlEndPointConfiguration;

    public CrawlConfiguration() {
    }

    /**
     * Copies through the end point's own copy method, so the concrete subclass and its deep-copied
     * property lists are kept; a null end point stays null.
     */
    public CrawlConfiguration(final CrawlConfiguration that) {
        this.crawlEndPointConfiguration = (that.getCrawlEndPointConfiguration() != null) ? that.getCrawlEndPointConfiguration().copy() : null;
    }

    public CrawlEndPointConfiguration getCrawlEndPointConfiguration() {
        return crawlEndPointConfiguration;
    }

    public void setCrawlEndPointConfiguration(CrawlEndPointConfiguration crawlEndPointConfiguration) {
        this.crawlEndPointConfiguration = crawlEndPointConfiguration;
    }

    public CrawlConfiguration copy() {
        return new CrawlConfiguration(this);
    }

    /**
     * Edits and returns this instance, unlike copy, which gives a new one.
     */
    public CrawlConfiguration withCrawlEndPointConfiguration(CrawlEndPointConfiguration crawlEndPointConfiguration) {
        this.crawlEndPointConfiguration = crawlEndPointConfiguration;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( this.crawlEndPointConfiguration );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof CrawlConfiguration) ) {
            return false;
        }

        final CrawlConfiguration that = (CrawlConfiguration) testObject;
        // Two configurations are equal when their end points are, so the comparison follows the
        // subclass's equals; two null end points compare equal.
        return Objects.equals( this.crawlEndPointConfiguration, that.crawlEndPointConfiguration);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CrawlConfiguration{");
        builder.append("crawlEndPointConfiguration=");
        builder.append(this.crawlEndPointConfiguration);
        builder.append("}");
        return builder.toString();
    }
}
