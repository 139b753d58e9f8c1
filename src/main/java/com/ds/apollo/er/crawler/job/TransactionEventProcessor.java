/*
 * Turns transaction events into indexing orders as a visitor: each visit appends orders to the
 * IndexingOrderList accumulator and updates counters. Put events take their record from a map
 * keyed by external id, so the records must be loaded before events are visited; delete events
 * need no record. When a record kind has a data model class package, the event also yields a put
 * or delete order for the matching class. The counters are plain ints, so an instance must stay on
 * one thread.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;
import com.ds.apollo.er.crawler.config.ClassDefinitionFactory;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.db.event.DeleteRecordEvent;
import com.ds.apollo.er.crawler.db.event.ITransactionEventVisitor;
import com.ds.apollo.er.crawler.db.event.PutRecordEvent;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelHelper;
import com.ds.apollo.er.crawler.ext.datamodel.api.ClassDefinition;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Non thread safe.
 */
@NotThreadSafe
class TransactionEventProcessor implements ITransactionEventVisitor<IndexingOrderList, Void> {
	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionEventProcessor.class);

	/**
	 * Records loaded for the transaction, keyed by external id; a missing entry counts as a load
	 * failure.
	 */
	private final Map<String, Record> recordPerId;

	/**
	 * nbEvents always equals nbPutRecord plus nbPutRecordLoadingFailure plus nbDeleteRecord.
	 */
	private int nbEvents = 0;

	private int nbPutRecordLoadingFailure = 0;
	private int nbPutRecord = 0;
	private int nbDeleteRecord = 0;

	private int nbPutDataModelClass = 0;
	private int nbPutDataModelClassLoadingFailure = 0;
	private int nbDeleteDataModelClass = 0;

	public TransactionEventProcessor(final Map<String, Record> recordPerId) {
		this.recordPerId = Objects.requireNonNull(recordPerId, "recordPerId");
	}

	public int getNbDeleteRecord() {
		return nbDeleteRecord;
	}

	public int getNbEvents() {
		return nbEvents;
	}

	public int getNbPutRecord() {
		return nbPutRecord;
	}

	public int getNbPutRecordLoadingFailure() {
		return nbPutRecordLoadingFailure;
	}

	public int getNbPutDataModelClassLoadingFailure() {
		return nbPutDataModelClassLoadingFailure;
	}

	public int getNbPutDataModelClass() {
		return nbPutDataModelClass;
	}

	public int getNbDeleteDataModelClass() {
		return nbDeleteDataModelClass;
	}

	@Override
	public Void visit(final DeleteRecordEvent event, final IndexingOrderList accumulator) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(event.toString());
		}

		nbEvents++;
		nbDeleteRecord++;

		// The delete record order is always added; the class order below is extra.
		accumulator.addDeleteRecordOrder(event.getRecordExternalId(), event.getRecordKind(), event.getRecordObjectId());

		final Optional<String> dataModelClassPackage = event.getRecordKind().getDataModelClassPackage();
		if (dataModelClassPackage.isPresent()) {
			nbDeleteDataModelClass++;
			// The class name is built from the kind's package and the event's record type.
			accumulator.addDeleteDataModelClassOrder(
					ERCrawlerDataModelHelper.getFullyQualifiedClassName(dataModelClassPackage.get(), event.getRecordType()));
		}

		return null;
	}

	@Override
	public Void visit(final PutRecordEvent event, final IndexingOrderList accumulator) {

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(event.toString());
		}

		nbEvents++;

		final Record record = recordPerId.get(event.getRecordExternalId());
		// A record absent from the map yields no order, only a failure count and an error log.
		if (record == null) {
			nbPutRecordLoadingFailure++;
			LOGGER.error("An error happened while loading '{}' record, event will be ignored: '{}'", event.getRecordId(), event.toString());
		} else {
			nbPutRecord++;
			accumulator.addPutRecordOrder(record);

			final Optional<String> dataModelClassPackage = record.getKind().getDataModelClassPackage();
			if (dataModelClassPackage.isPresent()) {
				try {
					// If the class definition can't be built, the put record order added above
					// stays; only the class order is dropped and counted as a failure.
					final ClassDefinition classDef = ClassDefinitionFactory.make(record);

					nbPutDataModelClass++;
					accumulator.addPutDataModelClassOrder(
							ERCrawlerDataModelHelper.getFullyQualifiedClassName(dataModelClassPackage.get(), event.getRecordId()), classDef);

				} catch (final Exception e) {
					nbPutDataModelClassLoadingFailure++;
					LOGGER.error("An error happened while creating class definition from '{}' record", event.getRecordId(), e);
				}
			}
		}

		return null;
	}
}
