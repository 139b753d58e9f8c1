package com.ds.apollo.er.crawler.job.status;

/**
 * Basic statuses of a CrawJob for a particular tenant, that can be used or encapsulates useful information in an UI.
 *
 */
public interface ICrawlStatus {

    /**
     * Default implementation of the visitor pattern, use multi dispatch to call the correct visit type.
     *
     * @param <P> Parameters type that can be passed to the visitor
     * @param <R> The return type of the visit, certainly <tt>void</tt>
     * @param visitor Visitor to be visited
     * @return Result of visit
     */
    default <P, R> R accept(ICrawlStatusVisitor<P, R> visitor) {
        // Passes null as the parameter, so visitors used through this overload must tolerate a
        // null P. Each implementation supplies the two-argument accept, whose static type of this
        // decides which visit overload runs.
        return accept(visitor, null);
    }

    /**
     * Default implementation of the visitor pattern, use multi dispatch to call the correct visit type.
     *
     * @param <P> Parameters type that can be passed to the visitor
     * @param <R> The return type of the visit, certainly <tt>void</tt>
     * @param parameter Parameter passed to the visit if needed
     * @param visitor Visitor to be visited
     * @return Result of visit
     */
    <P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter);

    /**
     * Time when crawl job has been created.
     */
    long getCrawlCreationTimeInEpochMilli();

    /**
     * Time when crawl execution has been started.
     */
    long getCrawlStartTimeInEpochMilli();

    /**
     * Time when crawl execution has been ended.
     */
    long getCrawlEndTimeInEpochMilli();

    /**
     * Nb of dependent records that have been loaded so far.
     */
    int getNbLoadedDependentRecords();

    /**
     * Nb of records that have been loaded so far.
     */
    int getNbLoadedRecords();

    /**
     * Nb of failures that occurred so far.
     */
    int getNbLoadFailures();

    /**
     * Tenant domain bound to this strategy execution.
     */
    String getTenant();

    /**
     * Gets the first error executed from this crawl job execution.
     * <p>
     * <tt>null</tt> if no error occurred.
     */
    Throwable getExecutionError();

}
