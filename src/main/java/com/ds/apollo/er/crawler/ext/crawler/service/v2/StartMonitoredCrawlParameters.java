/*
 * Same fields as StartCrawlParameters plus a maximum monitoring interval, all set in place through
 * setters or chaining with-methods.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class StartMonitoredCrawlParameters implements ActivityAware {

    /**
     * Required by Validator's notEmpty check; there is no default.
     */
    String activity;

    /**
     * Checked by visiting its concrete type, so errors appear at paths such as
     * crawlStrategy.filters.types[0] for an ERInitialCrawlStrategy.
     */
    CrawlStrategy crawlStrategy;

    /**
     * Boxed and null until set. Validator reports NOT_NULL when it is absent and applies the
     * POSITIVE rule only when it is present, so a missing value yields one issue rather than two.
     */
    Long maxMonitorIntervalInMilli;

    public StartMonitoredCrawlParameters() {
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

    public Long getMaxMonitorIntervalInMilli() {
        return maxMonitorIntervalInMilli;
    }

    public void setMaxMonitorIntervalInMilli(Long maxMonitorIntervalInMilli) {
        this.maxMonitorIntervalInMilli = maxMonitorIntervalInMilli;
    }

    public StartMonitoredCrawlParameters withActivity(String activity) {
        this.activity = activity;
        return this;
    }

    public StartMonitoredCrawlParameters withCrawlStrategy(CrawlStrategy crawlStrategy) {
        this.crawlStrategy = crawlStrategy;
        return this;
    }

    public StartMonitoredCrawlParameters withMaxMonitorIntervalInMilli(Long maxMonitorIntervalInMilli) {
        this.maxMonitorIntervalInMilli = maxMonitorIntervalInMilli;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("StartMonitoredCrawlParameters{");
        builder.append("activity=");
        builder.append(this.activity);
        builder.append(", crawlStrategy=");
        builder.append(this.crawlStrategy);
        builder.append(", maxMonitorIntervalInMilli=");
        builder.append(this.maxMonitorIntervalInMilli);
        builder.append("}");
        return builder.toString();
    }
}
