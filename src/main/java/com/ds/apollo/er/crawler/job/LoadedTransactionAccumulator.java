/*
 * Merges several loaded transactions of one tenant into a single batch transaction. Events and
 * records are gathered into maps keyed by id, the physical transaction ids are kept in arrival
 * order, and the latest transaction instant is kept. Calls to accumulate build the batch, and
 * getThenReset hands it over and empties the accumulator for the next batch.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;
import com.ds.apollo.er.crawler.db.event.ITransactionEvent;
import com.ds.apollo.er.crawler.db.event.LoadedTransaction;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Accumulator of loaded transaction into a single transaction and event map
 */
@NotThreadSafe
public class LoadedTransactionAccumulator {
	
	//fields
	private Instant transactionInstant;
	/**
	 * Null until the first accumulate, and null again after getThenReset; getThenReset uses it to
	 * detect an empty accumulator.
	 */
	private String tenant;
	private Map<String, ITransactionEvent> events;
	private Map<String, com.ds.apollo.er.crawler.data.Record> recordPerId;
	private LinkedHashSet<String> physicalTransactionsIds;

	/**
	 * Accumulate loaded transaction data
	 * @param loadedTransaction
	 */
	public void accumulate(final LoadedTransaction loadedTransaction) {
		Objects.requireNonNull(loadedTransaction, "transaction");
		if(this.tenant == null) {
			this.tenant = loadedTransaction.getTenant();
		}
		else if(!this.tenant.equals(loadedTransaction.getTenant())) {
			// A batch never mixes tenants; a transaction of another tenant is rejected before any
			// of its data is merged.
			throw new IllegalStateException("unexpected tenant '" + loadedTransaction.getTenant() + "': already accumulated transaction for tenant '" + this.tenant + "'");
		}
		
		if(this.events == null) {
			this.events = new HashMap<>();
		}
		// Events and records sharing an id keep the value of the transaction accumulated last.
		this.events.putAll(loadedTransaction.getEvents());
		
		if(this.recordPerId == null) {
			this.recordPerId = new HashMap<>();
		}
		this.recordPerId.putAll(loadedTransaction.getRecords());
		
		if(this.transactionInstant == null) {
			this.transactionInstant = loadedTransaction.getTransactionInstant();
		}
		else if(this.transactionInstant.compareTo(loadedTransaction.getTransactionInstant()) <= 0) {
			this.transactionInstant =  loadedTransaction.getTransactionInstant();
		}
		
		if(this.physicalTransactionsIds == null) {
			this.physicalTransactionsIds = new LinkedHashSet<>();
		}
		// A transaction id seen twice is counted once by getAccumulatedTransactions.
		this.physicalTransactionsIds.add(loadedTransaction.getTransactionId());
	}
	
	public int getAccumulatedEventCount() {
		if(this.events == null) {
			return 0;
		}
		else {
			return this.events.size();
		}
	}
	
	public int getAccumulatedTransactions() {
		if(this.physicalTransactionsIds == null) {
			return 0; 
		}
		else {
			return this.physicalTransactionsIds.size();
		}
	}
	
	/**
	 * The returned transaction keeps the current maps and id set. Because the fields are nulled,
	 * the next accumulate allocates fresh collections and leaves the returned ones untouched.
	 */
	public LoadedTransaction getThenReset() {
		
		if(this.tenant == null) {
			throw new IllegalStateException("not transaction has been accumulated");
		}
		else {
			
			final LoadedTransaction accumulated = new LoadedTransaction(
				"batch_" + UUID.randomUUID().toString(), // global unique ID 
				this.physicalTransactionsIds, // physical transactions accumulated
				this.transactionInstant, // latest instant of accumulated transactions
				this.tenant,
				this.events, // aggregated events
				this.recordPerId); // aggregated records
			
			this.transactionInstant = null;
			this.tenant = null;
			this.events = null;
			this.recordPerId = null;
			this.physicalTransactionsIds = null;
			
			return accumulated;
		}
	}
}
