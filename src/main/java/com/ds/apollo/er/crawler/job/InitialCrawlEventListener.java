/*
 * Counts the progress of the partition being processed into a shared MutableInitialCrawlStatus:
 * loaded records, loaded dependent records, processed records and load failures. Load and failure
 * events add to the status only when their tenant equals the status's tenant. Processed-record
 * events carry no tenant and are counted whenever the list is non-null.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.IDataSetPartitionRecordIteratorEventListener;
import com.ds.apollo.er.crawler.job.status.MutableInitialCrawlStatus;

import java.util.List;
import java.util.Objects;

/**
 * Simple implementation of {@link ICrawlEventListener} and {@link IDataSetPartitionRecordIteratorEventListener} that
 * propagate processing status of a partition to a {@link MutableInitialCrawlStatus}
 */

public class InitialCrawlEventListener implements ICrawlEventListener, IDataSetPartitionRecordIteratorEventListener {
	/**
	 * Shared status object that every callback adds to; the tenant filter reads its tenant.
	 */
	private final MutableInitialCrawlStatus crawlStatus;

	/**
	 * Constructor
	 */
	public InitialCrawlEventListener(MutableInitialCrawlStatus crawlStatus) {
		this.crawlStatus = Objects.requireNonNull(crawlStatus, "crawlStatus");
	}

	/**
	 * Dependent records go to their own counter, separate from the primary records counted in
	 * onRecordDataLoaded.
	 */
	@Override
	public void onDependentRecordsLoaded(String tenant, List<Record> records) {
		// Take care of partitions
		if (tenant.equals(crawlStatus.getTenant()))
			crawlStatus.addNbLoadedDependentRecordsBeingProcessedPartitionAndGet(records.size());
	}

	@Override
	public void onPartitionRecordsProcessed(List<RecordDescription> descriptions) {
		// A null list adds nothing; there is no tenant check here, so processed records from any
		// source are counted.
		if (descriptions != null) {
			crawlStatus.addNbProcessedRecordsBeingProcessedPartitionAndGet(descriptions.size());
		}
	}

	@Override
	public void onRecordDataLoaded(String tenant, List<Record> records) {
		// Take care of partitions
		if (tenant.equals(crawlStatus.getTenant()))
			crawlStatus.addNbLoadedRecordsBeingProcessedPartitionAndGet(records.size());
	}

	/**
	 * A batch failure adds one failure per description, so a list of 3 descriptions adds 3.
	 */
	@Override
	public void onRecordDataLoadingFailure(String tenant, RecordKind kind, List<RecordDescription> descriptions, Throwable cause) {
		// Take care of partitions
		if (tenant.equals(crawlStatus.getTenant()))
			crawlStatus.addNbLoadFailureBeingProcessedPartitionAndGet(descriptions.size());
	}

	/**
	 * A single-record failure always adds exactly 1 to the same failure counter as the batch
	 * overload.
	 */
	@Override
	public void onRecordDataLoadingFailure(String tenant, RecordKind kind, RecordDescription description, Throwable cause) {
		// Take care of partitions
		if (tenant.equals(crawlStatus.getTenant()))
			crawlStatus.addNbLoadFailureBeingProcessedPartitionAndGet(1);
	}
}
