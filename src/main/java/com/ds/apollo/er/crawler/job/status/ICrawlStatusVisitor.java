package com.ds.apollo.er.crawler.job.status;

/**
 * Visitor class of all crawl statuses.
 * <p>
 *
 * @param <P> P parameter that can be used to pass parameters to the visitor pattern.
 * @param <R> R return type of the visitor pattern, certainly <tt>void</tt>
 */
public interface ICrawlStatusVisitor<P, R> {

    /**
     * Visits a basic {@link ICrawlStatus}.
     *
     * @param crawlStatus Status to be visited
     * @param parameter Parameter passed to the visit if needed
     * @return Result of visit
     */
    R visit(ICrawlStatus crawlStatus, P parameter);

    /**
     * Similar to {@link #visit(ICrawlStatus, Object)} but for {@link IIncrementalCrawlStatus} type.
     *
     * @param crawlStatus Status to be visited
     * @param parameter Parameter passed to the visit if needed
     * @return Result of visit
     */
    R visit(IIncrementalCrawlStatus crawlStatus, P parameter);

    /**
     * Similar to {@link #visit(ICrawlStatus, Object)} but for {@link IInitialCrawlStatus} type.
     *
     * @param crawlStatus Status to be visited
     * @param parameter Parameter passed to the visit if needed
     * @return Result of visit
     */
    R visit(IInitialCrawlStatus crawlStatus, P parameter);

    /**
     * Similar to {@link #visit(ICrawlStatus, Object)} but for {@link IMaintenanceCrawlStatus} type.
     *
     * @param crawlStatus Status to be visited
     * @param parameter Parameter passed to the visit if needed
     * @return Result of visit
     */
    R visit(IMaintenanceCrawlStatus crawlStatus, P parameter);

}
