/*
 * Field-less parameter object; Validator checks nothing on it, and toString yields
 * GetCrawlJobsStatusesParameters{}.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class GetCrawlJobsStatusesParameters {

    public GetCrawlJobsStatusesParameters() {
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GetCrawlJobsStatusesParameters{");
        builder.append("}");
        return builder.toString();
    }
}
