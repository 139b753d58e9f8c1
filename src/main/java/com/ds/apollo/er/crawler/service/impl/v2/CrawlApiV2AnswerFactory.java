/*
 * Converts the crawler's internal tenant and crawl-job status objects into the v2 API answer
 * beans, copying each field across. Tenant statuses gain per-type crawlable item counts fetched
 * through an ITenantStatsProvider. Each crawl job's per-tenant statuses go through one shared
 * stateless visitor, which picks the answer type by the kind of status. Every Throwable met along
 * the way becomes a RuntimeError holding only its message and stack trace text. All entry points
 * are static and keep no state between calls.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.ITenantStatus;
import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlStatus;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlableItemCount;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ERIncrementalCrawlStatus;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ERInitialCrawlStatus;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ERMaintenanceCrawlStatus;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.RuntimeError;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.TenantStatus;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatusVisitor;
import com.ds.apollo.er.crawler.job.status.IIncrementalCrawlStatus;
import com.ds.apollo.er.crawler.job.status.IInitialCrawlStatus;
import com.ds.apollo.er.crawler.job.status.IMaintenanceCrawlStatus;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

class CrawlApiV2AnswerFactory {

	/**
	 * Visitor that turns each internal crawl status into its API counterpart; the status's accept
	 * method chooses which overload runs, and the Void argument carries nothing. It has no fields,
	 * so one instance can serve every caller.
	 */
	private static final class CrawlStatusAnswerMaker implements ICrawlStatusVisitor<Void, CrawlStatus> {

		@Override
		public CrawlStatus visit(IIncrementalCrawlStatus crawlStatus, Void none) {
			ERIncrementalCrawlStatus crawlStatusAnswer = new ERIncrementalCrawlStatus();
			crawlStatusAnswer.setNbLoadedRecords(crawlStatus.getNbLoadedRecords());
			crawlStatusAnswer.setNbLoadedDependentRecords(crawlStatus.getNbLoadedDependentRecords());
			crawlStatusAnswer.setNbLoadFailures(crawlStatus.getNbLoadFailures());
			crawlStatusAnswer.setTenant(crawlStatus.getTenant());
			crawlStatusAnswer.setCrawlCreationTimeInEpochMilli(crawlStatus.getCrawlCreationTimeInEpochMilli());
			crawlStatusAnswer.setCrawlStartTimeInEpochMilli(crawlStatus.getCrawlStartTimeInEpochMilli());
			crawlStatusAnswer.setCrawlEndTimeInEpochMilli(crawlStatus.getCrawlEndTimeInEpochMilli());
			crawlStatusAnswer.setNbEventsBeingProcessedTransaction(crawlStatus.getNbEventsBeingProcessedTransaction());
			crawlStatusAnswer.setNbProcessedTransactions(crawlStatus.getNbProcessedTransactions());
			crawlStatusAnswer.setNbTransactions(crawlStatus.getNbTransactions());
			Throwable exec = crawlStatus.getExecutionError();
			if (exec != null) {
				crawlStatusAnswer.setExecutionError(createRuntimeErrorFromThrowable(exec));
			}
			return crawlStatusAnswer;
		}

		@Override
		public CrawlStatus visit(IInitialCrawlStatus crawlStatus, Void none) {
			ERInitialCrawlStatus crawlMonitorStatusAnswer = new ERInitialCrawlStatus();
			crawlMonitorStatusAnswer.setNbLoadedRecords(crawlStatus.getNbLoadedRecords());
			crawlMonitorStatusAnswer.setNbLoadedDependentRecords(crawlStatus.getNbLoadedDependentRecords());
			crawlMonitorStatusAnswer.setNbLoadFailures(crawlStatus.getNbLoadFailures());
			crawlMonitorStatusAnswer.setTenant(crawlStatus.getTenant());
			crawlMonitorStatusAnswer.setCrawlCreationTimeInEpochMilli(crawlStatus.getCrawlCreationTimeInEpochMilli());
			crawlMonitorStatusAnswer.setCrawlStartTimeInEpochMilli(crawlStatus.getCrawlStartTimeInEpochMilli());
			crawlMonitorStatusAnswer.setCrawlEndTimeInEpochMilli(crawlStatus.getCrawlEndTimeInEpochMilli());
			crawlMonitorStatusAnswer.setNbPartitions(crawlStatus.getNbPartitions());
			crawlMonitorStatusAnswer.setNbProcessedPartitions(crawlStatus.getNbProcessedPartitions());
			crawlMonitorStatusAnswer.setNbProcessedRecordsBeingProcessedPartition(crawlStatus.getNbProcessedRecordsBeingProcessedPartition());
			crawlMonitorStatusAnswer.setNbRecordsBeingProcessedPartition(crawlStatus.getNbRecordsBeingProcessedPartition());
			crawlMonitorStatusAnswer.setNbLoadedRecordsBeingProcessedPartition(crawlStatus.getNbLoadedRecordsBeingProcessedPartition());
			crawlMonitorStatusAnswer.setNbLoadFailureBeingProcessedPartition(crawlStatus.getNbLoadFailureBeingProcessedPartition());
			Throwable exec = crawlStatus.getExecutionError();
			if (exec != null) {
				crawlMonitorStatusAnswer.setExecutionError(createRuntimeErrorFromThrowable(exec));
			}
			return crawlMonitorStatusAnswer;
		}

		@Override
		public CrawlStatus visit(ICrawlStatus crawlStatus, Void none) {
			throw new UnsupportedOperationException(crawlStatus.getClass().getName());
		}

		@Override
		public CrawlStatus visit(IMaintenanceCrawlStatus crawlStatus, Void none) {
			ERMaintenanceCrawlStatus crawlStatusAnswer = new ERMaintenanceCrawlStatus();
			crawlStatusAnswer.setNbLoadedRecords(crawlStatus.getNbLoadedRecords());
			crawlStatusAnswer.setNbLoadedDependentRecords(crawlStatus.getNbLoadedDependentRecords());
			crawlStatusAnswer.setNbLoadFailures(crawlStatus.getNbLoadFailures());
			crawlStatusAnswer.setTenant(crawlStatus.getTenant());
			crawlStatusAnswer.setCrawlCreationTimeInEpochMilli(crawlStatus.getCrawlCreationTimeInEpochMilli());
			crawlStatusAnswer.setCrawlStartTimeInEpochMilli(crawlStatus.getCrawlStartTimeInEpochMilli());
			crawlStatusAnswer.setCrawlEndTimeInEpochMilli(crawlStatus.getCrawlEndTimeInEpochMilli());
			Throwable exec = crawlStatus.getExecutionError();
			if (exec != null) {
				crawlStatusAnswer.setExecutionError(createRuntimeErrorFromThrowable(exec));
			}
			return crawlStatusAnswer;
		}

	}

	/**
	 * Only static members are used, so no instances are made.
	 */
	private CrawlApiV2AnswerFactory() {
	}

	/**
	 * Builds one answer per tenant status, in input order, asking the provider once per entry for
	 * stats keyed by activity and tenant. A null list yields null, while an empty list yields an
	 * empty list.
	 */
	public static final List<TenantStatus> makeTenantStatuses(List<ITenantStatus> tenantStatuses, ITenantStatsProvider tenantStatsProvider) {
		if (tenantStatuses == null) {
			return null;
		}

		List<TenantStatus> tenantStatusesAnswer = new ArrayList<>(tenantStatuses.size());

		for (ITenantStatus tenantStatus : tenantStatuses) {
			TenantStats tenantStats = tenantStatsProvider.getTenantStats(tenantStatus.getActivity(), tenantStatus.getTenant());
			tenantStatusesAnswer.add(makeTenantStatus(tenantStatus, tenantStats));
		}

		return tenantStatusesAnswer;
	}

	/**
	 * Copies the tenant flags and identity, then, when stats are present, adds one
	 * CrawlableItemCount per listed type. With null stats the crawlable counts are never set,
	 * which differs from stats that list no types, where an empty list is set.
	 */
	public static final TenantStatus makeTenantStatus(ITenantStatus tenantStatus, TenantStats tenantStats) {
		TenantStatus tenantStatusAnswer = new TenantStatus();
		tenantStatusAnswer.setActivity(tenantStatus.getActivity());
		tenantStatusAnswer.setActive(tenantStatus.isActive());
		tenantStatusAnswer.setRegistered(tenantStatus.isRegistered());
		tenantStatusAnswer.setCrawlInitialized(tenantStatus.isCrawlInitialized());
		tenantStatusAnswer.setTenant(tenantStatus.getTenant());
		if (tenantStats != null) {
			List<CrawlableItemCount> crawlableItemCountAnswers = new ArrayList<>();
			for (String crawlableType : tenantStats.getCrawlableItemCountTypes()) {
				// A type can be listed before its count exists; getCrawlableItemCount then throws
				// NoSuchElementException and that type is left out, so for listed types A and B
				// where only A has a count, the answer holds only A.
				try {
					crawlableItemCountAnswers.add(new CrawlableItemCount().withCount(tenantStats.getCrawlableItemCount(crawlableType)).withType(crawlableType));
				} catch (NoSuchElementException e) {
					// Ignore if count type doesn't exist yet
				}
			}
			tenantStatusAnswer.setCrawlableItemCounts(crawlableItemCountAnswers);
		}
		return tenantStatusAnswer;
	}

	/**
	 * Maps each job in order through makeCrawlJobStatus; unlike makeTenantStatuses there is no
	 * null check, so a null list throws NullPointerException from the loop.
	 */
	public static final List<com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus> makeCrawlJobsStatuses(List<CrawlJobStatus> crawlJobsStatuses) {
		List<com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus> crawlJobStatusesAnswer = new ArrayList<>();
		for (CrawlJobStatus crawlJobStatus : crawlJobsStatuses) {

			com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus crawlJobStatusAnswer = makeCrawlJobStatus(crawlJobStatus);

			crawlJobStatusesAnswer.add(crawlJobStatusAnswer);
		}

		return crawlJobStatusesAnswer;
	}

	/**
	 * Copies job timestamps, state flags, identifier and pause reason, converts the execution
	 * error and strategy class, then converts every per-tenant status through the shared visitor,
	 * which throws for any kind it does not support.
	 */
	public static final com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus makeCrawlJobStatus(CrawlJobStatus crawlJobStatus) {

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

		Throwable executionError = crawlJobStatus.getExecutionError();
		if (executionError != null) {
			crawlJobStatusAnswer.setExecutionError(createRuntimeErrorFromThrowable(executionError));
		}

		// Only the class name is exposed; a null strategy leaves the field unset.
		if (crawlJobStatus.getStrategyClass() != null) {
			crawlJobStatusAnswer.setStrategyClass(crawlJobStatus.getStrategyClass().getName());
		}

		List<CrawlStatus> crawlStatusesAnswer = new ArrayList<>();

		for (ICrawlStatus crawlStatus : crawlJobStatus.getTenantStatuses()) {
			crawlStatusesAnswer.add(crawlStatus.accept(CRAWL_STATUS_ANSWER_MAKER));
		}

		crawlJobStatusAnswer.withTenantStatuses(crawlStatusesAnswer);
		return crawlJobStatusAnswer;
	}

	/**
	 * Being static final, it is initialized when the class loads, before any static method here
	 * can use it.
	 */
	private static final CrawlStatusAnswerMaker CRAWL_STATUS_ANSWER_MAKER = new CrawlStatusAnswerMaker();

	/**
	 * The message is null for exceptions created without one; Guava's stack trace text also
	 * includes the chain of causes.
	 */
	private static final RuntimeError createRuntimeErrorFromThrowable(Throwable throwable) {
		return new RuntimeError().withMessage(throwable.getMessage()).withStackTrace(Throwables.getStackTraceAsString(throwable));
	}
}
