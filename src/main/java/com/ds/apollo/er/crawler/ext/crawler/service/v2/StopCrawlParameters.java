/*
 * Parameters naming the crawl job to stop.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class StopCrawlParameters {

    /**
     * Starts null; Validator applies notEmpty under crawlJobId, so the job identifier must be
     * filled in before a stop request passes.
     */
    String crawlJobId;

    public StopCrawlParameters() {
    }

    public String getCrawlJobId() {
        return crawlJobId;
    }

    public void setCrawlJobId(String crawlJobId) {
        this.crawlJobId = crawlJobId;
    }

    public StopCrawlParameters withCrawlJobId(String crawlJobId) {
        this.crawlJobId = crawlJobId;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("StopCrawlParameters{");
        builder.append("crawlJobId=");
        builder.append(this.crawlJobId);
        builder.append("}");
        return builder.toString();
    }
}
