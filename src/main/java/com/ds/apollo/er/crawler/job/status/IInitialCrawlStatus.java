package com.ds.apollo.er.crawler.job.status;

/**
 * Initial status of a crawl job for a particular tenant, that can be used or encapsulates useful information in an UI.
 *
 */
public interface IInitialCrawlStatus extends ICrawlStatus {

    /**
     * Nb of dependent records that have been loaded so far for current partition being processed.
     */
    int getNbLoadedDependentRecordsBeingProcessedPartition();

    /**
     * Nb of records that have been loaded so far for current partition being processed.
     */
    int getNbLoadedRecordsBeingProcessedPartition();

    /**
     * Nb of failures that occurred so far for current partition being processed.
     */
    int getNbLoadFailureBeingProcessedPartition();

    /**
     * Nb of partitions that will be processed during the full initial load.
     */
    int getNbPartitions();

    /**
     * Nb of processed partitions.
     */
    int getNbProcessedPartitions();

    /**
     * Nb of records being processed at current partition.
     */
    int getNbProcessedRecordsBeingProcessedPartition();

    /**
     * Nb of records that will be processed during the full initial load.
     */
    int getNbRecordsBeingProcessedPartition();

}
