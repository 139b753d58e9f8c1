/*
 * Holds the options of a maintenance crawl over entity records: optional filters, an optional end
 * point configuration and a flag for clearing the event monitor. Setters and with-methods change
 * the same instance, and the with-methods return it for chaining. accept routes the object to the
 * visitor method made for this class, which Validator.Checker uses to check the three fields.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlEndPointConfiguration;

/**
 * Maintenance crawl; with a {@code crawlEndPointConfiguration}, the crawl uses end points built from it.
 */
public class ERMaintenanceCrawlStrategy extends CrawlStrategy {

    /**
     * Optional; when null, the validator skips every filter check.
     */
    ERCrawlFilters filters;

    /**
     * Optional; when set, Validator checks it with the same end point rules used for a registered
     * crawl configuration, under the path crawlStrategy.crawlEndPointConfiguration.
     */
    CrawlEndPointConfiguration crawlEndPointConfiguration;

    /**
     * Defaults to false, so the validator reports NOT_NULL only when null was set explicitly.
     */
    Boolean clearEventMonitor = false;

    public ERMaintenanceCrawlStrategy() {
        this.type = "ERMaintenanceCrawlStrategy";
    }

    public ERCrawlFilters getFilters() {
        return filters;
    }

    public void setFilters(ERCrawlFilters filters) {
        this.filters = filters;
    }

    public CrawlEndPointConfiguration getCrawlEndPointConfiguration() {
        return crawlEndPointConfiguration;
    }

    public void setCrawlEndPointConfiguration(CrawlEndPointConfiguration crawlEndPointConfiguration) {
        this.crawlEndPointConfiguration = crawlEndPointConfiguration;
    }

    public Boolean isClearEventMonitor() {
        return clearEventMonitor;
    }

    public void setClearEventMonitor(Boolean clearEventMonitor) {
        this.clearEventMonitor = clearEventMonitor;
    }

    public ERMaintenanceCrawlStrategy withFilters(ERCrawlFilters filters) {
        this.filters = filters;
        return this;
    }

    public ERMaintenanceCrawlStrategy withCrawlEndPointConfiguration(CrawlEndPointConfiguration crawlEndPointConfiguration) {
        this.crawlEndPointConfiguration = crawlEndPointConfiguration;
        return this;
    }

    public ERMaintenanceCrawlStrategy withClearEventMonitor(Boolean clearEventMonitor) {
        this.clearEventMonitor = clearEventMonitor;
        return this;
    }

    @Override
    public <R> R accept(Visitor<R> visitor) {
        return visitor.visitERMaintenanceCrawlStrategy(this);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ERMaintenanceCrawlStrategy{");
        builder.append("filters=");
        builder.append(this.filters);
        builder.append(", crawlEndPointConfiguration=");
        builder.append(this.crawlEndPointConfiguration);
        builder.append(", clearEventMonitor=");
        builder.append(this.clearEventMonitor);
        builder.append("}");
        return builder.toString();
    }
}
