/*
 * Carries the state of one crawl job: creation, start and end times in epoch milliseconds, flags
 * for completion, cancellation and pause, a pause reason, an execution error, a strategy class
 * name and a list of per-tenant CrawlStatus entries. Every field is a nullable wrapper or
 * reference that stays null until a setter or with-method stores a value. Both kinds of mutator
 * write the same field, and the with-methods return this so calls can be chained. The fields are
 * package-private, so classes in this package can also read and write them directly. toString
 * renders every field and nests each tenant status's own text.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

import java.util.List;

/**
 * Status of a crawl job as seen by one tenant.
 */
public class CrawlJobStatus {

    /**
     * Stored as a Long so an unset time stays null rather than 0; nothing in the class checks that
     * the creation, start and end times are in order.
     */
    Long jobCreationTimeInEpochMilli;

    Long jobStartTimeInEpochMilli;

    Long jobEndTimeInEpochMilli;

    /**
     * Set independently of uncompleted: no code here keeps the two flags opposite, so both can be
     * true, both false or both null at once.
     */
    Boolean completed;

    Boolean uncompleted;

    String jobId;

    Boolean canceled;

    Boolean paused;

    /**
     * Free text kept beside paused; setting one leaves the other unchanged.
     */
    String pauseReason;

    RuntimeError executionError;

    /**
     * Held as a plain class-name string; nothing here loads or checks it.
     */
    String strategyClass;

    /**
     * Typed as the abstract base, so one list can mix concrete statuses such as
     * ERInitialCrawlStatus and ERIncrementalCrawlStatus.
     */
    List<CrawlStatus> tenantStatuses;

    public CrawlJobStatus() {
    }

    public Long getJobCreationTimeInEpochMilli() {
        return jobCreationTimeInEpochMilli;
    }

    public void setJobCreationTimeInEpochMilli(Long jobCreationTimeInEpochMilli) {
        this.jobCreationTimeInEpochMilli = jobCreationTimeInEpochMilli;
    }

    public Long getJobStartTimeInEpochMilli() {
        return jobStartTimeInEpochMilli;
    }

    public void setJobStartTimeInEpochMilli(Long jobStartTimeInEpochMilli) {
        this.jobStartTimeInEpochMilli = jobStartTimeInEpochMilli;
    }

    public Long getJobEndTimeInEpochMilli() {
        return jobEndTimeInEpochMilli;
    }

    public void setJobEndTimeInEpochMilli(Long jobEndTimeInEpochMilli) {
        this.jobEndTimeInEpochMilli = jobEndTimeInEpochMilli;
    }

    /**
     * Returns the wrapper as stored, which may be null. A caller that unboxes it in a boolean
     * context, as in if (status.isCompleted()), gets a NullPointerException when no value was set.
     * The same holds for isUncompleted, isCanceled and isPaused.
     */
    public Boolean isCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public Boolean isUncompleted() {
        return uncompleted;
    }

    public void setUncompleted(Boolean uncompleted) {
        this.uncompleted = uncompleted;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(Boolean canceled) {
        this.canceled = canceled;
    }

    public Boolean isPaused() {
        return paused;
    }

    public void setPaused(Boolean paused) {
        this.paused = paused;
    }

    public String getPauseReason() {
        return pauseReason;
    }

    public void setPauseReason(String pauseReason) {
        this.pauseReason = pauseReason;
    }

    public RuntimeError getExecutionError() {
        return executionError;
    }

    public void setExecutionError(RuntimeError executionError) {
        this.executionError = executionError;
    }

    public String getStrategyClass() {
        return strategyClass;
    }

    public void setStrategyClass(String strategyClass) {
        this.strategyClass = strategyClass;
    }

    public List<CrawlStatus> getTenantStatuses() {
        return tenantStatuses;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through this
     * status and through getTenantStatuses.
     */
    public void setTenantStatuses(List<CrawlStatus> tenantStatuses) {
        this.tenantStatuses = tenantStatuses;
    }

    /**
     * Assigns the field as the matching setter does but returns this, so new
     * CrawlJobStatus().withJobId(id).withCompleted(true) builds a status in one expression.
     */
    public CrawlJobStatus withJobCreationTimeInEpochMilli(Long jobCreationTimeInEpochMilli) {
        this.jobCreationTimeInEpochMilli = jobCreationTimeInEpochMilli;
        return this;
    }

    public CrawlJobStatus withJobStartTimeInEpochMilli(Long jobStartTimeInEpochMilli) {
        this.jobStartTimeInEpochMilli = jobStartTimeInEpochMilli;
        return this;
    }

    public CrawlJobStatus withJobEndTimeInEpochMilli(Long jobEndTimeInEpochMilli) {
        this.jobEndTimeInEpochMilli = jobEndTimeInEpochMilli;
        return this;
    }

    public CrawlJobStatus withCompleted(Boolean completed) {
        this.completed = completed;
        return this;
    }

    public CrawlJobStatus withUncompleted(Boolean uncompleted) {
        this.uncompleted = uncompleted;
        return this;
    }

    public CrawlJobStatus withJobId(String jobId) {
        this.jobId = jobId;
        return this;
    }

    public CrawlJobStatus withCanceled(Boolean canceled) {
        this.canceled = canceled;
        return this;
    }

    public CrawlJobStatus withPaused(Boolean paused) {
        this.paused = paused;
        return this;
    }

    public CrawlJobStatus withPauseReason(String pauseReason) {
        this.pauseReason = pauseReason;
        return this;
    }

    public CrawlJobStatus withExecutionError(RuntimeError executionError) {
        this.executionError = executionError;
        return this;
    }

    public CrawlJobStatus withStrategyClass(String strategyClass) {
        this.strategyClass = strategyClass;
        return this;
    }

    public CrawlJobStatus withTenantStatuses(List<CrawlStatus> tenantStatuses) {
        this.tenantStatuses = tenantStatuses;
        return this;
    }

    @Override
    public String toString() {
        // Each field goes through StringBuilder.append(Object), so null fields print as null, and
        // tenantStatuses prints through the list's own toString, which calls each status's
        // toString.
        StringBuilder builder = new StringBuilder();
        builder.append("CrawlJobStatus{");
        builder.append("jobCreationTimeInEpochMilli=");
        builder.append(this.jobCreationTimeInEpochMilli);
        builder.append(", jobStartTimeInEpochMilli=");
        builder.append(this.jobStartTimeInEpochMilli);
        builder.append(", jobEndTimeInEpochMilli=");
        builder.append(this.jobEndTimeInEpochMilli);
        builder.append(", completed=");
        builder.append(this.completed);
        builder.append(", uncompleted=");
        builder.append(this.uncompleted);
        builder.append(", jobId=");
        builder.append(this.jobId);
        builder.append(", canceled=");
        builder.append(this.canceled);
        builder.append(", paused=");
        builder.append(this.paused);
        builder.append(", pauseReason=");
        builder.append(this.pauseReason);
        builder.append(", executionError=");
        builder.append(this.executionError);
        builder.append(", strategyClass=");
        builder.append(this.strategyClass);
        builder.append(", tenantStatuses=");
        builder.append(this.tenantStatuses);
        builder.append("}");
        return builder.toString();
    }
}
