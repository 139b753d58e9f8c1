/*
 * Converts internal crawl job statuses into crawl API answer objects. The job-level methods copy
 * flags, times, job id, pause data and strategy class name, then hand every tenant status to one
 * shared visitor, which picks the answer subtype by status kind: incremental, initial or
 * maintenance. The tenant-filtered overload instead builds one answer per matching job and tenant
 * status pair, and it takes times and completion from that tenant status. Every error at job or
 * tenant level becomes a RuntimeError that carries the message and the full stack trace text. The
 * shared visitor has no fields, so concurrent calls cannot interfere through it.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlStatus;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ERIncrementalCrawlStatus;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ERInitialCrawlStatus;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ERMaintenanceCrawlStatus;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.RuntimeError;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatusVisitor;
import com.ds.apollo.er.crawler.job.status.IIncrementalCrawlStatus;
import com.ds.apollo.er.crawler.job.status.IInitialCrawlStatus;
import com.ds.apollo.er.crawler.job.status.IMaintenanceCrawlStatus;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for creating the API Answer given the {@link CrawlJobStatus}
 */
class CrawlApiAnswerFactory {

    /** Visitor creating API response for crawl statuses. */
    private static final class CrawlStatusAnswerMaker implements ICrawlStatusVisitor<Void, CrawlStatus> {

        /**
         * Builds an incremental answer from the counters, tenant and times that all three kinds
         * share, plus transaction progress. The Void argument is ignored.
         */
        @Override
        public CrawlStatus visit(IIncrementalCrawlStatus incrementalCrawlStatus, Void argument) {
            ERIncrementalCrawlStatus answer = new ERIncrementalCrawlStatus();
            answer.setNbLoadedRecords(incrementalCrawlStatus.getNbLoadedRecords());
            answer.setNbLoadedDependentRecords(incrementalCrawlStatus.getNbLoadedDependentRecords());
            answer.setNbLoadFailures(incrementalCrawlStatus.getNbLoadFailures());
            answer.setTenant(incrementalCrawlStatus.getTenant());
            answer.setCrawlCreationTimeInEpochMilli(incrementalCrawlStatus.getCrawlCreationTimeInEpochMilli());
            answer.setCrawlStartTimeInEpochMilli(incrementalCrawlStatus.getCrawlStartTimeInEpochMilli());
            answer.setCrawlEndTimeInEpochMilli(incrementalCrawlStatus.getCrawlEndTimeInEpochMilli());
            // These transaction counters exist only on the incremental answer. Initial and
            // maintenance answers never receive them.
            answer.setNbEventsBeingProcessedTransaction(incrementalCrawlStatus.getNbEventsBeingProcessedTransaction());
            answer.setNbProcessedTransactions(incrementalCrawlStatus.getNbProcessedTransactions());
            answer.setNbTransactions(incrementalCrawlStatus.getNbTransactions());
            // The execution error is set only when one exists, so an answer for a status without
            // an error leaves that field at its default.
            Throwable executionError = incrementalCrawlStatus.getExecutionError();
            if (executionError != null) {
                answer.setExecutionError(CrawlApiAnswerFactory.createRuntimeErrorFromThrowable(executionError));
            }
            return answer;
        }

        /**
         * Builds an initial answer from the same shared fields, plus progress for the whole
         * partition set and for the partition currently being processed.
         */
        @Override
        public CrawlStatus visit(IInitialCrawlStatus initialCrawlStatus, Void argument) {
            ERInitialCrawlStatus answer = new ERInitialCrawlStatus();
            answer.setNbLoadedRecords(initialCrawlStatus.getNbLoadedRecords());
            answer.setNbLoadedDependentRecords(initialCrawlStatus.getNbLoadedDependentRecords());
            answer.setNbLoadFailures(initialCrawlStatus.getNbLoadFailures());
            answer.setTenant(initialCrawlStatus.getTenant());
            answer.setCrawlCreationTimeInEpochMilli(initialCrawlStatus.getCrawlCreationTimeInEpochMilli());
            answer.setCrawlStartTimeInEpochMilli(initialCrawlStatus.getCrawlStartTimeInEpochMilli());
            answer.setCrawlEndTimeInEpochMilli(initialCrawlStatus.getCrawlEndTimeInEpochMilli());
            // Partition totals come first, then the in-flight partition's processed, total, loaded
            // and failed counts, copied exactly as the status reports them.
            answer.setNbPartitions(initialCrawlStatus.getNbPartitions());
            answer.setNbProcessedPartitions(initialCrawlStatus.getNbProcessedPartitions());
            answer.setNbProcessedRecordsBeingProcessedPartition(initialCrawlStatus.getNbProcessedRecordsBeingProcessedPartition());
            answer.setNbRecordsBeingProcessedPartition(initialCrawlStatus.getNbRecordsBeingProcessedPartition());
            answer.setNbLoadedRecordsBeingProcessedPartition(initialCrawlStatus.getNbLoadedRecordsBeingProcessedPartition());
            answer.setNbLoadFailureBeingProcessedPartition(initialCrawlStatus.getNbLoadFailureBeingProcessedPartition());
            Throwable executionError = initialCrawlStatus.getExecutionError();
            if (executionError != null) {
                answer.setExecutionError(CrawlApiAnswerFactory.createRuntimeErrorFromThrowable(executionError));
            }
            return answer;
        }

        /**
         * A status whose accept dispatches to this general overload, rather than to one of the
         * three specific kinds, aborts the whole conversion with an exception naming its runtime
         * class. Any list built so far is then discarded.
         */
        @Override
        public CrawlStatus visit(ICrawlStatus crawlStatus, Void argument) {
            throw new UnsupportedOperationException(crawlStatus.getClass().getName());
        }

        /**
         * A maintenance answer carries only the shared counters, tenant and times. It has no
         * partition or transaction progress.
         */
        @Override
        public CrawlStatus visit(IMaintenanceCrawlStatus maintenanceCrawlStatus, Void argument) {
            ERMaintenanceCrawlStatus answer = new ERMaintenanceCrawlStatus();
            answer.setNbLoadedRecords(maintenanceCrawlStatus.getNbLoadedRecords());
            answer.setNbLoadedDependentRecords(maintenanceCrawlStatus.getNbLoadedDependentRecords());
            answer.setNbLoadFailures(maintenanceCrawlStatus.getNbLoadFailures());
            answer.setTenant(maintenanceCrawlStatus.getTenant());
            answer.setCrawlCreationTimeInEpochMilli(maintenanceCrawlStatus.getCrawlCreationTimeInEpochMilli());
            answer.setCrawlStartTimeInEpochMilli(maintenanceCrawlStatus.getCrawlStartTimeInEpochMilli());
            answer.setCrawlEndTimeInEpochMilli(maintenanceCrawlStatus.getCrawlEndTimeInEpochMilli());
            Throwable executionError = maintenanceCrawlStatus.getExecutionError();
            if (executionError != null) {
                answer.setExecutionError(CrawlApiAnswerFactory.createRuntimeErrorFromThrowable(executionError));
            }
            return answer;
        }
    }

    /**
     * Singleton creating API response for crawl statuses.
     */
    private static final CrawlStatusAnswerMaker CRAWL_STATUS_ANSWER_MAKER = new CrawlStatusAnswerMaker();

    /**
     * Private constructor to disable instantiating.
     */
    private CrawlApiAnswerFactory() {
    }

    /**
     * Create response from internal model to crawl api.
     * 
     * @param crawlJobStatusList
     *            the internal model to be transformed into a crawl api
     * @return a non <code>null</code> list of {@link CrawlJobStatus}.
     */
    public static final List<com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus> makeCrawlJobsStatuses(
            List<CrawlJobStatus> crawlJobStatusList) {
        // Yields exactly one answer per input job, in input order. An empty input gives an empty
        // list, and a null input fails in the for-each.
        List<com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus> crawlJobStatusAnswerList = new ArrayList<>();
        for (CrawlJobStatus crawlJobStatus : crawlJobStatusList) {
            crawlJobStatusAnswerList.add(makeCrawlJobStatus(crawlJobStatus));
        }
        return crawlJobStatusAnswerList;
    }

    /**
     * Create {@link CrawlJobStatus} list in an anwser for given tenant.
     * 
     * @param crawlJobStatusList
     *            the initial {@link CrawlJobStatus} list.
     * @param tenant
     *            the tenant to keep.
     * @return the {@link CrawlJobStatus} list for given tenant.
     * @throws NullPointerException
     *             if tenant is null.
     */
    public static final List<com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus> makeCrawlJobsStatuses(
            List<CrawlJobStatus> crawlJobStatusList, String tenant) {
        // Jobs with no status for the tenant are dropped. A job with two statuses for the same
        // tenant produces two answers. The tenant is only dereferenced when a status is compared,
        // so an empty job list, or jobs with no statuses, return an empty list even for a null
        // tenant.
        List<com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus> crawlJobStatusAnswerList = new ArrayList<>();
        for (CrawlJobStatus crawlJobStatus : crawlJobStatusList) {
            for (ICrawlStatus tenantStatus : crawlJobStatus.getTenantStatuses()) {
                // The comparison is called on the requested tenant, so a status whose own tenant
                // is null just fails to match instead of throwing.
                if (tenant.equals(tenantStatus.getTenant())) {
                    crawlJobStatusAnswerList.add(makeCrawlJobStatus(crawlJobStatus, tenantStatus));
                }
            }
        }
        return crawlJobStatusAnswerList;
    }

    /**
     * Create an instance of {@link com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus} from the given {@link CrawlJobStatus}.
     * 
     * @param crawlJobStatus
     *            the {@link CrawlJobStatus} to transform.
     * @return a non <code>null</code> {@link com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus}.
     */
    public static final com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus makeCrawlJobStatus(CrawlJobStatus crawlJobStatus) {
        // The job-wide answer takes its times and flags from the job itself, unlike the per-tenant
        // overload below.
        com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus crawlJobStatusAnswer = new com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus();
        crawlJobStatusAnswer.setJobCreationTimeInEpochMilli(crawlJobStatus.getJobCreationTimeInEpochMilli());
        crawlJobStatusAnswer.setJobStartTimeInEpochMilli(crawlJobStatus.getJobStartTimeInEpochMilli());
        crawlJobStatusAnswer.setJobEndTimeInEpochMilli(crawlJobStatus.getJobEndTimeInEpochMilli());
        crawlJobStatusAnswer.setCompleted(crawlJobStatus.isCompleted());
        crawlJobStatusAnswer.setUncompleted(crawlJobStatus.isUncompleted());
        crawlJobStatusAnswer.setJobId(crawlJobStatus.getJobId());
        crawlJobStatusAnswer.setCanceled(crawlJobStatus.isCanceled());
        crawlJobStatusAnswer.setPaused(crawlJobStatus.isPaused());
        crawlJobStatusAnswer.setPauseReason(crawlJobStatus.getPauseReason());
        // Only the job's own error is reported here. Tenant errors surface only inside each
        // converted tenant status.
        Throwable executionError = crawlJobStatus.getExecutionError();
        if (executionError != null) {
            crawlJobStatusAnswer.setExecutionError(createRuntimeErrorFromThrowable(executionError));
        }
        // The strategy is exposed by its fully qualified class name and is omitted when the job
        // has no strategy class.
        if (crawlJobStatus.getStrategyClass() != null) {
            crawlJobStatusAnswer.setStrategyClass(crawlJobStatus.getStrategyClass().getName());
        }
        List<CrawlStatus> tenantStatusAnswerList = new ArrayList<>();
        // Every tenant status goes through the shared visitor in list order, so an unsupported
        // status kind makes the whole call throw.
        for (ICrawlStatus tenantStatus : crawlJobStatus.getTenantStatuses()) {
            tenantStatusAnswerList.add(tenantStatus.accept(CRAWL_STATUS_ANSWER_MAKER));
        }
        crawlJobStatusAnswer.withTenantStatuses(tenantStatusAnswerList);
        return crawlJobStatusAnswer;
    }

    /**
     * Create an instance of {@link com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus} from the given {@link CrawlJobStatus} and
     * {@link ICrawlStatus}
     * 
     * @param crawlJobStatus
     *            the {@link CrawlJobStatus} to transform.
     * @param tenantStatus
     *            the {@link ICrawlStatus} to transform.
     * @return a non <code>null</code> {@link com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus}.
     */
    public static final com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus makeCrawlJobStatus(CrawlJobStatus crawlJobStatus,
            ICrawlStatus tenantStatus) {
        // The per-tenant answer reports that tenant's creation, start and end times as the job
        // times, so two answers for the same job can show different times.
        com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus crawlJobStatusAnswer = new com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus();
        crawlJobStatusAnswer.setJobCreationTimeInEpochMilli(tenantStatus.getCrawlCreationTimeInEpochMilli());
        crawlJobStatusAnswer.setJobStartTimeInEpochMilli(tenantStatus.getCrawlStartTimeInEpochMilli());
        crawlJobStatusAnswer.setJobEndTimeInEpochMilli(tenantStatus.getCrawlEndTimeInEpochMilli());
        // Completed is true if the job is completed, the tenant has a positive end time, or the
        // tenant has an error. Example: job not completed, tenant end 5000, no error gives
        // completed true.
        crawlJobStatusAnswer.setCompleted(crawlJobStatus.isCompleted() || //
                tenantStatus.getCrawlEndTimeInEpochMilli() > 0 || //
                tenantStatus.getExecutionError() != null);
        // Uncompleted is true if the job is uncompleted or the tenant end time is zero or
        // negative. Example: job with neither flag, tenant end 0 and a tenant error gives both
        // completed and uncompleted true.
        crawlJobStatusAnswer.setUncompleted(crawlJobStatus.isUncompleted() || //
                tenantStatus.getCrawlEndTimeInEpochMilli() <= 0);
        crawlJobStatusAnswer.setJobId(crawlJobStatus.getJobId());
        crawlJobStatusAnswer.setCanceled(crawlJobStatus.isCanceled());
        crawlJobStatusAnswer.setPaused(crawlJobStatus.isPaused());
        crawlJobStatusAnswer.setPauseReason(crawlJobStatus.getPauseReason());
        // A job-level error takes precedence, and the tenant's error is reported only when the job
        // has none. At most one error is set.
        Throwable executionError = crawlJobStatus.getExecutionError();
        if (executionError != null) {
            crawlJobStatusAnswer.setExecutionError(createRuntimeErrorFromThrowable(executionError));
        } else if (tenantStatus.getExecutionError() != null) {
            crawlJobStatusAnswer.setExecutionError(createRuntimeErrorFromThrowable(tenantStatus.getExecutionError()));
        }
        if (crawlJobStatus.getStrategyClass() != null) {
            crawlJobStatusAnswer.setStrategyClass(crawlJobStatus.getStrategyClass().getName());
        }
        List<CrawlStatus> tenantStatusAnswerList = new ArrayList<>();
        // The answer's tenant list holds exactly this one converted status.
        tenantStatusAnswerList.add(tenantStatus.accept(CRAWL_STATUS_ANSWER_MAKER));
        crawlJobStatusAnswer.withTenantStatuses(tenantStatusAnswerList);
        return crawlJobStatusAnswer;
    }

    /**
     * Create an {@link RuntimeError} from the given exception.
     * 
     * @param throwable
     *            the exception to transform.
     * @return a non <code>null</code> {@link RuntimeError}.
     * @throws NullPointerException
     *             if <code>throwable</code> is <code>null</code>.
     */
    private static final RuntimeError createRuntimeErrorFromThrowable(Throwable throwable) {
        // Guava's stack trace string includes the cause chain. The message may be null when the
        // throwable was created without one.
        return new RuntimeError().withMessage(throwable.getMessage()).withStackTrace(Throwables.getStackTraceAsString(throwable));
    }

}
