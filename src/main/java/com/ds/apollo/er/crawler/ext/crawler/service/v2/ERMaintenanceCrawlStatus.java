/*
 * Status record for a maintenance crawl that declares no fields of its own: it reuses the tenant,
 * counters, timings and execution error inherited from CrawlStatus and differs only by its type
 * name and the prefix of its text form.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class ERMaintenanceCrawlStatus extends CrawlStatus {

    /**
     * Overwrites the inherited type field with this class's name, the only state the constructor
     * sets.
     */
    public ERMaintenanceCrawlStatus() {
        this.type = "ERMaintenanceCrawlStatus";
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ERMaintenanceCrawlStatus{");
        builder.append("tenant=");
        builder.append(this.tenant);
        builder.append(", nbLoadedRecords=");
        builder.append(this.nbLoadedRecords);
        builder.append(", nbLoadedDependentRecords=");
        builder.append(this.nbLoadedDependentRecords);
        builder.append(", nbLoadFailures=");
        builder.append(this.nbLoadFailures);
        builder.append(", crawlCreationTimeInEpochMilli=");
        builder.append(this.crawlCreationTimeInEpochMilli);
        builder.append(", crawlStartTimeInEpochMilli=");
        builder.append(this.crawlStartTimeInEpochMilli);
        builder.append(", crawlEndTimeInEpochMilli=");
        builder.append(this.crawlEndTimeInEpochMilli);
        builder.append(", executionError=");
        builder.append(this.executionError);
        builder.append("}");
        return builder.toString();
    }
}
