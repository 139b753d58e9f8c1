/*
 * Maintenance crawl strategy carrying optional generic CrawlFilters, as opposed to the
 * ERCrawlFilters of ERMaintenanceCrawlStrategy.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class MaintenanceCrawlStrategy extends CrawlStrategy {

    /**
     * May stay null; the visitor in Validator performs no checks on this strategy at all.
     */
    CrawlFilters filters;

    public MaintenanceCrawlStrategy() {
        this.type = "MaintenanceCrawlStrategy";
    }

    public CrawlFilters getFilters() {
        return filters;
    }

    public void setFilters(CrawlFilters filters) {
        this.filters = filters;
    }

    public MaintenanceCrawlStrategy withFilters(CrawlFilters filters) {
        this.filters = filters;
        return this;
    }

    /**
     * Sends the object to visitMaintenanceCrawlStrategy, the one visitor method that receives this
     * type.
     */
    @Override
    public <R> R accept(Visitor<R> visitor) {
        return visitor.visitMaintenanceCrawlStrategy(this);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MaintenanceCrawlStrategy{");
        builder.append("filters=");
        builder.append(this.filters);
        builder.append("}");
        return builder.toString();
    }
}
