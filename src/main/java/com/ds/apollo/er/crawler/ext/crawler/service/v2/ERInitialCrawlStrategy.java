/*
 * Carries the options of an initial crawl that can be narrowed by entity filters: a reset flag and
 * optional ERCrawlFilters, both read by the visitor that accept hands this object to.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class ERInitialCrawlStrategy extends CrawlStrategy {

    /**
     * Starts false, so a new instance passes Validator's null check on reset; only an explicitly
     * set null fails it.
     */
    Boolean reset = false;

    ERCrawlFilters filters;

    public ERInitialCrawlStrategy() {
        this.type = "ERInitialCrawlStrategy";
    }

    public Boolean isReset() {
        return reset;
    }

    public void setReset(Boolean reset) {
        this.reset = reset;
    }

    public ERCrawlFilters getFilters() {
        return filters;
    }

    public void setFilters(ERCrawlFilters filters) {
        this.filters = filters;
    }

    public ERInitialCrawlStrategy withReset(Boolean reset) {
        this.reset = reset;
        return this;
    }

    public ERInitialCrawlStrategy withFilters(ERCrawlFilters filters) {
        this.filters = filters;
        return this;
    }

    /**
     * Double dispatch: calls the visitor method for this exact class, which is where
     * Validator.Checker checks reset and the filters.
     */
    @Override
    public <R> R accept(Visitor<R> visitor) {
        return visitor.visitERInitialCrawlStrategy(this);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ERInitialCrawlStrategy{");
        builder.append("reset=");
        builder.append(this.reset);
        builder.append(", filters=");
        builder.append(this.filters);
        builder.append("}");
        return builder.toString();
    }
}
