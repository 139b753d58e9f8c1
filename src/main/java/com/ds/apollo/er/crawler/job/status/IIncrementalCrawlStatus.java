package com.ds.apollo.er.crawler.job.status;

/**
 * Incremental status of a crawl job for a particular tenant, that can be used or encapsulates useful information in an UI.
 *
 */
public interface IIncrementalCrawlStatus extends ICrawlStatus {

    /**
     * Nb of events being processed at current transaction.
     */
    int getNbEventsBeingProcessedTransaction();

    /**
     * Nb of processed transactions.
     */
    int getNbProcessedTransactions();

    /**
     * Nb of transactions that will be processed during the full incremental load.
     */
    int getNbTransactions();

}
