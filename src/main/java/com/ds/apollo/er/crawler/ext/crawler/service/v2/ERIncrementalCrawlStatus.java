/*
 * Extends the shared per-tenant crawl status with three transaction counters: events in the
 * transaction being processed, processed transactions and total transactions. Its constructor
 * fixes the JSON type name. Its with-methods return ERIncrementalCrawlStatus, so they can be
 * chained before the base-class ones. toString prints the inherited fields followed by the three
 * counters.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class ERIncrementalCrawlStatus extends CrawlStatus {

    Integer nbEventsBeingProcessedTransaction;

    /**
     * Stored independently of nbTransactions; nothing here keeps the processed count at or below
     * the total, so 7 processed of 5 is accepted as given.
     */
    Integer nbProcessedTransactions;

    Integer nbTransactions;

    public ERIncrementalCrawlStatus() {
        // The literal is fixed, so renaming the class leaves the type value unchanged; the base
        // constructor leaves it null, and no setter can change it later.
        this.type = "ERIncrementalCrawlStatus";
    }

    public Integer getNbEventsBeingProcessedTransaction() {
        return nbEventsBeingProcessedTransaction;
    }

    public void setNbEventsBeingProcessedTransaction(Integer nbEventsBeingProcessedTransaction) {
        this.nbEventsBeingProcessedTransaction = nbEventsBeingProcessedTransaction;
    }

    public Integer getNbProcessedTransactions() {
        return nbProcessedTransactions;
    }

    public void setNbProcessedTransactions(Integer nbProcessedTransactions) {
        this.nbProcessedTransactions = nbProcessedTransactions;
    }

    public Integer getNbTransactions() {
        return nbTransactions;
    }

    public void setNbTransactions(Integer nbTransactions) {
        this.nbTransactions = nbTransactions;
    }

    /**
     * Returns the subclass type, so a chain such as
     * withNbTransactions(5).withNbProcessedTransactions(2).withTenant(t) compiles, but no subclass
     * with-method can follow a base one.
     */
    public ERIncrementalCrawlStatus withNbEventsBeingProcessedTransaction(Integer nbEventsBeingProcessedTransaction) {
        this.nbEventsBeingProcessedTransaction = nbEventsBeingProcessedTransaction;
        return this;
    }

    public ERIncrementalCrawlStatus withNbProcessedTransactions(Integer nbProcessedTransactions) {
        this.nbProcessedTransactions = nbProcessedTransactions;
        return this;
    }

    public ERIncrementalCrawlStatus withNbTransactions(Integer nbTransactions) {
        this.nbTransactions = nbTransactions;
        return this;
    }

    @Override
    public String toString() {
        // Reads the inherited package-private fields directly and leaves out type, so the
        // ERIncrementalCrawlStatus{ prefix is what shows the kind in the output; null counters
        // print as null.
        StringBuilder builder = new StringBuilder();
        builder.append("ERIncrementalCrawlStatus{");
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
        builder.append(", nbEventsBeingProcessedTransaction=");
        builder.append(this.nbEventsBeingProcessedTransaction);
        builder.append(", nbProcessedTransactions=");
        builder.append(this.nbProcessedTransactions);
        builder.append(", nbTransactions=");
        builder.append(this.nbTransactions);
        builder.append("}");
        return builder.toString();
    }
}
