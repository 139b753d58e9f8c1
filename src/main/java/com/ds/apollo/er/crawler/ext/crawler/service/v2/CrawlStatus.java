/*
 * Shares the per-tenant crawl fields among the concrete status classes: tenant name, counts of
 * loaded, dependent and failed records, creation, start and end times in epoch milliseconds, and
 * an execution error. The fields are package-private, so the subclasses' toString methods read
 * them directly. Setters and with-methods store the same values, and the with-methods return this
 * typed as CrawlStatus.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

/**
 * Base of the per-tenant crawl statuses; travels in JSON with its {@code type} name.
 */
public abstract class CrawlStatus {

    /** Type name written in JSON, set by each concrete class (see util.ObjectMapper). */
    String type;

    String tenant;

    /**
     * Counts are Integer wrappers, so an unset count is null rather than 0, and arithmetic on an
     * unboxed null throws NullPointerException.
     */
    Integer nbLoadedRecords;

    Integer nbLoadedDependentRecords;

    Integer nbLoadFailures;

    Long crawlCreationTimeInEpochMilli;

    Long crawlStartTimeInEpochMilli;

    Long crawlEndTimeInEpochMilli;

    RuntimeError executionError;

    /**
     * Leaves type null; only a subclass constructor fills it in.
     */
    protected CrawlStatus() {
    }

    /**
     * Has no setter, so after construction type can change only through direct field access from
     * this package.
     */
    public String getType() {
        return type;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public Integer getNbLoadedRecords() {
        return nbLoadedRecords;
    }

    public void setNbLoadedRecords(Integer nbLoadedRecords) {
        this.nbLoadedRecords = nbLoadedRecords;
    }

    public Integer getNbLoadedDependentRecords() {
        return nbLoadedDependentRecords;
    }

    public void setNbLoadedDependentRecords(Integer nbLoadedDependentRecords) {
        this.nbLoadedDependentRecords = nbLoadedDependentRecords;
    }

    public Integer getNbLoadFailures() {
        return nbLoadFailures;
    }

    public void setNbLoadFailures(Integer nbLoadFailures) {
        this.nbLoadFailures = nbLoadFailures;
    }

    public Long getCrawlCreationTimeInEpochMilli() {
        return crawlCreationTimeInEpochMilli;
    }

    public void setCrawlCreationTimeInEpochMilli(Long crawlCreationTimeInEpochMilli) {
        this.crawlCreationTimeInEpochMilli = crawlCreationTimeInEpochMilli;
    }

    public Long getCrawlStartTimeInEpochMilli() {
        return crawlStartTimeInEpochMilli;
    }

    public void setCrawlStartTimeInEpochMilli(Long crawlStartTimeInEpochMilli) {
        this.crawlStartTimeInEpochMilli = crawlStartTimeInEpochMilli;
    }

    public Long getCrawlEndTimeInEpochMilli() {
        return crawlEndTimeInEpochMilli;
    }

    public void setCrawlEndTimeInEpochMilli(Long crawlEndTimeInEpochMilli) {
        this.crawlEndTimeInEpochMilli = crawlEndTimeInEpochMilli;
    }

    public RuntimeError getExecutionError() {
        return executionError;
    }

    public void setExecutionError(RuntimeError executionError) {
        this.executionError = executionError;
    }

    /**
     * Returns CrawlStatus rather than the subclass, so subclass with-methods must come first in a
     * chain: new ERInitialCrawlStatus().withNbPartitions(4).withTenant(t) compiles, while
     * withTenant(t).withNbPartitions(4) does not without a cast.
     */
    public CrawlStatus withTenant(String tenant) {
        this.tenant = tenant;
        return this;
    }

    public CrawlStatus withNbLoadedRecords(Integer nbLoadedRecords) {
        this.nbLoadedRecords = nbLoadedRecords;
        return this;
    }

    public CrawlStatus withNbLoadedDependentRecords(Integer nbLoadedDependentRecords) {
        this.nbLoadedDependentRecords = nbLoadedDependentRecords;
        return this;
    }

    public CrawlStatus withNbLoadFailures(Integer nbLoadFailures) {
        this.nbLoadFailures = nbLoadFailures;
        return this;
    }

    public CrawlStatus withCrawlCreationTimeInEpochMilli(Long crawlCreationTimeInEpochMilli) {
        this.crawlCreationTimeInEpochMilli = crawlCreationTimeInEpochMilli;
        return this;
    }

    public CrawlStatus withCrawlStartTimeInEpochMilli(Long crawlStartTimeInEpochMilli) {
        this.crawlStartTimeInEpochMilli = crawlStartTimeInEpochMilli;
        return this;
    }

    public CrawlStatus withCrawlEndTimeInEpochMilli(Long crawlEndTimeInEpochMilli) {
        this.crawlEndTimeInEpochMilli = crawlEndTimeInEpochMilli;
        return this;
    }

    public CrawlStatus withExecutionError(RuntimeError executionError) {
        this.executionError = executionError;
        return this;
    }
}
