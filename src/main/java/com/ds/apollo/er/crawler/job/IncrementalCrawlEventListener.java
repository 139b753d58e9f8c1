/*
 * Counts crawl loading events into each tenant's mutable incremental crawl status, which is looked
 * up through the status provider on every event. Loaded records, loaded dependent records and load
 * failures each add to their own counter, by the size of the list passed in or by one for a single
 * failed record. Events for a tenant whose status comes back null are dropped without error.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.job.status.ICrawlStatusProvider;
import com.ds.apollo.er.crawler.job.status.MutableIncrementalCrawlStatus;

import java.util.List;
import java.util.Objects;

/**
 * Observer in charge of observing the crawl events during an incremental crawl of a tenant data.
 */
public class IncrementalCrawlEventListener implements ICrawlEventListener {

	private final ICrawlStatusProvider<MutableIncrementalCrawlStatus> statusProvider;
	
	public IncrementalCrawlEventListener(final ICrawlStatusProvider<MutableIncrementalCrawlStatus> statusProvider) {
		this.statusProvider = Objects.requireNonNull(statusProvider, "statusProvider");
	}

	@Override
	public void onDependentRecordsLoaded(final String tenant, final List<com.ds.apollo.er.crawler.data.Record> dependentRecords) {
		// The status is fetched per event rather than held, so the listener keeps no per-tenant
		// state of its own.
		final MutableIncrementalCrawlStatus crawlStatus = statusProvider.getCrawlStatus(tenant);
		if (crawlStatus != null) {
			crawlStatus.addNbLoadedDependentRecordsAndGet(dependentRecords.size());
		}
	}
	
	@Override
	public void onRecordDataLoaded(String tenant, List<com.ds.apollo.er.crawler.data.Record> records) {
		final MutableIncrementalCrawlStatus crawlStatus = statusProvider.getCrawlStatus(tenant);
		if (crawlStatus != null) {
			crawlStatus.addNbLoadedRecordsAndGet(records.size());
		}
	}

	@Override
	public void onRecordDataLoadingFailure(String tenant, RecordKind recordKind, List<RecordDescription> records, Throwable t) {
		final MutableIncrementalCrawlStatus crawlStatus = statusProvider.getCrawlStatus(tenant);
		if (crawlStatus != null) {
			// A batch failure counts every described record, so a list of three descriptions adds
			// three failures; the record kind and throwable are not recorded.
			crawlStatus.addNbLoadFailureAndGet(records.size());
		}
	}

	@Override
	public void onRecordDataLoadingFailure(String tenant, RecordKind recordKind, RecordDescription recordDescription, Throwable t) {
		final MutableIncrementalCrawlStatus crawlStatus = statusProvider.getCrawlStatus(tenant);
		if (crawlStatus != null) {
			// The single-record overload always adds exactly one failure.
			crawlStatus.addNbLoadFailureAndGet(1);
		}
	}

}
