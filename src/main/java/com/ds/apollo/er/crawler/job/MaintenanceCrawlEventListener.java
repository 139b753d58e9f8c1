/*
 * Turns crawl events into counters on a maintenance crawl status: loaded records, loaded dependent
 * records and load failures, counted one per failed record description. Each event counts only
 * when its tenant equals the status tenant, so events of other tenants are ignored.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.job.status.MutableMaintenanceCrawlStatus;

import java.util.List;
import java.util.Objects;

public class MaintenanceCrawlEventListener implements ICrawlEventListener {
	
	//fields
	private final MutableMaintenanceCrawlStatus crawlStatus;

	/**
	 * Constructor
	 * @param crawlStatus
	 */
	public MaintenanceCrawlEventListener(
			final MutableMaintenanceCrawlStatus crawlStatus) {
		super();
		this.crawlStatus = Objects.requireNonNull(crawlStatus, "crawlStatus");
	}

	@Override
	public void onDependentRecordsLoaded(String tenant, List<com.ds.apollo.er.crawler.data.Record> dependentRecords)
	{
		// Adds the list size, so an empty list adds zero.
		if(tenant.equals(this.crawlStatus.getTenant())) {
			this.crawlStatus.addNbLoadedDependentRecordsAndGet(dependentRecords.size());
		}
	}

	@Override
	public void onRecordDataLoaded(String tenant, List<com.ds.apollo.er.crawler.data.Record> records)
	{
		if(tenant.equals(this.crawlStatus.getTenant())) {
			this.crawlStatus.addNbLoadedRecordsAndGet(records.size());
		}
	}

	@Override
	public void onRecordDataLoadingFailure(String tenant, RecordKind recordKind, List<RecordDescription> recordDescriptions, Throwable t)
	{
		if(tenant.equals(this.crawlStatus.getTenant())) {
			this.crawlStatus.addNbLoadFailureAndGet(recordDescriptions.size());
		}
	}

	@Override
	public void onRecordDataLoadingFailure(String tenant, RecordKind recordKind, RecordDescription recordDescription, Throwable t)
	{
		if(tenant.equals(this.crawlStatus.getTenant())) {
			this.crawlStatus.addNbLoadFailureAndGet(1);
		}
	}

}
