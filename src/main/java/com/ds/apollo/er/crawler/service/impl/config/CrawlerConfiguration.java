/*
 * Holds the crawler's global tuning values as a mutable bean. Its boxed fields start from built-in
 * defaults and can be replaced through setters. copy() goes through the copy constructor to build
 * a field-by-field duplicate. equals, hashCode and toString each cover all eleven fields.
 * Validator reads eight of these values through the getters and checks them, while Traverser hands
 * the whole object to a listener without descending into any field.
 */
package com.ds.apollo.er.crawler.service.impl.config;

import java.util.List;
import java.util.Objects;

public class CrawlerConfiguration {


    /**
     * Fields are boxed and package-private, so any of them may be set to null and code in this
     * package can read them without the getters; a caller that unboxes a null returned by a getter
     * gets a NullPointerException.
     */
    Boolean computeTenantStats = true;

    Boolean enable = true;

    Boolean enableOwnershipVectorsUpdaterService = true;

    Long incrementalCrawlIntervalInMilli = 1000L;

    Integer maxCompletedCrawlJobStatuses = 1024;

    Integer maxEventsPerTransaction = 512;

    Integer maxQueuedCrawlJobs = 1024;

    /**
     * Unlike the other numeric fields this one has no default and stays null until a setter or the
     * copy constructor assigns it.
     */
    Integer nbDataLoaderThreads;

    Integer nbParallelCrawlJobs = 2;

    Integer nbCrawlEndPointThreads = 1;

    /**
     * Starts as null rather than as an empty list, so readers must handle a missing list.
     */
    List<String> disabledSelectables = null;

    public CrawlerConfiguration() {
    }

    /**
     * Copies every field from that, reading through its getters; that must not be null. The
     * Boolean and number wrappers are immutable, but disabledSelectables is assigned by reference,
     * so the copy and the source share one list and a change made to it through either is seen by
     * both.
     */
    public CrawlerConfiguration(final CrawlerConfiguration that) {
        this.computeTenantStats = that.isComputeTenantStats();
        this.enable = that.isEnable();
        this.enableOwnershipVectorsUpdaterService = that.isEnableOwnershipVectorsUpdaterService();
        this.incrementalCrawlIntervalInMilli = that.getIncrementalCrawlIntervalInMilli();
        this.maxCompletedCrawlJobStatuses = that.getMaxCompletedCrawlJobStatuses();
        this.maxEventsPerTransaction = that.getMaxEventsPerTransaction();
        this.maxQueuedCrawlJobs = that.getMaxQueuedCrawlJobs();
        this.nbDataLoaderThreads = that.getNbDataLoaderThreads();
        this.nbParallelCrawlJobs = that.getNbParallelCrawlJobs();
        this.disabledSelectables = that.getDisabledSelectables();
        this.nbCrawlEndPointThreads = that.getNbCrawlEndPointThreads();
    }

    public Boolean isComputeTenantStats() {
        return computeTenantStats;
    }

    public void setComputeTenantStats(Boolean computeTenantStats) {
        this.computeTenantStats = computeTenantStats;
    }

    public Boolean isEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Boolean isEnableOwnershipVectorsUpdaterService() {
        return enableOwnershipVectorsUpdaterService;
    }

    public void setEnableOwnershipVectorsUpdaterService(Boolean enableOwnershipVectorsUpdaterService) {
        this.enableOwnershipVectorsUpdaterService = enableOwnershipVectorsUpdaterService;
    }

    public Long getIncrementalCrawlIntervalInMilli() {
        return incrementalCrawlIntervalInMilli;
    }

    public void setIncrementalCrawlIntervalInMilli(Long incrementalCrawlIntervalInMilli) {
        this.incrementalCrawlIntervalInMilli = incrementalCrawlIntervalInMilli;
    }

    public Integer getMaxCompletedCrawlJobStatuses() {
        return maxCompletedCrawlJobStatuses;
    }

    public void setMaxCompletedCrawlJobStatuses(Integer maxCompletedCrawlJobStatuses) {
        this.maxCompletedCrawlJobStatuses = maxCompletedCrawlJobStatuses;
    }

    public Integer getMaxEventsPerTransaction() {
        return maxEventsPerTransaction;
    }

    public void setMaxEventsPerTransaction(Integer maxEventsPerTransaction) {
        this.maxEventsPerTransaction = maxEventsPerTransaction;
    }

    public Integer getMaxQueuedCrawlJobs() {
        return maxQueuedCrawlJobs;
    }

    public void setMaxQueuedCrawlJobs(Integer maxQueuedCrawlJobs) {
        this.maxQueuedCrawlJobs = maxQueuedCrawlJobs;
    }

    public Integer getNbDataLoaderThreads() {
        return nbDataLoaderThreads;
    }

    public void setNbDataLoaderThreads(Integer nbDataLoaderThreads) {
        this.nbDataLoaderThreads = nbDataLoaderThreads;
    }

    public Integer getNbParallelCrawlJobs() {
        return nbParallelCrawlJobs;
    }

    public void setNbParallelCrawlJobs(Integer nbParallelCrawlJobs) {
        this.nbParallelCrawlJobs = nbParallelCrawlJobs;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it alter this configuration
     * and any copy that shares it.
     */
    public List<String> getDisabledSelectables() {
        return disabledSelectables;
    }

    public void setDisabledSelectables(List<String> disabledSelectables) {
        this.disabledSelectables = disabledSelectables;
    }


    public Integer getNbCrawlEndPointThreads() {
        return nbCrawlEndPointThreads;
    }

    public void setNbCrawlEndPointThreads(Integer nbCrawlEndPointThreads) {
        this.nbCrawlEndPointThreads = nbCrawlEndPointThreads;
    }

    /**
     * Same as calling the copy constructor on this; see there for which parts are shared.
     */
    public CrawlerConfiguration copy() {
        return new CrawlerConfiguration(this);
    }

    /**
     * Hashes the same eleven fields that equals compares, so equal instances hash alike; since
     * every field is mutable, the hash changes after any setter, and an instance should not be
     * changed while it is a key in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return Objects.hash( this.computeTenantStats, this.disabledSelectables, this.enable, this.enableOwnershipVectorsUpdaterService, this.incrementalCrawlIntervalInMilli, this.maxCompletedCrawlJobStatuses, this.maxEventsPerTransaction, this.maxQueuedCrawlJobs, this.nbDataLoaderThreads, this.nbParallelCrawlJobs,this.nbCrawlEndPointThreads );
    }

    /**
     * Returns false for null or for any object that is not a CrawlerConfiguration, and accepts
     * subclasses through instanceof. Objects.equals treats two nulls as equal and compares the
     * lists element by element in order; for example, two default instances that differ only in
     * maxEventsPerTransaction, 512 against 256, are not equal.
     */
    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof CrawlerConfiguration) ) {
            return false;
        }

        final CrawlerConfiguration that = (CrawlerConfiguration) testObject;
        return Objects.equals( this.computeTenantStats, that.computeTenantStats) && Objects.equals( this.disabledSelectables, that.disabledSelectables) && Objects.equals( this.enable, that.enable) && Objects.equals( this.enableOwnershipVectorsUpdaterService, that.enableOwnershipVectorsUpdaterService) && Objects.equals( this.incrementalCrawlIntervalInMilli, that.incrementalCrawlIntervalInMilli) && Objects.equals( this.maxCompletedCrawlJobStatuses, that.maxCompletedCrawlJobStatuses) && Objects.equals( this.maxEventsPerTransaction, that.maxEventsPerTransaction) && Objects.equals( this.maxQueuedCrawlJobs, that.maxQueuedCrawlJobs) && Objects.equals( this.nbDataLoaderThreads, that.nbDataLoaderThreads)&& Objects.equals( this.nbCrawlEndPointThreads, that.nbCrawlEndPointThreads) && Objects.equals( this.nbParallelCrawlJobs, that.nbParallelCrawlJobs);
    }

    /**
     * Prints each field as name=value, with null shown as the text null; the field order differs
     * from equals and hashCode, which affects neither.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CrawlerConfiguration{");
        builder.append("computeTenantStats=");
        builder.append(this.computeTenantStats);
        builder.append(", enable=");
        builder.append(this.enable);
        builder.append(", enableOwnershipVectorsUpdaterService=");
        builder.append(this.enableOwnershipVectorsUpdaterService);
        builder.append(", incrementalCrawlIntervalInMilli=");
        builder.append(this.incrementalCrawlIntervalInMilli);
        builder.append(", maxCompletedCrawlJobStatuses=");
        builder.append(this.maxCompletedCrawlJobStatuses);
        builder.append(", maxEventsPerTransaction=");
        builder.append(this.maxEventsPerTransaction);
        builder.append(", maxQueuedCrawlJobs=");
        builder.append(this.maxQueuedCrawlJobs);
        builder.append(", nbDataLoaderThreads=");
        builder.append(this.nbDataLoaderThreads);
        builder.append(", nbParallelCrawlJobs=");
        builder.append(this.nbParallelCrawlJobs);
        builder.append(", nbCrawlEndPointThreads=");
        builder.append(this.nbCrawlEndPointThreads);
        builder.append(", disabledSelectables=");
        builder.append(this.disabledSelectables);
        builder.append("}");
        return builder.toString();
    }
}
