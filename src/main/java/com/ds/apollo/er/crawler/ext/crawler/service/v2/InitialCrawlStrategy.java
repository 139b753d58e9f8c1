/*
 * Initial crawl strategy with one reset flag and no filters, unlike ERInitialCrawlStrategy, which
 * adds ERCrawlFilters.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class InitialCrawlStrategy extends CrawlStrategy {

    /**
     * Defaults to false; Validator.Checker reports crawlStrategy.reset as NOT_NULL only when null
     * is set.
     */
    Boolean reset = false;

    public InitialCrawlStrategy() {
        this.type = "InitialCrawlStrategy";
    }

    public Boolean isReset() {
        return reset;
    }

    public void setReset(Boolean reset) {
        this.reset = reset;
    }

    public InitialCrawlStrategy withReset(Boolean reset) {
        this.reset = reset;
        return this;
    }

    /**
     * Dispatches to visitInitialCrawlStrategy, where the reset check runs.
     */
    @Override
    public <R> R accept(Visitor<R> visitor) {
        return visitor.visitInitialCrawlStrategy(this);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("InitialCrawlStrategy{");
        builder.append("reset=");
        builder.append(this.reset);
        builder.append("}");
        return builder.toString();
    }
}
