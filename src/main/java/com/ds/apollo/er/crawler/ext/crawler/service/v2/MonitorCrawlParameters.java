/*
 * Parameters naming, by its identifier, the crawl job to monitor.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class MonitorCrawlParameters {

    /**
     * Null until set; Validator applies its notEmpty rule under the path crawlJobId, so a request
     * must fill it in.
     */
    String crawlJobId;

    public MonitorCrawlParameters() {
    }

    public String getCrawlJobId() {
        return crawlJobId;
    }

    public void setCrawlJobId(String crawlJobId) {
        this.crawlJobId = crawlJobId;
    }

    public MonitorCrawlParameters withCrawlJobId(String crawlJobId) {
        this.crawlJobId = crawlJobId;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MonitorCrawlParameters{");
        builder.append("crawlJobId=");
        builder.append(this.crawlJobId);
        builder.append("}");
        return builder.toString();
    }
}
