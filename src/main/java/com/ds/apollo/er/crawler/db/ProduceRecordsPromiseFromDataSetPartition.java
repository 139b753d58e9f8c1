/*
 * Turns one data-set partition into record-loading promises and feeds them to a shared queue for a
 * consumer. Each entry of the partition is keyed by a package and a record type joined by "#", and
 * its sorted values are mapped to record descriptions. Those descriptions are cut into batches of
 * recordsPromiseSize, and the data loader turns each batch into one promise. Once every entry has
 * been handled, or when anything escapes the loop, the queue is poisoned to mark this producer as
 * finished.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dset.Partition;
import com.ds.apollo.er.crawler.util.MDCAwareRunnable;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class ProduceRecordsPromiseFromDataSetPartition<PartitionValueType> extends MDCAwareRunnable {
	private final Logger logger;
	private final String originatorId;
	private final String tenant;
	private final Partition<PartitionValueType> partition;
	private final IPartitionValueToIdentifierTransformer<PartitionValueType> partitionValueToRecordIdTransformer;
	private final RecordDataLoaderService dataLoaderSvc;
	private final int recordsPromiseSize;
	private final RecordsPromiseQueue promisesQueue;

	public ProduceRecordsPromiseFromDataSetPartition(Logger logger, String originatorId, String tenant,
			Partition<PartitionValueType> partition,
			IPartitionValueToIdentifierTransformer<PartitionValueType> partitionValueToRecordIdTransformer,
			RecordDataLoaderService dataLoaderSvc, int recordsPromiseSize, RecordsPromiseQueue promisesQueue) {
		super();
		this.logger = Objects.requireNonNull(logger, "logger");
		this.originatorId = Strings.requireNotNullOrEmpty(originatorId, "originatorId");
		this.tenant = Objects.requireNonNull(tenant, "tenant");
		this.dataLoaderSvc = Objects.requireNonNull(dataLoaderSvc, "dataLoaderSvc");
		this.partition = Objects.requireNonNull(partition, "partition");
		this.partitionValueToRecordIdTransformer = Objects.requireNonNull(partitionValueToRecordIdTransformer,
				"partitionValueToRecordIdTransformer");
		// Batch size is never below the processor count: with 4 processors a requested size of 2
		// becomes 4, while 50 stays 50. A requested zero or negative size still gives a positive
		// size, which Lists.partition requires.
		this.recordsPromiseSize = Math.max(Runtime.getRuntime().availableProcessors(), recordsPromiseSize);
		this.promisesQueue = Objects.requireNonNull(promisesQueue, "promisesQueue");
	}

	@Override
	protected void _run() {

		try {
			for (Map.Entry<String, SortedSet<PartitionValueType>> e : partition.getData().entrySet()) {
				try {
			        // The key is split at its first "#", so "er#Part" gives package "er" and type
			        // "Part". A key without "#" makes substring(0, -1) throw, and the generic
			        // catch below then logs and skips that entry.
			        int firstSplitChar = e.getKey().indexOf("#");
			        String erModelPackageName = e.getKey().substring(0, firstSplitChar);
			        String recordTypeName = e.getKey().substring(firstSplitChar + 1);
			        RecordKind recordKind = RecordKind.fromPackageAndType(erModelPackageName, recordTypeName);
			        // Lists.partition slices the mapped list into consecutive batches in the set's
			        // sorted order, so 10 values with size 4 give batches of 4, 4 and 2.
			        List<List<RecordDescription>> subPartitions = Lists.partition(e.getValue().stream().map(v -> {
				        return new RecordDescription(partitionValueToRecordIdTransformer.transformPartitionValueToRecordId(v),
				          recordTypeName,
				          partitionValueToRecordIdTransformer.transformPartitionValueToRecordPhysicalId(v),
				          partitionValueToRecordIdTransformer.transformPartitionValueToHasInvalidOwnershipVectors(v));
			        }).collect(Collectors.toList()), recordsPromiseSize);
			        for (List<RecordDescription> subPartition : subPartitions) {
			                IRecordsPromise promise = dataLoaderSvc.loadRecordsData(originatorId, recordKind, tenant,
			                        subPartition, true);
			                promisesQueue.put(promise);
				        }
				}
				catch(InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new RuntimeException("interrupted", ie);
				}
				catch(Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
	        }
		}
		finally {
			// Running in finally means the poison pill follows every promise this run queued, even
			// when the loop ends with an exception.
			try {
				promisesQueue.poison();
			}
			catch(InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException("interrupted", e);
			}
		}
	}
}
