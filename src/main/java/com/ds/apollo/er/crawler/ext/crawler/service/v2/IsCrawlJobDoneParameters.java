/*
 * Parameters identifying the crawl job whose completion is queried.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class IsCrawlJobDoneParameters {

    /**
     * Null until set; Validator requires it through its notEmpty check under the path crawlJobId.
     */
    String crawlJobId;

    public IsCrawlJobDoneParameters() {
    }

    public String getCrawlJobId() {
        return crawlJobId;
    }

    public void setCrawlJobId(String crawlJobId) {
        this.crawlJobId = crawlJobId;
    }

    public IsCrawlJobDoneParameters withCrawlJobId(String crawlJobId) {
        this.crawlJobId = crawlJobId;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IsCrawlJobDoneParameters{");
        builder.append("crawlJobId=");
        builder.append(this.crawlJobId);
        builder.append("}");
        return builder.toString();
    }
}
