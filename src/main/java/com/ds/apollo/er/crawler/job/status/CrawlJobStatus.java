/*
 * Immutable snapshot of one crawl job: its id, activity, creation, start and end times in epoch
 * milliseconds, cancel and pause state, strategy class, first error and one ICrawlStatus per
 * tenant. Completion is worked out from the cancel flag and the end time, so isCompleted and
 * isUncompleted are exact opposites. Identity in equals and hashCode rests on the job id alone, so
 * two snapshots of the same job taken at different moments compare equal.
 */
package com.ds.apollo.er.crawler.job.status;

import com.ds.apollo.er.crawler.job.ICrawlStrategy;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * Basic statuses of a CrawJob, that can be used or encapsulates useful information in an UI.
 *
 */
public class CrawlJobStatus {

    private final String activity;

    private final boolean canceled;

    private final Class<? extends ICrawlStrategy> strategyClass;

    private final long jobCreationTimeInEpochMilli;

    private final long jobEndTimeInEpochMilli;

    private final String jobId;

    private final long jobStartTimeInEpochMilli;

    /**
     * Worked out rather than passed in: true whenever a pause reason is given, so even an empty
     * reason string marks the job as paused.
     */
    private final boolean paused;

    private final String pauseReason;

    /**
     * Read-only view of the tenant statuses; it may be empty but is never null.
     */
    private final Collection<ICrawlStatus> tenantStatuses;

    private final Throwable executionError;

    public CrawlJobStatus(String jobId,
                          String activity,
                          long jobCreationTimeInEpochMilli,
                          long jobStartTimeInEpochMilli,
                          long jobEndTimeInEpochMilli,
                          boolean canceled,
                          String pauseReason,
                          Class<? extends ICrawlStrategy> strategyClass,
                          Collection<ICrawlStatus> tenantStatuses
                          )
    {
        // Delegates with a null execution error, for jobs that have no error to report.
        this(jobId, activity, jobCreationTimeInEpochMilli, jobStartTimeInEpochMilli, jobEndTimeInEpochMilli, canceled, pauseReason, strategyClass, null, tenantStatuses);
    }

    public CrawlJobStatus(String jobId,
                          String activity,
                          long jobCreationTimeInEpochMilli,
                          long jobStartTimeInEpochMilli,
                          long jobEndTimeInEpochMilli,
                          boolean canceled,
                          String pauseReason,
                          Class<? extends ICrawlStrategy> strategyClass,
                          Throwable executionError,
                          Collection<ICrawlStatus> tenantStatuses
                          )
    {
        // The id must be non-null because equals and hashCode call methods on it without a null
        // check.
        this.jobId = Objects.requireNonNull(jobId, "jobId");
        this.activity = Strings.requireNotNullOrEmpty(activity, "activity");
        this.jobCreationTimeInEpochMilli = jobCreationTimeInEpochMilli;
        this.jobStartTimeInEpochMilli = jobStartTimeInEpochMilli;
        this.jobEndTimeInEpochMilli = jobEndTimeInEpochMilli;
        this.canceled = canceled;
        this.paused = pauseReason != null;
        this.pauseReason = pauseReason;
        this.strategyClass = strategyClass;
        this.executionError = executionError;
        // Wraps rather than copies, so later changes the caller makes to its own collection still
        // show through this view.
        this.tenantStatuses = Collections.unmodifiableCollection(Objects.requireNonNull(tenantStatuses, "tenantStatuses"));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof CrawlJobStatus))
            return false;

        CrawlJobStatus otherCrawlJobStatus = (CrawlJobStatus) obj;
        // Only the job id is compared, so snapshots of one job that differ in times, pause state
        // or tenants are still equal.
        if (!this.jobId.equals(otherCrawlJobStatus.jobId))
            return false;

        return true;
    }

    /**
     * Gets the first error executed from this crawl job execution.
     * <p>
     * <tt>null</tt> if no error occurred.
     */
    public Throwable getExecutionError() {
        return executionError;
    }

    public String getActivity() {
        return activity;
    }

    public long getJobCreationTimeInEpochMilli() {
        return jobCreationTimeInEpochMilli;
    }

    public long getJobEndTimeInEpochMilli() {
        return jobEndTimeInEpochMilli;
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * Initialization time of the first tenant domain that has been started.
     */
    public long getJobStartTimeInEpochMilli() {
        return jobStartTimeInEpochMilli;
    }

    public Collection<ICrawlStatus> getTenantStatuses() {
        return tenantStatuses;
    }

    /**
     * The business job class.
     */
    public Class<? extends ICrawlStrategy> getStrategyClass() {
        return strategyClass;
    }

    /**
     * Has the crawl job been paused ?
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Reason of being paused or <tt>null</tt> if not paused.
     */
    public String getPauseReason() {
        return pauseReason;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Gives 31 + jobId.hashCode(), which agrees with equals because both look only at the id.
        result = prime * result + this.jobId.hashCode();
        return result;
    }

    /**
     * Linear scan of the tenant statuses; an empty collection gives false, and a null tenant
     * throws because equals is called on it.
     */
    public boolean hasTenantStatus(String tenant) {
        for (ICrawlStatus tenantStatus : tenantStatuses) {
            if (tenant.equals(tenantStatus.getTenant())) {
                return true;
            }
        }
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isCompleted() {
        // A canceled job counts as completed even with no end time; for example, end 0 and not
        // canceled gives false, while end 1700 gives true.
        return canceled || jobEndTimeInEpochMilli > 0;
    }

    public boolean isUncompleted() {
        // Exact negation of isCompleted, so every job falls into exactly one of the two groups.
        return jobEndTimeInEpochMilli <= 0 && !canceled;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CrawlJobStatus [jobId='");
        builder.append(jobId);
        builder.append("', canceled='");
        builder.append(canceled);
        builder.append("', paused='");
        builder.append(paused);
        builder.append("', jobCreationTimeInEpochMilli='");
        builder.append(jobCreationTimeInEpochMilli);
        builder.append("', jobStartTimeInEpochMilli='");
        builder.append(jobStartTimeInEpochMilli);
        builder.append("', jobEndTimeInEpochMilli='");
        builder.append(jobEndTimeInEpochMilli);
        builder.append("']");
        if (tenantStatuses != null) {
            builder.append(" {");
            builder.append(System.lineSeparator());
            // Each tenant status goes on its own tab-indented line inside the braces.
            for (ICrawlStatus crawlTenantStatus : tenantStatuses) {
                builder.append("\t");
                builder.append(crawlTenantStatus.toString());
                builder.append(System.lineSeparator());
            }
            builder.append("}");
        }
        return builder.toString();
    }
}
