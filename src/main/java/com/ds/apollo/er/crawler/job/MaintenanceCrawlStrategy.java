/*
 * Runs a maintenance crawl for each tenant of a crawl context in turn. For each tenant it records
 * start and end times on that tenant's crawl status, sends start and stop notifications, and
 * crawls the selected queryable record kinds. onCrawl drives the per-tenant loop, tags log lines
 * with the tenant through MDC and opens a database context cache that onCrawlTenant uses for that
 * tenant. onCrawlTenant can first clear the named event monitor. It then builds a paged id query
 * for each record kind from the crawl filters and passes its iterator to
 * crawlRecordsAsTransaction, while a listener bound to the tenant's crawl status follows the
 * loading.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.CrawlActivity;
import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.NotificationHelper;
import com.ds.apollo.er.crawler.bus.NotificationKind;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.CloseableQueryRecordIterator;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.db.event.EventMonitorManagementHelper;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextsTLCache;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.status.MutableMaintenanceCrawlStatus;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Objects;

import matrix.util.MatrixException;

import org.slf4j.MDC;

public class MaintenanceCrawlStrategy extends AbstractCrawlStrategy<MutableMaintenanceCrawlStatus> {
	/**
	 * Key of the extra crawl parameter read in onCrawl; a true value only produces a warning in
	 * onCrawlTenant.
	 */
	private static final String EXTRA_PARAMETER_CONFIGURE_IU = "CONFIGURE_INDEX_UNIT";

	private final RecordDataLoaderService			recordDataLoaderSvc;
	private final CrawlFilters						crawlFilters;
	private final String							eventMonitorName;
	/**
	 * When true, onCrawlTenant clears the event monitor named by eventMonitorName before any
	 * query, provided that monitor exists.
	 */
	private final boolean							clearEventMonitor;

	public MaintenanceCrawlStrategy(final RecordDataLoaderService recordDataLoaderSvc, final CrawlFilters crawlFilters, final String eventMonitorName,
			final boolean clearEventMonitor) {
		this.recordDataLoaderSvc = Objects.requireNonNull(recordDataLoaderSvc, "recordDataLoaderSvc");
		this.crawlFilters = Objects.requireNonNull(crawlFilters, "crawlFilters");
		this.eventMonitorName = Objects.requireNonNull(eventMonitorName, "eventMonitorName");
		this.clearEventMonitor = clearEventMonitor;
	}

	@Override
	protected void onCrawl(final CrawlContext context) {
		if (logger.isInfoEnabled()) {
			logger.info("{}", context.toString());
		}

		// Boolean.valueOf yields false for a missing (null) value or any text other than a
		// case-insensitive "true".
		final boolean configureIndexUnit = Boolean.valueOf(context.getExtraParameterValue(EXTRA_PARAMETER_CONFIGURE_IU));

		for (final TenantCrawlContext tenantCrawlContext : context.getContexts()) {
			// Every log line written while this tenant is crawled carries its name; the outer
			// finally removes it even when the crawl throws.
			MDC.put("tenant", tenantCrawlContext.getTenant());

			try {
				final MutableMaintenanceCrawlStatus crawlStatus = getCrawlStatus(tenantCrawlContext.getTenant());
				// The start time is stamped before the start notification, so the recorded span
				// includes sending the notifications.
				crawlStatus.setCrawlStartTimeInEpochMilli(Instant.now().toEpochMilli());

				try {
					// A failure here bypasses the inner catch, so no execution error or stop
					// notification is recorded, though the end time still is.
					NotificationHelper.sendStartCrawlNotificationMessage(context, tenantCrawlContext, CrawlActivity.MAINTENANCE_CRAWL, "");

					// The context cache lives for this tenant only and is closed before the catch
					// below runs, on success and failure alike.
					try (final TenantDatabaseContextsTLCache tenantDatabaseContextsHolder = new TenantDatabaseContextsTLCache(recordDataLoaderSvc
							.getTenantDatabaseContextFactory())) {
						onCrawlTenant(context.getCrawlJobId(), tenantCrawlContext.getTenant(), tenantDatabaseContextsHolder,
								tenantCrawlContext.getCrawlEndPoint(), crawlStatus, configureIndexUnit);

						// Sent inside the try, so if the success notification itself throws, the
						// catch records the error and sends an ERROR notification instead.
						NotificationHelper.sendStopCrawlNotificationMessage(context, tenantCrawlContext, CrawlActivity.MAINTENANCE_CRAWL,
								NotificationKind.SUCCESS, "");
					} catch (final Throwable e) {
						crawlStatus.setExecutionError(e);
						// A failing ERROR notification is only logged, so it cannot hide the crawl
						// failure that is rethrown below.
						try {
							NotificationHelper.sendStopCrawlNotificationMessage(context, tenantCrawlContext, CrawlActivity.MAINTENANCE_CRAWL,
									NotificationKind.ERROR, Throwables.getStackTraceAsString(e));
						} catch (final Throwable e1) {
							logger.error("An error happened while sending `stopCrawl` notification message '{}'", e1.getMessage(), e1);
						}
						// Rethrowing leaves the tenant loop, so tenants after a failing one are
						// not crawled in this run.
						throw e; // rethrow it
					}
				} finally {
					// The end time is set whether the tenant succeeded or failed, after the stop
					// notification.
					crawlStatus.setCrawlEndTimeInEpochMilli(Instant.now().toEpochMilli());
				}
			} finally {
				MDC.remove("tenant");
			}
		}
	}

	@Override
	public String toString() {
		final StringBuilder stringBuilder = new StringBuilder();
		// Only clearEventMonitor and the filters are printed; the loader service and the monitor
		// name are left out.
		stringBuilder.append("MaintenanceCrawlStrategy").append(" {").append(System.lineSeparator());

		stringBuilder.append("\t").append("clearEventMonitor").append("='").append(clearEventMonitor).append("'");
		stringBuilder.append(System.lineSeparator());

		stringBuilder.append(crawlFilters.asString("\t"));
		stringBuilder.append(System.lineSeparator());

		stringBuilder.append("}");
		return stringBuilder.toString();
	}

	protected void onCrawlTenant(final String crawlJobId, final String tenant, final ITenantDatabaseContextsProvider tenantDatabaseContextsProvider,
			final ICrawlEndPoint crawlEndPoint, final MutableMaintenanceCrawlStatus crawlStatus, final boolean configureIndexUnit) {

		Objects.requireNonNull(tenant, "tenant");
		Objects.requireNonNull(crawlEndPoint, "crawlEndPoint");
		Objects.requireNonNull(crawlStatus, "crawlStatus");

		// The flag has no effect beyond this warning.
		if (configureIndexUnit) {
			logger.warn("configureIndexUnit flag is not supported anymore and will be ignored");
		}

		// Monotonic start point for the elapsed time logged at the end.
		final long startTimeInNanosecond = System.nanoTime();
		final TenantDatabaseContext tdbCtx = tenantDatabaseContextsProvider.getTenantDatabaseContext(tenant);

		if (clearEventMonitor) {
			try {
				// Existence is checked first, so a missing monitor is skipped with an info log
				// instead of being cleared.
				if (EventMonitorManagementHelper.hasEventMonitor(tdbCtx, eventMonitorName)) {
					EventMonitorManagementHelper.clear(tdbCtx, eventMonitorName);
				} else {
					logger.info("Skipped clear of event monitor '{}' which does not exist", eventMonitorName);
				}
			} catch (final MatrixException e) {
				// The checked MatrixException is wrapped so that it propagates unchecked and ends
				// this tenant before any record kind is crawled.
				throw new RuntimeException("An error happened while clearing the event monitor '" + eventMonitorName + "': " + e.getMessage(), e);
			}
		}

		// Both tenant date formats go to the filters, so date conditions are rendered in this
		// tenant database's own formats.
		final SimpleDateFormat tenantDateFormat = tdbCtx.getDatabaseDateFormat();
		final SimpleDateFormat tenantGenericDateFormat = tdbCtx.getGenericDatabaseDateFormat();

		// Without record kind filters every queryable kind is crawled; with filters, only the
		// listed kinds that pass the check below.
		for (RecordKind recordKind : crawlFilters.getRecordKindFilters().orElse(ERCrawlerConstants.Crawler.QUERYABLE_RECORD_KINDS)) {
			// A filter may name kinds that cannot be queried; these are skipped with a debug log
			// instead of failing the crawl.
			if (!ERCrawlerConstants.Crawler.QUERYABLE_RECORD_KINDS.contains(recordKind)) {
				logger.debug("Ignore record kind '{}': not queryable", recordKind);
				continue;
			}

			// Each kind gets its own query: the where clause is null when the filters give none
			// for this kind, only id selects are fetched, and pages are sized by
			// ID_QUERY_PAGE_SIZE.
			final QueryContext qctx = new QueryContext.Builder()
					.withQueryWhereClause(crawlFilters.getResolvedMqlWhereClause(tenantDateFormat, tenantGenericDateFormat, recordKind).orElse(null))
					.withQuerySelectStmts(ERCrawlerConstants.Crawler.getIdQuerySelectStmts(recordKind))
					.withQueryPageSize(CrawlerVariable.IntVariable.ID_QUERY_PAGE_SIZE.getValue()).withVaultPattern(crawlFilters.getVaultPattern())
					.build(tenant, recordKind);

			try (final CloseableQueryRecordIterator recordIterator = new CloseableQueryRecordIterator(logger, crawlJobId,
					tenantDatabaseContextsProvider, tenant, recordDataLoaderSvc, qctx)) {
				// A new listener for each record kind, all bound to the one crawl status of this
				// tenant.
				final MaintenanceCrawlEventListener crawlEventListener = new MaintenanceCrawlEventListener(crawlStatus);

				recordIterator.registerEventListener(crawlEventListener);
				try {
					crawlRecordsAsTransaction(tenant, crawlEndPoint, recordIterator, crawlJobId);
				} finally {
					// Unregistered before the try-with-resources closes the iterator, even when
					// the crawl throws.
					recordIterator.unregisterEventListener(crawlEventListener);
				}
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
		}

		// Totals are read from the crawl status once all record kinds are done, so they cover the
		// whole tenant.
		logger.info("Maintenance crawl done in '{}'{}" + "\tRecord: totalLoaded='{}', totalDependentLoaded='{}', totalLoadFailures='{}'",
				Strings.nanosecondsToString(System.nanoTime() - startTimeInNanosecond), System.lineSeparator(), crawlStatus.getNbLoadedRecords(),
				crawlStatus.getNbLoadedDependentRecords(), crawlStatus.getNbLoadFailures());
	}

	@Override
	protected MutableMaintenanceCrawlStatus createCrawlStatus(final String tenant, final long creationTimeInEpochMilli) {

		// Only the creation time is stamped here; onCrawl sets the start and end times later.
		final MutableMaintenanceCrawlStatus ret = new MutableMaintenanceCrawlStatus(tenant);
		ret.setCrawlCreationTimeInEpochMilli(creationTimeInEpochMilli);
		return ret;
	}
}
