/*
 * Records the outcome of each crawled record in two dataset partitions. Successfully sent indexing
 * orders become string entries in the SUCCESS partition, and send failures and load failures
 * become CrawlError entries in the ERROR partition. A nested visitor reduces each indexing order
 * to its Record, and only non-null records of a non-dependent kind are written. The constructor
 * opens both writers and registers this builder as their listener, so each completed partition is
 * logged. close() closes them and unregisters, and write IOExceptions are rethrown unchecked
 * because the listener methods cannot throw them.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.DataSetHelper;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.bus.DeleteDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.IndexingOrderVisitor;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.bus.PutDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.IDataSetPartitionRecordIteratorEventListener;
import com.ds.apollo.er.crawler.dset.CrawlDataSet;
import com.ds.apollo.er.crawler.dset.CrawlError;
import com.ds.apollo.er.crawler.dset.IPartitionWriterEventListener;
import com.ds.apollo.er.crawler.dset.PartitionWriter;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPointEventListener;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.base.Throwables;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Builds and populates the initial crawl state partitions (success and error)
 */

@ThreadSafe
class InitialCrawlStatePartitionsBuilder implements Closeable, ICrawlEndPointEventListener, ICrawlEventListener, IPartitionWriterEventListener, IDataSetPartitionRecordIteratorEventListener {
	// The actual internal logger
	private final Logger logger;
	// The internal string partition writer for registered records
	private final PartitionWriter<String> successPartitionWriter;
	// The internal error partition writer
	private final PartitionWriter<CrawlError> errorPartitionWriter;

	/**
	 * Maps an order to the Record it carries. A PutRecordOrder yields its record and a
	 * NotificationOrder yields null. Any other order type throws UnsupportedOperationException, so
	 * only put and notification orders can be handled by the send callbacks.
	 */
	@ThreadSafe
	private static final class IndexingOrderToRecordTransformer implements IndexingOrderVisitor<Void, Record> {
		/**
		 * Constructor
		 */
		public IndexingOrderToRecordTransformer() {
		}

		@Override
		public Record visit(DeleteRecordOrder order, Void context) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Record visit(PutRecordOrder order, Void context) {
			return order.getRecord();
		}

		@Override
		public Record visit(TransactionOrder order, Void context) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Record visit(PutDataModelClassOrder order, Void context) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Record visit(DeleteDataModelClassOrder order, Void context) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Record visit(NotificationOrder order, Void context) {
			// The null result makes isLoadableRecord reject notification orders, so they are
			// silently skipped.
			return null;
		}
	}
	// Internal helper
	private final IndexingOrderToRecordTransformer indexingOrderToRecordTransformer = new IndexingOrderToRecordTransformer();

	/**
	 * Constructor
	 */
	public InitialCrawlStatePartitionsBuilder(Logger logger, CrawlDataSet dataSet) throws IOException {
		this.logger = Objects.requireNonNull(logger, "logger");
		// Both writers take the same per-partition value limit from DATASET_PARTITION_MAX_VALUES,
		// and each gets this builder as its event listener.
		successPartitionWriter = Objects.requireNonNull(dataSet, "dataSet").openStringPartitionWriter(CrawlDataSet.PartitionType.SUCCESS, CrawlerVariable.IntVariable.DATASET_PARTITION_MAX_VALUES.getValue());
		successPartitionWriter.registerEventListener(this);
		errorPartitionWriter = dataSet.openErrorPartitionWriter(CrawlDataSet.PartitionType.ERROR, CrawlerVariable.IntVariable.DATASET_PARTITION_MAX_VALUES.getValue());
		errorPartitionWriter.registerEventListener(this);
	}

	@Override
	public void close() throws IOException {
		// Each writer is closed before this builder is unregistered, so a partition completed
		// while closing is still reported through onNewPartitionWritten.
		successPartitionWriter.close();
		successPartitionWriter.unregisterEventListener(this);
		errorPartitionWriter.close();
		errorPartitionWriter.unregisterEventListener(this);
	}

	@Override
	public void onIndexingOrderChunkSendFailure(IIndexingOrder indexingOrder, Exception cause) {
		// Uses the visitor pattern
		Record record = indexingOrder.accept(indexingOrderToRecordTransformer);
		// Notifications (null record) and dependent-kind records get no error entry.
		if (!isLoadableRecord(record))
			return;
		try {
			// Now.... get the key-value
			CrawlError crawlError = DataSetHelper.createDataSetPartitionEntryCrawlErrorValue(record, cause);
			// And finally write data to the error partition writer
			errorPartitionWriter.write(DataSetHelper.createDataSetPartitionEntryStringKey(record), crawlError);
		} catch (IOException ioe) {
			// Rethrown unchecked because the listener signature allows no IOException.
			throw new RuntimeException(ioe);
		}
	}

	@Override
	public void onIndexingOrderSent(IIndexingOrder indexingOrder) {
		// Uses the visitor pattern
		Record record = indexingOrder.accept(indexingOrderToRecordTransformer);
		// The same filter as on failure, so the SUCCESS partition holds only non-dependent put
		// records.
		if (!isLoadableRecord(record))
			return;
		try {
			// Now.... get the key-value
			String successValue = DataSetHelper.createDataSetPartitionEntryStringValue(record);
			// And finally write data to the partition writer
			successPartitionWriter.write(DataSetHelper.createDataSetPartitionEntryStringKey(record), successValue);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	@Override
	public void onNewPartitionWritten(String dataSetName, String partitionId, String partitionType, Path partitionPath, int writtenValues, long writtenBytes) {
		// Fired by either writer when it completes a partition; the byte count is formatted for
		// reading.
		logger.info("New partition '{}' of type '{}' has been successfully written [path='{}', writtenValues='{}', writtenBytes='{}']", partitionId,
				partitionType, partitionPath.toAbsolutePath().toString(), writtenValues, Strings.bytesToString(writtenBytes));
	}

	/**
	 * Loading and processing events write nothing here; success entries come only from
	 * onIndexingOrderSent.
	 */
	@Override
	public void onDependentRecordsLoaded(String tenant, List<Record> records) {
		// Nothing here
	}

	@Override
	public void onRecordDataLoaded(String tenant, List<Record> records) {
		// Nothing here
	}

	@Override
	public void onRecordDataLoadingFailure(String tenant, RecordKind kind, List<RecordDescription> descriptions, Throwable cause) {
		// The kind is checked once for the whole batch, and each description is then written
		// through the single-record overload, which checks it again.
		if (!isLoadableRecordKind(kind))
			return;
		// Take care of errors
		for (RecordDescription description : descriptions) {
			onRecordDataLoadingFailure(tenant, kind, description, cause);
		}
	}

	@Override
	public void onRecordDataLoadingFailure(String tenant, RecordKind kind, RecordDescription description, Throwable cause) {
		// No Record is available on a load failure, so the key is built from the description and
		// kind. The CrawlError holds the id, the full stack trace and the physical id.
		if (!isLoadableRecordKind(kind))
			return;
		// Take care of errors
		try {
			// Now.... create the error description
			CrawlError crawlError = new CrawlError(description.getId(), Throwables.getStackTraceAsString(cause), description.getPhysicalId());
			// And finally write data to the error partition writer
			errorPartitionWriter.write(DataSetHelper.createDataSetPartitionEntryStringKey(description, kind), crawlError);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	@Override
	public void onPartitionRecordsProcessed(List<RecordDescription> descriptions) {
		// Nothing here
	}

	/**
	 * A record is loadable only when it is non-null and its kind is loadable.
	 */
	private static final boolean isLoadableRecord(Record record) {
		return (record != null && isLoadableRecordKind(record.getKind()));
	}

	private static final boolean isLoadableRecordKind(RecordKind kind) {
		// Null kinds and dependent kinds are excluded, so dependent records never get success or
		// error entries.
		return (kind != null && !kind.isDependent());
	}
}
