/*
 * Extends the shared per-tenant crawl status with partition progress: a partition count, a count
 * of processed partitions and, for the partition being processed, its record total, processed
 * records, loaded records and load failures. Its constructor fixes the JSON type name. Setters and
 * with-methods store each counter as given, and the with-methods return ERInitialCrawlStatus so
 * they chain ahead of the base-class ones. toString prints the inherited fields, then the six
 * partition counters.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class ERInitialCrawlStatus extends CrawlStatus {

    /**
     * Total partitions. A caller that derives progress from nbProcessedPartitions must handle null
     * and zero here, and Integer arithmetic gives 3 / 4 = 0 for 3 processed of 4, so a fraction
     * needs floating point: 3.0 / 4 = 0.75.
     */
    Integer nbPartitions;

    Integer nbProcessedPartitions;

    /**
     * Counts for the partition in progress, kept apart from the inherited crawl-wide totals;
     * nothing here adds them into nbLoadedRecords or nbLoadFailures.
     */
    Integer nbProcessedRecordsBeingProcessedPartition;

    /**
     * Record total of the current partition; no check keeps the processed, loaded or failure
     * counts at or below it.
     */
    Integer nbRecordsBeingProcessedPartition;

    Integer nbLoadedRecordsBeingProcessedPartition;

    /**
     * Uses singular Failure, unlike the inherited nbLoadFailures, and the getter, setter,
     * with-method and printed key all use this same spelling.
     */
    Integer nbLoadFailureBeingProcessedPartition;

    public ERInitialCrawlStatus() {
        // Follows the same fixed-literal pattern as the other concrete status: the name is set
        // once here and has no setter.
        this.type = "ERInitialCrawlStatus";
    }

    public Integer getNbPartitions() {
        return nbPartitions;
    }

    public void setNbPartitions(Integer nbPartitions) {
        this.nbPartitions = nbPartitions;
    }

    public Integer getNbProcessedPartitions() {
        return nbProcessedPartitions;
    }

    public void setNbProcessedPartitions(Integer nbProcessedPartitions) {
        this.nbProcessedPartitions = nbProcessedPartitions;
    }

    public Integer getNbProcessedRecordsBeingProcessedPartition() {
        return nbProcessedRecordsBeingProcessedPartition;
    }

    public void setNbProcessedRecordsBeingProcessedPartition(Integer nbProcessedRecordsBeingProcessedPartition) {
        this.nbProcessedRecordsBeingProcessedPartition = nbProcessedRecordsBeingProcessedPartition;
    }

    public Integer getNbRecordsBeingProcessedPartition() {
        return nbRecordsBeingProcessedPartition;
    }

    public void setNbRecordsBeingProcessedPartition(Integer nbRecordsBeingProcessedPartition) {
        this.nbRecordsBeingProcessedPartition = nbRecordsBeingProcessedPartition;
    }

    public Integer getNbLoadedRecordsBeingProcessedPartition() {
        return nbLoadedRecordsBeingProcessedPartition;
    }

    public void setNbLoadedRecordsBeingProcessedPartition(Integer nbLoadedRecordsBeingProcessedPartition) {
        this.nbLoadedRecordsBeingProcessedPartition = nbLoadedRecordsBeingProcessedPartition;
    }

    public Integer getNbLoadFailureBeingProcessedPartition() {
        return nbLoadFailureBeingProcessedPartition;
    }

    public void setNbLoadFailureBeingProcessedPartition(Integer nbLoadFailureBeingProcessedPartition) {
        this.nbLoadFailureBeingProcessedPartition = nbLoadFailureBeingProcessedPartition;
    }

    /**
     * Returns ERInitialCrawlStatus, so new
     * ERInitialCrawlStatus().withNbPartitions(4).withNbProcessedPartitions(1).withTenant(t)
     * chains, as long as the base with-methods come last.
     */
    public ERInitialCrawlStatus withNbPartitions(Integer nbPartitions) {
        this.nbPartitions = nbPartitions;
        return this;
    }

    public ERInitialCrawlStatus withNbProcessedPartitions(Integer nbProcessedPartitions) {
        this.nbProcessedPartitions = nbProcessedPartitions;
        return this;
    }

    public ERInitialCrawlStatus withNbProcessedRecordsBeingProcessedPartition(Integer nbProcessedRecordsBeingProcessedPartition) {
        this.nbProcessedRecordsBeingProcessedPartition = nbProcessedRecordsBeingProcessedPartition;
        return this;
    }

    public ERInitialCrawlStatus withNbRecordsBeingProcessedPartition(Integer nbRecordsBeingProcessedPartition) {
        this.nbRecordsBeingProcessedPartition = nbRecordsBeingProcessedPartition;
        return this;
    }

    public ERInitialCrawlStatus withNbLoadedRecordsBeingProcessedPartition(Integer nbLoadedRecordsBeingProcessedPartition) {
        this.nbLoadedRecordsBeingProcessedPartition = nbLoadedRecordsBeingProcessedPartition;
        return this;
    }

    public ERInitialCrawlStatus withNbLoadFailureBeingProcessedPartition(Integer nbLoadFailureBeingProcessedPartition) {
        this.nbLoadFailureBeingProcessedPartition = nbLoadFailureBeingProcessedPartition;
        return this;
    }

    @Override
    public String toString() {
        // Output leaves out type and shows each unset counter as null, so a fresh instance prints
        // ERInitialCrawlStatus{tenant=null, nbLoadedRecords=null, and so on through
        // nbLoadFailureBeingProcessedPartition=null}.
        StringBuilder builder = new StringBuilder();
        builder.append("ERInitialCrawlStatus{");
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
        builder.append(", nbPartitions=");
        builder.append(this.nbPartitions);
        builder.append(", nbProcessedPartitions=");
        builder.append(this.nbProcessedPartitions);
        builder.append(", nbProcessedRecordsBeingProcessedPartition=");
        builder.append(this.nbProcessedRecordsBeingProcessedPartition);
        builder.append(", nbRecordsBeingProcessedPartition=");
        builder.append(this.nbRecordsBeingProcessedPartition);
        builder.append(", nbLoadedRecordsBeingProcessedPartition=");
        builder.append(this.nbLoadedRecordsBeingProcessedPartition);
        builder.append(", nbLoadFailureBeingProcessedPartition=");
        builder.append(this.nbLoadFailureBeingProcessedPartition);
        builder.append("}");
        return builder.toString();
    }
}
